// Stand-in for the Dorderia marketing SDK's DeviceUtils: the SDK's preferences (shared preferences file "mkto"),
// permission checks, the device's software and network facts, and request headers.
package com.dorderia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class DeviceUtils {

    private static final String PREFS = "mkto";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getStringPref(Context context, String key) {
        return context == null ? null : prefs(context).getString(key, null);
    }

    public static void putStringPref(Context context, String key, String value) {
        if (context != null) {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return context == null ? defaultValue : prefs(context).getBoolean(key, defaultValue);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The OS and its version. */
    public static JSONObject getSoftwareInfo() throws JSONException {
        JSONObject software = new JSONObject();
        software.put("os", "android");
        software.put("os_version", Build.VERSION.RELEASE);
        software.put("api_level", Build.VERSION.SDK_INT);
        return software;
    }

    /** The active network's type ("wifi", "mobile"...), or "none". */
    public static JSONObject getNetworkInfo(Context context) throws JSONException {
        JSONObject network = new JSONObject();
        String type = "none";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                type = info.getTypeName().toLowerCase(java.util.Locale.US);
            }
        }
        network.put("connection_type", type);
        return network;
    }

    /** Sets the JSON accept header and, with noCache, makes the request skip caches. */
    public static void prepareConnection(Context context, boolean noCache, HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        connection.setUseCaches(!noCache);
        connection.setRequestProperty("Accept", "application/json");
        if (noCache) {
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
    }
}
