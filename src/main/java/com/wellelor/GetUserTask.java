/*
 * Fetches one user's profile from the server on a background thread, turns the JSON reply into a
 * Patient or Doctor, saves it through the local database handlers, and then moves the UI on
 * according to who started the task. The constructors only store flags. onPreExecute shows
 * progress, or cancels when there is no username. doInBackground posts the username, parses the
 * reply and sets the encryption key, the current user and the plan and analytics data.
 * onPostExecute takes the returned boolean and continues login, guest registration or form
 * filling. The concrete class of the context, together with getCurrent, isGuestRegistration and
 * isLogin, picks every branch. The getUserInfo, getPatientInfo and getDoctorInfo helpers copy
 * fields out of the reply's user object.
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

import com.drmolescope.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an asynchronous job to fetch the user's information
 *
 */
public class GetUserTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Serves both as the source of every resource string and as the branch selector; several paths
     * cast it to Activity, LoginActivity or ClinicSelectionListener, so those flows need a context
     * of that type.
     */
    private Context context;
    /**
     * Set only in onPreExecute, for a UserInformationActivity that is not doing guest
     * registration; onPostExecute hides its progress when it is non-null, and it is also handed to
     * GetTbpTemplatesTask.
     */
    private View swipeRefreshLayout;
    /**
     * When true, the endpoint is chosen from LoginActivity.getRole(), the result becomes the
     * current user, and a failed load logs the user out at the end of doInBackground.
     */
    private boolean getCurrent;
    /**
     * Built in doInBackground and read in onPostExecute; it stays null when the request fails
     * before a user object is parsed.
     */
    private User user;
    /**
     * Created only by the three constructors that also set isNewLoginTask; after a successful
     * login, onPostExecute executes it, possibly flagged for a temporary password first.
     */
    private RequestTokenTask requestTokenTask;
    /**
     * Holds a string resource id; it stays 0 unless HttpRequest.post returns null, and only a
     * non-zero value is shown as a toast on LoginActivity failure.
     */
    private int error;
    private String username;
    /**
     * Copied from the reply's has_temp_pw field; after login it decides whether the
     * temporary-password flow runs.
     */
    private boolean has_temp_pw;
    /**
     * Extra JSON supplied by the caller, separate from the server reply; when the context is a
     * LoginActivity it supplies total_body_2, plan_usage and plan.
     */
    private JSONObject object;
    public static final String TEMP_PASSWORD = "temp_password";
    /**
     * Intent extra key sent to UserInformationActivity when a user logs in with a temporary
     * password and no token task exists.
     */
    public static final String CHANGE_TEMP_PASSWORD = "change_temp_password";
    /**
     * isNewLoginTask is true only for the constructors that take isGuestRegistration, and it gates
     * the template fetch in onPostExecute.
     */
    private boolean isNewLoginTask, isGuestRegistration = false, registrationRequired;
    /**
     * Makes the task follow the current-user path and the post-login flow even when the context is
     * not a LoginActivity.
     */
    private boolean isLogin;

    /**
     * Leaves username null, so in a UserInformationActivity, onPreExecute cancels the task at
     * once.
     */
    public GetUserTask(Context c) {
        context = c;
        has_temp_pw = false;
    }

    /**
     * Constructor for GetUserTask
     * @param c context for task to live in
     * @param username username of account to retrieve
     */
    public GetUserTask(Context c, String username) {
        context = c;
        this.username = username;
        has_temp_pw = false;
    }

    /**
     * With getCurrent true, the role decides the endpoint and a failed load ends in logout.
     */
    public GetUserTask(Context c, String username, boolean getCurrent) {
        context = c;
        this.getCurrent = getCurrent;
        this.username = username;
        has_temp_pw = false;
    }

    /**
     * Supplies caller JSON without creating a RequestTokenTask, so no token request follows login.
     */
    public GetUserTask(Context c, String username, JSONObject o) {
        context = c;
        this.username = username;
        this.object = o;
        has_temp_pw = false;
    }

    /**
     * Guest and login variant: it creates the RequestTokenTask now, bound to the same context, and
     * marks the task as a new login.
     */
    public GetUserTask(Context c, String username, JSONObject o, boolean isGuestRegistration) {
        context = c;
        this.username = username;
        this.object = o;
        has_temp_pw = false;
        requestTokenTask = new RequestTokenTask(context);
        isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
    }

    /**
     * Like the guest constructor, but registrationRequired later opens PatientInformationActivity
     * after success.
     */
    public GetUserTask(Context c, String username, JSONObject o, boolean isGuestRegistration, boolean registrationRequired) {
        context = c;
        this.username = username;
        this.object = o;
        has_temp_pw = false;
        requestTokenTask = new RequestTokenTask(context);
        isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
        this.registrationRequired = registrationRequired;
    }

    /**
     * Adds isLogin, which sends a non-LoginActivity caller through the login setup and, for a
     * patient, to PatientDashboardActivity.
     */
    public GetUserTask(Context c, String username, JSONObject o, boolean isGuestRegistration, boolean registrationRequired, boolean isLogin) {
        context = c;
        this.username = username;
        this.object = o;
        has_temp_pw = false;
        requestTokenTask = new RequestTokenTask(context);
        isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
        this.registrationRequired = registrationRequired;
        this.isLogin = isLogin;
    }


    /**
     * Runs on the UI thread before the background work; only a UserInformationActivity context
     * gets any progress UI.
     */
    @Override
    protected void onPreExecute() {
        if (context instanceof UserInformationActivity) {
            // Guest registration shows the full progress view with its setup message instead of
            // the swipe refresh indicator.
            if (isGuestRegistration) {
                ((UserInformationActivity) context).findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
                HttpRequest.showProgress(((UserInformationActivity) context).findViewById(R.id.progressBar), true, context.getString(R.string.setting_up_submission));
            } else {
                swipeRefreshLayout = ((UserInformationActivity) context).findViewById(R.id.swipeRefreshLayout);
                // A null or empty username cannot be looked up, so progress is hidden and
                // cancel(true) is called; a cancelled AsyncTask does not deliver onPostExecute.
                if (username == null || username.equals("")) {
                    HttpRequest.showProgress(swipeRefreshLayout, false);
                    cancel(true);
                } else
                    HttpRequest.showProgress(swipeRefreshLayout, true);
            }
        }

    }

    /**
     * Performs the whole lookup off the UI thread and returns whether the user was loaded. The
     * result feeds onPostExecute, and along the way it changes the encryption key, the current
     * user and the local databases.
     */
    @Override
    protected Boolean doInBackground(Void... v) {
        // Waits one second before the request; an interruption is only logged and execution
        // carries on.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ParseUtils.log(context, e, getClass(), "InterruptedException caught while executing Thread.sleep(1000) in GetUserTask: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
        // The endpoint is BASE_URL plus a path; if no branch below applies, or the role is neither
        // PATIENT nor DOCTOR, nothing is appended.
        String url = WelleLorApplication.BASE_URL;

        // Login, sync-service and current-user lookups choose the path by the logged-in role,
        // while the information screens use a fixed patient or doctor path.
        if (context instanceof LoginActivity || context instanceof SyncPushService || getCurrent) {
            if (LoginActivity.getRole() == User.Role.PATIENT)
                url += context.getString(R.string.url_get_patient);
            else if (LoginActivity.getRole() == User.Role.DOCTOR)
                url += context.getString(R.string.url_get_doctor);
        } else if (context instanceof PatientInformationActivity)
            url += context.getString(R.string.url_get_patient);
        else if (context instanceof DoctorInformationActivity)
            url += context.getString(R.string.url_get_doctor);

        // Declared outside the try so the catch block and the logout log can include the request
        // body.
        JSONObject jsonObject = new JSONObject();
        boolean loaded = false;

        try {
            jsonObject.accumulate(context.getString(R.string.username), username);

            String json = jsonObject.toString();
            // A null response is treated as a connection failure: error is set and loaded stays
            // false.
            String response = HttpRequest.post(context, url, json, null, true);
            if (response == null)
                error = R.string.error_connection;
            else {
                // The reply holds a response object whose result string must equal the success
                // resource, with the user data under the object key; any missing key throws
                // JSONException and lands in the catch.
                JSONObject jObject = new JSONObject(response);
                JSONObject responseObject = jObject.getJSONObject(context.getString(R.string.response));
                String result = responseObject.getString(context.getString(R.string.result));
                boolean success = result.equals(context.getString(R.string.success));

                if (success) {
                    JSONObject result_object = jObject.getJSONObject(context.getString(R.string.object));
                    // getBoolean throws when has_temp_pw is absent, so a reply without it fails
                    // the whole load.
                    has_temp_pw = result_object.getBoolean(context.getString(R.string.has_temp_pw));

                    // The account counts as deleted unless is_deleted is absent or exactly the
                    // string "false"; for example "true" or "0" both count as deleted, and a
                    // deleted account leaves loaded false.
                    boolean isDeleted = result_object.has(context.getString(R.string.is_deleted)) && !result_object.getString(context.getString(R.string.is_deleted)).equals("false");
                    if (!isDeleted) {
                        ParseUtils.log(context, "getUserTask, got result from server", json, url, ParseUtils.ActionType.read, SyncEntity.Type.OTHER, ParseUtils.Level.information, "success", true);
                        // Picks one of three paths: set up the logged-in user (login, current or
                        // guest), store a looked-up patient, or store a looked-up doctor.
                        if (context instanceof LoginActivity || getCurrent || isGuestRegistration || isLogin) {
                            // Any role other than PATIENT produces a Doctor object.
                            if (LoginActivity.getRole() == User.Role.PATIENT)
                                user = new Patient();
                            else
                                user = new Doctor();
                            // Fills in the uuid before the encryption key is chosen from it below.
                            getUserInfo(user, result_object);

                            // Guest and explicit-login flows clear the key and then change it to
                            // the user's uuid. A LoginActivity sets the key through its own
                            // method. Other callers set it directly and broadcast ACTION_SYNC.
                            // When there is no uuid, the placeholder from SyncEntity is used
                            // instead.
                            if (isGuestRegistration || isLogin) {
                                UserDatabaseUtil.setEncryptionKey(context, null);
                                UserDatabaseUtil.changeEncryptionKey(context, user.getUuid());
                            } else if (user.getUuid() != null && context instanceof LoginActivity)
                                ((LoginActivity) context).setEncryptionKey(user.getUuid());
                            else if (user.getUuid() != null) {
                                UserDatabaseUtil.setEncryptionKey(context, user.getUuid());
                                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                            } else if (context instanceof LoginActivity)
                                ((LoginActivity) context).setEncryptionKey(SyncEntity.getUuidPlaceholder());
                            else {
                                UserDatabaseUtil.setEncryptionKey(context, SyncEntity.getUuidPlaceholder());
                                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                            }

                            // Compared before setUser replaces the stored user: when the server's
                            // ssid differs from the saved user id, the doctor, news and reminder
                            // tables are reset so the previous account's rows are dropped.
                            if (user.getSsid() != PageChangeClickListener.Current.getUserId(context)) {
                                DoctorDatabaseHandler.reset(context);
                                NewsItemDatabaseHandler.reset(context);
                                ReminderDatabaseHandler.reset(context);
                            }
                            // Must follow the comparison above, because getUserId reads the user
                            // saved here.
                            PageChangeClickListener.Current.setUser(context, user);
                            Patient patient;
                            if (user.getRole() == User.Role.PATIENT) {
                                PatientDatabaseHandler pDBHandler = new PatientDatabaseHandler(context);

                                // gets extra info from server
                                patient = (Patient) user;
                                // Downloads the consent signature and insurance card images, which
                                // is why this runs only on the background thread.
                                getPatientInfo(patient, result_object);

                                // Neither parser sets last_date or last_checked_date, so they are
                                // carried over from any existing local record with the same ssid.
                                Patient old_patient = pDBHandler.getPatient(user.getSsid());
                                if (old_patient != null) {
                                    patient.setLast_date(old_patient.getLast_date());
                                    patient.setLast_checked_date(old_patient.getLast_checked_date());
                                }
                                PageChangeClickListener.Current.setPatient(context, patient);

                                // Stores the patient after the current patient has been set,
                                // including the carried-over dates.
                                pDBHandler.addPatient(patient);

                                // Only fetches a thumbnail when a non-empty picture URL came back;
                                // the current-user branches pass false and the lookup branches
                                // pass true.
                                if (patient.getProfile_picture_url() != null && patient.getProfile_picture_url().length() > 0)
                                    UserDatabaseUtil.setThumbnail(context, pDBHandler, patient, false);
                            } else if (user.getRole() == User.Role.DOCTOR) {
                                DoctorDatabaseHandler docDBHandler = new DoctorDatabaseHandler(context);
                                Doctor doctor = (Doctor) user;

                                // gets extra info from server
                                getDoctorInfo(doctor, result_object);

                                // No carried-over fields for doctors; the parsed record is stored
                                // as is.
                                docDBHandler.addDoctor(doctor);
                                if (doctor.getProfile_picture_url() != null && doctor.getProfile_picture_url().length() > 0)
                                    UserDatabaseUtil.setThumbnail(context, docDBHandler, doctor, false);

                            }
                            // Even after the data has been saved, this branch reports success only
                            // when LoginActivity has a user database or the flow is guest
                            // registration.
                            loaded = LoginActivity.getUserDB() != null || isGuestRegistration;
                        } else if (url.contains(context.getString(R.string.url_get_patient))) {

                            // Reuses the patient screen's own database handler when it has one,
                            // otherwise opens a new handler.
                            PatientDatabaseHandler pDBHandler;
                            if (context instanceof PatientInformationActivity)
                                pDBHandler = ((PatientInformationActivity) context).getPatientDB();
                            else
                                pDBHandler = null;
                            if (pDBHandler == null)
                                pDBHandler = new PatientDatabaseHandler(context);
                            user = new Patient();
                            Patient patient = (Patient) user;
                            getUserInfo(patient, result_object);
                            getPatientInfo(patient, result_object);
                            pDBHandler.addPatient(patient);

                            if (patient.getProfile_picture_url() != null && patient.getProfile_picture_url().length() > 0)
                                UserDatabaseUtil.setThumbnail(context, pDBHandler, patient, true);
                            // Lookups of another patient or doctor always report success once
                            // stored.
                            loaded = true;
                        } else {
                            // Reached for any URL without the patient path, including the case
                            // where nothing was appended to BASE_URL.
                            DoctorDatabaseHandler docDBHandler = new DoctorDatabaseHandler(context);
                            user = new Doctor();
                            Doctor doctor = (Doctor) user;
                            getUserInfo(doctor, result_object);
                            getDoctorInfo(doctor, result_object);
                            docDBHandler.addDoctor(doctor);
                            if (doctor.getProfile_picture_url() != null && doctor.getProfile_picture_url().length() > 0)
                                UserDatabaseUtil.setThumbnail(context, docDBHandler, doctor, true);
                            loaded = true;
                        }

                        // Only a LoginActivity that passed caller JSON applies the plan data from
                        // it; without that JSON, the plan comes from shared preferences in the
                        // next branch.
                        if (context instanceof LoginActivity && object != null) {
                            if (user.getRole() == User.Role.DOCTOR) {
                                DoctorDatabaseHandler docDB = new DoctorDatabaseHandler(context);
                                // optBoolean gives false when total_body_2 is missing.
                                docDB.setTotal_body_2(user, object.optBoolean(context.getString(R.string.total_body_2)));
                            }

                            JSONObject planUsageObject = object.optJSONObject(context.getString(R.string.plan_usage));
                            if (planUsageObject != null) {
                                // Defaults are 200 allowed images, usage 0 and a soft quota. For
                                // example, usage 250 against 200 flags plan_usage on the
                                // LoginActivity intent, and with a hard quota it also sets loaded
                                // to false so login fails. Usage equal to the allowance, such as
                                // 200 of 200, triggers nothing.
                                int totalAllowedImages = planUsageObject.optInt(context.getString(R.string.total_allowed_images), 200);
                                int totalCurrentUsage = planUsageObject.optInt(context.getString(R.string.total_current_usage));
                                boolean isSoftQuota = planUsageObject.optBoolean(context.getString(R.string.is_soft_quota), true);
                                if (totalCurrentUsage > totalAllowedImages) {
                                    ((LoginActivity) context).getIntent().putExtra(context.getString(R.string.plan_usage), true);
                                    if (!isSoftQuota)
                                        loaded = false;
                                }
                            }

                            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            // The user type is read from shared preferences because the caller
                            // JSON does not carry it.
                            String userType = sharedPreferences.getString(context.getString(R.string.mixpanel_user_type), null);

                            JSONObject planObject = object.optJSONObject(context.getString(R.string.plan));

                            if (planObject != null) {
                                // MixpanelUtil.authenticated is called only when a plan object
                                // exists, with "" and -1 standing in for a missing name or id.
                                String planName = planObject.optString(context.getString(R.string.plan_name), "");
                                int planId = planObject.optInt(context.getString(R.string.plan_id), -1);

                                MixpanelUtil.authenticated(username, planName, planId, user.getName(), user.getFirst_name(), user.getLast_name(), userType);
                            }
                        } else if (context instanceof LoginActivity) {
                            // The same analytics call, with the plan name, id and user type taken
                            // from shared preferences under the same defaults.
                            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            String planName = preferences.getString(context.getString(R.string.plan_name), "");
                            int planId = preferences.getInt(context.getString(R.string.plan_id), -1);
                            String userType = preferences.getString(context.getString(R.string.mixpanel_user_type), null);

                            MixpanelUtil.authenticated(username, planName, planId, user.getName(), user.getFirst_name(), user.getLast_name(), userType);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Catches parse failures from every step above, including the three parser methods;
            // work already done, such as setting the current user or writing database rows, is not
            // undone.
            ParseUtils.log(context, e, getClass(), "Exception caught while in background thread of getUserTask: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, jsonObject.toString(), url);
            loaded = false;
        }

        // Only current-user lookups log out on failure: the key is cleared first, then the failure
        // is logged and HttpRequest.logout runs.
        if (!loaded && getCurrent) {

            UserDatabaseUtil.setEncryptionKey(context, null);
            ParseUtils.log(context, "logout while trying to get current user.", jsonObject.toString(), url, ParseUtils.ActionType.authentication, SyncEntity.Type.OTHER, ParseUtils.Level.error, "failure", false);
            HttpRequest.logout(context);
        }
        // A successful load in LoginActivity cancels its pending authentication task.
        if (loaded && context instanceof LoginActivity && ((LoginActivity) context).mAuthTask != null)
            ((LoginActivity) context).mAuthTask.cancel(true);

        // The sync service is told to hide its spinner whether or not the load succeeded.
        if (context instanceof SyncPushService) {
            Intent intent = new Intent("com.wellelor.SHOW_SPINNER");
            intent.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
            context.sendBroadcast(intent);
        }
        return loaded;
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground and routes to the next
     * screen or task; it needs an Activity context for every cast below.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        // Hides the refresh indicator shown by onPreExecute, whatever the result.
        if (swipeRefreshLayout != null)
            HttpRequest.showProgress(swipeRefreshLayout, false);
        if (success) {
            if (isGuestRegistration) {
                // Opens PatientInformationActivity with the gender, insurance and payment-card
                // extras copied from the current intent. FLAG_ACTIVITY_FORWARD_RESULT passes the
                // eventual result back to whoever started this activity, which then finishes.
                if (registrationRequired) {
                    Intent intent = new Intent(context, PatientInformationActivity.class);
                    intent.putExtra(context.getString(R.string.intent_social), true);
                    intent.putExtra("guest_register_extra", true);
                    intent.putExtra(context.getString(R.string.gender), ((Activity) context).getIntent().getIntExtra(context.getString(R.string.gender), -1));
                    intent.putExtra("insurance_required_extra", ((Activity) context).getIntent().getBooleanExtra("insurance_required_extra", false));
                    intent.putExtra("payment_card_required_extra", ((Activity) context).getIntent().getBooleanExtra("payment_card_required_extra", false));
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } else {
                    // Without required registration, the installation and crash-report user are
                    // set, and result code 2 with an empty intent is returned before finishing.
                    ParseUtils.saveInstallationUser((Activity) context);
                    try {
                        // Failures from Crashlytics are logged and do not stop the flow.
                        FirebaseCrashlytics.getInstance().setUserId(username);
                    } catch (Exception e) {
                        ParseUtils.log(context, e, getClass(), "caught exception while setting username in crashlytics", -1,
                                "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }

                    Intent intent = new Intent();
                    ((Activity) context).setResult(2, intent);
                    ((Activity) context).finish();
                }
            } else {
                // The login path, taken for a LoginActivity context or an explicit isLogin flag.
                if (context instanceof LoginActivity || isLogin) {
                    ParseUtils.saveInstallationUser((Activity) context);
                    try {
                        FirebaseCrashlytics.getInstance().setUserId(username);
                    } catch (Exception e) {
                        ParseUtils.log(context, e, getClass(), "caught exception while setting username in crashlytics", -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }
                    // With both a token task and a temporary password, the task is told about it
                    // and run. With only a temporary password, UserInformationActivity opens to
                    // change it. With only a token task, it runs plainly. With neither, nothing
                    // starts.
                    if (requestTokenTask != null && has_temp_pw) {
                        requestTokenTask.setHasTempPw(has_temp_pw);
                        requestTokenTask.execute();
                    } else if (has_temp_pw) {
                        Intent intent = new Intent(context, UserInformationActivity.class);
                        intent.putExtra(CHANGE_TEMP_PASSWORD, true);
                        context.startActivity(intent);
                    } else if (requestTokenTask != null) {
                        requestTokenTask.execute();
                    }

                    // Opens the registration form in addition to the steps above; it does not
                    // finish the current activity.
                    if (registrationRequired) {
                        Intent intent = new Intent(context, PatientInformationActivity.class);
                        intent.putExtra(context.getString(R.string.intent_social), true);
                        context.startActivity(intent);
                    }

                    // Doctors fetch the smart-snap preference and clinic data, which needs the
                    // context to be a ClinicSelectionListener. A patient in LoginActivity checks
                    // migrations, and any other isLogin caller opens the patient dashboard.
                    if (LoginActivity.getRole() == User.Role.DOCTOR) {
                        new GetUserPreferenceTask(context, context.getString(R.string.key_show_smart_snap_popup)).execute();
                        HttpRequest.connectServer(context, new GetClinicData(context, user.getSsid(), (ClinicSelectionListener) context));
                    } else if (context instanceof LoginActivity) {
                        ((LoginActivity) context).checkForMigrations();
                    } else if (isLogin) {
                        context.startActivity(new Intent(context, PatientDashboardActivity.class));
                    }
                } else if (context instanceof UserInformationActivity) {
                    ((UserInformationActivity) context).fillForm(user);
                }

                // total_body_2 defaults to true when it has never been stored.
                SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                boolean totalBody = mPrefs.getBoolean(context.getString(R.string.total_body_2), true);
                // Body templates are fetched only for LoginActivity tasks built by the new-login
                // constructors with a loaded user.
                if (context instanceof LoginActivity && isNewLoginTask && totalBody && user != null)
                    new GetTbpTemplatesTask(context, swipeRefreshLayout, user.getSsid()).execute();

                // Reads the unsynced list on a separate thread so the database work stays off the
                // UI thread.
                Thread thread = new Thread(() -> {
                    SyncDatabaseHandler.getInstance(context).getNotSyncedListFromDB();
                });
                thread.start();
            }
        } else if (context instanceof LoginActivity) {
            // Only a connection failure sets error, so parse or deleted-account failures show no
            // toast.
            if (error > 0)
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            // Signs out of both social providers so the next login attempt starts fresh.
            LoginFacebookFragment.logout(context, false);
            LoginGoogleFragment.logout(context);

            // When isDermtech() is true, the server session is also logged out and the landing
            // fragment is shown with login enabled; otherwise the login form is shown again.
            if (WelleLorApplication.isDermtech()) {
                HttpRequest.logout(context);
                ((LoginActivity) context).runOnUiThread(() -> {
                    ((LoginActivity) context).loginFragment.setShowLogin(true);
                    ((LoginActivity) context).setFragment(((LoginActivity) context).dermtechLandingFragment);
                });
            } else
                ((LoginActivity) context).loginFragment.showLogin(true);
        }
    }

    /**
     * Instance wrapper that supplies this task's context to the static parser.
     */
    public void getUserInfo(User user, JSONObject result_object) throws JSONException {
        getUserInfo(context, user, result_object);
    }

    /**
     * Copies common user fields from the reply. String fields are skipped when absent or JSON null
     * (isNull). Integer fields are checked with has and parsed from their string form by
     * UserDatabaseUtil.getInteger. Fields that are missing keep whatever the User already held.
     */
    public static void getUserInfo(Context context, User user, JSONObject result_object) throws JSONException {
        if (result_object.has(context.getString(R.string.ssid)))
            user.setSsid(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.ssid))));
        if (!result_object.isNull(context.getString(R.string.dob)))
            user.setDob(result_object.getString(context.getString(R.string.dob)));
        if (!result_object.isNull(context.getString(R.string.email)))
            user.setEmail(result_object.getString(context.getString(R.string.email)));
        if (!result_object.isNull(context.getString(R.string.first_name)))
            user.setFirst_name(result_object.getString(context.getString(R.string.first_name)));
        if (result_object.has(context.getString(R.string.gender)))
            user.setGender(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.gender))));
        if (!result_object.isNull(context.getString(R.string.last_modified)))
            user.setLast_modified(result_object.getString(context.getString(R.string.last_modified)));
        if (!result_object.isNull(context.getString(R.string.last_name)))
            user.setLast_name(result_object.getString(context.getString(R.string.last_name)));
        if (!result_object.isNull(context.getString(R.string.username)))
            user.setUsername(result_object.getString(context.getString(R.string.username)));

        if (!result_object.isNull(context.getString(R.string.address)))
            user.setAddress(result_object.getString(context.getString(R.string.address)));
        if (!result_object.isNull(context.getString(R.string.country)))
            user.setCountry(result_object.getString(context.getString(R.string.country)));
        if (!result_object.isNull(context.getString(R.string.province)))
            user.setProvince(result_object.getString(context.getString(R.string.province)));
        if (!result_object.isNull("state"))
            user.setProvince(result_object.getString(context.getString(R.string.policy_state)));
        if (!result_object.isNull(context.getString(R.string.city)))
            user.setCity(result_object.getString(context.getString(R.string.city)));
        if (!result_object.isNull(context.getString(R.string.postal_code)))
            user.setPostal_code(result_object.getString(context.getString(R.string.postal_code)));
        if (!result_object.isNull(context.getString(R.string.personal_phone)))
            user.setPersonal_phone(result_object.getString(context.getString(R.string.personal_phone)));
        if (!result_object.isNull(context.getString(R.string.work_phone)))
            user.setWork_phone(result_object.getString(context.getString(R.string.work_phone)));
        if (!result_object.isNull(context.getString(R.string.serial_number)))
            user.setSerial_number(result_object.getString(context.getString(R.string.serial_number)));
        if (result_object.has(context.getString(R.string.is_activated)))
            user.setIs_activated(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.is_activated))));

        // Empty strings and the literal text "null" are ignored, so no picture URL is set and no
        // thumbnail fetch follows.
        if (!result_object.isNull(context.getString(R.string.profile_picture))) {
            String path = result_object.getString(context.getString(R.string.profile_picture));
            if (path != null && !path.equals("") && !path.equals("null"))
                user.setProfile_picture_url(path);
        }
        // When the key is present, a PATIENT role always gets total body true regardless of the
        // value sent; when the key is absent, nothing is set.
        if (result_object.has(context.getString(R.string.total_body)))
            user.setTotal_body(result_object.getBoolean(context.getString(R.string.total_body)) || LoginActivity.getRole() == User.Role.PATIENT);
        // The same filtering as the picture applies, and a missing uuid leads doInBackground to
        // use the placeholder key.
        if (!result_object.isNull(context.getString(R.string.uuid))) {
            String uuid = result_object.getString(context.getString(R.string.uuid));
            if (uuid != null && !uuid.equals("") && !uuid.equals("null"))
                user.setUuid(uuid);
        }
        // Uses optBoolean with false, unlike doInBackground, which requires the field.
        user.setHas_temp_pw(result_object.optBoolean(context.getString(R.string.has_temp_pw), false));
    }

    /**
     * Copies patient-specific fields and downloads the consent signature and card images over the
     * network, so it must not run on the UI thread; absent keys are skipped as in getUserInfo.
     */
    public void getPatientInfo(Patient patient, JSONObject result_object) throws JSONException {
        if (!result_object.isNull(context.getString(R.string.health_no)))
            patient.setHealth_no(result_object.getString(context.getString(R.string.health_no)));
        if (result_object.has(context.getString(R.string.ethnicity)))
            patient.setEthnicity(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.ethnicity))));
        if (!result_object.isNull(context.getString(R.string.ethnicity_other)))
            patient.setEthnicity_other(result_object.getString(context.getString(R.string.ethnicity_other)));
        if (result_object.has(context.getString(R.string.skin_type)))
            patient.setSkin_type(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.skin_type))));
        if (result_object.has(context.getString(R.string.cancer_history)))
            patient.setCancer_history(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.cancer_history))));
        if (result_object.has(context.getString(R.string.family_cancer_history)))
            patient.setFamily_cancer_history(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.family_cancer_history))));
        if (result_object.has(context.getString(R.string.non_melanoma_cancer_history)))
            patient.setNon_melanoma_cancer_history(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.non_melanoma_cancer_history))));

        if (!result_object.isNull(context.getString(R.string.consent_signature))) {

            patient.setConsent_signature_url(result_object.getString(context.getString(R.string.consent_signature)));
            // Relative signature paths are prefixed with BASE_URL and fetched scaled to the
            // text-edit height, then stored as JPEG at quality 75. A failed download stores an
            // empty byte array, because nothing is written to the stream.
            if (patient.getConsent_signature_url() != null && !patient.getConsent_signature_url().equals("") && !patient.getConsent_signature_url().equals("null")) {
                float height = context.getResources().getDimension(R.dimen.height_text_edit);
                String url = WelleLorApplication.BASE_URL + patient.getConsent_signature_url();
                Bitmap bitmap = HttpRequest.getImage(context, url, height);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                    bitmap.recycle();
                }
                patient.setConsent_signature(outputStream.toByteArray());
            }
        }
        if (!result_object.isNull(context.getString(R.string.last_visited_date)))
            patient.setLast_visited_date(result_object.getString(context.getString(R.string.last_visited_date)));
        if (!result_object.isNull(context.getString(R.string.is_invited)))
            patient.setIs_invited(result_object.getBoolean(context.getString(R.string.is_invited)));
        if (!result_object.isNull(context.getString(R.string.is_user_active)))
            patient.setIs_user_active(result_object.getBoolean(context.getString(R.string.is_user_active)));
        // When a doctor is logged in, the patient is tied to the doctor's currently selected
        // clinic.
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context)));

        // 0,0 - Primary Front
        // 0,1 - Primary Back
        // 1,0 - Secondary Front
        // 1,1 - Secondary Back
        String[][] card_paths = new String[2][2];
        // Each absent card side stays null, and setCard_urls keeps the whole 2x2 grid of paths.
        if (!result_object.isNull(context.getString(R.string.insurance_card_front)))
            card_paths[0][0] = result_object.getString(context.getString(R.string.insurance_card_front));
        if (!result_object.isNull(context.getString(R.string.insurance_card_back)))
            card_paths[0][1] = result_object.getString(context.getString(R.string.insurance_card_back));
        if (!result_object.isNull(context.getString(R.string.secondary_card_front)))
            card_paths[1][0] = result_object.getString(context.getString(R.string.secondary_card_front));
        if (!result_object.isNull(context.getString(R.string.secondary_card_back)))
            card_paths[1][1] = result_object.getString(context.getString(R.string.secondary_card_back));
        patient.setCard_urls(card_paths);

        // Index 0 is the primary card and 1 the secondary card, matching the first index of
        // card_paths.
        int[] arr = {0, 1}; // prevents the need to write the loop twice
        for (int card_id : arr) {
            // Slot 0 is the front and 1 the back; a side without a path stays null rather than an
            // empty array.
            byte[][] insurance_card = new byte[2][];
            int[] position = {0, 1}; // prevents the need to write the loop twice
            for (int i : position) {
                if (card_paths[card_id][i] != null) {
                    float height = context.getResources().getDimension(R.dimen.height_text_edit);
                    // Each side is fetched, scaled and JPEG-compressed the same way as the
                    // signature, and a failed fetch gives an empty array.
                    Bitmap bitmap = HttpRequest.getImage(context, card_paths[card_id][i], height);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                        bitmap.recycle();
                    }
                    insurance_card[i] = outputStream.toByteArray();
                }

            }

            // The card row just built becomes the insurance card for index 0 and the secondary
            // card for index 1.
            if (card_id == 0)
                patient.setInsurance_card(new Card(insurance_card));
            else
                patient.setSecondary_card(new Card(insurance_card));

        }
        if (!result_object.isNull(context.getString(R.string.mobile_phone)))
            patient.setMobile_phone(result_object.getString(context.getString(R.string.mobile_phone)));

        // Defaults to PermissionsDatabaseHandler.no_permission when the reply has no permission
        // value.
        patient.setPermission(result_object.optInt(context.getString(R.string.permission), PermissionsDatabaseHandler.no_permission));

    }

    /**
     * Copies doctor-specific fields using has checks, so an explicit JSON null is read as a
     * string. Unlike patients, it downloads no images and keeps the consent signature only as a
     * URL.
     */
    public void getDoctorInfo(Doctor doctor, JSONObject result_object) throws JSONException {
        if (result_object.has(context.getString(R.string.license_id)))
            doctor.setLicense_id(result_object.getString(context.getString(R.string.license_id)));
        if (result_object.has(context.getString(R.string.billing_no)))
            doctor.setBilling_no(result_object.getString(context.getString(R.string.billing_no)));

        if (result_object.has(context.getString(R.string.specialty)))
            doctor.setSpecialty(result_object.getString(context.getString(R.string.specialty)));
        if (result_object.has(context.getString(R.string.doctor_consent))) {
            doctor.setConsent_signature_url(result_object.getString(context.getString(R.string.doctor_consent)));
        }
        if (result_object.has(context.getString(R.string.total_patients)))
            doctor.setTotal_patients(UserDatabaseUtil.getInteger(result_object.getString(context.getString(R.string.total_patients))));

        // A missing or non-object user_settings becomes an empty object, so the defaults apply:
        // skin cancer true, hair false, general dermatology false.
        JSONObject object = result_object.optJSONObject(context.getString(R.string.user_settings));
        if (object == null)
            object = new JSONObject();

        doctor.setIs_skin_cancer(object.optBoolean(context.getString(R.string.is_skin_cancer), true));
        doctor.setIs_hair(object.optBoolean(context.getString(R.string.is_hair), false));
        doctor.setIs_general_dermatology(object.optBoolean(context.getString(R.string.is_general_dermatology), false));

        // Logs the specialty flags only when hair or general dermatology is enabled.
        if (doctor.getIs_hair() || doctor.getIs_general_dermatology())
            ParseUtils.log(context, "in getDoctorInfo. is_skin_cancer: " + doctor.getIs_skin_cancer() + " is_hair: " + doctor.getIs_hair() +
                            " is_general_dermatology" + doctor.getIs_general_dermatology(),
                    ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR, doctor.getSsid(), doctor.getUuid());
    }
}
