/*
 * Stores lesions in the local mole database and downloads detected lesions for each distinct image
 * from the server, then asks the total body map to refresh. Both constructors queue a thumbnail
 * sync for each known image and end by calling start, so creating the object begins the work.
 * start shows progress and runs fetchLesions in the background. When the context is an Activity,
 * fetchLesions posts finishLoading to the UI thread, and finish hides progress, sends the sync
 * broadcast when refresh is set, and clears context and view, so each instance runs once.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A worker class that loads locations of all photos, based on image SSIDs, and stores in mole
 * database.
 */
public class TotalBodyGetLesionsTask {

    /**
     * Not final, because finish sets it to null.
     */
    private Context context;
    /**
     * Left null by the image-id constructor, so that path has no progress view.
     */
    private View view;
    private final List<BodypartMole> lesions;
    /**
     * Holds each image id only once, so the server is queried once per image.
     */
    private final List<Integer> imageIds;


    /**
     * Alternate constructor.
     * @param context
     */
    TotalBodyGetLesionsTask(Context context, int imageId) {
        // The lesion list stays empty here, so fetchLesions only downloads lesions for this one
        // image.
        this.context = context;

        lesions = new ArrayList<>();
        imageIds = new ArrayList<>();
        imageIds.add(imageId);

        BodyPartImage image =
                BodyPartDatabase.getInstance(context).getImageBySsid(imageId);

        if (image != null) {
            ThumbnailSyncTask syncTask = new ThumbnailSyncTask(context, image);
            HttpRequest.executeTask(context, syncTask);
        }

        // Called last, so every field is set before the background work reads it.
        start();
    }


    /**
     * Constructor.
     * @param context
     * @param lesions the list of lesions to be queried.
     */
    TotalBodyGetLesionsTask(Context context, List<BodypartMole> lesions, View view) {
        this.context = context;
        this.view = view;

        this.lesions = lesions;
        imageIds = new ArrayList<>();

        for (BodypartMole lesion : lesions) {
            // Removes duplicate image ids; for example, lesions on images 5, 5 and 8 give imageIds
            // [5, 8] and two thumbnail syncs.
            if (!imageIds.contains(lesion.getImageId())) {
                imageIds.add(lesion.getImageId());

                BodyPartImage image =
                        BodyPartDatabase.getInstance(context).getImageBySsid(lesion.getImageId());

                if (image != null) {
                    ThumbnailSyncTask syncTask = new ThumbnailSyncTask(context, image);
                    HttpRequest.executeTask(context, syncTask);
                }
            }
        }

        start();
    }


    /**
     * Local helper method for finishing the loading process.
     * @param refresh
     */
    private void finishLoading(boolean refresh) {
        finish(refresh);
    }


    /**
     * Saves lesions that are passed in and any that are found on the server for the passed in mole
     * IDs. When finished, send a broadcast to update the total body map.
     */
    @SuppressWarnings("Convert2MethodRef")
    protected void fetchLesions() {
        UserProfile user = SessionState.getUser(context);
        // No user, or a doctor without total body two, stops here and calls finishLoading without
        // a refresh, so no refresh broadcast is sent.
        if (user == null ||
                (!SessionState.getUser(context).isTotalBodyTwo() &&
                        LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)) {
            AppLogger.logResult(context,"in TotalBodyGetLesionsTask, no permission for " +
                            "total_body_2", AppLogger.ActionType.read, SyncedRecord.EntityType.BODY_PART_MOLE,
                    -1, "", "failure", AppLogger.Severity.warning);

            if (context instanceof Activity) {
                ((Activity)context).runOnUiThread(() -> finishLoading(false));
            }

            return;
        }

        BodyPartDatabase db = BodyPartDatabase.getInstance(context);

        for (BodypartMole lesion : lesions) {
            // Passed-in lesions are stored before any network call, so they are kept even if every
            // download fails.
            db.insertMole(lesion);
        }

        String urlTemplate =
                WelleLorApplication.baseUrl + context.getString(R.string.url_totalbody_lesions);

        boolean refresh = false;

        for (Integer imageId : imageIds) {
            // Skips ids that are zero or negative, so only positive ids are requested from the
            // server.
            if (imageId <= 0) {
                continue;
            }

            // Fills the image id into the format placeholder of the lesions URL.
            String urlString = String.format(urlTemplate, imageId);
            JSONObject json = HttpRequest.getJson(context, urlString);

            JSONObject obj = new JSONObject();

            if (json != null) {
                try {
                    // A missing object key becomes an empty object, so the status defaults to 0
                    // and the lesions array to null.
                    obj = json.optJSONObject(context.getString(R.string.object));

                    if (obj == null) {
                        obj = new JSONObject();
                    }

                    JSONArray lesionArray = obj.optJSONArray(context.getString(R.string.lesions));

                    int imageStatus = obj.optInt(context.getString(R.string.image_status));
                    boolean completed = imageStatus == BodypartMole.STATUS_DETECTION_PERFORMED;
                    // The refresh flag follows the status of the last image read.
                    refresh = completed;

                    // For example, with images [5, 8], where 5 is completed and 8 is not, no
                    // refresh is sent; an image whose request returns null leaves the flag
                    // unchanged.
                    if (completed && lesionArray != null) {
                        for (int i = 0; i < lesionArray.length(); i++) {
                            BodypartMole lesion = new BodypartMole();
                            lesion.setImageId(imageId);

                            // A non-object entry throws here; lesions already inserted for this
                            // image stay, and the rest of its array is skipped.
                            JSONObject lesionJson = lesionArray.getJSONObject(i);
                            // Sync fields are applied first; the explicit setters below then set
                            // the id, position, mole id and date.
                            db.applySyncFields(lesionJson, lesion);
                            lesion.setSsid(lesionJson.optInt(context.getString(R.string.id)));
                            lesion.setX(db.parseFloatOrDefault(lesionJson.optString(context.getString(
                                    R.string.x))));
                            lesion.setY(db.parseFloatOrDefault(lesionJson.optString(context.getString(
                                    R.string.y))));
                            lesion.setMoleId(lesionJson.optInt(context.getString(R.string.mole_id)));
                            lesion.setDate(lesionJson.optString(context.getString(R.string.mole_image_date)));

                            db.insertMole(lesion);
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logFailure(context, e, this.getClass(),
                            "caught JSONException at doInBackground of TotalBodyGetLesionsTask. Exception"
                                    + " is: " + e.getLocalizedMessage(), -1, "",
                            AppLogger.ActionType.read, SyncedRecord.EntityType.BODY_PART_MOLE,
                            obj.toString(), urlString);
                }
            }
        }

        if (context instanceof Activity) {
            // A final copy is needed because the lambda cannot capture the reassigned refresh
            // variable.
            final boolean done = refresh;

            ((Activity)context).runOnUiThread(() -> finishLoading(done));
        }
    }


    /**
     * Send sync broadcast to refresh map.
     */
    protected void finish(boolean refresh) {
        HttpRequest.setProgressVisible(view, false);
        if (context instanceof PushNotificationActivity) {
            ((PushNotificationActivity)context).enableButtons();
        }

        if (refresh) {
            Intent intent = new Intent("com.wellelor.ACTION_SYNC");
            context.sendBroadcast(intent);

        }

        // Clearing these ends the instance's use; a second start would have no context to run
        // with.
        this.view = null;
        this.context = null;
    }


    /**
     * Asynchronously fetches mole information.
     */
    protected void start() {
        HttpRequest.setProgressVisible(view, true);
        // fetchLesions runs off the UI thread because it makes blocking HTTP and database calls.
        ThemeHelper.runInBackground(this.context, this::fetchLesions);
    }
}
