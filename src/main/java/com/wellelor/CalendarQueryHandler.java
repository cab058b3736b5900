/*
 * Runs content-provider operations off the main thread and keeps one calendar ID, both in memory
 * and in private shared preferences. A query result stores the first column of its first row. An
 * insert with token 0 stores the new row's ID. A delete with token 3 resets the ID to -1. Insert
 * and update completions are passed on to the optional listener; query and delete completions are
 * not.
 */
package com.wellelor;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.drmolescope.R;

public class CalendarQueryHandler extends AsyncQueryHandler {

    public interface CalendarOperationListener {
        void onInserted (int token, Object cookie, Uri uri);
        void onUpdated (int token, Object cookie, int result);
    }

    private final Context context;
    private final CalendarOperationListener listener;
    /**
     * A value of zero or less counts as "not loaded", so getCalendarId reads the preferences again
     * on every call while it stays there.
     */
    private long calendarId;

    public CalendarQueryHandler(Context context, CalendarOperationListener listener) {
        super(context.getContentResolver());
        this.context = context;
        this.listener = listener;
    }

    /**
     * Loads the calendar ID from the shared preferences if it has not been loaded before.
     * @return Calendar ID, or -1 if none is stored.
     */
    public long getCalendarId() {
        // The stored default is -1, so when nothing is saved every call reads the preferences
        // again.
        if (context != null && calendarId <= 0) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            calendarId = prefs.getLong(context.getString(R.string.key_calendar_id), -1);
        }
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        // The in-memory value is set before the context check, so it still changes when there is
        // no context to persist it.
        this.calendarId = calendarId;
        if (context == null) return;
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit()
                .putLong(context.getString(R.string.key_calendar_id), calendarId)
                .apply();
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // On a fresh cursor, moveToNext moves to the first row; any later rows are ignored.
        if (cursor != null && cursor.moveToNext()) {
            // Get the field values
            setCalendarId(cursor.getLong(0));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (token == 0) { // store the ID of the inserted calendar
            // A result URI whose last segment is "42" stores 42. A non-numeric segment throws
            // NumberFormatException before the listener is called.
            setCalendarId(Long.parseLong(uri.getLastPathSegment()));
        }
        if (listener != null) listener.onInserted(token, cookie, uri);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (listener != null) listener.onUpdated(token, cookie, result);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (token == 3) { // clear the stored calendar ID
            // Saving -1 also writes -1 to preferences, so later getCalendarId calls report no
            // calendar.
            setCalendarId(-1);
        }
    }
}
