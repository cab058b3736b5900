/*
 * Sets up the app process: onCreate picks the app type from the app name resources, sets the login
 * user role, starts the logging, analytics and marketing libraries, loads the sqlcipher native
 * library and chooses the web service base URL. The app type lives in a static field that every
 * flavour check reads, so all of them answer false until onCreate has run. baseUrl comes from a
 * stored preference when present, otherwise from the resource URL for the build type; setBaseUrl
 * changes both. onTrimMemory archives the patient list and reports the exit when the UI is hidden.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Custom application class holds host for Web service.
 */
public class WelleLorApplication extends MultiDexApplication {
    enum AppType {
        WELLELOR,
        DERMENGINE,
        DERM_TECH,
        SKIN_APP
    }

    /**
     * Null until onCreate sets it; each is* check compares against it.
     */
    public static AppType appType;

    /**
     * Prefix for web service URLs; the pharmacy search, for one, appends its path and query to it.
     */
    public static String baseUrl;

    public static void setBaseUrl(Context context, String newBaseUrl) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes the preference in the background while the static field changes at once;
        // the next launch reads the stored value in onCreate.
        pref.edit().putString(context.getString(R.string.key_preference_base_url), newBaseUrl).apply();
        baseUrl = newBaseUrl;
    }

    public static String getVersionString(Context context, boolean includeBuildNumber) {
        String staging = "";

        // The staging suffix is added when the staging build-type resource is "release"; e.g.
        // version 3.2 with the build number gives "3.2 (6458) - Staging".
        if(context.getString(R.string.build_type_staging).equals("release")) {
            staging = " - Staging";
        }

        String buildNumber = "";
        if(includeBuildNumber)
            buildNumber = String.format(" (%s)", 6458);

        return String.format("%s%s%s", context.getString(R.string.app_version), buildNumber, staging);
    }

    public static boolean isDermTech() {
        return appType == AppType.DERM_TECH;
    }

    public static boolean isWellelor() {
        return appType == AppType.WELLELOR;
    }

    public static boolean isSkinApp() {
        return appType == AppType.SKIN_APP;
    }

    public static boolean isDermTechOrSkinApp() {
        return appType == AppType.DERM_TECH || appType == AppType.SKIN_APP;
    }

    // Flavour checks named by their callers, each one of the app types above.

    /** Self-registering consumer apps (DermTech and the skin app). */
    public static boolean isConsumerFlavor() {
        return isDermTechOrSkinApp();
    }

    /** The prescription flavour is the skin app. */
    public static boolean isPrescriptionFlavor() {
        return isSkinApp();
    }

    /** The insurance flavour is DermTech. */
    public static boolean isInsuranceFlavor() {
        return isDermTech();
    }

    /** The partner edition is DermTech. */
    public static boolean isPartnerEdition() {
        return isDermTech();
    }

    public static boolean isPartnerBuild() {
        return isDermTech();
    }

    public static boolean isPartnerApp() {
        return isDermTech();
    }

    public static boolean isPartnerOrSkinApp() {
        return isDermTechOrSkinApp();
    }

    /** DermTech only maps a single kind of spot. */
    public static boolean isRestrictedMode() {
        return isDermTech();
    }

    /** DermTech walks the user through the capture with instructions. */
    public static boolean isGuidedMode() {
        return isDermTech();
    }

    /** The per-spot questionnaire answer is kept for DermTech submissions. */
    public static boolean isQuestionnaireEnabled() {
        return isDermTech();
    }

    public static boolean isAppointmentSyncEnabled() {
        return isDermTech();
    }

    public static boolean isUsOnlyBuild() {
        return isDermTech();
    }

    public static boolean isDermFlavor() {
        return isDermTech();
    }

    public static boolean isAnalyticsEnabled() {
        return isDermTech();
    }

    public static boolean hasPromoWindow() {
        return isDermTech();
    }

    public static boolean usesSecondaryTheme() {
        return isSkinApp();
    }

    /** The skin app asks whether a dermoscope is attached before the camera. */
    public static boolean isDermoscopeQuestionEnabled() {
        return isSkinApp();
    }

    /** Wellelor hands the registration back to the login screen as a result. */
    public static boolean usesRegistrationResult() {
        return isWellelor();
    }

    /** The doctor app registers patients without sending them to a login. */
    public static boolean isNoLoginFlavor() {
        return appType == AppType.DERMENGINE;
    }

    private void setFacebookAutoLoggingEnabled(boolean enable) {
        FacebookSdk.setAutoLogAppEventsEnabled(enable);
        FacebookSdk.setAdvertiserIDCollectionEnabled(enable);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The app name decides the type: the doctor name gives role 2 and DERMENGINE, the patient
        // name role 1 and WELLELOR; any other name gets role 1 and a type chosen by the dermtech
        // flavour resource.
        if (this.getResources().getString(R.string.app_name).equals(this.getResources().getString(R.string.app_name_doctor))){
            com.wellelor.LoginActivity.setUserRole(2);
            appType = AppType.DERMENGINE;
        } else if ((this.getResources().getString(R.string.app_name).equals(this.getResources().getString(R.string.app_name_patient)))) {
            com.wellelor.LoginActivity.setUserRole(1);
            appType = AppType.WELLELOR;
        } else {
            if ("doctor".equals(this.getString(R.string.flavor_name_dermtech))) {
                com.wellelor.LoginActivity.setUserRole(1);
                appType = AppType.DERM_TECH;
            } else {
                com.wellelor.LoginActivity.setUserRole(1);
                appType = AppType.SKIN_APP;
            }
        }

        // A step that throws is logged and skips every later step, the base URL included, which is
        // then left unset.
        try {
            AppLogger.initParse(this);

            SpotNavigator.initMixpanel(getApplicationContext());

            MarketingEvents.initDorderia(getApplicationContext());

            MarketingEvents.reportAppLaunch(getApplicationContext());

            // Facebook automatic event logging and advertiser id collection are on only for
            // DermTech.
            setFacebookAutoLoggingEnabled(isDermTech() ? true : false);

            System.loadLibrary("sqlcipher");

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored notification preference is inverted, so reminders are enabled while it is
            // false or unset.
            Reminder.setRemindersEnabled(!sharedPreferences.getBoolean(getString(R.string.key_preference_notification), false));
            final ReminderScheduler reminderScheduler = new ReminderScheduler(this);
            final FeatureFlags syncScheduler = new FeatureFlags(this);

            // Get app url for the build type, unless one is stored in preferences
            if ("release".equals(getString(R.string.build_type_staging))) {
                // Every branch enables crash collection; they differ only in the default URL:
                // staging, then dev, then prod when neither build-type resource is "release".
                baseUrl = sharedPreferences.getString(getString(R.string.key_preference_base_url), getString(R.string.url_server_staging));
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            } else if ("release".equals(getString(R.string.build_type_dev))) {
                baseUrl = sharedPreferences.getString(getString(R.string.key_preference_base_url), getString(R.string.url_server_dev));
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            } else {
                baseUrl = sharedPreferences.getString(getString(R.string.key_preference_base_url), getString(R.string.url_server_prod));
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            }
        } catch (Exception ex) {
            AppLogger.logException(this, ex, getClass(), "Exception initializing application ", "", AppLogger.ActionType.none, "", "");
        }
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Runs only when the app's UI is no longer visible; other trim levels do nothing here.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.i("trim memory", "" + level);
            PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(getBaseContext());
            // doInBackground is called directly, so archiving runs synchronously on this thread
            // before the database is closed.
            dbHandler.new ArchivePatientListTask().doInBackground();
            dbHandler.close();
            SpotNavigator.trackAppExited();
            MarketingEvents.reportExit();
        }
    }
}
