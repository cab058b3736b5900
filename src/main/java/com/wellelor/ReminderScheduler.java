/*
 * Turns stored reminders into calendar events through CalendarHelper and keeps the stored event
 * ids in step with the calendar provider's asynchronous results. All state is static and is set
 * once, by the first constructor call from a patient who has granted calendar permission; until
 * then scheduleReminder returns without doing anything. Event creation ends in
 * ReminderQueryHandler.onInsertComplete, which writes the new event id into the reminder's fire
 * time, saves it and attaches a provider reminder; deletions end in onDeleteComplete, which clears
 * those ids. The reminder and repeatDay fields hold the values set last, and the callbacks act on
 * them.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.drmolescope.R;

import java.util.Calendar;

/**
 * Schedules reminders as events with the CalendarProvider.
 */
public class ReminderScheduler {

    private static Reminder reminder;
    private static int repeatDay;
    private static ReminderQueryHandler queryHandler;
    private static ReminderDatabaseHandler store;
    private static Context context;

    public ReminderScheduler(Context context) {
        if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT)
            return;

        // Setup runs only while context is null, so later instances reuse the first context,
        // handler and store.
        if (ReminderScheduler.context == null && CalendarHelper.hasCalendarPermission(context)) {
            ReminderScheduler.context = context;
            ReminderScheduler.queryHandler = new ReminderQueryHandler(context);
            ReminderScheduler.store = new ReminderDatabaseHandler(context);
            CalendarHelper.startCalendarSync(context, queryHandler);
        }
    }

    private static void scheduleReminder(Reminder rem) {
        // Reminders without a fire date are skipped.
        if (context == null || rem.getFireDate() == null || rem.getFireDate().length() <= 0)
            return;

        //set title and description
        Mole rsm = null;
        String descriptionStr = "";
        String titleStr;
        // Type 0 uses the default title and text; types 1 and 2 get their own title and a
        // description built from the mole's body site and tag, left empty if no mole matches; any
        // other type gets an empty title suffix.
        if (rem.getReminderType() == 0) {
            titleStr = context.getString(R.string.reminder_title_default);
            descriptionStr = context.getString(R.string.reminder_description_default);
        } else {
            titleStr = rem.getReminderType() == 1 ? context.getString(R.string.reminder_title_moleSpecific)
                    : rem.getReminderType() == 2 ? context.getString(R.string.reminder_title_followUp) : "";
            rsm = MoleRepository.getInstance(context).getMoleBySsid(rem.getWoundId());
            if (rsm != null)
                descriptionStr = rsm.buildBodySiteLabel(context) + "\n" + rsm.getTag();
        }
        String title = context.getString(R.string.app_name) + ": " + titleStr;
        long startMilis = Reminder.parseDateToMillis(rem.getFireDate());

        String rRule = null;
        if (rem.getReminderType() != 2) { //follow-up reminders are not repeating
            // Uses the repeatDay stored by the last addReminder call, including when
            // onInsertComplete reschedules every upcoming reminder.
            rRule = buildRecurrenceRule(context, rem, repeatDay);
        }

        CalendarHelper.saveEvent(context, queryHandler, rem, rem.getFireTime(), title, descriptionStr, null, startMilis, 0, rRule);
    }

    /**
     * Builds an RRULE string from the reminder's fire date and interval bounds: a second bound of
     * 28 to 31 gives DAILY, 12 gives MONTHLY and any other value YEARLY, while the first bound
     * becomes INTERVAL; monthly and yearly rules with a repeatDay also get a seven-day BYMONTHDAY
     * window, so BYDAY picks one weekday inside it.
     */
    public static String buildRecurrenceRule(Context context, Reminder reminder, int repeatDay) {
        String rule = "";

        String fireStr = Reminder.getFireDateString(context, reminder);
        int reminderInterval = reminder.getIntervalType();

        // The fire date string is read at fixed positions: year at 0 to 3, month at 5 to 6, day at
        // 8 to 9.
        int fireDue[] = new int[3];
        fireDue[0] = Integer.parseInt(fireStr.substring(0, 4));     //year
        fireDue[1] = Integer.parseInt(fireStr.substring(5, 7));     //month, starting at 1
        fireDue[2] = Integer.parseInt(fireStr.substring(8, 10));    //day of month

        int dayOfMonth = Integer.parseInt(fireStr.substring(8, 10));
        int[] fireBounds = Reminder.getIntervalBounds(fireDue, reminderInterval);

        if (fireBounds[1] >= 28 && fireBounds[1] <= 31) {
            rule = rule + "FREQ=DAILY;";
        } else {
            if (fireBounds[1] == 12) {
                rule = rule + "FREQ=MONTHLY;";
            } else {
                rule = rule + "FREQ=YEARLY;";
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, fireDue[0]);
            calendar.set(Calendar.MONTH, fireDue[1] - 1); //january is 0 in calendar

            if(repeatDay >0) {
                // Window choice, for example: day 2 gives 1 to 7; day 26 gives -1 to -7, the
                // month's last seven days; day 10 gives diff 7 and days 7 to 13, three on either
                // side of the fire day.
                int diff = dayOfMonth - 3;
                if (diff<=0) {
                    rule = rule + "BYMONTHDAY=";
                    for (int i = 1; i < 7; i++) {
                        rule = rule + i + ",";
                    }
                    rule = rule + "7;";
                }else if(dayOfMonth>=25){
                    rule = rule + "BYMONTHDAY=";
                    for (int i = 1; i < 7; i++) {
                        rule = rule + "-"+i + ",";
                    }
                    rule = rule + "-7;";
                } else{
                    rule = rule + "BYMONTHDAY=";
                    for (int i = 0; i < 6; i++) {
                        rule = rule + (diff+i) + ",";
                    }
                    rule = rule + (diff+6) + ";";
                }
            }
        }

        rule = rule + "INTERVAL=" + fireBounds[0] + ";";

        // repeatDay follows java.util.Calendar's weekday numbers, 1 for Sunday to 7 for Saturday;
        // 0 or any other value adds no BYDAY.
        switch (repeatDay) {
            case 1: rule = rule + "BYDAY=SU;";
                    break;
            case 2: rule = rule + "BYDAY=MO;";
                    break;
            case 3: rule = rule + "BYDAY=TU;";
                    break;
            case 4: rule = rule + "BYDAY=WE;";
                    break;
            case 5: rule = rule + "BYDAY=TH;";
                    break;
            case 6: rule = rule + "BYDAY=FR;";
                    break;
            case 7: rule = rule + "BYDAY=SA;";
                    break;
            default: break;
        }

        // Example: bounds {2, 12}, day 10 and repeatDay 4 give
        // FREQ=MONTHLY;BYMONTHDAY=7,8,9,10,11,12,13;INTERVAL=2;BYDAY=WE;WKST=SU.
        return rule + "WKST=SU";
    }

    public void removeReminder() {
        // Events are removed only while areRemindersEnabled returns false, and for the reminder
        // last stored in the static field.
        if (!Reminder.areRemindersEnabled())
            CalendarHelper.removeReminderEvents(context, queryHandler, reminder);
    }

    public void addReminder(Reminder reminder, int repeatDay) {
        // areRemindersEnabled is true while reminders are switched off.
        if (Reminder.areRemindersEnabled())
            return;

        ReminderScheduler.reminder = reminder;
        ReminderScheduler.repeatDay = repeatDay;
        scheduleReminder(reminder);
    }

    public void clearReminders() {
        CalendarHelper.deleteCalendar(queryHandler);
    }

    public void updateReminder(Reminder reminder) {
        ReminderScheduler.reminder = reminder;
        // The fire time doubles as the calendar event id; -1 marks a reminder with no event, so
        // nothing is deleted.
        long reminderEventId = reminder.getFireTime();
        if (reminderEventId >= 0)
            CalendarHelper.deleteEvent(queryHandler, reminder, reminderEventId);
    }

    private static class ReminderQueryHandler extends CalendarQueryHandler{

        public ReminderQueryHandler(Context context) {
            super(context, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {}

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            // Token 4 clears the fire time of the static reminder, which is whichever one
            // updateReminder, addReminder or an insert set last, and saves it; token 3 clears
            // every stored event id.
            if (token == 4) {
                reminder.setFireTime(-1);
                ReminderDatabaseHandler store = new ReminderDatabaseHandler(ReminderScheduler.context);
                store.editReminder(reminder);
            } else if (token == 3) {
                ReminderDatabaseHandler store = new ReminderDatabaseHandler(ReminderScheduler.context);
                store.clearEventIdentifiers();
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            // Token 0 schedules every upcoming stored reminder; token 1 handles a newly created
            // event.
            if (token == 0) {
                /* schedule the reminders upon startup */
                for (Reminder rem : store.getUpcomingReminders()) {
                    scheduleReminder(rem);
                }
            } else if (token == 1) {
                // The insert URI ends in the new row id, which is stored as the reminder's fire
                // time so that updateReminder can delete the event later.
                long createdEventId = Long.parseLong(uri.getLastPathSegment());
                if (cookie instanceof Reminder) {
                    reminder = (Reminder) cookie;
                    reminder.setFireTime(createdEventId);
                    ReminderDatabaseHandler store = new ReminderDatabaseHandler(ReminderScheduler.context);
                    store.addReminder(reminder);
                    //start the query to insert to event reminders for notifications
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Reminders.EVENT_ID, createdEventId);
                    values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);
                    // -1 is the value CalendarContract defines as the default reminder time; this
                    // insert uses token -1, which no branch here handles.
                    values.put(CalendarContract.Reminders.MINUTES, -1);
                    queryHandler.startInsert(-1, null, CalendarContract.Reminders.CONTENT_URI, values);
                }
            }
        }

    }

}
