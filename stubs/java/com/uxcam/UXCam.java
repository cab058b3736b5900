// Stand-in for UXCam (session recording; the real one uploads sessions to UXCam's servers): keeps the session
// state, user identity, screen names, events and occluded views in memory. Starting accepts any non-empty app key
// and tells the verification listeners on the main thread.
package com.uxcam;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.uxcam.datamodel.UXConfig;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UXCam {

    private static final List<OnVerificationListener> verificationListeners = new ArrayList<>();
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<WeakReference<View>> occludedViews = Collections.synchronizedList(new ArrayList<>());
    private static UXConfig config;
    private static volatile boolean recording;
    private static volatile boolean shortBreakAllowed;
    private static volatile String userIdentity;
    private static volatile String screenName;

    public static synchronized void addVerificationListener(OnVerificationListener listener) {
        verificationListeners.add(listener);
    }

    public static synchronized void startWithConfiguration(UXConfig configuration) {
        config = configuration;
        final boolean accepted = configuration != null && configuration.appKey != null && !configuration.appKey.isEmpty();
        recording = accepted;
        final List<OnVerificationListener> listeners = new ArrayList<>(verificationListeners);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnVerificationListener listener : listeners) {
                if (accepted) {
                    listener.onVerificationSuccess();
                } else {
                    listener.onVerificationFailed("Invalid app key");
                }
            }
        });
    }

    public static void startNewSession() {
        recording = config != null;
    }

    /**
     * Only clears the flag: nothing is uploaded, and the logged events, identity and screen name
     * stay as they are.
     */
    public static void stopSessionAndUploadData() {
        recording = false;
    }

    /**
     * Only stored. UXCam uses it to keep a session going through a brief switch to another app,
     * but nothing here ends a session on such a switch.
     */
    public static void allowShortBreakForAnotherApp(boolean allow) {
        shortBreakAllowed = allow;
    }

    public static void occludeSensitiveView(View view) {
        occludedViews.add(new WeakReference<>(view));
    }

    public static void setUserIdentity(String identity) {
        userIdentity = identity;
    }

    public static void tagScreenName(String name) {
        screenName = name;
    }

    public static void logEvent(String eventName) {
        events.add(eventName);
    }

    public static void logEvent(String eventName, JSONObject properties) {
        events.add(eventName + " " + properties);
    }
}
