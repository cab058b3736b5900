/*
 * Handles Parse push messages and taps on their notifications. onPushReceive parses the JSON in
 * the push_data extra and routes it. Messages with a pull_entity, or a clinic add/delete for the
 * current user, start SyncPushService silently. Diagnosis messages, and camera, serial-imaging or
 * consent-form actions for the current user, are shown as a system notification when the app is in
 * the background, or through PushNotificationActivity when it is in the foreground. onPushOpen
 * records the open, clears the current selection and shows the notification if logged in,
 * otherwise opening LoginActivity.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.drmolescope.R;

import com.wellelor.PageChangeClickListener.Current;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {


    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // With no extras or no push_data, the push is dropped and the parent's handling is never
        // called.
        if (intent.getExtras() != null) {
            final String pushData = intent.getExtras().getString(context.getString(R.string.push_data));
            ParseUtils.log(context, "push notification received with data: " + pushData);
            if (pushData != null) {
                try {
                    final JSONObject json = new JSONObject(pushData);

                    boolean shouldShowPush = json.has(context.getResources().getString(R.string.diagnosis_id));
                    // Doctors are matched on doctor_ssid or doctor_id, and patients on
                    // patient_ssid. optInt gives 0 for a missing key, so that key matches only
                    // when getUserId also returns 0.
                    final boolean isForCurrentUser =
                            ((LoginActivity.getRole() == User.Role.DOCTOR && json
                                    .optInt(context.getString(R.string.doctor_ssid)) == Current
                                    .getUserId(context)) ||
                                    (LoginActivity.getRole() == User.Role.DOCTOR && json
                                            .optInt(context.getString(R.string.doctor_id)) == Current
                                            .getUserId(context)) ||
                                    (LoginActivity.getRole() == User.Role.PATIENT && json
                                            .optInt(context.getString(R.string.patient_ssid)) == Current
                                            .getUserId(context)));
                    // optString gives an empty string for a missing action, so none of these
                    // action checks match.
                    shouldShowPush |= (json.optString(context.getString(R.string.action))
                            .equals(context.getResources().getString(R.string.push_camera)) && isForCurrentUser);
                    shouldShowPush |= (json.optString(context.getString(R.string.action))
                            .equals(context.getResources().getString(R.string.serial_imaging))
                            && isForCurrentUser);
                    shouldShowPush |= (json.optString(context.getString(R.string.action))
                            .equals(context.getResources().getString(R.string.consent_form))
                            && isForCurrentUser);
                    final boolean isNewClinic = json.optString(context.getString(R.string.action))
                            .equals(context.getString(R.string.new_clinic)) ||
                            json.optString(context.getString(R.string.action))
                            .equals(context.getString(R.string.delete_clinic));
                    // A pull_entity always routes to syncing, even for messages that would
                    // otherwise be shown. A clinic change with no pull_entity is synced as the
                    // clinic entity.
                    if (json.has(context.getString(R.string.pull_entity)) || (isNewClinic && isForCurrentUser)) {
                        // data being synced from parse, don't show notification to user
                        trackAppOpenedInBackground(intent);
                        final String pullEntity = json.optString(context.getString(R.string.pull_entity), context.getString(R.string.clinic));
                        // No work is enqueued while SyncPushService is already running for this
                        // entity.
                        if (!SyncPushService.isRunning(pullEntity)) {
                            final Intent syncPushIntent = new Intent(context, SyncPushService.class);
                            syncPushIntent.putExtras(intent.getExtras());
                            SyncPushService.enqueueWork(context, syncPushIntent);
                        }
                    } else if (!BaseActivity.isRunningInForeground() && shouldShowPush) {
                        // The root-activity extra is true only when
                        // BaseActivity.isRunningInForeground equals -1.
                        intent.putExtra(context.getString(R.string.intent_root_activity),
                                BaseActivity.isRunningInForeground == -1);
                        super.onPushReceive(context, intent);
                    } else if (shouldShowPush) {
                        // app is in foreground, show push notification inside the app
                        intent.putExtra(context.getString(R.string.intent_root_activity), false);
                        trackAppOpenedInBackground(intent);
                        PushNotificationActivity.showNotification(context, intent);
                    }
                } catch (JSONException e) {
                    // A malformed payload is only printed, and nothing is shown.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call starts its own HandlerThread, and the thread quits once the analytics save
     * callback fires.
     */
    private void trackAppOpenedInBackground(Intent intent) {
        final HandlerThread thread = new HandlerThread(ParseReceiver.class.getSimpleName());
        thread.start();
        new Handler(thread.getLooper()).post(() -> ParseAnalytics.trackAppOpenedInBackground(intent, (SaveCallback)e -> thread.quitSafely()));
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {

        trackAppOpenedInBackground(intent);

        // clear current patient, mole and diagnosis
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            PageChangeClickListener.Current.setPatient(context, null);
        Current.setWound(context, null);
        Current.setDiagnosis(context, null);

        // Shows the notification only when an encryption key exists and HttpRequest reports a
        // login. Otherwise the key is cleared and LoginActivity opens as a new task with the push
        // extras copied.
        if (UserDatabaseUtil.getEncryptionKey(context) != null && HttpRequest.isLoggedIn()) {
            PushNotificationActivity.showNotification(context, intent);
        } else {
            // user is not logged in
            UserDatabaseUtil.setEncryptionKey(context, null);
            Intent in = new Intent(context, LoginActivity.class);
            in.putExtras(intent.getExtras());
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
    }
}
