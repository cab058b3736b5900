package com.wellelor;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

import p9.b_2;

/**
 * DOWNLOADED shows the restart snackbar, possibly a second time. INSTALLED passes the pending
 * listener to the manager but leaves the activity field set.
 */
class InstallStateListener implements b_2 {
    final UpdateCheckListener uc;

    InstallStateListener(UpdateCheckListener uc) {this.uc = uc; }

    @Override
    public void a(InstallState state) {
        if (state.c() == InstallStatus.DOWNLOADED) {
            // Show a snackbar and prompt the user to restart.
            uc.activity.showUpdateReadySnackbar(uc.activity, uc.appUpdateManager);
        } else if (state.c() == InstallStatus.INSTALLED) {
            // Once installed, stop listening.
            if (uc.activity.pendingInstallListener != null)
                uc.appUpdateManager.a(uc.activity.pendingInstallListener);
        }
    }
}
