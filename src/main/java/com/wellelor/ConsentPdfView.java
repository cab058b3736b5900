/*
 * Downloads a consent PDF into the app's external Downloads folder, renders one page as a bitmap
 * as wide as the screen, and hands it to the activity that shows it. getFile must run first: it
 * sets the static filename that getBitmap and removeFile also use. It then either renders page 0
 * of a cached copy or queues a DownloadManager request and waits for the completion broadcast.
 * getBitmap clamps the page index, renders with PdfRenderer, and sends the bitmap, page count and
 * index to PatientInformationActivity's consent fragment or to SubmissionWizardActivity. startTime
 * is shared between getFile and the download receiver so a failed download is reported once.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.File;
import java.io.IOException;

public class ConsentPdfView
{
	/**
	 * The last path segment of the URL given to getFile; being static, it names one file at a time
	 * for every caller.
	 */
	private static String filename;
	/**
	 * Set after a download is queued and cleared by the receiver when it reports a failure.
	 */
	private static long startTime;

	public static void getBitmap(final Activity activity, int pageIndex)
	{
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		Bitmap bitmap = null;
		int pageCount = 0;
		// If the file does not exist, nothing is rendered and no view is updated.
		if (file.exists()) {
			ParcelFileDescriptor fileDescriptor = null;
			PdfRenderer renderer = null;
			try {
				fileDescriptor =
						ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				renderer = new PdfRenderer(fileDescriptor);

				// Number of pages in the PDF
				pageCount = renderer.getPageCount();
				// Limit the value on the the last page
				pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));

				// Get the selected page
				PdfRenderer.Page page = renderer.openPage(pageIndex);

				// Set the image bitmap size to the device width with a constant aspect ratio.
				float pdfImageRatio = 1.0f;
				float screenToImageViewRatio;
				// Example: a 612 x 792 page on a screen 1080 pixels wide gives a ratio of about
				// 1.765 and a bitmap of 1080 x 1397.
				screenToImageViewRatio = (float)activity.getResources().getDisplayMetrics().widthPixels / (float)page.getWidth();
				bitmap = Bitmap.createBitmap((int)(pdfImageRatio * screenToImageViewRatio * (float)page.getWidth()),  // width of image plus scaling to screen plus pdf to image aspect ratio
						(int)(screenToImageViewRatio * (float)page.getHeight()), // View is vertical scrolling, so ignore aspect ratio below.
						Bitmap.Config.ARGB_8888);

				// Render a bitmap
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

				// Close everything
				page.close();
				renderer.close();
				// Nulling these stops the finally block from closing them a second time after a
				// successful render.
				renderer = null;
				fileDescriptor = null;
			} catch (IOException e) {
				String msg = e.getMessage();
				ParseUtils.log(activity, e, ConsentPdfView.class, "IOException at getBitmap for page number " + pageIndex + " in ConsentPdfView. " + msg,
						-1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			}
			catch (SecurityException e) {
				String msg = e.getMessage();
				ParseUtils.log(activity, e, ConsentPdfView.class, "SecurityException at getBitmap for page number " + pageIndex + " in ConsentPdfView. " + msg,
						-1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);

				// display message as a dialog
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.onBackPressed();
					}

                });

				alertDialogBuilder.setTitle(activity.getString(R.string.error));
				alertDialogBuilder.setMessage(activity.getString(R.string.encrypted_pdf_error_message));
				alertDialogBuilder.create().show();
			}
			finally {
				// After an error, the renderer is closed if it was created; otherwise only the
				// descriptor is closed.
				if (renderer != null) {
					renderer.close();
				} else if (fileDescriptor != null) {
					try {
						fileDescriptor.close();
					} catch (IOException ignored) {
					}
				}
			}

		    // This also runs after a caught error, so the view can receive a null bitmap together
		    // with the clamped index.
		    if (activity instanceof PatientInformationActivity) {
			    PatientInformationActivity pia = (PatientInformationActivity) activity;
			    if (pia.consentFragment != null) {
				    pia.consentFragment.showPdfView(bitmap, pageCount, pageIndex);
				    return;
			    }
		    }
		    if (activity instanceof SubmissionWizardActivity) {
			    SubmissionWizardActivity swa = (SubmissionWizardActivity) activity;
			    swa.showPdfView(bitmap, pageCount, pageIndex);
		    }
	    }
	}

	public static void getFile(final ConsentSignatureFragment fragment, String url)
	{
		final Activity activity = fragment.getActivity();
		// Example: for a URL ending in /forms/consent.pdf the name is consent.pdf; a URL with no
		// slash is used whole.
		filename = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);

		// A copy already on disk is rendered directly, with no download.
		if (file.exists()) {
			getBitmap(fragment.getActivity(), 0);
		} else {
		    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		    request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);

		    final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		    // The receiver hears download-complete broadcasts and queries the id carried by the
		    // broadcast it receives.
		    activity.registerReceiver(new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context ctxt, Intent intent) {
			        // The receiver unregisters on the first completion broadcast it gets, so later
			        // downloads are not handled here.
			        ctxt.unregisterReceiver(this);
			        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			        Cursor cursor = downloadManager.query(query);
			        // If the query returns no row, nothing is shown and the cursor is just closed.
			        if (cursor.moveToFirst()) {
			            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			            if (status == DownloadManager.STATUS_SUCCESSFUL) {
				            getBitmap(activity, 0);
			            } else {
				            // A completion broadcast with a non-success status is reported as an
				            // error. No timer fires on its own.
				            long time = System.currentTimeMillis();
				            // Report the failed download.
				            if(startTime > 0) {
					            // Reset to 0 so the error is reported at most once.
					            startTime = 0;
					            fragment.showPdfView(null, 0 , 0);  // Stop loading indicator
					            Toast.makeText(ctxt, ctxt.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
				            }
			            }
			        }
			        cursor.close();
			    }
		    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		    downloadManager.enqueue(request);
		    // Set after enqueue so the receiver's positive startTime check lets it report a
		    // failure.
		    startTime = System.currentTimeMillis(); // reset timer.
	    }
	}


	public static void removeFile(Context context) {
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		// Deletes the file named by the most recent getFile call; the result of delete is not
		// checked.
		file.delete();
	}


}
