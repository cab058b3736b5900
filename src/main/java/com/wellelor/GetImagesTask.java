package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AsyncTask to download quick snap images from the web server. */
class GetImagesTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private GalleryDatabaseHandler imageDB;
    /**
     * Forces a download even when no automatic update is due. It is always true for the service,
     * and true for the activity only after a pull-to-refresh.
     */
    private boolean updateManual;

    /** Constructor of GetImagesTask for SyncPushService class.
     *
     * @param context App's current context to perform an HTTP request task
     */
    public GetImagesTask(SyncPushService context) {
        this.context = context;
        updateManual = true;
    }

    /** Constructor of GetImagesTask for QuickSnapActivity class.
     *
     * @param context App's current context to perform an HTTP request task
     */
    public GetImagesTask(QuickSnapActivity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (!(context instanceof QuickSnapActivity))
            return;
        final QuickSnapActivity parent = (QuickSnapActivity) context;
        SwipeRefreshLayout swipeRefreshLayout = parent.findViewById(R.id.swipeRefreshLayout);
        // A spinner already showing means the user pulled to refresh, which counts as a manual
        // update.
        if (swipeRefreshLayout.isRefreshing())
            updateManual = true;
        HttpRequest.showProgress(swipeRefreshLayout, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        imageDB = GalleryDatabaseHandler.getInstance(context);

        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_gallery);
        String lastDate = DateUtil.getLastDate(context, R.string.key_last_date_quicksnap);

        url += "?last_date=" + lastDate + "&user_id=" + PageChangeClickListener.Current.getUserId(context);

        if (LoginActivity.getRole() != User.Role.PATIENT) {
            url += "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context,
                    PageChangeClickListener.Current.getUserId(context));
        }

        // Captured before the request, so the saved last date is never later than the moment the
        // request was sent.
        String currentDate = DateUtil.getDate(0);
        /* Use the api if an automatic update is due or if manual sync called*/
        boolean updateAuto = DateUtil.updateAuto(DateUtil.getLastDate(context, R.string.key_last_date_quicksnap));

        // Short-circuits: when neither an automatic nor a manual update applies, no request is
        // made and the result is false.
        return (updateAuto || updateManual) && setImageList(HttpRequest.get(context, url), currentDate);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (context instanceof QuickSnapActivity) {
            View container = ((QuickSnapActivity) context).findViewById(R.id.swipeRefreshLayout);
            HttpRequest.showProgress(container, false);
        }
        // Dropped so the finished task keeps no reference to the activity.
        context = null;
    }

    /** Helper method to parse all gallery images downloaded from web server and store them into the gallery database.
     *
     * @param jsonObject json object downloaded from the web server
     * @param currentDate current date of user's device
     * @return boolean confirming whether a response was received from the web server.
     */
    private boolean setImageList(JSONObject jsonObject, String currentDate) {
        boolean result = true;

        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(context.getString(R.string.object));

                int lastThumb = imageDB.getLastThumbnailUpdate(jsonArray);
                for (int i = 0; i < jsonArray.length(); i++) {
                    GalleryImage image = new GalleryImage();
                    JSONObject jsonImage = jsonArray.getJSONObject(i);

                    imageDB.setSyncEntity(jsonImage, image);

                    if(!image.getIs_deleted()) {
                        image.setImage(jsonImage.optString(context.getString(R.string.image)));
                        // Only the entry at index lastThumb gets true.
                        imageDB.setThumbnail(image, i == lastThumb);
                        int index = jsonImage.optInt(context.getString(R.string.image_type));
                        // Negative or unknown image types are clamped to the first Type value.
                        if (index < 0 || index >= GalleryImage.Type.values().length)
                            index = 0;
                        image.setImage_type(GalleryImage.Type.values()[index]);
                        image.setComment(jsonImage.optString(context.getString(R.string.comment)));
                        image.setDiameter(imageDB.getFloat(jsonImage.optString(context.getString(R.string.diameter))));
                        image.setPixel_size(imageDB.getFloat(jsonImage.optString(context.getString(R.string.pixel_size))));
                        image.setSpecs(jsonImage.optString(context.getString(R.string.specs)));
                        image.setZoom_ratio(imageDB.getFloat(jsonImage.optString(context.getString(R.string.zoom_ratio))));
                        image.setDate(jsonImage.optString(context.getString(R.string.date)));
                        image.setSent_by_user_id(PageChangeClickListener.Current.getUserId(context));

                        // The screen is updated only when the database actually changed.
                        if (imageDB.addImage(image) && context instanceof QuickSnapActivity)
                            ((QuickSnapActivity) context).update(image);
                    } else {
                        if (imageDB.removeImage(image) && context instanceof QuickSnapActivity)
                            ((QuickSnapActivity) context).update(image);
                    }
                }
            } catch (JSONException e) {
                result = false;
            }
        }
        // The last date advances only when a response arrived and was parsed without a
        // JSONException.
        if (jsonObject != null && result)
            DateUtil.setLastDate(context, R.string.key_last_date_quicksnap, currentDate);
        // Dropped so the service is not held after parsing.
        if (context instanceof SyncPushService)
            context = null;
        // Reports only whether a response was received.
        return jsonObject != null;
    }
}
