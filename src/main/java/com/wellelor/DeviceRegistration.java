/*
 * Registers this device's push token with the backend. fetchFcmToken asks Firebase Messaging for
 * the token asynchronously, and on success the token goes to saveTokenIfLoggedIn. Only with a
 * valid session does that start a thread that posts the user id, token, OS, device type and device
 * name as JSON, then registers the token with ParseFCM. getDeviceName takes the name from the
 * system setting, or else from the manufacturer and model.
 */
package com.wellelor;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drmolescope.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.fcm.ParseFCM;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistration {
    static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: with manufacturer "M", model "M Tab" is returned as
        // is, while model "Tab" becomes "M Tab". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        }

        return manufacturer + " " + model;
    }

    static String getDeviceName(Context context) {
        String deviceName = getDeviceModel();
        String androidDeviceName = null;
        try {
            // The user-set device name wins when present. When the setting is absent or reading it
            // throws, the string from getDeviceModel is kept.
            androidDeviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (Exception e) {
            AppLogger.logWarning(context, e, DeviceRegistration.class, "Device name exception" + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        if(androidDeviceName != null) {
            deviceName = androidDeviceName;
        }
        return deviceName;
    }

    private static void onFcmTokenResult(Context context, Task<String> task) {
        // On failure the error is only logged and no token is saved.
        if (!task.isSuccessful()) {
            AppLogger.logInfo(context, "Fetching FCM registration token failed" + task.getException());
            return;
        }

        // Get token
        String token = task.getResult();
        saveTokenIfLoggedIn(context, token);
        AppLogger.logInfo(context, "Firebase device token: " + token);
    }

    private static void postDeviceToken(Context context, String token) {
        saveDeviceToken(context, token);
    }

    public static void fetchFcmToken(final Context context) {
        // Get current token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> onFcmTokenResult(context, task));
    }

    public static void saveTokenIfLoggedIn(Context context, String token) {
        boolean isLoggedIn = HttpRequest.hasValidSession();
        if (!isLoggedIn) {
            AppLogger.logInfo(context,"saveDeviceToken not logged in");
        } else {
            // The post runs on a new thread because it does network work, while the task's
            // completion listener runs on the main thread.
            new Thread(() -> postDeviceToken(context, token)).start();
        }
    }

    private static void saveDeviceToken(Context context, String token) {
        String serverUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_device);
        JSONObject parentJson = new JSONObject();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = 0;
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
        }
        // A phone type above zero counts as a phone; a missing telephony service or a type of 0
        // counts as a tablet.
        String deviceType = context.getString(phoneType > 0 ? R.string.device_type_phone : R.string.device_type_tablet);
        // If any accumulate call throws, the fields added before it are still posted in the body.
        try {
            parentJson.accumulate(context.getString(R.string.user_id), SessionState.getUserId(context));
            parentJson.accumulate(context.getString(R.string.device_token), token);
            parentJson.accumulate(context.getString(R.string.device_os), context.getString(R.string.device_os_android));
            parentJson.accumulate(context.getString(R.string.device_type), deviceType);
            parentJson.accumulate(context.getString(R.string.device_name), getDeviceName(context));
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, DeviceRegistration.class, "caught JSONException while creating json object at SaveDeviceTokenTask in ParseUtils: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }

        String postBody = parentJson.toString();
        AppLogger.logInfo(context,"Saving device token: " + postBody);

        // Save the device token with an http post request
        HttpRequest.postRequest(context, serverUrl, postBody, null);
        ParseFCM.register(token);
    }
}
