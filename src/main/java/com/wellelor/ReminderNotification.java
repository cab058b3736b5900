/*
 * Schedules, cancels and delivers reminder alarms. scheduleAlarm registers an AlarmManager
 * broadcast back to this receiver carrying the reminder id. onReceive then reloads that reminder,
 * reschedules it unless it is a one-off, and posts a notification that opens the app. Alarms and
 * notifications are keyed by reminder id, used both as PendingIntent request code and as
 * notification id, which is what lets cancelAlarm find and remove them. After a device boot,
 * onReceive hands off to ReminderNotificationService, which calls scheduleAll to register every
 * stored reminder again.
 */
package com.wellelor;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.drmolescope.R;

public class ReminderNotification extends BroadcastReceiver {
    /**
     * Registers an alarm for each stored reminder; scheduleAlarm skips reminders that have no fire
     * date.
     */
    public static void scheduleAll(Context context) {
        ReminderDatabaseHandler reminderStore = new ReminderDatabaseHandler(context);
        for(Reminder reminderSettings : reminderStore.getAllReminders()) {
            scheduleAlarm(context, reminderSettings);
        }
    }

    public static void scheduleAlarm(Context context, Reminder reminderSettings) {
        // Nothing is scheduled while Reminder.areRemindersEnabled() returns true, the same state
        // that ReminderActivity shows as reminders off.
        if(!Reminder.areRemindersEnabled()) {
            if (reminderSettings.getFireDate() != null && reminderSettings.getFireDate().length() > 0) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, ReminderNotification.class);
                alarmIntent.putExtra(context.getString(R.string.id), reminderSettings.getReminderId());
                // The request code is the reminder id. Because PendingIntent matching ignores
                // extras, scheduling the same reminder again targets the same PendingIntent, and
                // AlarmManager replaces the earlier alarm instead of adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderSettings.getReminderId(), alarmIntent, ReminderHelper.getPendingIntentFlags());
                // RTC uses wall-clock time and does not wake the device, so a due alarm is
                // delivered once the device is next awake.
                alarmManager.set(AlarmManager.RTC, Reminder.parseDateToMillis(reminderSettings.getFireDate()), pendingIntent);
            }
        }
    }

    public static void cancelAll(Context context) {
        ReminderDatabaseHandler reminderStore = new ReminderDatabaseHandler(context);
        for(Reminder reminderSettings : reminderStore.getAllReminders()) {
            cancelAlarm(context, reminderSettings);
        }
    }

    /**
     * Rebuilds the same intent and request code as scheduleAlarm so that the PendingIntent matches
     * the scheduled one. It then also removes any shown notification, which uses the reminder id
     * as its notification id.
     */
    public static void cancelAlarm(Context context, Reminder reminderSettings) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderNotification.class);
        alarmIntent.putExtra(context.getString(R.string.id), reminderSettings.getReminderId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderSettings.getReminderId(), alarmIntent, ReminderHelper.getPendingIntentFlags());
        alarmManager.cancel(pendingIntent);

        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(reminderSettings.getReminderId());
    }

    /**
     * Reads the mole id that onReceive puts on the LoginActivity intent. Only a positive id opens
     * the spot profile, after a Mole holding just that ssid is stored as the session mole.
     */
    public static void openWoundFromIntent(Context context, Intent intent){
        int id = intent.getIntExtra(context.getString(R.string.mole_id), -1);
        if(id > 0) {
            Intent spotProfileActivity = new Intent(context, WoundActivity.getSpotProfileActivityClass());
            Mole mole = new Mole();
            mole.setSsid(id);
            SessionState.setMole(context, mole);
            context.startActivity(spotProfileActivity);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A boot clears all alarms, so rescheduling is handed to the job service, with the boolean
        // extra that the service checks before calling scheduleAll.
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            Intent serviceIntent = new Intent(context, ReminderNotificationService.class);
            serviceIntent.putExtra(ReminderNotification.class.getName(), true);
            ReminderNotificationService.enqueueWork(context, serviceIntent);
        }
        else{
            // An unknown id, or a missing extra (-1), finds no reminder, and no notification is
            // posted.
            int id = intent.getIntExtra(context.getString(R.string.id), -1);
            ReminderDatabaseHandler reminderStore = new ReminderDatabaseHandler(context);
            Reminder reminderSettings = reminderStore.getReminderById(id);
            if(reminderSettings != null) {
                // Type 2 is a one-off follow-up reminder and is not rescheduled
                if(reminderSettings.getReminderType() != 2) {
                    // The next date is computed and saved before rescheduling, so the alarm is set
                    // for the following occurrence rather than the one that just fired.
                    reminderSettings.setFireDate(Reminder.computeNextFireDate(context, reminderSettings, -1));
                    reminderStore.editReminder(reminderSettings);
                    ReminderNotification.scheduleAlarm(context, reminderSettings);
                }
                // Tapping the notification always goes through LoginActivity; for mole reminders,
                // the mole id extra lets openWoundFromIntent continue to the spot profile.
                Intent resultIntent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent;
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.drawable.push_icon);
                // Patient reminders get the generic text. Reminders with neither a positive
                // patient id nor a positive wound id get no title or text. Reminders saved by
                // ReminderActivity have patient id -1, so they take the wound branch.
                if (reminderSettings.getPatientId() > 0) {
                    String contentTitle = context.getString(R.string.reminder_title_default);
                    mBuilder.setContentTitle(contentTitle);
                    mBuilder.setContentText(context.getString(R.string.reminder_description_default));
                }
                else if (reminderSettings.getWoundId() > 0) {
                    final String contentTitle;
                    if(reminderSettings.getReminderType() == 2){
                        contentTitle = context.getString(R.string.reminder_title_followUp);
                    }
                    else {
                        contentTitle = context.getString(R.string.reminder_title_moleSpecific);
                    }
                    MoleRepository repository = MoleRepository.getInstance(context);
                    MoleBase mole = repository.getMoleBySsid(reminderSettings.getWoundId());
                    final String contentText;
                    if (mole != null) {
                        // Body site label and tag on two lines, shown in full through the
                        // BigTextStyle below.
                        contentText = mole.buildBodySiteLabel(context) + "\n" + mole.getTag();
                    } else {
                        contentText = "";
                    }
                    mBuilder.setContentTitle(contentTitle);
                    mBuilder.setContentText(contentText);
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(contentTitle +  ":\n"+ contentText);
                    mBuilder.setStyle(bigText);
                    resultIntent.putExtra(context.getString(R.string.mole_id), reminderSettings.getWoundId());
                    stackBuilder.addParentStack(WoundActivity.getSpotProfileActivityClass());
                }

                stackBuilder.addNextIntent(resultIntent);
                // Using the reminder id as request code keeps each reminder's content intent
                // separate, and FLAG_UPDATE_CURRENT refreshes its extras on each delivery.
                pendingIntent = stackBuilder.getPendingIntent(reminderSettings.getReminderId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true);

                NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id that cancelAlarm uses, so a repeat delivery replaces this reminder's
                // previous notification.
                mNotificationManager.notify(reminderSettings.getReminderId(), mBuilder.build());
            }
        }
    }
}
