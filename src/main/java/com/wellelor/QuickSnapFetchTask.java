/*
 * Fetches gallery images changed since a stored date in the background and merges them into the
 * local GalleryImageDatabaseHandler. doInBackground builds the gallery URL with last_date, user_id
 * and, for non-patients, account_id. It then fetches JSON through HttpRequest and hands it to
 * importQuickSnaps, which saves or deletes each item and stores the new date. Started from
 * SyncPushService the fetch is always forced. Started from QuickSnapActivity it runs only when the
 * stored date has passed or a refresh is in progress; the activity is told of each changed image,
 * and onPreExecute and onPostExecute toggle its refresh spinner.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuickSnapFetchTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private GalleryImageDatabaseHandler database;
    /**
     * Bypasses the stored-date check in doInBackground; set by the service constructor or by a
     * refresh already in progress.
     */
    private boolean forceSync;

    public QuickSnapFetchTask(SyncPushService syncPushService) {
        this.context = syncPushService;
        this.forceSync = true;
    }

    public QuickSnapFetchTask(QuickSnapActivity quickSnapActivity) {
        this.context = quickSnapActivity;
    }

    private boolean importQuickSnaps(JSONObject response, String fetchTimestamp) {
        boolean parsed = true;
        if (response != null) {
            try {
                JSONArray snapArray = response.getJSONArray(context.getString(R.string.object));
                // Passed to scheduleThumbnail so the item at that index is flagged as the last
                // active one.
                int lastActiveIndex = database.findLastActiveIndex(snapArray);
                for (int i = 0; i < snapArray.length(); i++) {
                    SnapItem snapItem = new SnapItem();
                    JSONObject snapJson = snapArray.getJSONObject(i);
                    database.applySyncFields(snapJson, snapItem);
                    // applySyncFields decides the deleted flag; deleted items are removed instead
                    // of saved, and both paths notify the activity only on success.
                    if (!snapItem.isDeleted()) {
                        snapItem.setTitle(snapJson.optString(context.getString(R.string.image)));
                        snapItem.setLabel(snapJson.optString(context.getString(R.string.image_thumb)));
                        database.scheduleThumbnail(snapItem, i == lastActiveIndex);
                        int typeCode = snapJson.optInt(context.getString(R.string.image_type));
                        // Negative or unknown type codes map to the first ImageType.
                        if (typeCode < 0 || typeCode >= SnapItem.ImageType.values().length) {
                            typeCode = 0;
                        }
                        snapItem.setType(SnapItem.ImageType.values()[typeCode]);
                        snapItem.setName(snapJson.optString(context.getString(R.string.comment)));
                        snapItem.setPanY(database.parseFloatOrDefault(snapJson.optString(context.getString(R.string.diameter))));
                        snapItem.setScale(database.parseFloatOrDefault(snapJson.optString(context.getString(R.string.pixel_size))));
                        snapItem.setStoragePath(snapJson.optString(context.getString(R.string.specs)));
                        snapItem.setRotation(database.parseFloatOrDefault(snapJson.optString(context.getString(R.string.zoom_ratio))));
                        snapItem.setCaption(snapJson.optString(context.getString(R.string.date)));
                        snapItem.setVersion(SessionState.getUserId(context));
                        if (database.save(snapItem)) {
                            if (this.context instanceof QuickSnapActivity) {
                                ((QuickSnapActivity) this.context).onImageChanged(snapItem);
                            }
                        }
                    } else if (database.deleteImage(snapItem)) {
                        if (this.context instanceof QuickSnapActivity) {
                            ((QuickSnapActivity) this.context).onImageChanged(snapItem);
                        }
                    }
                }
            } catch (JSONException unused) {
                // A parse error stops the loop; items already saved stay saved, but the date is
                // not advanced, so the next fetch asks for them again.
                parsed = false;
            }
        }
        // The date is stored only when a response arrived and was parsed whole.
        if (response != null && parsed) {
            DateFormatter.storeDate(context, R.string.key_last_date_quicksnap, fetchTimestamp);
        }
        // The service reference is dropped once import is done; an activity keeps its reference
        // until onPostExecute.
        if (this.context instanceof SyncPushService) {
            this.context = null;
        }
        // Success means a response arrived, even if parsing failed part-way.
        return response != null;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        this.database = GalleryImageDatabaseHandler.getInstance(this.context);
        String galleryUrl = WelleLorApplication.baseUrl + this.context.getString(R.string.url_gallery);
        String datedUrl = galleryUrl + "?last_date=" + DateFormatter.getStoredDate(this.context, R.string.key_last_date_quicksnap);
        String requestUrl = datedUrl + "&user_id=" + SessionState.getUserId(this.context);
        // Only non-patient roles add account_id, taken from the clinic selected for this user.
        if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {
            requestUrl = requestUrl + "&account_id=" + ClinicSelectionDialog.getSelectedClinicId(this.context, SessionState.getUserId(this.context));
        }
        // Taken before the request, so changes that land while it is in flight are still newer
        // than the stored date on the next fetch.
        String isoTimestamp = DateFormatter.isoTimestamp(0);
        // && short-circuits: when the stored date is not yet past and no force is set, no request
        // is made and false is returned.
        if ((DateFormatter.isBeforeNow(DateFormatter.getStoredDate(this.context, R.string.key_last_date_quicksnap)) || this.forceSync) && importQuickSnaps(HttpRequest.getJson(this.context, requestUrl), isoTimestamp)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        if (this.context instanceof QuickSnapActivity) {
            HttpRequest.setProgressVisible(((QuickSnapActivity) this.context).findViewById(R.id.swipeRefreshLayout), false);
        }
        // Drops the context so the finished task no longer holds the activity or service.
        this.context = null;
    }

    @Override
    protected void onPreExecute() {
        if (!(this.context instanceof QuickSnapActivity)) {
            return;
        }
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ((QuickSnapActivity) this.context).findViewById(R.id.swipeRefreshLayout);
        // When the layout is already refreshing, the fetch is forced past the stored-date check.
        if (swipeRefreshLayout.isRefreshing()) {
            this.forceSync = true;
        }
        HttpRequest.setProgressVisible(swipeRefreshLayout, true);
    }
}
