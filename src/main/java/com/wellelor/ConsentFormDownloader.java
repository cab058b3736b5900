/*
 * Fetches a consent form's information sheet PDF over HTTP, stores it under the app's files
 * directory and renders one page into a bitmap for the screen showing it. downloadConsentForm
 * refreshes the signed URL, saves the body with saveFile and then posts showFirstPdfPage to the UI
 * thread; downloadConsentFormAsync hands the same download to ThemeHelper.runInBackground. The
 * static pdfFileName links the two halves: a download sets it from the URL's last path segment,
 * and showPdfPage reads it, so a download has to run before any page is shown. Both writing and
 * reading check that the resolved path stays inside the files directory.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.drmolescope.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConsentFormDownloader {

    /** Downloads the consent form PDF into the app's files directory and shows its first page. */
    public static void downloadConsentForm(Activity activity, ConsentForm consentForm) {
        if (activity == null || consentForm == null) {
            return;
        }

        // Declared outside the try so the revived URL can be included in the failure log.
        String uriString = "";
        try {
            // Revive signed URL
            uriString = HttpRequest.reviveSignedUrl(
                    activity, consentForm.getInformationSheet(),
                    R.string.type_consent_form_information_sheet, consentForm.getId(), 0);

            // The saved file is named after the URL's last path segment, so a later download with
            // the same segment overwrites it.
            pdfFileName = Uri.parse(uriString).getLastPathSegment();
            URL consentFormUrl = new URL(uriString);

            HttpURLConnection con = (HttpURLConnection) consentFormUrl.openConnection();
            try {
                // Check if the response code is HTTP 200 (OK)
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream inputStream = new BufferedInputStream(con.getInputStream())) {
                        // saveFile logs its own errors and does not throw, so the first page is
                        // still requested after a failed save.
                        saveFile(activity, inputStream, pdfFileName);
                    }
                    // Rendering updates views and may open a dialog, so it runs on the UI thread.
                    activity.runOnUiThread(() -> showFirstPdfPage(activity));
                } else {
                    AppLogger.logInfo(activity, "Error response from server: " + con.getResponseCode());
                }
            } finally {
                // Disconnects whether or not the body was read.
                con.disconnect();
            }

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            AppLogger.logException(activity, e, ConsentFormDownloader.class, "Exception in downloadFile " + errorMessage,
                    "", AppLogger.ActionType.none, "", uriString);
        }
    }

    /**
     * Shared by every caller of this class: downloadConsentForm writes it and showPdfPage reads
     * it.
     */
    private static String pdfFileName;

    private static void showFirstPdfPage(Activity activity) {
        showPdfPage(activity, 0);
    }

    public static void showPdfPage(Activity activity, int pageNumber) {
        // Render the requested page of the saved PDF
        File file = new File(activity.getFilesDir(), pdfFileName);
        Bitmap bitmap = null;
        int pageCount = 0;
        // If the file is missing or resolves outside the files directory, nothing is rendered and
        // no screen is notified.
        if (file.exists() && isInFilesDir(activity, file)) {
            try {
                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer;
                try {
                    pdfRenderer = new PdfRenderer(fileDescriptor);
                } catch (IOException | SecurityException e) {
                    // If the renderer cannot be built, the descriptor is closed here before the
                    // exception is rethrown to the outer handlers.
                    fileDescriptor.close();
                    throw e;
                }
                pageCount = pdfRenderer.getPageCount();
                int lastPageIndex = pageCount - 1;
                // Keeps the request inside the document. With 3 pages, 5 becomes 2 and -1 becomes
                // 0, and the adjusted number is the one reported to the screen.
                pageNumber = Math.max(0, Math.min(pageNumber, lastPageIndex));
                PdfRenderer.Page page = pdfRenderer.openPage(pageNumber);

                // use multiplicative factor to enlarge page to screen width
                float factor = activity.getResources().getDisplayMetrics().widthPixels * 1.f / page.getWidth();
                int pageWidth = (int) (page.getWidth() * factor);
                int pageHeight = (int) (page.getHeight() * factor);
                bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // close the page and renderer
                page.close();
                pdfRenderer.close();
            } catch (IOException ioException) {
                String errorMessage = ioException.getMessage();
                AppLogger.logWarning(activity, ioException, ConsentFormDownloader.class,
                        "IOException at getBitmap for page number " + pageNumber + " in ConsentPdfView. " + errorMessage,
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            } catch(SecurityException securityException) {
                String errorMessage = securityException.getMessage();
                AppLogger.logWarning(activity, securityException, ConsentFormDownloader.class,
                        "SecurityException at getBitmap for page number " + pageNumber + " in ConsentPdfView. " + errorMessage,
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);

                // alert user that the PDF is encrypted
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.onBackPressed();
                    }
                });
                builder.setTitle(activity.getString(R.string.error));
                builder.setMessage(activity.getString(R.string.encrypted_pdf_error_message));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // The result is delivered even after a caught error, with a null bitmap and whatever
            // page count was read. A patient information screen with a consent fragment takes
            // precedence; otherwise a submission wizard receives it.
            if (activity instanceof PatientInformationActivity) {
                ConsentFormFragment consentFormFragment = ((PatientInformationActivity) activity).questionnaireFormFragment;
                if (consentFormFragment != null) {
                    consentFormFragment.showPdfView(bitmap, pageCount, pageNumber);
                    return;
                }
            }
            if (activity instanceof SubmissionWizardActivity) {
                ((SubmissionWizardActivity) activity).updateConsentPhoto(bitmap, pageCount, pageNumber);
            }
        }
    }


    public static void downloadConsentFormAsync(final Activity activity, final ConsentForm newConsentForm) {
        if (activity != null && newConsentForm != null) {
            ThemeHelper.runInBackground(activity, () -> runDownloadConsentForm(activity, newConsentForm));
        }
    }

    private static void runDownloadConsentForm(Activity activity, ConsentForm consentForm) {
        downloadConsentForm(activity, consentForm);
    }

    public static void saveFile(Activity activity, InputStream inputStream, String pdfFileName) {
        try {
            File outputFile = new File(activity.getFilesDir(), pdfFileName);
            // Rejects names that would resolve outside the files directory before anything is
            // created.
            if (!isInFilesDir(activity, outputFile)) {
                throw new IOException("File name outside files directory: " + pdfFileName);
            }
            outputFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] data = new byte[8192];
                int count;
                // Copies in 8 KB chunks until the end of the stream. FileOutputStream truncates an
                // existing file, so a shorter download leaves no old bytes behind.
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            AppLogger.logWarning(activity, e, ConsentFormDownloader.class, "Exception in saveFile " + pdfFileName + " " + errorMessage,
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    private static boolean isInFilesDir(Activity activity, File file) {
        try {
            // Canonical paths resolve .. and symbolic links. The trailing separator stops a
            // sibling directory whose name merely starts with the same text from passing. A name
            // such as ../x.pdf resolves to the parent directory and returns false, as does the
            // directory itself.
            String basePath = activity.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }
}
