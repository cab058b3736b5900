// Stand-in for the Dorderia marketing SDK's entry class. Nothing goes to the marketing servers here: the account
// settings and push token are kept in the SDK's preferences, the lead and reported actions in memory (reportAll
// moves the queued actions to the reported ones). A push message is shown as a local notification. In-app
// messages come from the app's own server (the path IN_APP_PATH under the app's base-URL setting), the list
// being fetched when the first activity of the app comes to the front and again by updateInAppList: each is built
// with InAppMessage and kept in the SDK's table, and the first that is due (started, not ended, not done, paused
// or disabled) is shown with InAppDialogFragment on the activity in front.
package com.dorderia;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorderia.database.InAppDatabase;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.manager.Prefs;
import com.dorderia.util.DeviceUtils;
import com.dorderia.util.RequestMethod;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import dorderia.inapp.ApiHelper;
import dorderia.inapp.InAppDialogFragment;

public class Dorderia {

    private static final int NETWORK_TIMEOUT_MS = 60000;

    private static Dorderia instance;
    private static final List<String> queuedActions = new ArrayList<>();
    private static final List<String> reportedActions = new ArrayList<>();

    /** Where the app's server serves the in-app messages, under the base URL the app keeps in its settings. */
    static final String IN_APP_PATH = "/marketing/inapp";

    private final Context context;
    private DorderiaLead lead;
    private boolean watching;
    private volatile Activity inFront;

    private Dorderia(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized Dorderia getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new Dorderia(app);
        }
        return instance;
    }

    public static int getNetworkTimeout() {
        return NETWORK_TIMEOUT_MS;
    }

    public void initializeSDK(String munchkinAccountId, String secretKey) {
        if (munchkinAccountId == null || munchkinAccountId.isEmpty()) {
            throw new IllegalArgumentException("Invalid munchkin account id");
        }
        DeviceUtils.putStringPref(context, "mkto.munchkinid", munchkinAccountId);
        DeviceUtils.putStringPref(context, "mkto.secretkey", secretKey);
        if (!watching && context instanceof Application) {
            watching = true;
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private boolean fetched;

                @Override public void onActivityResumed(Activity activity) {
                    inFront = activity;
                    if (!fetched) {
                        fetched = true;
                        updateInAppList(activity);
                    }
                }

                @Override public void onActivityPaused(Activity activity) {
                    if (inFront == activity) inFront = null;
                }

                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    public void initializeDorderiaPush(String senderId, String channelName) {
        DeviceUtils.putStringPref(context, "mkto.sender_id", senderId);
        DeviceUtils.putStringPref(context, "mkto.channel_name", channelName == null || channelName.isEmpty() ? "MKTO" : channelName);
    }

    public void setPushNotificationToken(String token) {
        DeviceUtils.putStringPref(context, "mkto.push_token", token);
    }

    public synchronized void associateLead(DorderiaLead lead) {
        this.lead = lead;
    }

    public static void reportAction(String actionName, DorderiaActionMetaData metaData) {
        synchronized (queuedActions) {
            queuedActions.add(actionName + (metaData != null ? " " + metaData : ""));
        }
    }

    public static void reportAll() {
        synchronized (queuedActions) {
            reportedActions.addAll(queuedActions);
            queuedActions.clear();
        }
    }

    public static void updateInAppList(Context context) {
        Dorderia sdk = getInstance(context);
        new Thread(sdk::fetchInAppMessages).start();
    }

    private void fetchInAppMessages() {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_base_url", null);
        if (baseUrl == null) return;
        InAppMessage due = null;
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(baseUrl + IN_APP_PATH).openConnection();
            JSONArray list = ApiHelper.parseResponse(ApiHelper.sendRequest(cn, RequestMethod.GET, null).body).getJSONArray("inapp");
            long now = System.currentTimeMillis();
            for (int i = 0; i < list.length(); i++) {
                InAppMessage message = new InAppMessage(list.getJSONObject(i), context);
                if (message.status != InAppMessage.MessageStatus.ACTIVE) continue;
                Boolean showable = showable(message.campaignId);
                if (showable == null) {
                    message.save();
                    showable = true;
                }
                if (due == null && showable && Long.parseLong(message.startTime) <= now && message.isNotExpired()) {
                    due = message;
                }
            }
        } catch (Exception e) {
            Log.w("MKTO", "In-app messages not loaded: " + e);
        }
        if (due != null) {
            InAppMessage message = due;
            new Handler(Looper.getMainLooper()).post(() -> show(message));
        }
    }

    /** Whether the kept campaign may be shown, or null when it is not kept yet. */
    private Boolean showable(String campaignId) {
        InAppDatabase db = InAppDatabase.getInstance(context);
        synchronized (db) {
            db.open();
            try (Cursor c = db.database.rawQuery("SELECT mkto_is_done = 0 AND mkto_is_enable = 1 AND mkto_is_paused = 0"
                    + " FROM mkto_inapp WHERE campaignId = ?", new String[]{campaignId})) {
                return c.moveToFirst() ? c.getInt(0) == 1 : null;
            } finally {
                db.close();
            }
        }
    }

    private void show(InAppMessage message) {
        Activity activity = inFront;
        Prefs prefs = Prefs.getInstance(context);
        if (activity == null || activity.isFinishing() || prefs.inAppShowing) return;
        Bundle args = new Bundle();
        args.putParcelable("inapp", message);
        InAppDialogFragment dialog = new InAppDialogFragment();
        dialog.setArguments(args);
        prefs.inAppShowing = true;
        dialog.show(activity.getFragmentManager(), "mkto_inapp");
    }

    /** Shows the message's "title" and "message" (or "body") data as a notification. */
    public void showPushNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String text = data.get("message") != null ? data.get("message") : data.get("body");
        if (text == null) {
            return;
        }
        String title = data.get("title") != null ? data.get("title")
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("default") == null) {
            String channelName = DeviceUtils.getStringPref(context, "mkto.channel_name");
            manager.createNotificationChannel(new NotificationChannel("default",
                    channelName != null ? channelName : "MKTO", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                : android.R.drawable.stat_notify_chat;
        manager.notify(text.hashCode(), new NotificationCompat.Builder(context, "default")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
