/*
 * Wires the update dialog's Download button once the dialog is shown, since AlertDialog creates
 * its buttons only then. The fields hold everything the click handler needs to start the download.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {

    final LoginActivity activity;
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final String downloadUrl;
    final String apkFileName;

    DialogShowListener(LoginActivity activity, AlertDialog dialog, ProgressBar progressBar, String downloadUrl, String apkFileName) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.downloadUrl = downloadUrl;
        this.apkFileName = apkFileName;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // Replacing the click listener on the built button keeps the dialog open after a click.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new DownloadClickListener(this));
    }

}
