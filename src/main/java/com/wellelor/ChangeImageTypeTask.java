/*
 * Background task that changes a gallery image's type and queues the change for upload. It copies
 * the image into a new file, looks up the stored record, and sets the new type and timestamp. It
 * then builds the JSON body, logs it, adds an upload request with the file path to the sync queue
 * and saves the record locally. The result is false on a JSON or I/O failure and true otherwise.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.drmolescope.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ChangeImageTypeTask extends AsyncTask<Void, Void, Boolean> {
    private BaseActivity activity;
    private SnapItem lesion;
    private int imageTypeIndex;

    /**
     * idx is an index into SnapItem.ImageType.values().
     */
    public ChangeImageTypeTask(BaseActivity activity, SnapItem lesion, int idx) {
        this.activity = activity;
        this.lesion = lesion;
        this.imageTypeIndex = idx;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            int imageTypeOrdinal = lesion.getType().ordinal();
            // The file is created for the lesion's current type, before the type is changed below.
            File imageFile = CameraActivity.createImageFile(activity, imageTypeOrdinal, false);
            // Drops the first character of the absolute path; the shortened string is used both
            // for the output stream and for the upload record.
            String filePath = imageFile.getAbsolutePath().substring(1);
            FileOutputStream outputStream = new FileOutputStream(filePath);
            // The inner try closes the stream even when loading or compressing throws.
            try {
            Bitmap bitmap = HttpRequest.loadObjectBitmap(activity, lesion,
                activity.getResources().getDimension(R.dimen.max_width_image));
            // When no bitmap loads, the lesion's annotation bytes are written to the file instead.
            if(bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                bitmap.recycle();
            }
            else outputStream.write(lesion.getAnnotationData());
            } finally {
                outputStream.close();
            }
            GalleryImageDatabaseHandler galleryDb = GalleryImageDatabaseHandler.getInstance(activity);
            // From here on the stored record, not the passed item, is changed and saved.
            lesion = galleryDb.findImage(lesion);
            lesion.setType(SnapItem.ImageType.values()[imageTypeIndex]);
            lesion.setLastModified(DateFormatter.isoTimestamp(0));

            String endpoint = activity.getString(R.string.url_gallery);
            String url = WelleLorApplication.baseUrl + endpoint;

            // accumulate on a fresh object stores each key once, as a plain value.
            JSONObject itemJson = new JSONObject();
            itemJson.accumulate(activity.getString(R.string.ssid), lesion.getSsid());
            itemJson.accumulate(activity.getString(R.string.uuid), lesion.getUuid());
            itemJson.accumulate(activity.getString(R.string.specs), lesion.getStoragePath());
            itemJson.accumulate(activity.getString(R.string.pixel_size), lesion.getScale());
            itemJson.accumulate(activity.getString(R.string.comment), lesion.getName());
            itemJson.accumulate(activity.getString(R.string.date), lesion.getCaption());
            itemJson.accumulate(activity.getString(R.string.image_type), lesion.getType().ordinal());
            itemJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            itemJson.accumulate(activity.getString(R.string.account_id), lesion.resolveAccountId(activity));
            itemJson.accumulate(activity.getString(R.string.last_modified), lesion.getLastModified());
            String jsonBody = itemJson.toString();

            String typeName = SnapItem.ImageType.values()[imageTypeIndex].name();
            String logMessage = "ChangeImageTypeTask to type: " + typeName.toLowerCase();
            AppLogger.logRequestWithFlag(activity, logMessage, jsonBody, url,
                AppLogger.ActionType.update,
                    SyncedRecord.EntityType.IMAGE,
                AppLogger.Severity.information, "success", false);

            SyncDatabaseHandler syncDatabase = SyncDatabaseHandler.getInstance(activity);
            // The queued record carries the new file path, so the upload sends the rewritten
            // image.
            UploadRequest record = new UploadRequest(url, jsonBody, filePath, SyncedRecord.EntityType.GALLERY_IMAGE);
            syncDatabase.addToNotSynced(record);
            GalleryImageDatabaseHandler.getInstance(activity).save(lesion);
        } catch(JSONException | IOException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCancelled() {

    }

}
