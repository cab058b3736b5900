// Stand-in for the Dorderia marketing SDK's entry class. Nothing goes to the marketing servers here: the account
// settings and push token are kept in the SDK's preferences, the lead and reported actions in memory (reportAll
// moves the queued actions to the reported ones), and updateInAppList fetches nothing. A push message is shown
// as a local notification.
package com.dorderia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorderia.util.DeviceUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Dorderia {

    private static final int NETWORK_TIMEOUT_MS = 60000;

    private static Dorderia instance;
    private static final List<String> queuedActions = new ArrayList<>();
    private static final List<String> reportedActions = new ArrayList<>();

    private final Context context;
    private DorderiaLead lead;

    private Dorderia(Context context) {
        this.context = context;
    }

    public static synchronized Dorderia getInstance(Context context) {
        if (instance == null) {
            instance = new Dorderia(context.getApplicationContext() != null ? context.getApplicationContext() : context);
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
