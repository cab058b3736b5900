/*
 * Firebase Cloud Messaging service that turns data pushes into app actions. onMessageReceived
 * parses the payload into a JSONObject and drops a repeat of the last form uuid and any action
 * push meant for another user. It routes clinic and pull pushes to SyncPushService. The rest go
 * either to a system notification built by showNotification or, while the app is in the
 * foreground, to PushNotificationActivity. The parsed payload travels as a string extra on the
 * message intent to every target, and onNewToken passes refreshed tokens on to DeviceRegistration.
 */
package com.wellelor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drmolescope.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Form uuid of the previous push, shared across messages in this process. It is overwritten by
     * every push that passes the duplicate check, even with an empty string, so only back-to-back
     * repeats are dropped: uuids A, A are shown once, but A, B, A are all shown.
     */
    private static String lastFormUuid;

    /**
     * Creates the default channel on API 26 and above before each notification; registering a
     * channel id that already exists does not duplicate it. A null context does nothing.
     */
    public static void createNotificationChannel(final Context context){
        if(context != null) {
            // Notification channels exist only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String name = context.getString(R.string.dashboard_notifications);
                NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id),
                        name, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
                AppLogger.logInfo(context, "Created notification channel: " + name);
            }
        }
    }

    /**
     * Builds and posts a notification on the default channel from the payload's title and body;
     * tapping it opens the target chosen by createContentIntent. Any exception is caught and
     * logged along with the payload rather than thrown.
     */
    private void showNotification(Context context, Intent intent, JSONObject data){
        if(context != null && data != null) {
            try {
                createNotificationChannel(context);
                PendingIntent pendingIntent = createContentIntent(context, intent);

                String[] titleBodyArr = extractTitleAndBody(context, data);
                String title = titleBodyArr[0];
                String body = titleBodyArr[1];

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, context.getString(R.string.default_notification_channel_id))
                                .setSmallIcon(R.drawable.push_icon)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                // the current time is used as notification ID so notifications don't replace each other
                int id = (int) System.currentTimeMillis();
                notificationManager.notify(id, mBuilder.build());
            } catch(Exception ex){
                AppLogger.logException(context, ex, getClass(), "Exception: " + ex.getMessage(), "", AppLogger.ActionType.none, data.toString(), "");
            }
        }
    }

    /**
     * Chooses the tap target. When BaseActivity.resumedState is -1, LoginActivity starts as the
     * root of a fresh task, clearing any existing one; otherwise the target is
     * PushNotificationActivity. The message extras, including the parsed payload, are copied onto
     * it. Returns null when either argument is null.
     */
    private PendingIntent createContentIntent(Context context, Intent intent){
        PendingIntent pendingIntent = null;
        if(context != null && intent != null) {
            Intent mainIntent;
            if (BaseActivity.resumedState == -1) {
                mainIntent = new Intent(this, LoginActivity.class);
                mainIntent.putExtra(context.getString(R.string.intent_root_activity), true);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                mainIntent = new Intent(this, PushNotificationActivity.class);
            }
            mainIntent.putExtras(intent.getExtras());
            // Using the current time as request code gives each notification its own
            // PendingIntent, so their extras do not overwrite one another.
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), mainIntent, ReminderHelper.getPendingIntentFlags());
        }
        return pendingIntent;
    }

    /**
     * The title defaults to the payload's title key, or else to the app name. The alert value may
     * be a JSON object or plain text: as JSON, its title overrides the default and its body is
     * used; as plain text, it becomes the body. Example: alert "Hello" with no title gives {app
     * name, "Hello"}. A missing alert is an empty string, which fails to parse and gives an empty
     * body. A null context returns two empty strings.
     */
    public static String[] extractTitleAndBody(Context context, JSONObject data){
        String title = "";
        String body = "";
        if(context == null){
            return new String[]{"", ""};
        }
        String alert = data.optString(context.getString(R.string.alert));
        title = data.optString(context.getString(R.string.title), context.getString(R.string.app_name));

        try{
            JSONObject alertObj = new JSONObject(alert);

            title = alertObj.optString(context.getString(R.string.title), title);
            body = alertObj.optString(context.getString(R.string.body));
        } catch(JSONException ex){
            body = alert;
        }
        return new String[]{title, body};
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final Context context = getApplicationContext();
        AppLogger.logInfo(context, "push notification received from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // Messages with no data payload are ignored.
        if(data.size() == 0){
            return;
        }
        AppLogger.logInfo(context, "push notification received with data: " + data);

        // Set only when the payload is wrapped, so the exception log below gets null for unwrapped
        // payloads.
        String dataStr = null;
        try {
            Intent intent = remoteMessage.toIntent();

            JSONObject dataObj;
            // The payload may be wrapped as a JSON string under the data key
            if (data.get(context.getString(R.string.data)) != null) {
                dataStr = data.get(context.getString(R.string.data));
                dataObj = new JSONObject(dataStr);
            } else {
                // For an unwrapped payload, every data entry becomes a top-level string field.
                dataObj = new JSONObject(data);
            }

            Bundle extras = new Bundle();
            extras.putString(context.getString(R.string.push_data), dataObj.toString());
            intent.putExtras(extras);

            String formUUID = dataObj.optString(getString(R.string.form_uuid), "");
            if (!formUUID.isEmpty() && formUUID.equals(lastFormUuid)) {
                // ignore, it's a duplicate of the last push
                AppLogger.logInfo(context, "Push notification, not showing because duplicate uuid " + lastFormUuid);
                return;
            } else {
                lastFormUuid = formUUID;
            }
            // Checked against the parsed payload; used both to filter action pushes and to allow
            // pull pushes.
            boolean matchesCurrentUser = StringUtils.isOwnedByCurrentUser(context, dataObj);

            if (dataObj.has(context.getString(R.string.action)) && !matchesCurrentUser) {
                // ignore, not assigned to the user
                AppLogger.logInfo(context, "Push notification with action, not showing because user not matching");
                return;
            }
            String pushActionType = dataObj.optString(context.getString(R.string.action));
            // An advice push is any push with an action or an alert, so clinic and appointment
            // pushes also count here.
            boolean isAdvicePush = (dataObj.has(context.getString(R.string.action)) ||
                    dataObj.has(context.getString(R.string.alert)));
            boolean isClinicPush = (pushActionType.equals(context.getString(R.string.new_clinic)) ||
                    pushActionType.equals(context.getString(R.string.delete_clinic)));

            // Pull pushes are accepted for any doctor; for other users, only when the payload
            // matches them.
            boolean isPullPush = dataObj.has(context.getString(R.string.pull_entity)) && (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR || matchesCurrentUser);
            boolean isAppointmentPush = pushActionType.equals(context.getString(R.string.push_action_appointment));

            if (isPullPush || isClinicPush) {
                // Clinic pushes carry no pull entity, so they fall back to the clinic type. Work
                // of the type that is currently being handled is not enqueued again.
                String pushType = dataObj.optString(context.getString(R.string.pull_entity), context.getString(R.string.clinic));
                if(!SyncPushService.isCurrentPushType(pushType)) {
                    Intent syncIntent = new Intent(context, SyncPushService.class);
                    syncIntent.putExtras(intent.getExtras());
                    SyncPushService.submitWork(context, syncIntent);
                }
            } else {
                // A system notification is posted for advice pushes while no activity is resumed,
                // for appointment pushes, and whenever there is no valid session. In the
                // foreground, other advice pushes open PushNotificationActivity directly. With a
                // valid session, pushes with neither action nor alert reach no branch and are
                // dropped.
                if ((!BaseActivity.isActivityResumed() && isAdvicePush) || isAppointmentPush || !HttpRequest.hasValidSession()) {
                    showNotification(context, intent, dataObj);
                } else if(isAdvicePush) {
                    // open special activity
                    intent.putExtra(context.getString(R.string.intent_root_activity), false);
                    PushNotificationActivity.showNotification(context, intent);
                }
            }
        }
        catch (Exception ex){
            // Any parse or routing failure is logged with the wrapped payload string, if there was
            // one, and the push is discarded.
            AppLogger.logException(context, ex, getClass(), "Exception: " + ex.getMessage(), "", AppLogger.ActionType.none, dataStr, "");
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Context context = getApplicationContext();
        DeviceRegistration.saveTokenIfLoggedIn(getApplicationContext(), token);
        AppLogger.logInfo(context, "onNewToken received");
    }
}
