/*
 * Fetches patients from the server and merges them into the local patient store and, when started
 * by the patient list, into its visible list. Two modes share processResponse: a search by query,
 * and an incremental sync since the stored last date, optionally limited in count or forced. In
 * sync mode the timestamp taken before the request is saved only after a successful parse, so the
 * next sync resumes from there. onPreExecute and onPostExecute drive the swipe-refresh indicator
 * and, when done, start the list's ArchiveTask.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The context field is either the patient list screen or the push service, depending on the
 * constructor.
 */
class PatientSyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context activity;
	private PatientDatabaseHandler patientStore;
	/**
	 * Zero means no num_patients parameter is sent.
	 */
	private int patientLimit = 0;
	private String searchQuery = null;
	/**
	 * Bypasses the stored-date check; set by the service constructor or when the user pulls to
	 * refresh.
	 */
	private boolean forceRefresh = false;


	public PatientSyncTask(final PatientListActivity activity, final PatientDatabaseHandler patientStore) {
		this.activity = activity;
		this.patientStore = patientStore;
	}

	public PatientSyncTask(final PatientListActivity activity, final PatientDatabaseHandler patientStore, final int limit) {
		this.activity = activity;
		this.patientStore = patientStore;
		patientLimit = limit;
	}

	public PatientSyncTask(final PatientListActivity activity, final PatientDatabaseHandler patientStore, final String query) {
		this.activity = activity;
		this.patientStore = patientStore;
		searchQuery = query;
	}

	public PatientSyncTask(final SyncPushService service, final PatientDatabaseHandler patientStore) {
		this.activity = service;
		this.patientStore = patientStore;
		forceRefresh = true;
	}

	/**
	 * Returns false for a null response or any JSONException; changes made to the store before the
	 * exception are kept.
	 */
	private boolean processResponse(JSONObject jsonResponse, String sinceDate) {

			try {
				if (jsonResponse != null) {
					// parse the patient objects returned by the server
					final JSONArray jsonArray = jsonResponse.getJSONArray(activity.getString(R.string.object));
					// Only the patient at this index tells the profile-image save that it is the
					// last one.
					final int lastIndex = StringUtils.findLastActiveIndex(jsonArray);

					for (int i = 0; i < jsonArray.length(); i++) {
						Patient patient = new Patient();
						final JSONObject jsonData = jsonArray.getJSONObject(i);
						patient.setSsid(jsonData.optInt(activity.getString(R.string.ssid)));
						patient.setDeleted(jsonData.optBoolean(activity.getString(R.string.is_deleted)));

						// Deleted patients are removed from the store and, if removal succeeds,
						// from the list.
						if (!patient.isDeleted()) {
							final GroupSyncTask userTask = new GroupSyncTask(activity);
							userTask.populateUserFields(patient, jsonData);
							userTask.populatePatient(patient, jsonData);

							// load the profile image from the server
							if (patient.getProfilePictureUrl() != null && patient.getProfilePictureUrl().length() > 0) {
								StringUtils.saveProfileImageAsync(activity, patientStore, patient, i == lastIndex);
							}

							// add the patient to the list
							PatientListViewAdapter listItem = null;
							// Search results do not update the last-checked date.
							if (searchQuery == null) {
								patient.setLastCheckedDate(sinceDate);
							}
							// Search items are shown without being written to the store.
							if (searchQuery != null) { // doesn't check whether this is a user in the database
								listItem = new PatientSearchItem((PatientListActivity) activity, patient);
							} else if (patientStore.addPatient(patient) && activity instanceof PatientListActivity) {
								listItem = new PatientListViewAdapter((PatientListActivity) activity, patient);
							}
							if (listItem != null) {
								((PatientListActivity) activity).addListItem(listItem);
							}
						}
						// delete the patient from the database
						else if (patientStore.removePatient(patient) && activity instanceof PatientListActivity) {
							((PatientListActivity) activity).removeArchivedPatient(patient);
						}
					}

					// delete all patients revoked from the database
					final JSONArray revokedObjects = jsonResponse.getJSONArray(activity.getString(R.string.revoked));
					for (int i = 0; i < revokedObjects.length(); i++) {
						final Patient patient = new Patient();
						final JSONObject jsonData = revokedObjects.getJSONObject(i);
						patient.setSsid(jsonData.optInt(activity.getString(R.string.ssid)));
						// A missing permission falls back to the failure code.
						patient.setPermission(jsonData.optInt(activity.getString(R.string.permission), PermissionDatabase.failureCode));

						// Revoked patients are archived when the permission allows it, otherwise
						// their permission is recorded; in both cases they leave the list.
						if (PermissionDatabase.getInstance(activity).canArchivePatient(patient)) {
							patientStore.tryArchivePatient(patient);
						} else {
							PermissionDatabase.getInstance(activity).addPermission(patient, SyncedRecord.EntityType.PATIENT);
						}
						if (activity instanceof PatientListActivity) {
							((PatientListActivity) activity).removeArchivedPatient(patient);
						}
					}
				} else {
					// return an unsuccessful result
					return false;
				}
			} catch (final JSONException ignored) {
				return false;
			}

		return true;
	}

	@Override
	protected Boolean doInBackground(final Void... unused) {
		// Taken before the request so records changed while it runs are fetched again next time.
		final String currentIsoTimestamp = DateFormatter.isoTimestamp(0);
		String url;
		if (searchQuery != null) {
			url = WelleLorApplication.baseUrl + activity.getString(R.string.url_patient_search);
			String encodedQuery;
			try {
				// The query is encoded so spaces and symbols survive, e.g. "ann lee" becomes
				// "ann+lee"; the raw text is used if encoding fails.
				encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				encodedQuery = searchQuery;
			}
			String queryUrl = url + "?q=" + encodedQuery;
			String accountPart = "&" + activity.getString(R.string.account_id) + "=" + ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity));
			JSONObject jsonResponse = HttpRequest.getJson(activity, queryUrl + accountPart);
			// Search mode returns here and never updates the stored date.
			return processResponse(jsonResponse, currentIsoTimestamp);
		} else {
			url = WelleLorApplication.baseUrl + activity.getString(R.string.url_patient);
		}

		// define the request parameters
		if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
			// Patient users send no account_id; other roles add the selected clinic.
			String datePart = "?last_date=" + DateFormatter.getStoredDate(activity, R.string.key_last_date_patient);
			String userIdPart = "&user_id=" + SessionState.getUserId(activity);
			url += datePart + userIdPart;
		} else {
			url += "?last_date=" + DateFormatter.getStoredDate(activity, R.string.key_last_date_patient) + "&user_id=" + SessionState.getUserId(activity) + "&account_id=" + ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity));
		}
		if (patientLimit > 0) {
			url += "&num_patients=" + patientLimit;
		}

		// Without a forced refresh, a stored date not before now skips the request and the task
		// reports success.
		if (DateFormatter.isBeforeNow(DateFormatter.getStoredDate(activity, R.string.key_last_date_patient)) || forceRefresh) {
			// parse the JSON string and add the patients objects
			final JSONObject jsonResponse = HttpRequest.getJson(activity, url);
			boolean processingResult = processResponse(jsonResponse, currentIsoTimestamp);
			// store the current date so that it can be used as last_date next time
			if (processingResult) {
				// Saved only on success, so a failed sync retries from the same last date.
				DateFormatter.storePatientDate(activity, currentIsoTimestamp);
			}
			return processingResult;
		} else if (activity instanceof SyncPushService){
			// release the service reference
			activity = null;
		}

		return true;
	}

	/**
	 * Stops the refresh circle, reapplies the search filter and starts archiving before releasing
	 * the context.
	 */
	@Override
	protected void onPostExecute(final Boolean returnValue) {
		// hide or replace the progress circle
		final SwipeRefreshLayout swipeRefreshLayout = ((PatientListActivity) activity).findViewById(R.id.swipeRefreshLayout);
		HttpRequest.setProgressVisible(swipeRefreshLayout, false);

		if (searchQuery != null) {
			((PatientListActivity) activity).filterPatients(searchQuery);
		}

		((PatientListActivity) activity).new ArchiveTask().execute();
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		final SwipeRefreshLayout swipeRefreshLayout = ((PatientListActivity) activity).findViewById(R.id.swipeRefreshLayout);
		// A pull-to-refresh already in progress forces a full fetch regardless of the stored date.
		if (swipeRefreshLayout.isRefreshing()) {
			forceRefresh = true;
		}
		// display an infinitely looping progress circle
		HttpRequest.setProgressVisible(swipeRefreshLayout, true);
	}
}
