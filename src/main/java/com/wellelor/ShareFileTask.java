/*
 * Downloads a PDF report through the base download task, copies it to report.pdf in the app's
 * files directory, and lets the user share that copy. doInBackground returns a stream over the
 * saved copy for the base class's onPostExecute. This class's onPostExecute then shows the share
 * toolbar, whose button sends the saved file through a chooser. The sharedFile field links the
 * background save to the later click.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.drmolescope.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class ShareFileTask extends PdfDownloadTask {

    private File sharedFile;

    ShareFileTask(Activity activity, Diagnosis mole, String downloadPath) {
        super(activity, mole, downloadPath, false);
        title = "";
    }

    ShareFileTask(Activity activity, Diagnosis mole, String downloadPath, boolean sync) {
        super(activity, mole, downloadPath, sync);
        title = "";
    }

    /**
     * Used when there is no mole: an empty Diagnosis is passed and the caller supplies the title.
     */
    ShareFileTask(Activity activity, String downloadPath, String title) {
        super(activity, new Diagnosis(), downloadPath, false);
        this.title = title;
    }

    private void onShareClicked(View view) {
        shareFile(sharedFile);
    }

    /**
     * Each call overwrites the same report.pdf, since the output stream truncates an existing
     * file. It copies in 8 KB chunks until read returns -1, leaves the input stream open for the
     * caller, and returns null after logging on failure.
     */
    private File saveReportToFile(InputStream inputStream) {
        try {
            File sharedFile = new File(activity.getFilesDir(), "report.pdf");
            sharedFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(sharedFile)) {
                int read;
                byte[] bytes = new byte[8192];
                while ((read = inputStream.read(bytes)) != -1) {
                    fos.write(bytes, 0, read);
                }
            }
            return sharedFile;
        } catch (Exception e) {
            AppLogger.logException(activity, e, getClass(), "Exception in ShareFileTask saveFile", "", AppLogger.ActionType.none, "", downloadPath);
        }
        return null;
    }

    private void shareFile(File sharedFile) {
        try {
            UxCamTracker.logEvent(activity, "share_evaluation_PDF");

            // The authority string has to match a FileProvider the app declares; otherwise
            // getUriForFile throws and the exception is only logged.
            Uri shareUri = FileProvider.getUriForFile(activity, "com.drmolescope.fileprovider", sharedFile);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            sharingIntent.setType("application/pdf");
            // Lets the receiving app read the content URI without needing its own storage access.
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.my_health_records)));
        } catch (Exception e) {
            AppLogger.logException(activity, e, getClass(), "Exception in ShareFileTask shareFile", "", AppLogger.ActionType.none, "", downloadPath);
        }
    }

    @Override
    protected InputStream doInBackground(Void... voids) {
        // If saving failed, sharedFile is null and opening it throws, so the catch logs and the
        // stream from super is returned instead; on success the original stream is closed and a
        // stream over the saved copy is returned.
        InputStream inputStream = super.doInBackground(voids);
        try {
            sharedFile = saveReportToFile(inputStream);
            FileInputStream copyStream = new FileInputStream(sharedFile);
            try {
                inputStream.close();
            } catch (Exception closeException) {
                AppLogger.logException(activity, closeException, getClass(), "Exception in ShareFileTask doInBackground", "", AppLogger.ActionType.none, "", downloadPath);
            }
            return copyStream;
        } catch (Exception e) {
            AppLogger.logException(activity, e, getClass(), "Exception in ShareFileTask doInBackground", "", AppLogger.ActionType.none, "", downloadPath);
        }
        return inputStream;
    }

    @Override
    protected void onPostExecute(InputStream inputStream) {
        // Runs after the base class has handled the stream, then shows the PDF layout's bottom
        // toolbar and wires its share button.
        super.onPostExecute(inputStream);
        View pdfLayout = activity.findViewById(R.id.pdf_layout_view);
        View toolbarBottom = pdfLayout.findViewById(R.id.toolbar_bottom);
        toolbarBottom.setVisibility(View.VISIBLE);
        pdfLayout.findViewById(R.id.button_share).setOnClickListener(this::onShareClicked);
    }
}
