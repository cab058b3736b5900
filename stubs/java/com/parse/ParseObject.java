// Stand-in for the Parse SDK's ParseObject: a class name and key/value pairs. Saving keeps a copy in memory (the
// real one sends it to the Parse server) and answers the callback on the main thread: done(null) once Parse is
// initialized, else a ParseException (NOT_INITIALIZED).
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {

    /** What has been saved, as class name and pairs, in the order of saving. */
    static final List<Map<String, Object>> saved = Collections.synchronizedList(new ArrayList<>());

    private final String className;
    private final Map<String, Object> values = new HashMap<>();

    public ParseObject(String className) {
        this.className = className;
    }

    public synchronized void put(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("key may not be null.");
        if (value == null) throw new IllegalArgumentException("value may not be null.");
        values.put(key, value);
    }

    public final void saveEventually(final SaveCallback callback) {
        final ParseException error = save();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.done(error));
        }
    }

    public final void saveInBackground() {
        save();
    }

    private ParseException save() {
        if (!Parse.isInitialized()) {
            return new ParseException(ParseException.NOT_INITIALIZED, "Parse is not initialized");
        }
        Map<String, Object> copy;
        synchronized (this) {
            copy = new HashMap<>(values);
        }
        copy.put("className", className);
        saved.add(copy);
        return null;
    }
}
