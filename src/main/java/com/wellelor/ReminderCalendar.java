/*
 * Mirrors the patient's reminders into a local device calendar owned by the app, one event per
 * reminder, through the Android calendar provider. The constructor runs once per process, and only
 * for a patient who holds the calendar write permission. It then looks up an existing calendar
 * with a delayed asynchronous query. `addCalendar` creates the calendar when needed, and its
 * insert callback stores the new id and adds events for every active reminder. All calls share
 * static state (context, handler, calendar id, last reminder, preferred weekday). Provider results
 * come back through `QueryHandler`, which writes event and calendar ids into the calendar id field
 * and the reminder database.
 */
package com.wellelor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.Calendar;
import java.util.TimeZone;

public class ReminderCalendar {
    /**
     * Also acts as the initialisation flag: once set, later constructor calls return at once, so
     * the handler and database below are created only once.
     */
    private static Context context;
    private static QueryHandler handler;
    private static ReminderDatabaseHandler reminderDB;
    /**
     * Used as the calendar's account name and owner account, and matched against both when looking
     * the calendar up.
     */
    private static String accountName;
    /**
     * The last reminder passed to a public method or received in an insert callback; `addCalendar`
     * uses it as its cookie.
     */
    private static Reminder reminder;
    /**
     * Follow-up weekday from the last two-argument `addEvent` call, reused by every later event
     * built, including those re-added after the calendar insert.
     */
    private static int preferredDay;

    /**
     * Tokens let the shared `QueryHandler` callbacks tell which operation completed; the queries
     * it starts with token -1 match none of them.
     */
    public final static int tokenInsertCalendar = 0;
    public final static int tokenInsertEvent = 1;
    public final static int tokenUpdateEvent = 2;
    public final static int tokenDeleteCalendar = 3;
    public final static int tokenDeleteEvent = 4;
    /**
     * -1 means no calendar id is known; events are only written once a query or insert has set it,
     * and deleting the calendar resets it.
     */
    private static long calendarId = -1;

    /**
     * The three placeholders are filled with account name, local account type and owner account,
     * in that order, by the constructor's selection arguments.
     */
    private static final String selection =
            "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
            CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" +
            CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
    /**
     * `_ID` must stay first because `PROJECTION_ID_INDEX` reads column 0.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };


    @SuppressLint("HandlerLeak")
    public ReminderCalendar(Context cx){
        // Returns both for non-patients and when an earlier instance has already initialised the
        // shared static fields.
        if((LoginActivity.getRole() != User.Role.PATIENT)||(context != null))
        //don't do anything
        return;

        int permission = ContextCompat.checkSelfPermission(cx, Manifest.permission.WRITE_CALENDAR);
        if (permission != PackageManager.PERMISSION_GRANTED){
            // don't do anything
            return;
        }
        //we are the patient and we have permission to use the reminder calendar
        context = cx;
        // The lookup is posted on the main looper with a one-second delay, so the calendar id
        // stays -1 for at least that long and `addEvent` does nothing meanwhile.
        Handler h = new Handler(Looper.getMainLooper());
        handler = new QueryHandler(cx.getContentResolver());
        reminderDB = new ReminderDatabaseHandler(cx);

        accountName = context.getString(R.string.app_name);

        // run a query to determine what the id of my calendar is
        h.postDelayed(() -> {
            Uri.Builder builder =
                    CalendarContract.Calendars.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            builder.appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.ACCOUNT_TYPE_LOCAL);
            builder.appendQueryParameter(
                    CalendarContract.Calendars.CALLER_IS_SYNCADAPTER,"true");
            String [] selectionArgs = {accountName, CalendarContract.ACCOUNT_TYPE_LOCAL, accountName};
            // Only the selection restricts the rows; `onQueryComplete` ignores the token and keeps
            // the first matching `_ID`.
            handler.startQuery(-1, null, CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs,null);
        },1000);
    }

    // called after a query returns.
    private static class QueryHandler extends AsyncQueryHandler {

        /**
         * Column position of `_ID` in `EVENT_PROJECTION`.
         */
        private static final int PROJECTION_ID_INDEX = 0;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Given a cursor, take the id of the first calendar found, then close
         * and release the cursor. If the cursor is empty or null, the calendar id is left unchanged.
         * @param token an int that tells which query this is (unused)
         * @param cookie an object that might have been passed in (unused)
         * @param cursor result of the query
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if((cursor != null) && (cursor.moveToNext())) {
                calendarId = cursor.getLong(PROJECTION_ID_INDEX);
            }
            if (cursor != null)
                cursor.close();

        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            if(token == tokenInsertCalendar){
                // The provider returns the new row's URI, whose last segment is its numeric id.
                calendarId = Long.parseLong(uri.getLastPathSegment());
                // Now that the calendar exists, every active reminder gets an event, built with
                // the current preferred weekday.
                for(Reminder r : reminderDB.getActiveReminderList())
                    addEvent(r);
            }
            else if(token == tokenInsertEvent){
                // we inserted a new event, save its id
                long eventIdentifier = Long.parseLong(uri.getLastPathSegment());
                // The cookie is the reminder given to `startInsert` in `addEvent`; it becomes the
                // shared current reminder.
                if(cookie instanceof Reminder) {
                    reminder = (Reminder) cookie;
                    reminder.setEventIdentifier(eventIdentifier);
                    // `addReminder` persists the new event id, so later `addEvent` calls update
                    // this event rather than insert another.
                    ReminderDatabaseHandler db = new ReminderDatabaseHandler(context);
                    // since we changed the event identifier, we need to save the change
                    db.addReminder(reminder);

                    // Attaches an alarm to the new event. In `CalendarContract`, method 0 and
                    // minutes -1 are the provider's default method and default lead time.
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Reminders.EVENT_ID, eventIdentifier);
                    values.put(CalendarContract.Reminders.METHOD, 0);
                    values.put(CalendarContract.Reminders.MINUTES, -1);
                    // Token -1 means this insert's completion falls through both branches above.
                    handler.startInsert(-1, null, CalendarContract.Reminders.CONTENT_URI, values);
                }
            }
        }

        /**
         * Updates need no follow-up, because the event id is unchanged.
         */
        @Override
        protected void onUpdateComplete(int token, Object cookie, int value) {
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int value) {
            if (token == tokenDeleteEvent){
                // Uses the reminder that deleteEvent() passed as the cookie. With -1
                // stored, the next addEvent() inserts a new event instead of updating the old one.
                Reminder deleted = (Reminder) cookie;
                deleted.setEventIdentifier(-1);
                ReminderDatabaseHandler db = new ReminderDatabaseHandler(context);
                db.editReminder(deleted);
            }
            else if (token == tokenDeleteCalendar){
                // null out all the identifiers
                new ReminderDatabaseHandler(context).setEventIdentifiers();
                // With the id reset, `addEvent` ignores reminders until a calendar is found or
                // inserted again.
                calendarId = -1;
            }
        }
    }

    public void addCalendar(){
        // When `Reminder.isDeleted()` reports true, no calendar is created.
        if(Reminder.isDeleted())
            return;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, context.getString(R.string.app_name));
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.app_name));
        values.put(CalendarContract.Calendars.CALENDAR_COLOR,
                ContextCompat.getColor(context, (R.color.red)));
        // Owner access level and sync enabled make the events in this calendar visible and
        // editable in calendar apps.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The calendar provider accepts inserts of new calendars only from a sync adapter, hence
        // these account parameters and the sync-adapter flag on the URI.
        Uri.Builder builder =
                CalendarContract.Calendars.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            builder.appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.ACCOUNT_TYPE_LOCAL);
            builder.appendQueryParameter(
                    CalendarContract.Calendars.CALLER_IS_SYNCADAPTER,"true");
        // The completion callback for this token stores the calendar id and adds events for all
        // active reminders.
        handler.startInsert(tokenInsertCalendar, reminder, builder.build(), values);
    }

    // addEvent() orchestrates the logic of when to add or update an event
    // it also sets various things globally
    public void addEvent(Reminder r, int followupDay){
        // Same guard as `addCalendar`: nothing is stored or written when `Reminder.isDeleted()` is
        // true.
        if(Reminder.isDeleted())
            return;
        reminder = r;
        preferredDay = followupDay;
        addEvent(reminder);
    }

    public void deleteEvent(Reminder r){
        reminder = r;
        // A negative id means no event was stored for this reminder, so no delete is started and
        // the database is left unchanged.
        long id = reminder.getEventIdentifier();
        if(id >= 0){
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            handler.startDelete(tokenDeleteEvent, reminder, uri, null, null);
        }
    }

    public void deleteCalendar(){
        // Without a known calendar id there is nothing to delete, and the event ids in the
        // database stay as they are.
        if(calendarId >= 0){
            Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId);
            handler.startDelete(tokenDeleteCalendar, null, uri, null, null);
        }
    }

    /**
     * Builds one event's values, then inserts it or updates it in place. Called by the public
     * `addEvent` and by the calendar-insert callback.
     */
    private static void addEvent(Reminder r) {
        // Returns without queueing the reminder, so a reminder added before the calendar id is
        // known gets no event from this call.
        if (calendarId < 0)
            return;
        // if event has no date, don't create it
        if((r.getFireDate() == null) || (r.getFireDate().length()==0))
            return;

        // we ordinarily should have just one event per reminder.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        String title = context.getString(R.string.app_name) + ": ";
        // reminder types: 0 = default, 1 = mole specific, 2 = follow-up appointment
        if (r.getType() == 0) {
            values.put(CalendarContract.Events.TITLE, title + context.getString(R.string.reminder_title_default));
            values.put(CalendarContract.Events.DESCRIPTION, context.getString(R.string.reminder_description_default));
        }
        else {
            // A type other than 0, 1 or 2 gets no title, and is still described from its mole.
            if (r.getType() == 1)
                values.put(CalendarContract.Events.TITLE, title + context.getString(R.string.reminder_title_moleSpecific));
            else if (r.getType() == 2)
                values.put(CalendarContract.Events.TITLE, title + context.getString(R.string.reminder_title_followUp));
            WoundDatabaseHandler moleDB = WoundDatabaseHandler.getInstance(context);
            Wound mole = moleDB.getMole(r.getMole_id());
            // When no mole matches the reminder's mole id, the event has no description.
            if (mole != null) {
                String description = mole.getBody_site(context) + "\n" +
                        mole.getTag();
                values.put(CalendarContract.Events.DESCRIPTION, description);
            }
        }
        // event date ...
        values.put(CalendarContract.Events.DTSTART,
                Reminder.getFireDateInMillis(r.getFireDate()));
        // Follow-up appointments (type 2) are single events; the other types repeat according to
        // the generated rule.
        if (r.getType() != 2)
            values.put(CalendarContract.Events.RRULE, getRecurrenceRule(context, r, preferredDay));
        // duration (one hour)
        values.put(CalendarContract.Events.DURATION,"PT1H");
        // availability
        values.put(CalendarContract.Events.AVAILABILITY,CalendarContract.Events.AVAILABILITY_FREE);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Paired with the reminder row inserted in the insert callback, so the event raises an
        // alarm.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
        values.put(CalendarContract.Events.CUSTOM_APP_URI, "dr.wellelor://");

        // A negative stored id means the reminder has no event yet. An insert stores the new id in
        // its callback; an update rewrites the existing event in place.
        long eventID = r.getEventIdentifier();
        if(eventID < 0)
            handler.startInsert(tokenInsertEvent, r, CalendarContract.Events.CONTENT_URI, values);
        else{
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            handler.startUpdate(tokenUpdateEvent, r, uri, values, null, null);
        }
    }

    /**
     * Builds an RFC 5545 recurrence string from the reminder's last date, parsed as digits at
     * positions 0-3, 5-6 and 8-9, and from `Reminder.getInterval`. Element 1 of the result picks
     * the frequency and element 0 gives INTERVAL. The weekday from `followupDay` is emitted as
     * BYDAY.
     */
    public static String getRecurrenceRule(Context context, Reminder reminder, int followupDay){
        String recurrenceRule;
        String dateOfLast = Reminder.getLastDate(context, reminder);
        int freq = reminder.getFrequency();
        int year = Integer.parseInt(dateOfLast.substring(0,4));
        int month = Integer.parseInt(dateOfLast.substring(5,7));
        int day = Integer.parseInt(dateOfLast.substring(8,10));
        int [] nextDate = {year, month, day};
        int actualDay = Integer.parseInt(dateOfLast.substring(8, 10));

        int [] dateAndFreq = Reminder.getInterval(nextDate, freq);
        int next = dateAndFreq[1];
        // A second element of 28 to 31 yields DAILY, exactly 12 yields MONTHLY, and any other
        // value yields YEARLY.
        if ((next >= 28) && (next <= 31)){
            recurrenceRule = "FREQ=DAILY;";
        }
        else {
            if(next == 12){
                recurrenceRule = "FREQ=MONTHLY;";
            }
            else {
                recurrenceRule = "FREQ=YEARLY;";
            }
            // calendar set to the year and month of the last date
            Calendar cal = Calendar.getInstance();
            int calendarYear = nextDate[0];
            int calendarMonth = nextDate[1] -1;
            cal.set(Calendar.YEAR, calendarYear);
            cal.set(Calendar.MONTH, calendarMonth);
            // A seven-day BYMONTHDAY window combined with BYDAY picks the single occurrence of
            // that weekday near the last date. For actualDay 10 the window is 7..13. Days 1 to 3
            // use 1..7. Day 25 or later uses the last seven days of the month, -1..-7.
            if (followupDay > 0){
                // we need to select the day of the month based on this past day of the month
                day = actualDay - 3;
                if(day <= 0){
                    recurrenceRule += "BYMONTHDAY=";
                    for(int i = 1; i < 7; i++)
                        recurrenceRule += i + ",";
                    recurrenceRule += "7;";
                }
                else if(actualDay >= 25){
                    recurrenceRule += "BYMONTHDAY=";
                    for(int i = 1; i < 7; i++)
                        recurrenceRule += "-" + i + ",";
                    recurrenceRule += "-7;";
                }

                else {
                    recurrenceRule += "BYMONTHDAY=";
                    for(int i = 0; i < 6; i++)
                        recurrenceRule += (day + i) + ",";
                    recurrenceRule += (day + 6) + ";";
                }
            }
        }
        // Example: if `getInterval` returned {3, 12}, with actualDay 10 and Tuesday, the rule is
        // FREQ=MONTHLY;BYMONTHDAY=7,8,9,10,11,12,13;INTERVAL=3;BYDAY=TU;WKST=SU.
        int interval = dateAndFreq[0];
        recurrenceRule += "INTERVAL=" + interval + ";";
        // `Calendar.SUNDAY` through `SATURDAY` are 1 to 7; any other value, such as 0, adds no
        // BYDAY.
        switch (followupDay){
            case Calendar.SUNDAY:
                recurrenceRule += "BYDAY=SU;";
                break;
            case Calendar.MONDAY:
                recurrenceRule += "BYDAY=MO;";
                break;
            case Calendar.TUESDAY:
                recurrenceRule += "BYDAY=TU;";
                break;
            case Calendar.WEDNESDAY:
                recurrenceRule += "BYDAY=WE;";
                break;
            case Calendar.THURSDAY:
                recurrenceRule += "BYDAY=TH;";
                break;
            case Calendar.FRIDAY:
                recurrenceRule += "BYDAY=FR;";
                break;
            case Calendar.SATURDAY:
                recurrenceRule += "BYDAY=SA;";
                break;
        }
        // Weeks are counted from Sunday, which matters for weekly-based interval counting in the
        // rule.
        recurrenceRule += "WKST=SU";
        return recurrenceRule;
    }

}
