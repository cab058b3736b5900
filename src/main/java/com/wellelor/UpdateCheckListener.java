package com.wellelor;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.wellelor.AppLogger.ActionType;
import com.wellelor.SyncedRecord.EntityType;

/**
 * Starts a flexible update when one is available and the flexible type is allowed. It then stores
 * an InstallStateListener in the activity's pendingInstallListener and hands it to the manager.
 */
class UpdateCheckListener implements OnSuccessListener<AppUpdateInfo> {
    final AppUpdateManager appUpdateManager;
    final PatientListActivity activity;

    UpdateCheckListener(PatientListActivity activity, AppUpdateManager appUpdateManager) {
        this.activity = activity;
        this.appUpdateManager = appUpdateManager;
    }

    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        // Checks that the platform will allow the specified type of update.
        if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                // We are using FLEXIBLE updates, so allow user to continue using the app and apply update when it is ready.
                AppLogger.logInfo(activity, "Update available");
                appUpdateManager.startUpdateFlowForResult(
                        // Pass the info that is returned by the update info request.
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        // The current activity making the update request.
                        activity,
                        // Include a request code to later monitor this update request.
                        109);

                // The listener is created only if the update flow call returned without throwing.
                // On an exception the field is left unchanged and the warning is logged.
                activity.pendingInstallListener = new InstallStateListener(this);
                appUpdateManager.registerListener(activity.pendingInstallListener);

            } catch (Exception e) {
                AppLogger.logWarning(activity, e, this.getClass(),
                        "Caught exception while sending intent to start app update. Exception is: " +
                        e.getMessage(), -1, "", ActionType.none, EntityType.OTHER);
            }

        }
    }
}
