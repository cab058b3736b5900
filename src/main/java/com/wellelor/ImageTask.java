/*
 * Downloads a patient's body-part images and mole markers from the server into the local body-part
 * database, then reports completion to the caller. Each constructor stores its inputs and calls
 * start. start gets the shared BodyPartDatabase, shows the progress view when a sync is due, and
 * passes runSync to ThemeHelper.runInBackground. runSync fetches images through
 * parseBodyPartImages, then fetches moles through parseMoles, and advances the patient's last sync
 * date only when both succeed. UI work goes back through runOnUiThread: onSyncComplete leads to
 * finishLoading, and for a FullBodyImagingActivity each stored or deleted image refreshes the
 * adapter.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Adapter;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTask {

	/**
	 * The runtime type of this context decides which callbacks run: FullBodyImagingActivity gets
	 * list updates, any Activity gets onSyncComplete, and BaseActivity also gets its own
	 * onSyncComplete.
	 */
	private final Context context;
	private final Patient patient;
    private View view;
    /**
     * Set only by the first constructor; when it is null, runSync skips the empty-list check
     * before startAddImage.
     */
    private ListItemAdapter adapter;
    /**
     * When true, a sync runs even if the patient's last date is not before now.
     */
    private boolean pushMode;
    /**
     * Set only by the third constructor; when it is non-null, finishLoading starts
     * TotalBodyGetLesionsTask with it.
     */
    private List<BodypartMole> moles;
    /**
     * Assigned in start before runSync is scheduled, so both parse methods can use it.
     */
    private BodyPartDatabase imagingDb;
    /**
     * Read from shared preferences at the start of every runSync; it chooses the v2 image URL and
     * turns on group-to-body-site mapping in parseBodyPartImages.
     */
    private boolean totalBodyEnabled;

    public ImageTask(Context context, View view, Patient patient, ListItemAdapter adapter, boolean pushMode) {

    	this.context = context;
    	this.patient = patient;
    	this.adapter = adapter;
        this.pushMode = pushMode;
        this.view = view;
    	// Called last because start reads view, patient and pushMode and then schedules runSync.
    	start();
	}

    /**
     * Used without a view or adapter, so no progress is shown; a SyncPushService context forces
     * push mode.
     */
    public ImageTask(Context context, Patient patient) {

        this.context = context;
        this.patient = patient;
        if (context instanceof SyncPushService) {
            pushMode = true;
        }
        start();
    }
	
	public ImageTask(Activity context, Patient patient, List<BodypartMole> moles, View view) {

		this.context = context;
		this.patient = patient;
		this.moles = moles;
		this.view = view;
		start();
	}

    private void onSyncComplete(boolean success) {

        finishLoading(success);
    }

    /**
     * Runs on the UI thread after insertImage returns true. A list item is added only when the
     * image's group, site, facing and laterality match the activity's current selection.
     */
    private void addBodyPartImage(BodyPartImage image) {

        FullBodyImagingActivity activity = (FullBodyImagingActivity) context;

        if (activity.isSameSelection(image.getBodyPartGroupId(), image.getBodySite(), image.getFacing(), image.getLaterality())) {

            adapter.add(new BodyImageListItem(activity, image));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A deleted image only triggers a refresh of the adapter; no item is removed here.
     */
    private void updateBodyPartImage(BodyPartImage image) {

        FullBodyImagingActivity activity = (FullBodyImagingActivity) context;

        if (activity.isSameSelection(image.getBodyPartGroupId(), image.getBodySite(), image.getFacing(), image.getLaterality())) {

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false for a null result or for any exception during parsing, and true otherwise.
     * Each row is applied to the database as it is read, so rows handled before a failure are not
     * undone here.
     */
    private boolean parseBodyPartImages(JSONObject result) {
		
		boolean success = false;
		
		if (result != null) {

			success = true;
			
			try {

                TemplateDatabase db = new TemplateDatabase(context);
                String json = db.getTemplate(SessionState.getUserId(context));
                db.close();

                // Gson gives null for a null or empty string, and that null template is what the
                // check below catches.
                BodyDiagram template = (new Gson()).fromJson(json, BodyDiagram.class);
                // Parsing continues without a template, so group mapping is skipped for every row
                // in this pass.
                if (totalBodyEnabled && template == null) {
                    TbpTemplateFetcher fetcher = new TbpTemplateFetcher(context, null,
                            SessionState.getUserId(context));
                    fetcher.startFetch();
                    AppLogger.logResult(context, "Got empty template string from tbpTemplateDB. string: " + json,
                            AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR, SessionState.getUser(context).getId(),
                            "", "failure", AppLogger.Severity.error);
                }

				JSONArray imageRows = result.getJSONArray(context.getString(R.string.object));

				// The row at this index is flagged when its thumbnail is scheduled.
				int lastIndex = imagingDb.findLastActiveIndex(imageRows);

                int deletedCount = 0;
				for (int i = 0; i < imageRows.length(); i++) {

                    final BodyPartImage image = new BodyPartImage();
					JSONObject imageJson = imageRows.getJSONObject(i);
                    imagingDb.applySyncFields(imageJson, image);

					if (!image.isDeleted()) {

						image.setCaption(imageJson.optString(context.getString(R.string.date)));
						image.setIndex(imageJson.optInt(context.getString(R.string.patient_id)));
						// Missing body site, facing or laterality default to -1.
						image.setBodySite(imageJson.optInt(context.getString(R.string.body_site), -1));
						image.setFacing(imageJson.optInt(context.getString(R.string.facing), -1));
						image.setLaterality(imageJson.optInt(context.getString(R.string.body_side), -1));
                        image.setType(SnapItem.ImageType.BODY_PART_IMAGE);
						image.setStoragePath(imageJson.optString(context.getString(R.string.specs)));

						if (imageJson.has(context.getString(R.string.image))) {

							image.setTitle(imageJson.getString(context.getString(R.string.image)));
							image.setImageData(null);
							image.setLabel(imageJson.optString(context.getString(R.string.image_thumb)));

                            imagingDb.scheduleThumbnail(image, i == lastIndex);
						}

                        // The group's mapping coordinates replace the values read above in the
                        // order facing, laterality, body site. For example, coordinates {1, 0, 5}
                        // give facing 1, laterality 0 and body site 5.
                        if (totalBodyEnabled && template != null && !imageJson.isNull(context.getString(R.string.bodyPartGroup))) {
                            int groupId = imageJson.optInt(context.getString(R.string.bodyPartGroup));
                            image.setBodyPartGroupId(groupId);
                            ImagingBodySite group = template.getGroup(groupId);
                            if (group != null) {
                                final int[] selection = group.getMappingCoords();
                                image.setFacing(selection[0]);
                                image.setLaterality(selection[1]);
                                image.setBodySite(selection[2]);
                            }
                        }

                        // The UI is told only when the insert reports true.
                        if (imagingDb.insertImage(image)) {

                            if (context instanceof FullBodyImagingActivity) {

                                ((FullBodyImagingActivity)context).runOnUiThread(() -> addBodyPartImage(image));
                            }
                        }
					}
					else {

						imagingDb.deleteImage(image);
                        deletedCount++;
                        if (context instanceof FullBodyImagingActivity) {

                            ((FullBodyImagingActivity) context).runOnUiThread(() -> updateBodyPartImage(image));
                        }
					}
				}
                // Sends a single broadcast per batch, no matter how many rows were deleted.
                if (deletedCount > 0) {
                    Intent broadcastIntent = new Intent("com.wellelor.ACTION_SYNC");
                    context.sendBroadcast(broadcastIntent);
                }
			} catch (Exception e) {

				success = false;
                AppLogger.logFailure(context, e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.sync,
                        SyncedRecord.EntityType.BODY_PART_IMAGE, result.toString(), "");
			}
		}
		
		return success;
	}
	
	private boolean parseMoles(JSONObject result) {
		
		boolean success = false;
		
		if (result != null) {
			
			try {
				
				JSONArray moleRows = result.getJSONArray(context.getString(R.string.object));
				
				for (int i = 0; i < moleRows.length(); i++) {
					
					final BodypartMole mole = new BodypartMole();

					JSONObject moleJson = moleRows.getJSONObject(i);

                    imagingDb.applySyncFields(moleJson, mole);

                    if (!mole.isDeleted()) {

                        mole.setDate(moleJson.optString(context.getString(R.string.date)));
                        mole.setImageId(moleJson.optInt(context.getString(R.string.bodypart_image_id)));
                        mole.setMoleId(moleJson.optInt(context.getString(R.string.mole_id)));
                        mole.setX((float) moleJson.optDouble(context.getString(R.string.x)));
                        mole.setY((float) moleJson.optDouble(context.getString(R.string.y)));

                        imagingDb.insertMole(mole);
                    }
                    else {

                        imagingDb.deleteMole(mole);
                    }
				}
				
				success = true;
			} catch (Exception e) {
				
				success = false;
				AppLogger.logFailure(context, e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.sync,
                        SyncedRecord.EntityType.BODY_PART_MOLE, result.toString(), "");
			}
		}
		
		return success;
	}
	
	protected void runSync() {

		// Returns before any database or network work, and onSyncComplete is not posted.
		if (context == null || patient == null) {

			return;
		}

        PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(context);
        boolean success = false;
        // Captured before any request, so the stored last date is the moment this sync began.
        String newSyncDate = DateFormatter.isoTimestamp(0);

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        totalBodyEnabled = prefs.getBoolean(context.getString(R.string.total_body_2), false);

        // When no sync is due, success stays false and the completion callback receives false.
        if (DateFormatter.isBeforeNow(patient.getLastDateFbi()) || pushMode) {

            String url;
            if (totalBodyEnabled) {
                url = WelleLorApplication.baseUrl + context.getString(R.string.url_body_part_image_v2);
            }
            else {
                url = WelleLorApplication.baseUrl + context.getString(R.string.url_body_part_image_v1);
            }

            url += "?last_date=" + patient.getLastDateFbi();
            url += "&patient_id=" + patient.getSsid();
            url += "&user_id=" + SessionState.getUserId(context);

            // Only non-patient roles send the selected clinic's account id.
            if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {

                int accountId = ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context));

                url += "&account_id=" + accountId;
            }

            url += "&include_unassigned=1";

            JSONObject result = HttpRequest.getJson(context, url);
            success = parseBodyPartImages(result);

            url = WelleLorApplication.baseUrl + context.getString(R.string.url_body_part_mole);
            url += "?last_date=" + patient.getLastDateFbi();
            url += "&patient_id=" + patient.getSsid();
            url += "&user_id=" + SessionState.getUserId(context);

            if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {

                int accountId = ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context));

                url += "&account_id=" + accountId;
            }

            // moles are only requested once the images were stored
            if (success) {
                final JSONObject response = HttpRequest.getJson(context, url);
                success = parseMoles(response);
            }

            if (success) {

                // If the previous last date equals DateFormatter.isoTimestamp(1) and the list is
                // still empty, the activity opens image adding.
                final String yesterday = DateFormatter.isoTimestamp(1);

                if (patient.getLastDateFbi().equals(yesterday)) {

                    if (context instanceof FullBodyImagingActivity) {

                        if (adapter != null && adapter.getCount() == 0) {

                            ((FullBodyImagingActivity) context).startAddImage();
                        }
                    }
                }

                // The date advances only after both images and moles succeed, so a failed sync
                // asks again from the old date next time.
                patient.setLastDateFbi(newSyncDate);
                dbHandler.updatePatient(patient);
            }
        }

		dbHandler.close();

		// Copied to a final local so the lambda can capture it.
		final boolean syncSuccess = success;
		// Contexts that are not an Activity, such as a service, get no completion callback.
		if (context instanceof Activity) {

			((Activity) context).runOnUiThread(() -> onSyncComplete(syncSuccess));
		}
	}

	/**
	 * Progress is hidden whatever the outcome, BaseActivity is notified only on success, and the
	 * lesions task starts whenever moles were given, even after a failure.
	 */
	protected void finishLoading(boolean success) {
		
		if (view != null) {

			HttpRequest.setProgressVisible(view, false);
		}

		if (success && context instanceof BaseActivity) {

			((BaseActivity) context).onSyncComplete();
		}

		if (moles != null) {

			new TotalBodyGetLesionsTask(context, moles, view);
		}
	}

	protected void start() {

        imagingDb = BodyPartDatabase.getInstance(context);

		// Uses the same condition as runSync, so the progress view appears only when requests will
		// be made.
		if (view != null && (DateFormatter.isBeforeNow(patient.getLastDateFbi()) || pushMode)) {

            HttpRequest.setProgressVisible(view, true);
		}

        ThemeHelper.runInBackground(context, this::runSync);
	}
}
