/*
 * Loads one image's thumbnail in the background and hands the result to whichever screen started
 * the task. onPreExecute works out the target width and the repository and may show a progress
 * overlay; doInBackground finds the stored record and returns early if it already has bytes,
 * otherwise downloads, scales, compresses and saves it. onPostExecute picks a callback by the
 * activity's type on success, or logs and warns on failure, then drops its references. Two static
 * flags are shared by every instance and change how later tasks behave.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

public class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Shared by all tasks so the download-failure toast governed by the backup preference appears
	 * once until a branch below or resetDownloadState clears it.
	 */
	private static boolean errorNotified = false;
	/**
	 * While true, doInBackground skips all lookup and network work and returns false.
	 */
	private static boolean skipDownload = false;

	private BaseActivity activity;
	private View rootView;
	private SnapItem image;
	private ImageRepository database;
	private int thumbnailWidth;
	private ImageView imageView;


	public ImageLoadTask(final BaseActivity activity, final View rootView, final Answer image, final ImageView imageView) {
		this.activity = activity;
		this.rootView = rootView;
		this.image = image;
		this.imageView = imageView;
		// This constructor always clears the suppression, so a new task of this form re-enables
		// downloads.
		skipDownload = false;
	}

	public ImageLoadTask(final BaseActivity activity, final View rootView, final SnapItem image) {
		this.activity = activity;
		this.rootView = rootView;
		this.image = image;
		// Tasks from a WoundActivity leave the flag as is, so a suppression set earlier still
		// holds for them.
		if (!(activity instanceof WoundActivity)) {
			skipDownload = false;
		}
	}

	public static void suppressDownloads() {
		skipDownload = true;
	}

	public static void resetDownloadState() {
		errorNotified = false;
		skipDownload = false;
	}

	@Override
	protected Boolean doInBackground(final Void... unused) {
		// download and store thumbnails from the server
		if (!skipDownload) {
			// look up the stored record of the image
			if (image instanceof Answer) {
				// Replaces the passed item with its stored record; a null result ends the task
				// with false.
				image = database.findExistingImage((Answer) image);
			} else {
				image = GalleryImageDatabaseHandler.getInstance(activity).findImage(image);
			}

			if (image == null) {
				return false;
			}

			final String url = WelleLorApplication.baseUrl + image.getTitle();
			// Stored thumbnail bytes mean the image is already local, so no request is sent.
			if (image.getAnnotationData() != null && image.getAnnotationData().length > 0) {
				// image is already downloaded
				return true;
			}

			Bitmap bitmap = null;

			// check that a request can be sent
			if (HttpRequest.canSendRequestFlagged(activity, true)) {
				// send the HTTP request to the server
				bitmap = HttpRequest.loadObjectBitmap(activity, image, thumbnailWidth);
			}

			// Only bitmaps wider than the sync thumbnail width are saved; narrower ones are
			// recycled and the task reports false.
			if (bitmap != null && bitmap.getWidth() > activity.getResources().getInteger(R.integer.sync_width_thumbnail)) {
				// calculate a thumbnail so that the quality is high while the size is small
				final float scaleFactor = (float) bitmap.getHeight() / (float) bitmap.getWidth();
				// The height keeps the aspect ratio, e.g. a 2000x1500 download with a
				// thumbnailWidth of 1048 gives 1048x786.
				final Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth,
						(int) (thumbnailWidth * scaleFactor), true);

				// write the image data into the database
				if (thumbnail != null) {
					// The URL is used only to choose PNG for ".png" titles and JPEG for all
					// others.
					final Bitmap.CompressFormat outputFormat = (url.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
					final ByteArrayOutputStream thumbnailData = new ByteArrayOutputStream();
					BitmapUtils.compressWithinLimit(thumbnail, 1000000, outputFormat, thumbnailData);
					image.setAnnotationData(thumbnailData.toByteArray());
					if (image instanceof Answer) {
						database.insertImage((Answer) image);
					} else {
						GalleryImageDatabaseHandler.getInstance(activity).save(image);
					}
				}

				if (image instanceof Answer) {
					SessionState.setImage(activity, (Answer) image);
				}
				if (thumbnail != null) {
					thumbnail.recycle();
				}

				// return a successful result
				return true;
			} else if (bitmap != null) {
				bitmap.recycle();
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(final Boolean returnValue) {
		if (!(activity instanceof ImageViewActivity) && !(activity instanceof QuickSnapActivity)) {
			// hide the overlaid progress bar and text
			HttpRequest.setProgressVisible(rootView, false);
		}

		if (returnValue) {
			if (activity instanceof ImageViewActivity || activity instanceof ABCDActivity) {
				activity.onSyncComplete();
			} else if (activity instanceof QuickSnapActivity && !QuickSnapOverlay.isActive()) {
				activity.onSyncComplete();
			} else if (activity instanceof DiagnosisActivity && imageView != null) {
				final DiagnosisActivity diagnosisActivity = (DiagnosisActivity) activity;
				diagnosisActivity.loadImageInto(imageView, (Answer) image);
			} else if (activity instanceof PreviousDiagnosesActivity) {
				((PreviousDiagnosesActivity) activity).setImageFromBytes(imageView, image.getAnnotationData(), image.getSsid());
			} else if (activity instanceof ImageCompareActivity) {
				((ImageCompareActivity) activity).replaceImage((Answer) image);
			} else if (activity instanceof SmartSnapImageViewActivity) {
				((SmartSnapImageViewActivity) activity).showImage((Answer) image);
			} else {
				activity.onSyncComplete();
			}
		} else if (image != null && (image.getAnnotationData() == null || image.getAnnotationData().length == 0)) {
			// Reached only when the download failed and the record still holds no thumbnail bytes.
			if (activity == null) {
				// avoid NPE at AppLogger.logRequest
				return;
			}
			AppLogger.logRequest(activity, activity.getString(R.string.error_connection), "",
					image.getTitle(), AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE,
					AppLogger.Severity.warning, image.getSsid(), image.getUuid(), "failure");
			// The toast is shown only when the backup preference is off; it defaults to on.
			if (!errorNotified) {
				errorNotified = true;
				if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.key_preference_backup), true)) {
					Toast.makeText(activity, R.string.error_image_fullsize_download, Toast.LENGTH_LONG)
							.show();
				}
			}
			// With the overlay active the QuickSnap screen is restarted as the root activity;
			// otherwise the error flag is cleared and a short toast is shown.
			if (activity instanceof QuickSnapActivity) {
				if (!QuickSnapOverlay.isActive()) {
					// reset the flag so that another warning can be shown
					errorNotified = false;
					Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT)
							.show();
					((QuickSnapActivity) activity).dismissSupportActionMode();
				} else {
					MenuHandler.startRootActivity((QuickSnapActivity) activity, new Intent(activity, QuickSnapActivity.class));
				}
			} else if (activity instanceof ABCDActivity || activity instanceof ImageViewActivity || activity instanceof DiagnosisActivity) {
				// reset the flag so that another warning can be shown
				errorNotified = false;
				// display an alert toast if the download could not be completed and finish the image view activity
				Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT)
						.show();
				activity.finish();
			}
		}
		// Clearing these stops the finished task from keeping the activity and its views in
		// memory.
		rootView = null;
		imageView = null;
		activity = null;
	}

	/**
	 * Runs on the UI thread before doInBackground, which relies on thumbnailWidth and database
	 * being set here.
	 */
	@Override
	protected void onPreExecute() {
		// define the screen width as a bound
		final int horizontalPadding = (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin);
		// Screen width minus a margin on each side, e.g. 1080 px with 16 px margins gives 1048.
		thumbnailWidth = activity.getResources().getDisplayMetrics().widthPixels - (2 * horizontalPadding);
		// display an overlaid progress bar and text
		final boolean isServer = (activity instanceof ImageViewActivity || activity instanceof QuickSnapActivity);
		final String message = (isServer ? activity.getString(R.string.progress_image_server) : "");
		// ImageViewActivity never gets the overlay, so its message is built but not shown.
		if (!(activity instanceof ImageViewActivity)) {
			HttpRequest.showProgress(rootView, true, message);
		}

		database = ImageRepository.getInstance(activity);
		// A DiagnosisActivity first shows whatever it already has while the download runs.
		if (activity instanceof DiagnosisActivity && imageView != null) {
			DiagnosisActivity diagnosisActivity = (DiagnosisActivity) activity;
			diagnosisActivity.loadImage(imageView, (Answer) image, false);
		}

	}
}
