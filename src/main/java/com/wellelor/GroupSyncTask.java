/*
 * Fetches the signed-in user's record from the server on a background thread and turns it into a
 * local Patient or Doctor that is saved to the session and local databases, then starts follow-up
 * work on the UI thread. The type of the launching context, the static role from LoginActivity and
 * the isLogout, isSubmitting and isRefresh flags together choose the endpoint, which progress view
 * is shown, how the encryption key is set and what happens after the result. onPreExecute shows
 * progress, doInBackground posts the username and parses the reply through populateUser,
 * populatePatient and populateDoctor, and onPostExecute reads the user, hasTempPassword and
 * errorMessageId fields that the background step left behind. A patient whose registration is
 * incomplete, or who has no address, can be sent to another screen, and the task is then cancelled
 * so onPostExecute does not run.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is a Boolean that doInBackground always returns as a non-null value, so onPostExecute
 * can unbox it directly.
 */
public class GroupSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Used both for resources and string keys and, through instanceof checks, to pick the URL, the
     * progress view and the follow-up action, so the same task behaves differently per caller.
     */
    private Context context;
    private String username;
    /**
     * Only the six-argument constructor assigns this; while it is null, the registration and
     * location redirects never start an activity.
     */
    private String redirectUrl;
    /**
     * The login response passed in by callers; loadClinicInfo and the plan and password checks in
     * doInBackground read from it only when the context is a LoginActivity.
     */
    private JSONObject responseJson;
    /**
     * Assigned in onPreExecute only for some UserInformationActivity and GroupCodeActivity cases;
     * onPostExecute hides it when set and hands it to TbpTemplateFetcher.
     */
    private View loadingView;
    /**
     * Built in doInBackground and read in onPostExecute, so it stays null when the background step
     * returns before building a profile, such as on an empty username or a failed request.
     */
    private UserProfile user;
    /**
     * Copied from the server's has_temp_pw value; onPostExecute uses it to run the token task with
     * a password change or open the password screen instead of the normal flow.
     */
    private boolean hasTempPassword;
    /**
     * Created only by the constructors that receive a login response, and executed in
     * onPostExecute once the user has been loaded.
     */
    private SingleSignOnTokenTask postTask;
    private boolean isInitialized;
    /**
     * Selects the refresh progress bar in onPreExecute and, in doInBackground, the branch that
     * clears the encryption key and resets the session with the uuid.
     */
    private boolean isRefresh;

    /**
     * When true, the endpoint is chosen by role as for a login, and a failed lookup clears the
     * encryption key and calls HttpRequest.logout at the end of doInBackground.
     */
    private boolean isLogout;

    /**
     * Used for background checks of the current user; the logout flag decides whether a failed
     * lookup ends the session.
     */
    public GroupSyncTask(Context context, String username, boolean isLogout) {
        this.context = context;
        this.isLogout = isLogout;
        this.username = username;
        this.hasTempPassword = false;
    }

    /**
     * Leaves every flag false and responseJson null, so the login-only clinic and plan handling in
     * doInBackground is skipped.
     */
    public GroupSyncTask(Context context, String username) {
        this.context = context;
        this.username = username;
        this.hasTempPassword = false;
    }
    /**
     * The only constructor that stores a redirect URL, which enables redirectToRegistration and
     * redirectToLocation for patients.
     */
    public GroupSyncTask(Context context, String username, JSONObject responseJson,
                         boolean isSubmitting, boolean isRefresh, String redirectUrl){
        this.context = context;
        this.username = username;
        this.responseJson = responseJson;
        this.hasTempPassword = false;
        // The token task is built here so that onPostExecute can execute it after a successful
        // load, with the temporary-password flag set first when needed.
        this.postTask = new SingleSignOnTokenTask(context);
        this.isInitialized = true;
        this.isSubmitting = isSubmitting;
        this.redirectUrl = redirectUrl;
    }

    /**
     * Same as the redirect constructor but without a redirect URL, so incomplete registrations are
     * stored rather than redirected.
     */
    public GroupSyncTask(Context context, String username,
                                     JSONObject responseJson,
                                     boolean isSubmitting, boolean isRefresh) {
        this.context = context;
        this.username = username;
        this.responseJson = responseJson;
        this.hasTempPassword = false;
        this.postTask = new SingleSignOnTokenTask(context);
        this.isInitialized = true;
        this.isSubmitting = isSubmitting;
        this.isRefresh = isRefresh;
    }

    /**
     * With no username, doInBackground returns false right after its initial sleep.
     */
    public GroupSyncTask(Context context) {
        this.context = context;
        this.hasTempPassword = false;
    }

    /**
     * Java runs field initializers before the constructor body whatever their position in the
     * class, so the constructors' assignments to this field are not overwritten by this false.
     */
    private boolean isSubmitting = false;

    /**
     * Runs on the UI thread before doInBackground; only UserInformationActivity and
     * GroupCodeActivity contexts get a progress indicator, and every other context starts with
     * none.
     */
    @Override
    protected void onPreExecute() {
        // Submitting takes precedence over refresh: with both flags set, the submission overlay
        // and its message are the ones shown.
        if (context instanceof UserInformationActivity) {
            if (isSubmitting) {
                ((UserInformationActivity) context)
                        .findViewById(R.id.progress_view)
                        .setVisibility(View.VISIBLE);
                HttpRequest.showProgress(
                        ((UserInformationActivity) context).findViewById(R.id.progressBar),
                        true,
                        context.getString(R.string.setting_up_submission));
            } else if (isRefresh){
                HttpRequest.setProgressVisible(((UserInformationActivity) context)
                        .findViewById(R.id.progressBar), true);
            } else {
                // The swipe-refresh layout is stored in loadingView so onPostExecute can hide it
                // again when the lookup finishes.
                loadingView = ((UserInformationActivity) context)
                        .findViewById(R.id.swipeRefreshLayout);
                // Without a username there is nothing to look up, so the spinner is hidden and the
                // task is cancelled; a cancelled AsyncTask reports to onCancelled instead of
                // onPostExecute.
                if (username != null && !username.equals("")) {
                    HttpRequest.setProgressVisible(loadingView, true);
                } else {
                    HttpRequest.setProgressVisible(loadingView, false);
                    GroupSyncTask.this.cancel(true);
                }
            }
        } else if (context instanceof GroupCodeActivity) {
            // The group code screen shows its progress bar with an empty message, and
            // onPostExecute later calls onSyncComplete on that activity when the lookup succeeds.
            loadingView = ((GroupCodeActivity) context).findViewById(R.id.progressBar);
            HttpRequest.showProgress(loadingView, true, "");
        }
    }

    /**
     * Builds a PrescriptionSettings record for the session user from the login response's clinic
     * object and saves it through ClinicDao; it does nothing when responseJson is null or has no
     * clinic key.
     */
    private void loadClinicInfo() {
        if (responseJson != null &&
                responseJson.has(context.getString(R.string.clinic))) {
            try {
                JSONObject clinicJson =
                        responseJson.getJSONObject(context.getString(R.string.clinic));
                ClinicDao clinicDao = new ClinicDao(context);
                // The clinic row is keyed on the session user id, so this must run after
                // SessionState.setUser in doInBackground has stored the new user.
                int patientId = SessionState.getUserId(context);
                PrescriptionSettings clinic = new PrescriptionSettings();
                clinic.setPatientId(patientId);
                clinic.setClinicId(clinicJson.optInt(context.getString(R.string.clinic_id)));
                clinic.setGivenName(clinicJson.optString(context.getString(R.string.name)));
                // The logo value is stored through setFamilyName with an empty default, and a
                // non-empty value is what later triggers fetchLogoThumbnail.
                clinic.setFamilyName(clinicJson.optString(context.getString(R.string.logo), ""));
                if (WelleLorApplication.isSkinApp()) {
                    // getJSONObject throws when the key is absent, which goes to the catch below
                    // and means saveClinic is not reached for that response.
                    JSONObject profileFieldRequirements =
                            responseJson.getJSONObject(
                                    context.getString(R.string.profile_field_requirements));
                    if (profileFieldRequirements != null) {
                        clinic.setPreferencesJson(profileFieldRequirements.toString());
                    }
                }

                // isNull is true both for an absent key and for a JSON null, so the saved app
                // colour changes only when the server sends a real value.
                if (!clinicJson.isNull(context.getString(R.string.color))) {
                    ThemeHelper.saveAppColor(context,
                            clinicJson.optString(context.getString(R.string.color), ""));
                }
                // The thumbnail fetch needs a FragmentActivity, so a plain Context skips the logo
                // while still saving the clinic row below.
                if (!clinic.getFamilyName().isEmpty()
                        && context instanceof FragmentActivity) {
                    clinicDao.fetchLogoThumbnail(
                            (FragmentActivity) context, clinic);
                }
                clinicDao.saveClinic(clinic, patientId);
            } catch (JSONException e) {
                // Parse errors are logged and swallowed, so a malformed clinic object never fails
                // the login itself.
                AppLogger.logException(
                        context,
                        e,
                        getClass(),
                        "JSONException in GetPatientClinicTask",
                        "",
                        AppLogger.ActionType.none,
                        "",
                        "");
            }
        }
    }

    /**
     * The unchecked cast lets T be inferred as an unchecked type at each call site, so a checked
     * exception such as JSONException can be thrown without a throws clause; the RuntimeException
     * return type lets callers write throw sneakyRethrow(t) so the compiler treats the catch block
     * as ending there.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Populates the given user object with the JSON information given from the server
     *
     * @param context the context from which this is called
     * @param user    the user object to be updated
     * @param json    the JSON object representing the user's information
     */
    public static void populateUser(Context context, UserProfile user, JSONObject json) {
        // Copies fields from the server JSON onto an existing profile; absent or JSON-null keys
        // leave the profile's previous value, so the same object can be filled in several passes.
        try {
            // Both keys are applied in order, so when both are present the ssid value is the one
            // kept. The server id is the record's ssid too (the session, the local tables and the
            // clinic rows key on it).
            String[] identifiers = {context.getString(R.string.id), context.getString(R.string.ssid)};

            for (String identifier : identifiers) {
                if (json.has(identifier)) {
                    // Id and ssid are always set to the same number, taken from whichever key is
                    // applied last.
                    user.setId(json.optInt(identifier));
                    user.setSsid(json.optInt(identifier));
                }
            }

            // Each string field is guarded by isNull, which covers both a missing key and a JSON
            // null, so getString only runs when a value is present.
            if (!json.isNull(context.getString(R.string.dob))) {
                user.setDob(json.getString(context.getString(R.string.dob)));
            }

            if (!json.isNull(context.getString(R.string.email))) {
                user.setEmail(json.getString(context.getString(R.string.email)));
            }
            if (!json.isNull(context.getString(R.string.first_name))) {
                user.setFirstName(json.getString(context.getString(R.string.first_name)));
            }
            // Gender is checked with has rather than isNull, so a key that exists decides the call
            // and the raw string is parsed by StringUtils.parseIntOrDefault.
            if (json.has(context.getString(R.string.gender))) {
                user.setGender(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.gender))));
            }
            if (!json.isNull(context.getString(R.string.last_modified))) {
                user.setLastModified(json.getString(context.getString(R.string.last_modified)));
            }
            if (!json.isNull(context.getString(R.string.last_name))) {
                user.setLastName(json.getString(context.getString(R.string.last_name)));
            }
            if (!json.isNull(context.getString(R.string.username))) {
                user.setUsername(json.getString(context.getString(R.string.username)));
            }

            if (!json.isNull(context.getString(R.string.address))) {
                user.setAddress(json.getString(context.getString(R.string.address)));
            }
            if (!json.isNull(context.getString(R.string.secondary_address))) {
                user.setSecondaryAddress(json.getString(context.getString(R.string.secondary_address)));
            }
            if (!json.isNull(context.getString(R.string.country))) {
                user.setCountry(json.getString(context.getString(R.string.country)));
            }
            if (!json.isNull(context.getString(R.string.province))) {
                user.setProvince(json.getString(context.getString(R.string.province)));
            }
            // This writes into the same province field, so when both keys are present the
            // policy_state value replaces the province value read just above.
            if (!json.isNull(context.getString(R.string.policy_state))) {
                user.setProvince(json.getString(context.getString(R.string.policy_state)));
            }
            if (!json.isNull(context.getString(R.string.city))) {
                user.setCity(json.getString(context.getString(R.string.city)));
            }
            if (!json.isNull(context.getString(R.string.postal_code))) {
                user.setPostalCode(json.getString(context.getString(R.string.postal_code)));
            }

            // Getting phone numbers from the json
            if (!json.isNull(context.getString(R.string.personal_phone))) {
                user.setPersonalPhone(json.getString(context.getString(R.string.personal_phone)));
            }
            if (!json.isNull(context.getString(R.string.work_phone))) {
                user.setWorkPhone(json.getString(context.getString(R.string.work_phone)));
            }
            if (!json.isNull(context.getString(R.string.mobile_phone))) {
                user.setMobilePhone(json.getString(context.getString(R.string.mobile_phone)));
            }

            if (!json.isNull(context.getString(R.string.serial_number))) {
                user.setSerialNumber(json.getString(context.getString(R.string.serial_number)));
            }

            if (json.has(context.getString(R.string.is_activated))) {
                user.setActivationState(
                        StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.is_activated))));
            }

            // There are three different possible keys pointing to a profile picture
            if (!json.isNull(context.getString(R.string.profile_picture))) {
                String imageString = json.getString(context.getString(R.string.profile_picture));
                if (!StringUtils.isBlank(imageString)) {
                    user.setProfilePictureUrl(imageString);
                }
            }
            if (!json.isNull(context.getString(R.string.profile_url))) {
                String imageString = json.getString(context.getString(R.string.profile_url));
                if (!StringUtils.isBlank(imageString)) {
                    user.setProfilePictureUrl(imageString);
                }
            }
            if (!json.isNull(context.getString(R.string.profile_picture_url))) {
                String imageString = json.getString(context.getString(R.string.profile_picture_url));
                if (!StringUtils.isBlank(imageString)) {
                    user.setProfilePictureUrl(imageString);
                }
            }

            if (json.has(context.getString(R.string.total_body))) {
                boolean totalBody = json.getBoolean(context.getString(R.string.total_body));
                // Patients always end up with total body enabled; for example a server value of
                // false with the PATIENT role still stores true, while for other roles the server
                // value is kept.
                user.setTotalBody(totalBody || LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT);
            }

            if (!json.isNull(context.getString(R.string.uuid))) {
                String uuid = json.getString(context.getString(R.string.uuid));
                // The literal text null is rejected as well as an empty string, so a uuid
                // serialized as the word null does not become the user's uuid.
                if (uuid != null && !uuid.equals("") && !uuid.equals("null")) {
                    user.setUuid(uuid);
                }
            }

            // This runs unconditionally, so a response without the key resets the flag to false
            // rather than keeping an earlier value.
            user.setHasTempPassword(json.optBoolean(context.getString(R.string.has_temp_pw), false));

            // fill name if name is blank
            boolean nameNotComplete =
                    StringUtils.isBlank(user.getFirstName()) && StringUtils.isBlank(user.getLastName());
            if (nameNotComplete) {
                String[] nameIdentifiers = {context.getString(R.string.full_name), context.getString(R.string.name)};
                // The keys are tried in order and each hit overwrites the first name, so name wins
                // over full_name when both are present, and the last name is cleared so the whole
                // value sits in one field.
                for (String identifier : nameIdentifiers) {
                    if (!json.isNull(identifier)) {
                        user.setFirstName(json.getString(identifier));
                        user.setLastName("");
                    }
                }
            }
        } catch (Throwable t){
            // The rethrown object keeps its runtime type, so a JSONException thrown here is still
            // caught by the catch (JSONException) in doInBackground, while other errors pass
            // through unchecked.
            throw sneakyRethrow(t);
        }
    }

    /**
     * The cast to Activity relies on redirectToLocation, the only caller shown, having already
     * checked that the context is an Activity.
     */
    private void startActivityForResult(Intent locationIntent) {
        ActivityNavigator.startWithLocationCheckFlag(
                (Activity) context, locationIntent, 906, true);
    }

    /**
     * Logs the missing address and, when a redirect URL exists and the context is an Activity,
     * opens LocationActivity; otherwise it only logs, and doInBackground still returns false.
     */
    private void redirectToLocation() {
        AppLogger.logEvent(
                context,
                "Address not completed",
                AppLogger.ActionType.create,
                SyncedRecord.EntityType.PATIENT,
                AppLogger.Severity.warning,
                "");
        if (this.redirectUrl != null && context instanceof Activity) {
            // The activity is started through runOnUiThread because this runs inside
            // doInBackground on a worker thread.
            Intent locationIntent = new Intent(context, LocationActivity.class);
            ((Activity) context).runOnUiThread(() -> startActivityForResult(locationIntent));
            // Cancelling means the task reports to onCancelled instead of onPostExecute, so the
            // normal post-login steps are skipped while the location screen is open.
            cancel(true);
        }
    }

    /**
     * Reads user, so it must be called only after doInBackground has built and filled the profile.
     */
    private void redirectToRegistration() {
        AppLogger.logEvent(
                context,
                String.format(
                        "Registration not completed, show create account form: %s, %s, %s",
                        this.redirectUrl != null, user.getFirstName(), user.getLastName()),
                AppLogger.ActionType.create,
                SyncedRecord.EntityType.PATIENT,
                AppLogger.Severity.warning,
                "");

        // Without a redirect URL the method only logs, and the caller still returns false.
        if (this.redirectUrl != null) {
            Intent patientInfoIntent = new Intent(context, PatientCompleteRegistrationActivity.class);
            patientInfoIntent.putExtra(context.getString(R.string.email), this.username);
            patientInfoIntent.putExtra(context.getString(R.string.url), this.redirectUrl);
            patientInfoIntent.putExtra(
                    context.getString(R.string.registration_complete),
                    Patient.REGISTRATION_NOT_COMPLETE);
            // The fallback URL is formatted from the registration_url_format string with the
            // username, first name and last name in that order, so that format string must take
            // three placeholders.
            String fallbackUrl =
                    String.format(
                            context.getString(R.string.registration_url_format),
                            this.username,
                            user.getFirstName(),
                            user.getLastName());
            patientInfoIntent.putExtra(context.getString(R.string.registration_url), fallbackUrl);
            context.startActivity(patientInfoIntent);
            // Cancelling stops onPostExecute from running the normal login flow behind the
            // registration screen.
            this.cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Every run waits a second before the request; an interrupt is logged and the lookup
            // continues anyway.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            AppLogger.logWarning(context,
                    e,
                    getClass(),
                    "InterruptedException caught while executing Thread.sleep(1000) in " +
                            "GetUserTask: " + e.getMessage(),
                    -1,
                    "",
                    AppLogger.ActionType.none,
                    SyncedRecord.EntityType.OTHER);
        }
        boolean success = false;
        JSONObject pair = new JSONObject();
        // The endpoint is the base URL plus a role- or context-specific path; when no branch
        // matches, for example a role that is neither patient nor doctor, the request goes to the
        // bare base URL.
        String contactInfoUrl = WelleLorApplication.baseUrl;
        if (context instanceof LoginActivity || context instanceof SyncPushService || isLogout) {
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                contactInfoUrl += context.getString(R.string.url_get_patient);
            } else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                contactInfoUrl += context.getString(R.string.url_get_doctor);
            }
        } else if (context instanceof PatientInformationActivity) {
            contactInfoUrl += context.getString(R.string.url_get_patient);
        } else if (context instanceof DoctorInformationActivity) {
            contactInfoUrl += context.getString(R.string.url_get_doctor);
        }

        // Returns false at once, so the logout handling and the spinner broadcast at the end of
        // this method are not reached for an empty username.
        if (username == null || username.isEmpty()) {
            return false;
        }

        try {
            pair.accumulate(context.getString(R.string.username), username);
            String jsonStr = pair.toString();

            // Make a request to the server to get user info
            String response =
                    HttpRequest.postRequestFlagged(context, contactInfoUrl, jsonStr, null, true);
            if (response == null) {
                errorMessageId = R.string.error_connection;
            } else {
                JSONObject responseObj = new JSONObject(response);
                // The reply must hold a response object with a result string and, on success, an
                // object with the user; a missing key throws JSONException and ends in the catch
                // below with success false.
                JSONObject jsonObj = responseObj.getJSONObject(context.getString(R.string.response));
                String result = jsonObj.getString(context.getString(R.string.result));

                success = result.equals(context.getString(R.string.success));

                if (success) {
                    JSONObject userInfo = responseObj.getJSONObject(context.getString(R.string.object));
                    // getBoolean throws when the key is absent, so a user object without
                    // has_temp_pw fails the whole lookup through the catch below.
                    hasTempPassword = userInfo.getBoolean(context.getString(R.string.has_temp_pw));

                    // The flag is compared as a string, so any value other than the exact text
                    // false, such as true or 1, is treated as a deleted account and fails the
                    // lookup.
                    if (userInfo.has(context.getString(R.string.is_deleted)) &&
                            !userInfo.getString(context.getString(R.string.is_deleted))
                                    .equals("false")) { // a deleted user
                        success = false;
                    } else {
                        AppLogger.logRequestWithFlag(
                                context,
                                "getUserTask, got result from server",
                                pair.toString(),
                                contactInfoUrl,
                                AppLogger.ActionType.read,
                                SyncedRecord.EntityType.OTHER,
                                AppLogger.Severity.information,
                                "success", result.equals(context.getString(R.string.success)));

                        PatientDatabaseHandler patientDb = null;
                        // These four cases rebuild the signed-in user and the session; other
                        // contexts only refresh a stored patient or doctor record in the branches
                        // further down.
                        if (context instanceof LoginActivity || isLogout || isSubmitting || isRefresh) {
                            // Any role other than PATIENT, including an unset one, gets a Doctor
                            // profile.
                            if (LoginActivity.getUserRole() !=
                                    UserProfile.UserRole.PATIENT) {
                                user = new Doctor();
                            } else {
                                user = new Patient();
                            }

                            populateUserFields(user, userInfo);

                            // A plain login or sync sets the encryption key from the user's uuid, or
                            // from SyncedRecord's placeholder when the server sent none. Submit
                            // and refresh clear the key and reset the session with the uuid
                            // instead.
                            if (!isSubmitting && !isRefresh) {
                                if (user.getUuid() != null &&
                                        context instanceof LoginActivity) {
                                    ((LoginActivity) context)
                                            .updateEncryptionKey(user.getUuid());
                                } else if (user.getUuid() != null) {
                                        // Outside LoginActivity the key is set directly and a sync
                                        // broadcast is sent so queued data is processed under the
                                        // new key.
                                        StringUtils.updateEncryptionKey(context, user.getUuid());
                                        Intent syncintent = new Intent("com.wellelor.ACTION_SYNC");
                                        context.sendBroadcast(syncintent);
                                } else if (context instanceof LoginActivity) {
                                    ((LoginActivity) context)
                                            .updateEncryptionKey(SyncedRecord.getClientId());
                                } else {
                                        StringUtils.updateEncryptionKey(
                                                context,
                                                SyncedRecord.getClientId());
                                        Intent syncIntent = new Intent("com.wellelor.ACTION_SYNC");
                                        context.sendBroadcast(syncIntent);
                                }
                            } else {
                                // Clear the encryption key
                                StringUtils.updateEncryptionKey(context, null);
                                StringUtils.resetUserSession(context, user.getUuid());
                            }

                            // The comparison must come before SessionState.setUser below, which
                            // replaces the stored id; a different id means another account signed
                            // in, so that account's doctor, news and reminder data are deleted.
                            if (user.getId() != SessionState.getUserId(context)) {
                                // All local data should be removed from any other user
                                DoctorDatabase.deleteDoctorDatabase(context);
                                NewsDatabaseHelper.deleteNewsDatabase(context);
                                ReminderDatabaseHandler.deleteAllReminders(context);
                            }

                            SessionState.setUser(context, user);
                            if (user.getRole() == UserProfile.UserRole.PATIENT) {
                                patientDb = new PatientDatabaseHandler(context);
                                Patient patient = (Patient) user;
                                // Patient fields are parsed only after the session has been
                                // updated, since populatePatient reads SessionState.getUserId for
                                // doctors and downloads card images.
                                populatePatient(patient, userInfo);

                                boolean redirect = false;
                                // A redirect URL ending with the login path marks a plain login;
                                // in that case an incomplete registration is not redirected and
                                // the patient is stored normally.
                                if (redirectUrl != null) {
                                    redirect = redirectUrl.endsWith(context.getString(R.string.url_login));
                                }

                                boolean registrationNotComplete =
                                        patient.getRegistrationStatus() == Patient.REGISTRATION_NOT_COMPLETE
                                                || patient.getRegistrationStatus() == Patient.REGISTRATION_NOT_STARTED;

                                // Both NOT_COMPLETE and NOT_STARTED qualify; after redirecting,
                                // the method returns before addPatient, so the patient is in the
                                // session but not saved to the patient database.
                                if ((redirectUrl != null && !redirect && registrationNotComplete)) {
                                    redirectToRegistration();
                                    return false;
                                }
                                // DermTech users logging in without an address are sent to the location screen
                                if (WelleLorApplication.isDermTech() &&
                                        context instanceof LoginActivity
                                        && StringUtils.isBlank(patient.getAddress())) {
                                    redirectToLocation();
                                    return false;
                                }

                                // The last and last-checked dates are copied from the stored row so that
                                // saving the server copy in addPatient does not reset them.
                                Patient existing =
                                        patientDb.getPatientBySsid(user.getId());
                                // Without a stored row, the server copy is saved with whatever
                                // dates populatePatient left on it.
                                if (existing != null) {
                                    patient.setLastDate(existing.getLastDate());
                                    patient.setLastCheckedDate(existing.getLastCheckedDate());
                                }

                                SessionState.setPatient(context, patient);

                                // The session is updated before the row is saved, and the profile
                                // image is saved only when a non-empty URL exists.
                                patientDb.addPatient(patient);
                                if (patient.getProfilePictureUrl() != null && patient.getProfilePictureUrl().length() > 0) {
                                    StringUtils.saveProfileImageAsync(context, patientDb, patient, false);
                                }
                            } else if (user.getRole() ==
                                    UserProfile.UserRole.DOCTOR) {
                                DoctorDatabase doctorDb = new DoctorDatabase(context);
                                Doctor doctor = (Doctor) user;
                                populateDoctor(doctor, userInfo);
                                doctorDb.saveDoctor(doctor);
                                if (doctor.getProfilePictureUrl() != null && doctor.getProfilePictureUrl().length() > 0) {
                                    StringUtils.saveProfileImageAsync(context, doctorDb, doctor, false);
                                }
                            }

                            // The server result is replaced here: success now needs
                            // LoginActivity's database to exist, unless this is a submission.
                            success = LoginActivity.getDatabase() != null || isSubmitting;
                            if (isRefresh || context instanceof LoginActivity) {
                                // Welcome images are fetched only for refreshes and logins, not
                                // for submissions or logout checks.
                                WelcomeImagesFragment.downloadWelcomeImages(context);
                            }
                        } else if (contactInfoUrl.contains(context.getString(R.string.url_get_patient))) {
                            // QuestionSet filling user activity
                            if (context instanceof PatientInformationActivity) {
                                patientDb = ((PatientInformationActivity) context).getPatientStore();
                            }
                            if (patientDb == null) {
                                patientDb = new PatientDatabaseHandler(context);
                            }
                            user = new Patient();
                            populateUserFields(user, userInfo);
                            populatePatient((Patient) user, userInfo);
                            patientDb.addPatient((Patient) user);
                            if (user.getProfilePictureUrl() != null && user.getProfilePictureUrl().length() > 0) {
                                // Unlike the session branch, these lookups pass true as the last
                                // argument when saving the profile image.
                                StringUtils.saveProfileImageAsync(context, patientDb, user, true);
                            }
                        } else {
                            // Any remaining context is treated as a doctor lookup and saved
                            // through a new DoctorDatabase.
                            DoctorDatabase doctorDb = new DoctorDatabase(context);
                            user = new Doctor();
                            populateUserFields(user, userInfo);
                            populateDoctor((Doctor) user, userInfo);
                            doctorDb.saveDoctor((Doctor) user);
                            if (user.getProfilePictureUrl() != null && user.getProfilePictureUrl().length() > 0) {
                                StringUtils.saveProfileImageAsync(context, doctorDb, user, true);
                            }
                        }

                        // These steps read the login response and run only for LoginActivity
                        // contexts that were given one.
                        if (context instanceof LoginActivity && responseJson != null) {
                            // Load clinic information for this patient at time of login
                            if (WelleLorApplication.isSkinApp() ||
                                    WelleLorApplication.isWellelor()) {
                                loadClinicInfo();
                            }
                            if (user.getRole() == UserProfile.UserRole.DOCTOR) {
                                // The doctor's permission comes from the login response's
                                // total_body_2 key, not from the user object, and optBoolean gives
                                // false when it is absent.
                                boolean totalBody = responseJson.optBoolean(context.getString(R.string.total_body_2));
                                DoctorDatabase db = new DoctorDatabase(context);
                                db.setPermission(user, totalBody);
                            } else {
                                // patientDb is non-null here only when the patient branch above
                                // ran, so doctors and redirected patients never reach this update.
                                if (patientDb != null && !responseJson.isNull(context.getString(R.string.has_valid_password))) {
                                    patientDb.updatePatientFlag(user, context.getString(R.string.has_valid_password),
                                            responseJson.getBoolean(context.getString(R.string.has_valid_password)));
                                }
                            }

                            JSONObject planUsageJson = responseJson.optJSONObject(context.getString(R.string.plan_usage));
                            if (planUsageJson != null) {
                                // Defaults are 200 allowed images, zero usage and a soft quota;
                                // for example a usage of 250 against 200 marks the intent, and
                                // with is_soft_quota false the login fails, while a usage of
                                // exactly 200 is not over the limit.
                                int totalAllowedImages = planUsageJson.optInt(context.getString(R.string.total_allowed_images), 200);
                                int totalCurrentUsage = planUsageJson.optInt(context.getString(R.string.total_current_usage));
                                boolean isSoftQuota = planUsageJson.optBoolean(context.getString(R.string.is_soft_quota), true);
                                if (totalCurrentUsage > totalAllowedImages) {
                                    ((LoginActivity) context).getIntent().
                                            putExtra(context.getString(R.string.plan_usage), true);
                                    if (!isSoftQuota) {
                                        success = false;
                                    }
                                }
                            }

                            JSONObject planJson = responseJson.optJSONObject(context.getString(R.string.plan));
                            // The user type is read from shared preferences in both login branches
                            // and passed to SpotNavigator.trackAuthenticated.
                            String userType = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                                    .getString(context.getString(R.string.mixpanel_user_type), null);
                            if (planJson != null) {
                                String planName = planJson.optString(context.getString(R.string.plan_name), "");
                                // An absent plan id is tracked as -1 and an absent name as an
                                // empty string.
                                int planId = planJson.optInt(context.getString(R.string.plan_id), -1);
                                SpotNavigator.trackAuthenticated(this.username, planName, planId,
                                        user.getEmail(), user.getFirstName(), user.getLastName(), userType);
                            }
                        } else if (context instanceof LoginActivity) {
                            // Without a login response the plan name and id come from shared
                            // preferences instead, with the same empty and -1 defaults.
                            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                                    Context.MODE_PRIVATE);
                            String planName = preferences.getString(context.getString(R.string.plan_name), "");
                            int planId = preferences.getInt(context.getString(R.string.plan_id), -1);
                            String userType = preferences.getString(context.getString(R.string.mixpanel_user_type), null);
                            SpotNavigator.trackAuthenticated(this.username, planName, planId,
                                    user.getEmail(), user.getFirstName(), user.getLastName(), userType);
                            Intent intent = ((LoginActivity) context).getIntent();
                            // A login marked as social in the intent stores has_valid_password as
                            // false for the patient; doctors have no patientDb here and are
                            // skipped.
                            if (patientDb != null && intent != null
                                    && intent.getBooleanExtra(context.getString(R.string.intent_social), false)) {
                                patientDb.updatePatientFlag(user,
                                        context.getString(R.string.has_valid_password), false);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Also catches JSONExceptions rethrown by the populate methods, since they keep their
            // runtime type.
            AppLogger.logFailure(
                    context,
                    e,
                    getClass(),
                    "Exception caught while in background thread of getUserTask: " + e.getMessage(),
                    -1,
                    "",
                    AppLogger.ActionType.read,
                    SyncedRecord.EntityType.OTHER,
                    pair.toString(),
                    contactInfoUrl);
            success = false;
        }
        // On logout, any failure, including an empty username or a deleted account, clears the
        // encryption key and logs the user out.
        if (!success && this.isLogout) {
            // The key is cleared before HttpRequest.logout runs, so no later step can use the old
            // key.
            StringUtils.updateEncryptionKey(context, null);
            AppLogger.logRequestWithFlag(context, "logout while trying to get current user.", pair.toString(),
                    contactInfoUrl, AppLogger.ActionType.authentication,
                    SyncedRecord.EntityType.OTHER, AppLogger.Severity.error, "failure", false);
            HttpRequest.logout(context);
        }
        if (success) {
            // A successful load cancels LoginActivity's pending login task so it does not run
            // after this one.
            if (context instanceof LoginActivity && ((LoginActivity) context).pendingLoginTask != null) {
                ((LoginActivity) context).pendingLoginTask.cancel(true);
            }
        }
        // Sync service callers are always told to hide their spinner, whether or not the lookup
        // succeeded, unless an early return above skipped this.
        if(context instanceof SyncPushService) {
            Intent stopSpinner = new Intent("com.wellelor.SHOW_SPINNER");
            stopSpinner.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
            context.sendBroadcast(stopSpinner);
        }
        return success;
    }

    /**
     * Copies doctor-only fields from the user JSON; license, billing and specialty are checked
     * with has, the later text fields with isNull, and any error is rethrown unchecked like in
     * populateUser.
     */
    public void populateDoctor(Doctor doctor, JSONObject json) {
        try {
            if (json.has(context.getString(R.string.license_id))) {
                doctor.setLicenseId(json.getString(context.getString(R.string.license_id)));
            }

            if (json.has(context.getString(R.string.billing_no))) {
                doctor.setBillingNo(json.getString(context.getString(R.string.billing_no)));
            }

            if (json.has(context.getString(R.string.specialty))) {
                doctor.setSpecialty(json.getString(context.getString(R.string.specialty)));
            }

            if (json.has(context.getString(R.string.total_patients))) {
                doctor.setTotalPatients(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.total_patients))));
            }

            // Obtains information from Doctor User Settings Table
            JSONObject doctorSettings = json.optJSONObject(context.getString(R.string.user_settings));
            // An absent user_settings object is replaced by an empty one so the defaults apply:
            // skin cancer true, hair false and general dermatology false.
            if (doctorSettings == null) {
                doctorSettings = new JSONObject();
            }
            doctor.setSkinCancer(doctorSettings.optBoolean(context.getString(R.string.is_skin_cancer), true));
            doctor.setHair(doctorSettings.optBoolean(context.getString(R.string.is_hair), false));
            doctor.setGeneralDermatology(doctorSettings.optBoolean(context.getString(R.string.is_general_dermatology), false));
            // Only a doctor with hair or general dermatology enabled is logged, the pure skin
            // cancer default produces no entry.
            if(doctor.isHair() || doctor.isGeneralDermatology()) {
                AppLogger.logSuccess(context,
                        "in getDoctorInfo. is_skin_cancer: " + doctor.isSkinCancer() +
                                " is_hair: " + doctor.isHair() +
                                " is_general_dermatology" +
                                doctor.isGeneralDermatology(), AppLogger.ActionType.read,
                        SyncedRecord.EntityType.DOCTOR,
                        doctor.getId(),
                        doctor.getLastModified());
            }

            if (!json.isNull(context.getString(R.string.education))) {
                doctor.setEducation(json.getString(context.getString(R.string.education)));
            }
            if (!json.isNull(context.getString(R.string.degree))) {
                doctor.setDegree(json.getString(context.getString(R.string.degree)));
            }
            if (!json.isNull(context.getString(R.string.provider_no))) {
                doctor.setProviderNo(json.getString(context.getString(R.string.provider_no)));
            }
            if (!json.isNull(context.getString(R.string.title))) {
                doctor.setTitle(json.getString(context.getString(R.string.title)));
            }

            // The signature is read from the signature key through the doctor's own loader.
            doctor.loadConsentSignature(context, json, R.string.signature);
        } catch (Throwable t){
            throw sneakyRethrow(t);
        }
    }

    /**
     * Copies patient-only fields and downloads card images; it makes network calls, and every
     * caller shown runs it inside doInBackground, off the UI thread.
     */
    public void populatePatient(Patient patient, JSONObject json) {
        try {
            if (!json.isNull(context.getString(R.string.health_no))) {
                patient.setHealthNo(json.getString(context.getString(R.string.health_no)));
            }

            if (json.has(context.getString(R.string.ethnicity))) {
                patient.setEthnicity(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.ethnicity))));
            }

            if (!json.isNull(context.getString(R.string.ethnicity_other))) {
                patient.setEthnicityOther(json.getString(context.getString(R.string.ethnicity_other)));
            }

            if (json.has(context.getString(R.string.skin_type))) {
                patient.setSkinType(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.skin_type))));
            }

            if (json.has(context.getString(R.string.cancer_history))) {
                patient.setCancerHistory(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.cancer_history))));
            }

            if (json.has(context.getString(R.string.family_cancer_history))) {
                patient.setFamilyCancerHistory(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.family_cancer_history))));
            }

            if (json.has(context.getString(R.string.non_melanoma_cancer_history))) {
                patient.setNonMelanomaCancerHistory(StringUtils.parseIntOrDefault(json.getString(context.getString(R.string.non_melanoma_cancer_history))));
            }

            patient.loadConsentSignature(context, json, R.string.consent_signature);

            if (!json.isNull(context.getString(R.string.last_visited_date))) {
                patient.setLastVisitedDate(json.getString(context.getString(R.string.last_visited_date)));
            }
            if (!json.isNull(context.getString(R.string.is_invited))) {
                patient.setInvited(json.getBoolean(context.getString(R.string.is_invited)));
            }
            if (!json.isNull(context.getString(R.string.is_user_active))) {
                patient.setUserActive(json.getBoolean(context.getString(R.string.is_user_active)));
            }
            // For a doctor session the account id is taken from the clinic currently selected for
            // the session user, not from the JSON.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                patient.setAccountId(ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context)));
            }

            // Rows are insurance card, secondary card and government photo id; column 0 is the
            // front and 1 the back, and the government id's back is never filled here so it stays
            // null.
            int[] imagePairIndex = {0, 1, 2};
            String[][] imagePairURLS = new String[3][2];

            if (!json.isNull(context.getString(R.string.insurance_card_front))) {
                imagePairURLS[0][0] =
                        json.getString(context.getString(R.string.insurance_card_front));
            }
            if (!json.isNull(context.getString(R.string.insurance_card_back))) {
                imagePairURLS[0][1] =
                        json.getString(context.getString(R.string.insurance_card_back));
            }

            if (!json.isNull(context.getString(R.string.secondary_card_front))) {
                imagePairURLS[1][0] =
                        json.getString(context.getString(R.string.secondary_card_front));
            }
            if (!json.isNull(context.getString(R.string.secondary_card_back))) {
                imagePairURLS[1][1] =
                        json.getString(context.getString(R.string.secondary_card_back));
            }

            if (!json.isNull(context.getString(R.string.government_photo_id_front))) {
                imagePairURLS[2][0] =
                        json.getString(context.getString(R.string.government_photo_id_front));
            }

            // The URLs are stored on the patient before any download, so they are kept even if
            // every image fails.
            patient.setCardUrls(imagePairURLS);

            for (int index : imagePairIndex) {
                // A fresh array per card keeps one card's bytes from leaking into the next; a side
                // with no URL stays null.
                byte[][] imagePairList = new byte[3][];
                int[] imageBackSide = {0, 1};
                for (int imageIndex : imageBackSide) {
                    byte[] imageByte;
                    if (imagePairURLS[index][imageIndex] != null) {
                        float imgHeight =
                                context.getResources().getDimension(R.dimen.height_text_edit);
                        // The label resource for this card and side is passed along with the URL
                        // to HttpRequest.downloadBitmap.
                        int labelId = getCardLabelResId(index, imageIndex);

                        Bitmap userImage =
                                HttpRequest.downloadBitmap(
                                        context,
                                        imagePairURLS[index][imageIndex],
                                        imgHeight,
                                        labelId,
                                        patient.getId());
                        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

                        // A failed download still produces an empty byte array, so a side with a
                        // URL but no image ends up empty rather than null.
                        if (userImage != null) {
                            // JPEG at quality 75 bounds the stored size, and the bitmap is
                            // recycled once its bytes are in the stream.
                            userImage.compress(Bitmap.CompressFormat.JPEG, 75, imageStream);
                            userImage.recycle();
                        }
                        imageByte = imageStream.toByteArray();
                        imagePairList[imageIndex] = imageByte;
                    }
                }

                // Index 0 falls to the final else and becomes the insurance card.
                if (index == 1) {
                    patient.setSecondaryCard(new ImagePair(imagePairList));
                } else if (index == 2) {
                    patient.setGovernmentPhotoId(new ImagePair(imagePairList));
                } else {
                    patient.setInsuranceCard(new ImagePair(imagePairList));
                }
            }

            if (!json.isNull(context.getString(R.string.allergies))) {
                patient.setDrugAllergyItemsString(json.getString(context.getString(R.string.allergies)));
            }
            if (!json.isNull(context.getString(R.string.medications))) {
                patient.setCurrentMedicationString(json.getString(context.getString(R.string.medications)));
            }
            if (!json.isNull(context.getString(R.string.pharmacy))) {
                patient.setPharmacyString(json.getString(context.getString(R.string.pharmacy)));
            }

            // An absent permission is stored as PermissionDatabase.failureCode.
            patient.setPermission(json.optInt(context.getString(R.string.permission), PermissionDatabase.failureCode));

            if (!json.isNull(context.getString(R.string.communication_preference))) {
                patient.setCommunicationPreference(json.getString(context.getString(R.string.communication_preference)));
            }

            // An absent or null value counts as complete, so doInBackground only redirects to
            // registration when the server sends a status.
            if (!json.isNull(context.getString(R.string.registration_complete))) {
                patient.setRegistrationComplete(json.getInt(context.getString(R.string.registration_complete)));
            } else {
                patient.setRegistrationComplete(Patient.REGISTRATION_COMPLETE);
            }

            // Group benefits are loaded from the group_benefit key, then study ids, after every
            // other field has been set.
            patient.loadGroup(context, json, R.string.group_benefit);
            patient.loadStudyIds(context, json);

        } catch (Throwable t){
            throw sneakyRethrow(t);
        }
    }

    /**
     * Binds the static populateUser to this task's context so instance code can call it with just
     * the profile and JSON.
     */
    public void populateUserFields(UserProfile user, JSONObject json) {
        populateUser(context, user, json);
    }

    /**
     * Gets a profile image type index and a side index
     * and returns the appropriate string resource with label information
     *
     * @param imageTypeIndex type of image - front, back, etc
     * @param imageSide      side index
     */
    private int getCardLabelResId(int imageTypeIndex, int imageSide) {
        // Any index outside 0 to 2 falls through every branch and returns -1; for example (1, 1)
        // gives the secondary card back and (0, 0) the primary card front.
        int label = -1;
        if (imageTypeIndex == 0 && imageSide == 1) {
            label = R.string.type_patient_primary_insurance_card_back;
        } else if (imageTypeIndex == 0) {
            label = R.string.type_patient_primary_insurance_card_front;
        } else if (imageTypeIndex == 1 && imageSide == 1) {
            label = R.string.type_patient_secondary_insurance_card_back;
        } else if (imageTypeIndex == 1) {
            label = R.string.type_patient_secondary_insurance_card_front;
        } else if (imageTypeIndex == 2 && imageSide == 1) {
            label = R.string.type_patient_government_photo_id_back;
        } else if (imageTypeIndex == 2) {
            label = R.string.type_patient_government_photo_id_front;
        }
        return label;
    }

    /**
     * Runs on the UI thread only when the task was not cancelled, so redirects and an empty
     * username in onPreExecute never reach it.
     */
    @Override
    protected void onPostExecute(final Boolean result) {

        // The loading view is hidden first, on success and failure alike.
        if (loadingView != null) {
            HttpRequest.setProgressVisible(loadingView, false);
        }

        if (result) {
            // Login and refresh register the user with logging, push tokens, marketing and crash
            // reporting before choosing the next screen.
            if (context instanceof LoginActivity || isRefresh) {
                AppLogger.updateInstallationUser(context, user);
                DeviceRegistration.fetchFcmToken(context);
                if (user instanceof Patient) {
                    MarketingEvents.syncDorderiaLead(context, (Patient) user, null);
                    UxCamTracker.setUserProfile(context, (Patient) user);
                }
                try {
                    // A failure to set the crash reporting id is only logged and does not stop the
                    // login.
                    FirebaseCrashlytics.getInstance().setUserId(username);
                } catch (Exception e) {
                    AppLogger.logWarning(
                            context,
                            e,
                            getClass(),
                            "caught exception while setting username" + " in crashlytics",
                            -1,
                            "",
                            AppLogger.ActionType.none,
                            SyncedRecord.EntityType.OTHER);
                }

                // With a temporary password the token task runs with the password change flag and
                // the method returns, skipping the welcome template fetch and refreshData below.
                if (postTask != null && hasTempPassword) {
                    postTask.setChangeTempPassword(hasTempPassword);
                    postTask.execute();
                    return;
                }
                else if (hasTempPassword) {
                    // Without a token task the password screen is opened with change_temp_password
                    // set, and the rest of this method is skipped.
                    Intent intent = new Intent(context, UserInformationActivity.class);
                    intent.putExtra("change_temp_password", true);
                    context.startActivity(intent);
                    return;
                } else {
                    if (postTask != null) {
                        postTask.execute();
                    }
                    // Doctors load their popup preference and clinics; patients at login run
                    // migrations, and on PatientInformationActivity the screen decides between
                    // login and location.
                    if (LoginActivity.getUserRole() ==
                            UserProfile.UserRole.DOCTOR) {
                        // DOCTOR SYNC
                        new UserPreferencesTask(
                                context, context.getString(R.string.key_show_smart_snap_popup))
                                .execute();
                        if(context instanceof Activity){
                            // The context must also implement FormCallback, otherwise this cast
                            // throws ClassCastException.
                            new ClinicSyncTask((Activity) context, user.getId(), (FormCallback) context);
                        }
                    } else if (context instanceof LoginActivity) {
                        ((LoginActivity) context).runMigrations();
                    } else if (context instanceof PatientInformationActivity) {
                        ((PatientInformationActivity) context).openLoginOrLocation();
                    }
                }
            } else if (context instanceof UserInformationActivity) {
                // Filling user information activity
                ((UserInformationActivity) context).fillForm(user);
            } else if (context instanceof GroupCodeActivity) {
                ((GroupCodeActivity) context)
                        .onSyncComplete();
            }

            // Read from the total_body_2 preference with a default of true, so templates are
            // fetched unless that preference was stored as false.
            boolean welcomeImageFetchedFlag = context.getSharedPreferences(
                    context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                    .getBoolean(context.getString(R.string.total_body_2), true);
            // Only patient logins with a built user start TbpTemplateFetcher, which is given the
            // same loading view.
            if (context instanceof LoginActivity && welcomeImageFetchedFlag
                    && user != null && LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                TbpTemplateFetcher fetcher =
                        new TbpTemplateFetcher(context, loadingView, user.getId());
                fetcher.startFetch();
            }

            // refreshData queues unsynced records through the database handler, so it runs on a
            // separate thread instead of the UI thread.
            Thread thread = new Thread(this::refreshData);
            thread.start();

        } else if (context instanceof LoginActivity) {
            // errorMessageId stays 0 unless the request got no reply, so other failures show no
            // toast.
            if (errorMessageId > 0) {
                Toast.makeText(context, errorMessageId, Toast.LENGTH_SHORT).show();
            }
            // Sign out of the social logins
            FacebookLoginFragment.logoutFacebook(context, false);
            // Social sign-ins are ended on failure so the next attempt starts from a signed-out
            // state, and the login screen's loading state is cleared.
            GoogleLoginFragment.signOutGoogle(context);
            ((LoginActivity) context).setLoading(false);
        }
    }

    /**
     * 0 means no message; doInBackground sets it only when the server returned no response.
     */
    private int errorMessageId;

    /**
     * Asks the shared SyncDatabaseHandler to queue every record not yet synced; it is started on
     * its own thread after a successful load.
     */
    private void refreshData() {
        SyncDatabaseHandler handler = SyncDatabaseHandler.getInstance(context);
        handler.queueUnsynced();
    }

}
