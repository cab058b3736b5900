/*
 * Implements the Parse SDK save callback: when a save finishes, passes its thread and any
 * ParseException to AppLogger.quitThreadOnSave.
 */
package com.wellelor;

import android.os.HandlerThread;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class ParseSaveCallback implements SaveCallback {

    public final HandlerThread thread;

    public ParseSaveCallback(final HandlerThread thread) {
        this.thread = thread;
    }


    @Override
    public final void done(final ParseException parseException) {
        AppLogger.quitThreadOnSave(thread, parseException);
    }
}
