/*
 * Reacts to flexible in-app update progress: when the download finishes, it asks the activity held
 * by the given update-check listener to show its restart prompt, and once installed, it
 * unregisters that activity's pending install listener from the same update manager.
 */
package com.wellelor;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

class InstallStateListener implements InstallStateUpdatedListener {
    /**
     * Supplies both the activity and the update manager, and is dereferenced on every DOWNLOADED
     * or INSTALLED state.
     */
    final UpdateCheckListener uc;

    InstallStateListener(UpdateCheckListener uc) {this.uc = uc; }

    @Override
    public void onStateUpdate(InstallState state) {
        // All other statuses are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Show a snackbar and prompt the user to restart.
            uc.activity.showUpdateReadySnackbar(uc.activity, uc.appUpdateManager);
        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            // Once installed, stop listening.
            if (uc.activity.pendingInstallListener != null)
                uc.appUpdateManager.unregisterListener(uc.activity.pendingInstallListener);
        }
    }
}
