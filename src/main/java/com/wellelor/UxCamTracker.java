/*
 * Wraps the UXCam session-recording SDK in static helpers that return at once when analytics are
 * off or the context is null, and that log SDK exceptions instead of throwing. Two static flags
 * hold shared state: uxcamStarted makes the first startTracking call configure and start the SDK,
 * while later calls upload the current session and start a new one after a delay.
 * shortBreakAllowed only suppresses repeated log lines. Events, screen names and the user identity
 * go to UXCam and are also written to the app log.
 */
package com.wellelor;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.drmolescope.R;
import com.uxcam.OnVerificationListener;
import com.uxcam.UXCam;
import com.uxcam.datamodel.UXConfig;

import org.json.JSONObject;

public class UxCamTracker {
    /**
     * Set only after startWithConfiguration returns, so a start that throws is attempted again on
     * the next startTracking call.
     */
    private static boolean uxcamStarted = false;
    /**
     * Holds the last value only so that changes are logged; UXCam is called on every call
     * regardless.
     */
    private static boolean shortBreakAllowed = false;

    public static void allowShortBreak(Context context, boolean allow) {
        if (isTrackingDisabled(context))
            return;
        try {
            if (shortBreakAllowed != allow) {
                AppLogger.logInfo(context, "UXCam allowShortBreak " + allow);
                shortBreakAllowed = allow;
            }
            UXCam.allowShortBreakForAnotherApp(allow);
        } catch (Exception e) {
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception allowShortBreak", "", AppLogger.ActionType.none, "", "");
        }
    }

    public static void occludeSensitiveView(Context context, View view) {
        if (isTrackingDisabled(context))
            return;

        if (view == null) {
            AppLogger.logInfo(context, "UXCam occludeSensitiveView, not hidden because view null");
            return;
        }
        try {
            UXCam.occludeSensitiveView(view);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception occludeSensitiveView " + errorMsg, "", AppLogger.ActionType.none, "", "");
        }
    }

    public static void startTracking(final Context context) {
        if (isTrackingDisabled(context))
            return;
        try {
            if (!uxcamStarted) {
                final String appKey = context.getString(R.string.uxcam_app_key);
                // The listener only logs whether UXCam accepted the key; it does not change
                // uxcamStarted.
                UXCam.addVerificationListener(new OnVerificationListener() {
                    @Override
                    public void onVerificationSuccess() {
                        AppLogger.logInfo(context, "UXCam started");
                    }

                    @Override
                    public void onVerificationFailed(String errorMessage) {
                        AppLogger.logOutcome(context, "UXCam error message: " + errorMessage, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, AppLogger.Severity.warning);
                    }
                });

                // Automatic screen naming is off, so screens carry only the names given through
                // tagScreenName.
                UXConfig config = new UXConfig.Builder(appKey)
                        .enableAutomaticScreenNameTagging(false)
                        .enableImprovedScreenCapture(true)
                        .build();

                UXCam.startWithConfiguration(config);
                AppLogger.logInfo(context, "UXCam startWithConfiguration");
                uxcamStarted = true;
            } else
                stopSessionAndUpload(context);
        } catch (Exception e) {
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception initializing ", "", AppLogger.ActionType.none, "", "");
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean isTrackingDisabled(Context context) {
        // The analytics flag is checked before the context, and either condition disables
        // tracking.
        if (!WelleLorApplication.isAnalyticsEnabled())
            return true;
        if (context == null)
            return true;
        return false;
    }

    /**
     * Clears the user identity before starting the session, so the new session stays anonymous
     * until setUserProfile runs again.
     */
    private static void startRecording(Context context) {
        UXCam.setUserIdentity(null);
        UXCam.startNewSession();
        AppLogger.logInfo(context, "UXCam startRecording");
    }

    public static void logEvent(Context context, String event) {
        if (isTrackingDisabled(context))
            return;
        // Passes a null key, which selects the plain logEvent path below.
        logEventWithData(context, event, null, null);
    }

    /**
     * With a key, the value is sent as a one-entry JSON properties object; with a null key, the
     * value is ignored. The log line prints null for an absent key or value.
     */
    public static void logEventWithData(Context context, String event, String key, String value) {
        if (isTrackingDisabled(context))
            return;
        try {
            if (key == null) {
                UXCam.logEvent(event);
            } else {
                final JSONObject properties = new JSONObject();
                properties.accumulate(key, value);
                UXCam.logEvent(event, properties);
            }

            AppLogger.logInfo(context, String.format("UXCam log event: %s %s %s", event, key, value));
        } catch (Exception e) {
            AppLogger.logException(context,  e, context.getClass(), "UXCam Exception logEvent " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    public static void stopSessionAndUpload(Context context) {
        if (isTrackingDisabled(context))
            return;
        try {
            AppLogger.logInfo(context, "UXCam stopSessionAndUploadData");
            UXCam.stopSessionAndUploadData();

            // Handler() binds to the calling thread's Looper, so this has to be called on a thread
            // that has one; startRecording runs after the delay_login resource's number of
            // milliseconds.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            startRecording(context);
                        }
                    },
                    context.getResources().getInteger(R.integer.delay_login));
        } catch (Exception e) {
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception starting recording ", "", AppLogger.ActionType.none, "", "");
        }
    }

    public static void tagScreen(Context context, String screenName, String patientName) {
        tagScreenName(context, screenName, null, patientName);
    }

    /**
     * For example, screenName "Mole", extraInfo "Front" and patientName "P" give "P: Mole -
     * Front"; a null part is left out.
     */
    public static void tagScreenName(Context context, String screenName, String extraInfo, String patientName) {
        if (isTrackingDisabled(context))
            return;
        try {
            if (extraInfo != null)
                screenName = String.format("%s - %s", screenName, extraInfo);
            if (patientName != null)
                screenName = String.format("%s: %s", patientName, screenName);
            UXCam.tagScreenName(screenName);
            AppLogger.logInfo(context, String.format("UXCam tag screen name: %s", screenName));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception tagScreenName " + errorMsg, "", AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * The patient's ssid, as text, becomes the UXCam user identity; a null patient changes
     * nothing.
     */
    public static void setUserProfile(Context context, Patient patient) {
        if (isTrackingDisabled(context))
            return;
        if (patient == null)
            return;
        try {
            String userIdentity = String.valueOf(patient.getSsid());
            UXCam.setUserIdentity(userIdentity);
            AppLogger.logInfo(context, "UXCam profile updated: " + userIdentity);
        } catch (Exception e) {
            AppLogger.logException(context, e, UxCamTracker.class, "UXCam Exception setting user ", "", AppLogger.ActionType.none, "", "");
        }
    }
}
