/*
 * Drives the reminder switch in Settings and checks where the reminder ends up. It can land as an
 * alarm in the shadow AlarmManager, as a repeating event in a calendar provider registered under
 * CalendarContract.AUTHORITY, or nowhere when calendar access is refused. settings() signs in and
 * walks from Account to Settings. switchRemindersOn() clicks the preference and answers the
 * permission request that the activity started. stored() reads the reminder row back so each test
 * can compare it with the alarm or event. The last test fires the alarm, sends a boot broadcast,
 * runs the queued job's work by hand and expects the alarm to be set again.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.preference.TwoStatePreference;

import com.drmolescope.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** DermTech: reminder settings (alarm, calendar) and the reminder itself, also after a reboot. */
@RunWith(RobolectricTestRunner.class)
@Category(Flavors.DermTech.class)
public class ReminderJobsTest extends AppTest {

    /**
     * Robolectric's application context, used by alarms(), stored() and the tests for system
     * services, strings and the reminder database.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in and opens Account, then Settings. */
    static SettingsActivity settings() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        home.findViewById(R.id.navigation_account).performClick();
        settle();
        home.findViewById(R.id.settings_button).performClick();
        settle();
        // The cast throws ClassCastException if the settings button started anything other than
        // SettingsActivity.
        return (SettingsActivity) startNext(home);
    }

    static SettingsFragment fragment(SettingsActivity settings) {
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Ticks the reminder box; the app asks for the calendar, and the user answers. */
    static TwoStatePreference switchRemindersOn(SettingsActivity settings, boolean allow) throws Exception {
        // findPreference returns null if no preference has this key, and the click below would
        // then throw NullPointerException.
        TwoStatePreference reminders = fragment(settings).findPreference(settings.getString(R.string.key_preference_notification));
        reminders.performClick();
        settle();
        ShadowActivity.IntentForResult asked;
        String[] names;
        // Other activities may have been started for a result before the permission request. The
        // loop takes them off the shadow's queue until one carries a permission-names extra whose
        // first entry is WRITE_CALENDAR. If the queue runs out, asked is null and the loop throws.
        do {
            asked = shadowOf(settings).getNextStartedActivityForResult();
            names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        } while (names == null || !names[0].equals(Manifest.permission.WRITE_CALENDAR));
        // The permission is granted only on allow, so a later permission check agrees with the
        // result array passed below.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The answer is delivered with the request code the activity itself used, one result for
        // the one name requested.
        settings.onRequestPermissionsResult(asked.requestCode, names,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
        return reminders;
    }

    /**
     * peekNextScheduledAlarm reads the next alarm and leaves it in place, while
     * getNextScheduledAlarm removes it.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static Reminder stored() {
        // Every test reads row 1, so the switch is expected to create or update that single
        // reminder.
        return new ReminderDatabaseHandler(app()).getReminderById(1);
    }

    @Test
    public void remindersGoFromAnAlarmToTheCalendar() throws Exception {
        // The provider's tables field is what the final assertions read, instead of the device's
        // calendar.
        AppointmentJobsTest.CalendarStandIn calendar = Robolectric.setupContentProvider(
                AppointmentJobsTest.CalendarStandIn.class, CalendarContract.AUTHORITY);
        // A calendar whose account name is the app's name is seeded before the switch to calendar
        // reminders.
        ContentValues appCalendar = new ContentValues();
        appCalendar.put(CalendarContract.Calendars.ACCOUNT_NAME, app().getString(R.string.app_name));
        calendar.insert(CalendarContract.Calendars.CONTENT_URI, appCalendar);
        SettingsActivity settings = settings();
        assertTrue(switchRemindersOn(settings, true).isChecked());
        // Advances the main looper clock by two seconds so that delayed work posted by the switch
        // runs; settle() then handles what it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();

        Reminder reminder = stored();
        assertTrue(reminder.isSent());
        assertEquals(3, reminder.getIntervalType());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm must fire within 60000 ms, one minute, of the stored fire date parsed to epoch
        // milliseconds.
        assertEquals(Reminder.parseDateToMillis(reminder.getFireDate()), alarm.triggerAtTime, 60000d);

        fragment(settings).findPreference(settings.getString(R.string.key_preference_reminder_type)).performClick();
        settle();
        DialogFragment choices = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        RadioGroup group = choices.getView().findViewById(R.id.radioGroup);
        ((RadioButton) group.getChildAt(1)).performClick();
        settle();

        // Choosing the second radio button moves the reminder into the calendar, so no alarm may
        // remain and exactly one event must exist.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(1, calendar.tables.get("events").size());
        ContentValues event = calendar.tables.get("events").values().iterator().next();
        assertEquals(app().getString(R.string.app_name) + ": " + app().getString(R.string.reminder_title_default),
                event.getAsString(CalendarContract.Events.TITLE));
        // Only the start of the rule is checked, a monthly recurrence with an interval of 6; the
        // rest of the rule is not checked.
        assertTrue(event.getAsString(CalendarContract.Events.RRULE).startsWith("FREQ=MONTHLY;INTERVAL=6;"));
        // The single event row's key must equal the reminder's stored fire time, which links the
        // row to that event.
        assertEquals(calendar.tables.get("events").keySet().iterator().next().longValue(), stored().getFireTime());
    }

    @Test
    public void withoutTheCalendarRemindersStayOff() throws Exception {
        SettingsActivity settings = settings();
        assertFalse(switchRemindersOn(settings, false).isChecked());
        assertFalse(stored().isSent());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theReminderIsShownAndComesBackAfterARestart() throws Exception {
        SettingsActivity settings = settings();
        switchRemindersOn(settings, true);
        // Removing the alarm here means the peek after firing can only see an alarm that was
        // scheduled again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();

        // Sending the PendingIntent delivers what AlarmManager would deliver at trigger time;
        // settle() lets the notification be posted.
        alarm.operation.send();
        settle();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.reminder_title_default), shadowOf(shown).getContentTitle().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertNotNull("the receiver sets the next alarm", alarms().peekNextScheduledAlarm());

        // after a restart the alarms are gone; the boot broadcast hands the work to the job scheduler
        alarms().getNextScheduledAlarm();
        // setPackage limits the broadcast to this app's package.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        settle();
        JobInfo job = app().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(ReminderNotificationService.class.getName(), job.getService().getClassName());
        Intent work = new Intent().putExtra(ReminderNotification.class.getName(), true);
        // The job's work is run directly on a freshly created service, with the extra keyed by
        // ReminderNotification's class name set to true.
        Robolectric.buildService(ReminderNotificationService.class).create().get().onHandleWork(work);
        assertEquals(Reminder.parseDateToMillis(stored().getFireDate()), alarms().peekNextScheduledAlarm().triggerAtTime, 60000d);
    }
}
