/*
 * Handles the Download click: disables the button against repeat clicks, shows the progress bar,
 * starts the download and locks the dialog.
 */
package com.wellelor;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {

    final DialogShowListener listener;

    DownloadClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        listener.progressBar.setVisibility(View.VISIBLE);
        listener.activity.downloadUpdate(listener.downloadUrl, listener.apkFileName, listener.dialog);
        listener.dialog.setCancelable(false);
    }

}
