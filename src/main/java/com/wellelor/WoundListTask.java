/*
 * Downloads a patient's moles, images, checkups, diagnoses and self-exam records as JSON and
 * writes them into local repositories, running as an AsyncTask. onPreExecute resolves the patient
 * and shows progress. doInBackground builds the request URLs around a last_date filter and fetches
 * the lists in a fixed order, chaining the results so that the first failure skips the remaining
 * requests. onPostExecute hides progress and then, depending on the kind of context that started
 * the task, hands off to the push flow, starts an intent, shows an error toast or broadcasts
 * com.wellelor.ACTION_SYNC. The patient's last date and a fetch marker in shared preferences
 * advance only when the whole chain succeeded.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task that downloads the patient's moles, images, checkups, diagnoses and self exams
 * from the server and stores them in the local database.
 * Interacts with WoundListActivity, WoundActivity, BodyMapActivity, PushNotificationActivity and HomePageActivity.
 */
public class WoundListTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Activity or service running the task; its concrete type chooses behaviour in every phase. It
	 * is set to null at the end of onPostExecute, or at the end of doInBackground when it is a
	 * SyncPushService.
	 */
	private Context context;
	/**
	 * Patient to sync. When null it is read from the session in onPreExecute, and doInBackground
	 * replaces it with the stored copy.
	 */
	private Patient patient;
	/**
	 * Handler used for patient lookups; it is created in doInBackground when none was passed and
	 * closed at the end of that method.
	 */
	private PatientDatabaseHandler database;
	/**
	 * When true, the fetch runs even if the patient's last date is not before now.
	 */
	private boolean forceSync = false;
	/**
	 * Accumulated across the set* methods: it becomes true once any fetched array has at least one
	 * element.
	 */
	private boolean hasItems;


	/**
	 * Mole list adapter; when present, setMoleList adds and removes rows on the UI thread as moles
	 * are saved or deleted.
	 */
	private ListItemAdapter adapter;
	/**
	 * View shown as busy in onPreExecute and hidden in onPostExecute; it is either a
	 * SwipeRefreshLayout or whatever view the intent constructor received.
	 */
	private View refreshLayout;
	/**
	 * Runnable run on the UI thread after completion; when set, it also suppresses the sync
	 * broadcast.
	 */
	private Runnable postRunnable;
	/**
	 * Intent started after a successful sync for a doctor on the home page; when set, it also
	 * suppresses the sync broadcast.
	 */
	private Intent intent;

	/**
	 * Returns -1 when nothing has been saved, so a first run always counts as older than the 4815
	 * threshold checked in doInBackground.
	 */
	private int getLastFetchVersion(){
		return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
				.getInt(context.getString(R.string.key_last_successful_fetch_app_version), -1);
	}

	/**
	 * Stores the fixed marker 6458 after a fully successful fetch. Because 6458 is not below 4815,
	 * later runs keep their last date instead of resetting it; apply() writes asynchronously.
	 */
	private void saveFetchVersion(){
		context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
				.putInt(context.getString(R.string.key_last_successful_fetch_app_version), 6458)
				.apply();
	}

	/**
	 * Only plain syncs broadcast: a task carrying a post-runnable or an intent reports completion
	 * through those instead.
	 */
	private void sendSyncBroadcast(){
		if (postRunnable == null && intent == null) context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
	}

	/**
	 * @param handler the patient database handler.
	 */
	public WoundListTask(Context context, PatientDatabaseHandler handler, Patient patient) {
		// Takes a plain Context with no progress view or adapter; forceSync is set, so the fetch
		// runs regardless of the patient's last date.
		this.context = context;
		this.database = handler;
		this.patient = patient;
		this.forceSync = true;
	}

	/**
	 * @param activity the calling activity.
	 * @param intent intent to start when data is available.
	 * @param progressBar the view displaying progress.
	 */
	public WoundListTask(Activity activity, Intent intent, View progressBar, PatientDatabaseHandler database, Patient patient){
		// Stores the intent to launch after success; forceSync is always on for this form.
		this.context = activity;
		this.intent = intent;
		this.refreshLayout = progressBar;
		this.database = database;
		this.forceSync = true;
		this.patient = patient;
	}

	/**
	 * @param activity wound list activity.
	 * @param refreshLayout the refresh layout displaying progress.
	 * @param forceSync force new Web service request.
	 * @param adapter the list adapter.
	 */
	public WoundListTask(Activity activity, SwipeRefreshLayout refreshLayout, boolean forceSync, ListItemAdapter adapter) {
		// Leaves database and patient null, so doInBackground takes the repository from
		// WoundListActivity or opens a new handler, and the patient comes from the session.
		this.context = activity;
		this.refreshLayout = refreshLayout;
		this.forceSync = forceSync;
		this.adapter = adapter;
	}

	/**
	 * @param activity wound list activity.
	 * @param refreshLayout the refresh layout displaying progress.
	 * @param forceSync force new Web service request.
	 */
	public WoundListTask(Activity activity, SwipeRefreshLayout refreshLayout, boolean forceSync) {
		// Same as the adapter form but without list updates, so mole changes reach the UI only
		// through the broadcast.
		this.context = activity;
		this.refreshLayout = refreshLayout;
		this.forceSync = forceSync;
	}

	/**
	 * @param activity wound list activity.
	 * @param refreshLayout the refresh layout displaying progress.
	 * @param forceSync force new Web service request.
	 * @param postRunnable post execution runnable.
	 */
	public WoundListTask(Activity activity, SwipeRefreshLayout refreshLayout, boolean forceSync, Runnable postRunnable) {
		// The runnable makes sendSyncBroadcast a no-op for this task.
		this.context = activity;
		this.refreshLayout = refreshLayout;
		this.forceSync = forceSync;
		this.postRunnable = postRunnable;
	}

	/**
	 * With no patient the task is cancelled before doInBackground, so onPostExecute does not run.
	 * Progress is shown only when a fetch will actually happen, using the same condition that
	 * doInBackground checks.
	 */
	@Override
	protected void onPreExecute() {
		if (patient == null)
			patient = SessionState.getPatient(context);

		if (patient == null) cancel(true);
		else if (DateFormatter.isBeforeNow(patient.getLastDate()) || forceSync) {

			// For the two wound activities refreshLayout is passed even when null; other contexts
			// show progress only when a view was given.
			if ((context instanceof WoundListActivity)
					|| (context instanceof WoundActivity))
				HttpRequest.setProgressVisible(refreshLayout, true);
			else if (refreshLayout != null)
				HttpRequest.setProgressVisible(refreshLayout, true);
		}
	}

	/**
	 * Returns true when no fetch was needed and false on a role mismatch or any failed list step.
	 */
	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean success = false;
		boolean result = true;
		// Captured before the requests start, so the saved last date does not move past the period
		// the requests covered.
		final String currentTimestamp = DateFormatter.isoTimestamp(0);

		// WoundListActivity shares its repository; other contexts reuse the passed handler or open
		// a new one.
		if (context instanceof WoundListActivity)
			database = ((WoundListActivity)context).getRepository();
		else if (database == null)
			database = new PatientDatabaseHandler(context);

		// The stored copy may be null, in which case nothing is fetched and result stays true.
		patient = database.findExistingPatient(patient);

		// Reset last date to fetch everything again when the last successful fetch was made by an older app version.
		if (patient != null && getLastFetchVersion() < 4815)
			patient.setLastDate(null);

		// Re-checks the onPreExecute condition against the stored patient, whose last date may
		// just have been reset to null, which makes it fetch everything.
		if (patient != null && (DateFormatter.isBeforeNow(patient.getLastDate()) || forceSync)) {

			// Query string starts with '?' and the rest are joined with '&'. For example, last
			// date X, ssid 12 and user 7 give "?last_date=X&patient_id=12&user_id=7". A null last
			// date is concatenated as the text null.
			String lastDateParam = "?last_date=" + patient.getLastDate();
			String patientIdParam = "&patient_id=" + patient.getSsid();
			// userIdParam already contains patientIdParam, so the URLs append only userIdParam.
			String userIdParam = patientIdParam + "&user_id=" + SessionState.getUserId(context);

			// A patient account may fetch only its own records; on a mismatch the database is
			// closed and false goes to onPostExecute.
			if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT && patient.getSsid() != SessionState.getUserId(context)) {

				AppLogger.logInfo(context, "User not matching " + userIdParam);
				database.close();
				return false;
			}

			// Only non-patient roles add the clinic id, and the checkup and self-exam URLs never
			// carry it.
			String clinicIdParam = "";
			if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {

				clinicIdParam = "&account_id=" + ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context));
			}

			// The two image URLs differ only in image_type: 0 goes with the micro-image step and 1
			// with the clinical step. The template URL has no query parameters.
			String moleUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_mole) + lastDateParam + userIdParam + clinicIdParam;
			String imageUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_image) + lastDateParam + userIdParam + clinicIdParam + "&image_type=" + 1;
			String diagnosisUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_diagnosis) + lastDateParam + userIdParam + clinicIdParam;
			String checkupUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_checkup) + lastDateParam + userIdParam;
			String selfExamUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_self_exam) + lastDateParam + userIdParam;
			String microImageUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_image) + lastDateParam + userIdParam + clinicIdParam + "&image_type=" + 0;
			String diagnosisTemplateUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_diagnosis_template);

			// The mole fetch always runs, and BodyMapActivity is notified on this background
			// thread even when it failed.
			success = setMoleList(HttpRequest.getJson(context, moleUrl));
			if (context instanceof BodyMapActivity){
				BodyMapActivity activity = (BodyMapActivity) context;
				activity.onMoleListFetched();
			}
			// Opening results is disabled while images are stored and enabled afterwards;
			// onPostExecute enables it again as well.
			MoleListItem.setCanOpenResults(false);
			// The && short-circuits, so after the first failure the remaining requests are not
			// sent. If the checkup fetch fails, for example, the diagnosis and self-exam URLs are
			// never requested.
			success = success && setImageList(HttpRequest.getJson(context, microImageUrl), SnapItem.ImageType.MICROIMAGE);
			success = success && setImageList(HttpRequest.getJson(context, imageUrl), SnapItem.ImageType.CLINICAL);
			MoleListItem.setCanOpenResults(true);
			success = success && setCheckupList(HttpRequest.getJson(context, checkupUrl));
			success = success && setDiagnosisList(HttpRequest.getJson(context, diagnosisUrl));
			success = success && setSelfExamList(HttpRequest.getJson(context, selfExamUrl));

			// If doctor account get diagnosis templates -- they will be saved into shared preferences
			if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
				// The template result does not affect success; a null response leaves the stored
				// template unchanged.
				saveDiagnosisTemplate(HttpRequest.getJson(context, diagnosisTemplateUrl));
			}

			// A partial failure leaves the last date unchanged, so the next run fetches again from
			// the old date. The patient is re-read so that the update starts from the stored row.
			if (success) {
				patient = database.findExistingPatient(patient);
				patient.setLastDate(currentTimestamp);
				patient.setLastCheckedDate(currentTimestamp);
				database.updatePatient(patient);
				saveFetchVersion();
			}
			// A skipped fetch leaves result at its initial true.
			result = success;
		}

		// Closed on both the fetched and skipped paths, including a repository borrowed from
		// WoundListActivity.
		if (database != null)
			database.close();

		// loose the reference to the context in case SyncService is calling
		if (context instanceof SyncPushService){
			// onPostExecute then sees a null context, so none of its context-specific branches or
			// the post-runnable run.
			context = null;
		}

		return result;
	}

	/**
	 * Runs on the UI thread, and also after the role-mismatch return, where success is false.
	 */
	@Override
	protected void onPostExecute(final Boolean success) {

		// Restores result opening even when the chain stopped between the two image steps.
		MoleListItem.setCanOpenResults(true);

		if (refreshLayout != null)
			HttpRequest.setProgressVisible(refreshLayout, false);

		// Push flow: decides whether to finish now or keep showing progress while further lesion
		// data is awaited.
		if (context instanceof PushNotificationActivity){

			// Defaults to no wait; missing extras or an unparsable payload are logged and keep
			// this false.
			boolean needsToWaitForTBP = false;
			try {
				String jsonData = ((PushNotificationActivity)context).getIntent().getExtras().getString(context.getString(R.string.push_data));
				JSONObject jsonObject = new JSONObject(jsonData);
				// Waiting is needed only when the push payload contains the lesion data URL key.
				needsToWaitForTBP = jsonObject.has(context.getString(R.string.lesion_data_url));
			} catch (Exception e){
				AppLogger.logWarning(context, e, getClass(), "caught exception while checking if needed to wait for TBP at onPostExecute in WoundListTask. Exception is: " + e.getLocalizedMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
			}

			// When appointment sync is on, it takes precedence and onSyncFinished is not called
			// here.
			if (WelleLorApplication.isAppointmentSyncEnabled()) {
				// sync appointments when push message is received
				new AppointmentSyncTask((Activity) context, (AppointmentSyncTask.SyncListener)context, refreshLayout);
			} else if (!needsToWaitForTBP ) {
				// signal we are done loading wound data
				((PushNotificationActivity)context).onSyncFinished(success);
			} else {
				// wait for the TBP data to come, keep showing progress
				HttpRequest.setProgressVisible(refreshLayout, true);
			}

		} else if (context instanceof HomePageActivity
				&& LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {

			// Closes the handler again for the doctor home-page path.
			if (database != null)
				database.close();

			// Success with an intent starts it, failure shows a connection toast, and success
			// without an intent broadcasts unless a post-runnable is set.
			if (success && intent != null)
				context.startActivity(intent);
			else if (!success)
				Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
			else
				sendSyncBroadcast();

		} else {
			// Other contexts get nothing visible on failure beyond the hidden progress.
			if (success) {
				sendSyncBroadcast();

				// The appointment sync needs a context that is both an Activity and a
				// SyncListener, because it is passed as both.
				if (WelleLorApplication.isAppointmentSyncEnabled() && context instanceof Activity && context instanceof AppointmentSyncTask.SyncListener) {
					// sync appointments again after the background wound list sync
					new AppointmentSyncTask((Activity) context, (AppointmentSyncTask.SyncListener) context, refreshLayout);
				}
			}
		}

		// Runs whether or not the sync succeeded, but only for Activity contexts.
		if (postRunnable != null && context instanceof Activity)
			((Activity)context).runOnUiThread(postRunnable);

		// Make sure to reset all variables to free if from reference.
		refreshLayout = null;
		// Clearing these fields ends the task's references to the activity and its views.
		adapter = null;
		context = null;
	}

    /**
     * Returns false for a null response or a structural JSON error. Each diagnosis is saved, and
     * then its assay result and requisition forms are stored against the diagnosis ssid.
     */
    public boolean setDiagnosisList(JSONObject jsonArrayResponse) {

		boolean success = true;
        DiagnosisRepository databaseHandler = DiagnosisRepository.getInstance(context);
        // A null response means the request produced no JSON, and it is reported as failure.
        if (jsonArrayResponse != null) {

			try {
                // Each response wraps its list in an array under the object key; a missing key
                // throws and fails the whole list.
                JSONArray jsonArray = jsonArrayResponse.getJSONArray(context.getString(R.string.object));

                for (int i = 0; i < jsonArray.length(); i++) {

                    Diagnosis diagnosis = new Diagnosis();
                    JSONObject item = jsonArray.getJSONObject(i);

                    // Fills the diagnosis, including the deleted flag that picks the save or
                    // delete branch.
                    diagnosis.updateFromJson(context, item, databaseHandler);

                    if (!diagnosis.isDeleted()) {
                        diagnosis.setPatientId(patient.getSsid());

                        // Saved before its children so that getSsid is available for the assay
                        // result's diagnosis id.
                        databaseHandler.saveDiagnosis(diagnosis);

                        // isNull is true both for a missing key and for an explicit JSON null.
                        if (!item.isNull(context.getString(R.string.assay_result))) {
                            TestResult assayResult = new TestResult();
                            assayResult.loadFromJson(context, item.optJSONObject(context.getString(R.string.assay_result)));
                            assayResult.setDiagnosisId(diagnosis.getSsid());

                            databaseHandler.saveAssayResult(assayResult);
                        }

                        if (!item.isNull(context.getString(R.string.requisition_forms))) {

                            JSONArray requisitionForms = item.optJSONArray(context.getString(R.string.requisition_forms));
                            // A value that is not an array is treated as an empty list.
                            if (requisitionForms == null) requisitionForms = new JSONArray();

                            TestOrderInfo orderInfo;
                            JSONObject requisitionObject;
                            JSONObject assayResultObject;

                            for (int j = 0; j < requisitionForms.length(); j++) {

                                orderInfo = new TestOrderInfo();
                                requisitionObject = requisitionForms.optJSONObject(j);
                                // populate is called even for a null element, but only non-null
                                // elements are saved.
                                orderInfo.populate(context, requisitionObject);

                                if (requisitionObject != null) {

                                    assayResultObject = requisitionObject.optJSONObject(context.getString(R.string.assay_result));
                                    if (assayResultObject == null) assayResultObject = new JSONObject();

                                    // When a form has a report URL, the diagnosis is saved again
                                    // with it; if several forms have one, the last form processed
                                    // wins.
                                    if (assayResultObject.has(context.getString(R.string.assay_result_report_url))) {

                                        diagnosis.setLabReportUrl(assayResultObject.optString(context.getString(R.string.assay_result_report_url)));
										diagnosis.setDermtechLabReportSeenByPatient(assayResultObject.optBoolean(context.getString(R.string.assay_result_seen_by_patient)));
                                        databaseHandler.saveDiagnosis(diagnosis);
                                    }

                                    databaseHandler.saveRequisitionForm(orderInfo);
                                }
                            }
                        }
                    } else {
                        databaseHandler.deleteDiagnosis(diagnosis);
                    }

                    // Notifies the menu once per item, deleted ones included.
                    if (context instanceof BaseActivity)
                        MenuHandler.onHomeItemAdded((BaseActivity) context);
                }

                hasItems = hasItems || jsonArray.length() > 0;

                // In the push flow, onDataReady fires only when the payload names a diagnosis;
                // other contexts receive the broadcast. A payload parse error here fails the list
                // even though its items are already saved.
                if (context instanceof PushNotificationActivity){

					final PushNotificationActivity pushNotificationActivity = (PushNotificationActivity)context;

					if (pushNotificationActivity.getIntent() != null
							&& pushNotificationActivity.getIntent().getExtras() != null) {
						String jsonData = pushNotificationActivity.getIntent().getExtras().getString(context.getString(R.string.push_data));
						JSONObject jsonObject = new JSONObject(jsonData);
						boolean hasDiagnosisId = jsonObject.has(context.getString(R.string.diagnosis_id));

						if (hasDiagnosisId) {
							pushNotificationActivity.runOnUiThread(() ->
									pushNotificationActivity.onDataReady()
							);
						}
					}

				} else {
					sendSyncBroadcast();
				}

            } catch (JSONException e) {
                AppLogger.logFailure(context, e, this.getClass(), "caught JSONException at setDiagnosisList in WoundListTask. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP, jsonArrayResponse.toString(), "");
                success = false;
            }
        } else {
			success = false;
		}

		return success;
	}

    /**
     * Overwrites any earlier template with the raw JSON text of the whole response.
     */
    public void saveDiagnosisTemplate(JSONObject jsonObject) {

        if (jsonObject != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

            sharedPreferences.edit().putString(context.getString(R.string.key_diagnosis_template), jsonObject.toString()).apply();
        }
    }

	/**
	 * Stores the checkups and their question answers.
	 * @param jsonResponse the checkup information.
	 */
	private boolean setCheckupList(JSONObject jsonResponse) {
		// Returns false for a null response or a broken list. Each checkup is inserted before its
		// question answers so the answers can link to its ssid.
		CheckupDatabaseHandler databaseHandler = CheckupDatabaseHandler.getInstance(context);

		boolean success = true;

		if (jsonResponse != null) {

			try {

				JSONArray jsonArray = jsonResponse.getJSONArray(context.getString(R.string.object));

				for (int i = 0; i < jsonArray.length(); i++) {

					Checkup checkup = new Checkup();
					JSONObject item = jsonArray.getJSONObject(i);

					// Sync fields are applied before the deleted check that chooses between insert
					// and delete.
					databaseHandler.applySyncFields(item, checkup);

					if (!checkup.isDeleted()) {

						checkup.setMoleId(item.optInt(context.getString(R.string.mole_id)));
						checkup.setClinicalImageId(item.optInt(context.getString(R.string.clinical_image_id)));
						checkup.setDate(item.optString(context.getString(R.string.date)));
						checkup.setPatientId(patient.getSsid());

						databaseHandler.insertCheckup(checkup);

						JSONArray questionsArray = item.optJSONArray(context.getString(R.string.question_answers));
						if (questionsArray != null) {

							for (int k = 0; k < questionsArray.length(); k++) {

								// Per-question try: a bad entry is logged and skipped while the
								// checkup and the other answers are kept.
								try {
									Question question = new Question();
									JSONObject questionJson = questionsArray.getJSONObject(k);

									// Maps ssid to index, question text to answer, answer text to
									// selected value and date to hint, and links the answer to the
									// checkup through page.
									question.setIndex(questionJson.optInt(context.getString(R.string.ssid)));
									question.setAnswer(questionJson.optString(context.getString(R.string.question_text)));
									question.setSelectedValue(questionJson.optString(context.getString(R.string.answer_text)));
									question.setHint(questionJson.optString(context.getString(R.string.date)));
									question.setPage(checkup.getSsid());
									databaseHandler.saveQuestionRecord(question);

								} catch (JSONException e) {
									AppLogger.logFailure(context, e, this.getClass(), "caught JSONException while creating questions list for checkup from jsonArray at setCheckupList in WoundListTask. Exception is: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP, item.toString(), "");
								}
							}
						}

					} else {
						databaseHandler.deleteCheckup(checkup);
					}
				}
				// Counts deleted entries too, since only the array length is checked.
				hasItems = hasItems || jsonArray.length() > 0;

			} catch (JSONException e) {
				AppLogger.logFailure(context, e, this.getClass(), "caught JSONException at setCheckupList in WoundListTask. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP, jsonResponse.toString(), "");
				success = false;
			}

		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Fill the list of images.
	 * @param jsonResponse the image information.
	 * @param type microscopic or clinical image type.
	 */
	private boolean setImageList(JSONObject jsonResponse, SnapItem.ImageType type) {

		ImageRepository databaseHandler = ImageRepository.getInstance(context);

		boolean success = true;

		if (jsonResponse != null) {

			try {

				JSONArray jsonArray = jsonResponse.getJSONArray(context.getString(R.string.object));
				// Computed over the whole array before the loop, so exactly one position, when in
				// range, gets true in fillImageFromJson.
				int lastActiveIndex = databaseHandler.findLastActiveIndex(jsonArray);

				for (int i = 0; i < jsonArray.length(); i++) {

					Answer spotImage = new Answer();
					JSONObject item = jsonArray.getJSONObject(i);

					// Type and patient id are set before applySyncFields, so the deleted branch
					// also stores them.
					spotImage.setType(type);
					spotImage.setIndex(patient.getSsid());

					databaseHandler.applySyncFields(item, spotImage);


					if (!spotImage.isDeleted()) {
						databaseHandler.fillImageFromJson(item, spotImage, i == lastActiveIndex);
						databaseHandler.insertImage(spotImage);
					} else {
						// Deleted images go through saveImageWithReminder rather than a removal
						// call.
						databaseHandler.saveImageWithReminder(spotImage);
					}
				}
				hasItems = hasItems || jsonArray.length() > 0;
			} catch (JSONException e) {
				AppLogger.logFailure(context, e, this.getClass(), "caught JSONException while creating images list from jsonArray at setImageList in WoundListTask. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE, jsonResponse.toString(), "");
				success = false;
			}

		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Saves or deletes each mole and, when an adapter is present, mirrors the change in the list
	 * on the UI thread.
	 */
	private boolean setMoleList(JSONObject jsonResponse) {

		boolean success = true;
		MoleRepository databaseHandler = MoleRepository.getInstance(context);

		if (jsonResponse != null) {

			try {
				JSONArray jsonArray = jsonResponse.getJSONArray(context.getString(R.string.object));

				for (int i = 0; i < jsonArray.length(); i++) {

					Mole mole = new Mole();
					JSONObject item = jsonArray.getJSONObject(i);

					databaseHandler.applySyncFields(item, mole);

					// Can be mole or wound
					if (!mole.isDeleted()) {

						mole.setPatientId(patient.getSsid());
						mole.setX(item.optInt(context.getString(R.string.x)));
						mole.setY(item.optInt(context.getString(R.string.y)));
						mole.setFacing(item.optInt(context.getString(R.string.facing)));
						mole.setBodySite(item.optString(context.getString(R.string.body_site)));
						mole.setBodySiteMain(item.optString(context.getString(R.string.body_site_main)));
						mole.setTag(item.optString(context.getString(R.string.tag)));
						// A missing coordinate key gives an empty string, which
						// parseFloatOrDefault handles.
						mole.setX3d(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.x3d))));
						mole.setY3d(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.y3d))));
						mole.setZ3d(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.z3d))));
						mole.setXn(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.xn))));
						mole.setYn(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.yn))));
						mole.setZn(databaseHandler.parseFloatOrDefault(item.optString(context.getString(R.string.zn))));
						mole.setMoleType(item.optInt(context.getString(R.string.mole_type)));
						mole.setListOrder(item.optInt(context.getString(R.string.spot_order_json)));
						mole.setCreationDate(item.optString(context.getString(R.string.creation_date)));
						mole.setColor(item.optString(context.getString(R.string.color)));
						mole.setColorLabel(item.optString(context.getString(R.string.color_label)));
						mole.setCustomColor(item.optBoolean(context.getString(R.string.is_custom_color)));
						mole.setIcon(item.optString(context.getString(R.string.icon), ""));
						mole.setSkinCondition(item.optString(context.getString(R.string.mole_skin_condition)));
						mole.setSkinConditionOther(item.optString(context.getString(R.string.mole_skin_condition_other)));
						mole.setCanEdit(item.optBoolean(context.getString(R.string.can_edit)));
						mole.setLastActionOn(item.optString(context.getString(R.string.last_action_on)));

						// The list changes only when the save reports true.
						if (databaseHandler.saveMole(mole)) {

							if (adapter != null) {

								// The row is built on this background thread and added on the UI
								// thread.
								final MoleListItem moleItem = new MoleListItem((Activity) context, mole);

								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A lone placeholder row is removed before the first real
										// mole is added.
										if (adapter.getCount() == 1 && adapter.getItem(0) instanceof PlaceholderItem) {
											adapter.remove(adapter.getItem(0));
										}
										adapter.add(moleItem);
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
					} else { // is deleted

						// Removes only the first row whose mole ssid matches, and only after the
						// database delete reports true.
						if (databaseHandler.deleteMole(mole) && adapter != null) {

							for (int j = 0; j < adapter.getCount(); j++) {
								final ItemViewFactory listItem = adapter.getItem(j);

								if (listItem instanceof MoleListItem && ((MoleListItem) listItem).getMole().getSsid() == mole.getSsid()) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.remove(listItem);
											adapter.notifyDataSetChanged();
										}
									});
									// The loop stops after the removal is posted, so the index
									// cannot drift while the UI thread edits the adapter.
									break;
								}
							}
						}
					}
				}

				hasItems = hasItems || jsonArray.length() > 0;

				// Broadcasts right after moles, before the later lists, so listeners may refresh
				// more than once per run.
				sendSyncBroadcast();

			} catch (JSONException e) {
				AppLogger.logFailure(context, e, this.getClass(), "caught JSONException while creating moles list from jsonArray at setMoleList in WoundListTask. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE, jsonResponse.toString(), "");
				success = false;
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Fill the list of self exam entries.
	 * @param jsonResponse self exam information.
	 * @return success state.
	 */
	private boolean setSelfExamList(JSONObject jsonResponse){

		boolean success = true;

		SelfExamDatabase selfExamDatabase = SelfExamDatabase.getInstance(context);

		if (jsonResponse != null) {
			try {
				JSONArray jsonArray = jsonResponse.getJSONArray(context.getString(R.string.object));

				for (int i = 0; i < jsonArray.length(); i++) {

					SelfExamRecord selfExamRecord = new SelfExamRecord();
					JSONObject item = jsonArray.getJSONObject(i);

					selfExamDatabase.applySyncFields(item, selfExamRecord);

					if (!selfExamRecord.isDeleted()) {

						// The patient id comes from the local patient, not from the item.
						selfExamRecord.setPatientId(patient.getSsid());
						selfExamRecord.setCheckupId(item.optInt(context.getString(R.string.checkup_id)));
						selfExamRecord.setDate(item.optString(context.getString(R.string.date)));
						selfExamRecord.setStep1(item.optInt(context.getString(R.string.step1)));
						selfExamRecord.setStep2(item.optInt(context.getString(R.string.step2)));
						selfExamRecord.setStep3(item.optInt(context.getString(R.string.step3)));
						selfExamRecord.setStep4(item.optInt(context.getString(R.string.step4)));

						selfExamDatabase.save(selfExamRecord);

					} else { // is deleted

						selfExamDatabase.delete(selfExamRecord);

					}
				}

				// Counts deleted entries as well, since only the array length is checked.
				hasItems = hasItems || jsonArray.length() > 0;

			} catch (JSONException e) {
				// Any structural error fails this last step, so the last date is not advanced.
				AppLogger.logFailure(context, e, this.getClass(), "caught JSONException at setSelfExamList in WoundListTask. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP, jsonResponse.toString(), "");
				success = false;
			}

		} else {
			success = false;
		}

		return success;
	}
}
