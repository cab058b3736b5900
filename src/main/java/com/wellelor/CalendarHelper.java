package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.TimeZone;

import com.drmolescope.R;

/**
 * A utility class that provides methods to create and delete a local calendar and to save and
 * delete its events.
 */
public class CalendarHelper {

    // Columns provided for for a calendar.
    private static final String [] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };


    // Store the local calendar's account name (in this case, an app name).
    private static String accountName;


    /**
     * Creates the local calendar.
     */
    public static void addCalendar(Context context, CalendarQueryHandler queryHandler, Object token) {
        // Returns silently. Unlike saveEvent, no calendar permission is checked here.
        if (context == null || queryHandler == null) {
            return;
        }

        // Create content values for the calendar.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        // A local account type means the calendar belongs to no synced account.
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, context.getString(R.string.app_name));
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                context.getString(R.string.app_name));
        values.put(CalendarContract.Calendars.CALENDAR_COLOR,
                ContextCompat.getColor(context,
                        WelleLorApplication.isWellelor() ?
                                com.drmolescope.R.color.wellelor_red : com.drmolescope.R.color.app_color));
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

        // Format URI for calendar.
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        // The calendar provider lets only sync-adapter callers insert into the Calendars table,
        // which needs the account name and type in the URI.
        builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

        // Initiate a background request to write the calendar to the calendar provider.
        queryHandler.startInsert(0, token, builder.build(), values);
    }


    /**
     * Saves a particular event in the local calendar.
     * @param queryHandler handler for asynchronous calendar query processing.
     * @param id the ID of the event to be saved (zero or negative means create new event).
     * @param title the title of the event.
     * @param description description of the event (can be null)
     * @param location location of the event expressed as a location string (can be null)
     * @param beginDate the time when the event begins
     * @param endDate the time when the event ends
     * @param recurring a string expressing any recurring parameters.
     */
    public static void saveEvent(Context context,
                                 CalendarQueryHandler queryHandler, Object token, long id, String title,
                                 String description, String location, long beginDate, long endDate,
                                 String recurring) {
        // Every failed precondition drops the event silently, including no calendar ID yet, shown
        // by an ID of zero or less.
        if (context == null || queryHandler == null) {
            return;
        }

        if (!hasCalendarPermission(context)) {
            return;
        }

        long calendarId = queryHandler.getCalendarId();

        if (calendarId <= 0) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);

        if (description != null) {
            values.put(CalendarContract.Events.DESCRIPTION, description);
        }

        if (location != null) {
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
        }

        // Times are milliseconds since the epoch, as CalendarContract expects.
        values.put(CalendarContract.Events.DTSTART, beginDate);

        if (recurring != null) {
            values.put(CalendarContract.Events.RRULE, recurring);
        }

        // With no end time, the event lasts one hour from beginDate, given as an ISO 8601 duration
        // instead of DTEND.
        if (endDate > 0) {
            values.put(CalendarContract.Events.DTEND, endDate);
        } else {
            // Set duration to 1 hour.
            values.put(CalendarContract.Events.DURATION, "PT1H");
        }

        // Marked free, so the event does not show the user as busy.
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        // Uses the device's time zone at the moment of saving.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
        values.put(CalendarContract.Events.CUSTOM_APP_URI, "dr.wellelor://");

        // Invoke query to save event.
        if (id <= 0) {
            queryHandler.startInsert(1, token, CalendarContract.Events.CONTENT_URI, values);
        } else {
            queryHandler.startUpdate(2, token, ContentUris.withAppendedId(
                    CalendarContract.Events.CONTENT_URI, id), values, null, null);
        }
    }


    /**
     * Delete local calendar.
     */
    public static void deleteCalendar(CalendarQueryHandler queryHandler) {
        // Returns silently when no calendar ID is known.
        if (queryHandler == null) {
            return;
        }

        long calendarId = queryHandler.getCalendarId();

        if (calendarId <= 0) {
            return;
        }

        // Start delete query.
        queryHandler.startDelete(3, null, ContentUris.withAppendedId(
                CalendarContract.Calendars.CONTENT_URI, calendarId), null, null);
    }


    /**
     * A method to remove an event from the calendar.
     * @param queryHandler handler for asynchronous calendar query processing.
     * @param eventId event id value captured from original event.
     */
    public static void deleteEvent(CalendarQueryHandler queryHandler, Object token, long eventId) {
        if (queryHandler == null) {
            return;
        }

        // IDs of zero or less are ignored instead of deleting anything.
        if (eventId <= 0) {
            return;
        }

        // Start delete query.
        queryHandler.startDelete(4, token, ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, eventId), null, null);
    }


    /**
     * Removes the calendar event of a reminder, and with it the event's alerts.
     */
    public static void removeReminderEvents(Context context, CalendarQueryHandler queryHandler, Reminder reminder) {
        if (context == null || reminder == null || !hasCalendarPermission(context)) {
            return;
        }

        deleteEvent(queryHandler, reminder, reminder.getFireTime());
    }


    /**
     * Helper method to determine permission status.
     * @param context the context of the calling activity.
     * @return true if the permission is already granted.
     */
    public static boolean hasCalendarPermission(Context context) {
        // Only WRITE_CALENDAR is checked.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Opens the settings screen of this app.
     */
    private static void openAppSettings(Activity activity, DialogInterface dialog, int which) {
        // dialog and which are unused; the parameters match the button listener signature.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }


    /**
     * Load local calendar.
     */
    private static void queryCalendar(CalendarQueryHandler queryHandler) {
        // Format URI.
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        builder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

        // Invoke calendar query using our calendar provider implementation.
        queryHandler.startQuery(-1, null, CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION, "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
                        CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" +
                        CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))",
                new String[]{accountName, CalendarContract.ACCOUNT_TYPE_LOCAL, accountName}, null);
    }


    /**
     * Prepares a dialog whose OK button leads to the app settings to grant the calendar
     * permission.
     */
    public static void showCalendarPermissionDialog(Activity activity) {
        // Other activities get no dialog, because only BaseActivity can build it.
        if (!(activity instanceof BaseActivity)) {
            return;
        }

        String app = activity.getString(com.drmolescope.R.string.calendar_app_name);

        // The message format takes the calendar app name twice.
        String errorMsg = String.format(
                activity.getString(com.drmolescope.R.string.error_permission_app), app, app);

        AlertDialog dialog = ((BaseActivity)activity).buildErrorDialog(errorMsg);
        dialog.setCanceledOnTouchOutside(false);

        // The dialog is configured but not shown; the caller must show it.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                (dialogInterface, which) -> openAppSettings(activity, dialogInterface, which));
    }


    /**
     * Start the calendar synchronization.
     */
    public static void startCalendarSync(Context context, CalendarQueryHandler queryHandler) {
        // Bound to the main looper, so the query starts on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // Get account name which will be derived from the app name.
        accountName = context.getString(R.string.app_name);

        // Start calendar sync via a query to the calendar provider.
        handler.postDelayed(() -> queryCalendar(queryHandler), 1000);
    }
}
