/*
 * Background job that registers all reminder alarms again after a boot; it runs when
 * ReminderNotification.onReceive enqueues it with its boolean flag set.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class ReminderNotificationService extends JobIntentService {
    public static void enqueueWork(Context context, Intent work) {
        // The same fixed job id is passed on every enqueue for this service class.
        JobIntentService.enqueueWork(context,
                ReminderNotificationService.class, 917842972, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work without the flag, or with the flag set to false, does nothing.
        if(intent.hasExtra(ReminderNotification.class.getName())){
            if(intent.getExtras().getBoolean(ReminderNotification.class.getName(), false)){
                ReminderNotification.scheduleAll(this);
            }
        }
    }
}
