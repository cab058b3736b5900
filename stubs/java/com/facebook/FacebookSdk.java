// Stand-in for the Facebook SDK's FacebookSdk: keeps its settings; nothing is logged to Facebook here.
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

}
