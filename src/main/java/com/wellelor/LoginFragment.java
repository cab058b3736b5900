/*
 * Runs the credential login screen. It builds the form, hides the social-login buttons while the
 * keyboard or the progress bar is showing, and checks the email and password before it starts a
 * UserLoginTask. The task sends the request through HttpRequest.requestLogin on a worker thread,
 * reads the result, message, error code and registration status, and saves user fields to shared
 * preferences. onPostExecute then continues to group sync, opens a password-policy screen, retries
 * on a changed subdomain, logs in offline through setEncryptionKey, starts registration or resets
 * the form. LoginActivity.pendingLoginTask blocks a second login while one is running, and the
 * static subdomainChanged flag carries a subdomain switch from doInBackground to onPostExecute.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends QuestionnaireBaseFragment {
    /**
     * Static, so it is shared by every instance and survives the fragment being recreated.
     * doInBackground sets it when the server reports a wrong subdomain, and onPostExecute clears
     * it before it retries.
     */
    private static boolean subdomainChanged;
    /**
     * The app-private preferences file, loaded in onCreateView. It stays null until then, and
     * setEncryptionKey reads the stored password hash and encryption key from it.
     */
    private SharedPreferences preferences;
    /**
     * The account name the offline checks compare with the email field. It comes from the
     * login_from_register intent extra when present, otherwise from the stored username
     * preference, which defaults to "".
     */
    private String username;
    /**
     * Holds the trimmed password from the latest attemptLogin. onPostExecute sets it back to null
     * on every path.
     */
    private String pendingPassword;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * The form state that onCreateView applies through setFormEnabled. setEnabled only records it
     * and changes no views.
     */
    private boolean enabled = true;
    private View rootView;
    /**
     * Kept in a field so that onDestroyView can remove the same listener instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Maps LoginActivity.userRole: the value 2 gives DOCTOR, and every other value, such as 0 or
     * 1, gives PATIENT.
     */
    public static UserProfile.UserRole getUserRole() {
        return (LoginActivity.userRole == 2) ? UserProfile.UserRole.DOCTOR : UserProfile.UserRole.PATIENT;
    }

    /**
     * Runs when focus changes on either input. Gaining focus hides the Google and Facebook buttons
     * and the footer, and losing focus shows them again. The "or" divider is changed only when
     * isDermTech() is false. updateFooter still forces the footer to GONE in those builds.
     */
    private void setSocialButtonsVisibility(View view, boolean hasFocus) {
        int visible = hasFocus ? View.GONE : View.VISIBLE;
        rootView.findViewById(R.id.login_google).setVisibility(visible);
        rootView.findViewById(R.id.login_fb).setVisibility(visible);
        updateFooter(visible);
        if (!WelleLorApplication.isDermTech()) {
            rootView.findViewById(R.id.login_or).setVisibility(visible);
        }
    }

    /**
     * IME_NULL is the action id delivered for the Enter key, so Enter in the password field
     * submits the form and the event is consumed. Other action ids return false, which leaves them
     * to the default handling.
     */
    private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_NULL) {
            attemptLogin(textView);
            return true;
        }
        return false;
    }


    /**
     * Does nothing when the fragment is detached and getContext() returns null.
     */
    public void openUrl(String url) {
        Uri urlUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
        Context context = getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }


    /**
     * Acts only when the update status is DOWNLOADED. completeUpdate asks Play Core to install the
     * downloaded update, which restarts the app, and a toast and a log entry record it.
     */
    private void completeDownloadedUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {

        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            appUpdateManager.completeUpdate();
            Toast.makeText(getActivity(), getString(R.string.update_intalling), Toast.LENGTH_SHORT).show();
            AppLogger.logInfo(getActivity(), "Installing downloaded update after app restarted");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new manager is created on each resume and queried asynchronously. The listener runs
        // later, only if the query succeeds.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());

        // Install an update that was downloaded but not installed yet.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            completeDownloadedUpdate(appUpdateManager, appUpdateInfo);
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Chooses the action from the pair of role and button id. POSITIVE starts new-patient
     * registration for patients and opens the trial-request page for doctors. buttonNegative,
     * labelled with the other app's name, opens that other role's download page. Any other id,
     * such as buttonNeutral labelled cancel, only dismisses the dialog; the positive and negative
     * actions leave it open.
     */
    private void onRegisterDialogClick(Dialog dialog, View view) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (getUserRole() == UserProfile.UserRole.PATIENT && view.getId() == R.id.buttonPositive) {
            //start patient registration
            Intent intent = new Intent(activity, PatientInformationActivity.class);
            intent.putExtra(getString(R.string.intent_new_patient), true);
            activity.startActivity(intent);
        } else if (getUserRole() == UserProfile.UserRole.DOCTOR && view.getId() == R.id.buttonPositive) {
            //open the trial request page
            openUrl(getString(R.string.url_request_trial));
        } else if (getUserRole() == UserProfile.UserRole.PATIENT && view.getId() == R.id.buttonNegative) {
            //download app for dr
            openDownloadPage(UserProfile.UserRole.DOCTOR);
        } else if (getUserRole() == UserProfile.UserRole.DOCTOR && view.getId() == R.id.buttonNegative) {
            //download app for patient
            openDownloadPage(UserProfile.UserRole.PATIENT);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Tries the first URL for the role. If no installed activity can handle that intent,
     * ActivityNotFoundException leads to the browser variant, opened through openUrl.
     */
    private void openDownloadPage(UserProfile.UserRole role) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        String downloadUrl;
        String downloadUrlBrowser;
        if (role == UserProfile.UserRole.DOCTOR) {
            downloadUrl = activity.getString(R.string.url_download_doctor);
            downloadUrlBrowser = activity.getString(R.string.url_download_doctor_browser);
        } else {
            downloadUrl = activity.getString(R.string.url_download_patient);
            downloadUrlBrowser = activity.getString(R.string.url_download_patient_browser);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            openUrl(downloadUrlBrowser);
        }
    }

    /**
     * Adapts the DialogInterface.OnClickListener signature to resetLoginState and ignores both
     * arguments.
     */
    private void onResetConfirmed(DialogInterface dialogInterface, int which) {
        resetLoginState();
    }

    /**
     * Logs out of the server session, Google and Facebook, then re-enables the form. When the
     * fragment is detached it returns at once and nothing is signed out.
     */
    private void resetLoginState() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        HttpRequest.logout(context);
        GoogleLoginFragment.signOutGoogle(context);
        FacebookLoginFragment.logoutFacebook(context, true);
        setFormEnabled(true);
    }

    /**
     * Shows a dialog only when isDermTech() is true and the host is a BaseActivity; otherwise
     * nothing appears and the form stays as it was. The provider name is formatted into the
     * message, and confirming the dialog runs resetLoginState.
     */
    private void showSocialSuspension(String provider) {
        Context context = getActivity();
        if (WelleLorApplication.isDermTech() && context instanceof BaseActivity) {
            ((BaseActivity) context).buildClickDialog(
                context.getString(R.string.alert_dermtech_login_social_suspension, provider),
                context.getString(R.string.alert_title_alert),
                (dialogInterface, which) -> onResetConfirmed(dialogInterface, which)
            );
        }
    }

    /**
     * An AsyncTask: doInBackground runs on a worker thread, and onPreExecute, onPostExecute and
     * onCancelled run on the UI thread. As an inner class it reads the fragment's fields, such as
     * username and emailInput, and calls its methods. AsyncTask makes userData, resultMessage,
     * passwordUpdateRequired and registrationStatus, written in the background, visible to
     * onPostExecute.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private Activity activity;
        private String url;
        private String requestBody;
        private JSONObject userData;
        private String resultMessage;
        private String email;
        private String authSource;
        private boolean passwordUpdateRequired;
        private int registrationStatus;

        public UserLoginTask(String url, String requestBody, String email, String authSource) {
            // getActivity() is read when the task is constructed, so the task keeps that activity even if
            // the fragment is later detached.
            this.activity = getActivity();
            this.url = url;
            this.requestBody = requestBody;
            this.email = email;
            this.authSource = authSource;
        }

        /**
         * Uses the given activity instead of reading the fragment's getActivity().
         */
        public UserLoginTask(Activity activity, String url, String requestBody, String email, String authSource) {
            this.activity = activity;
            this.url = url;
            this.requestBody = requestBody;
            this.email = email;
            this.authSource = authSource;
        }

        /**
         * Walks from userData to the clinic object, then to its company object, then to the
         * referral-restriction id. A missing level returns false, and a missing id reads as 0. An
         * id of 17 gives true; 0 or a negative id gives false. The caller must have checked that
         * userData is non-null.
         */
        private boolean hasReferralRestriction() {
            JSONObject clinic = userData.optJSONObject(activity.getString(R.string.clinic));
            if(clinic == null) {
                return false;
            }
            JSONObject company = clinic.optJSONObject(activity.getString(R.string.company));

            if(company == null) {
                return false;
            }

            int id = company.optInt(activity.getString(R.string.restrict_referrals_to_clinic_id));

            AppLogger.logInfo(activity, String.format("%s: %s", activity.getString(R.string.restrict_referrals_to_clinic_id), id));

            return id > 0;
        }

        /**
         * Only called through notifyConnectionFailed, which has already checked that the host is a
         * BaseActivity before this cast runs.
         */
        private void showResultMessage() {
            ((BaseActivity) activity).buildErrorDialog(resultMessage);
        }

        /**
         * Opens the download page for the role from LoginActivity.getUserRole(), the same role the
         * user logged in as.
         */
        private void onUpgradeConfirmed(DialogInterface dialogInterface, int which) {
            openDownloadPage(LoginActivity.getUserRole());
        }

        /**
         * Reached through showUpgradeRequiredOnUi, which checks the host type and posts this to
         * the UI thread.
         */
        private void showUpgradeRequired() {
            ((BaseActivity) activity).buildClickDialog(
                activity.getString(R.string.error_message_upgrade_required),
                activity.getString(R.string.error_title_upgrade_required),
                (dialogInterface, which) -> onUpgradeConfirmed(dialogInterface, which)
            );
        }

        /**
         * Copies the string only when the key exists and its value is not blank. Empty or
         * whitespace values from the server never overwrite a value already stored.
         */
        private void putIfPresent(JSONObject userData, SharedPreferences.Editor editor, String key) {
            String value = userData.optString(key);
            if (userData.has(key) && !StringUtils.isBlank(value)) {
                editor.putString(key, value);
            }
        }

        /**
         * Does nothing when activity or userData is null. User type, ip, region, plan and flags
         * are written to the named private file in one apply(). The FDA-study flag goes to the
         * default preferences in a separate write.
         */
        private void savePreferences(JSONObject userData) {
            if (activity == null || userData == null) return;
            SharedPreferences sharedPrefs = activity.getSharedPreferences(
                    activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // save user type, ip and region
            putIfPresent(userData, editor, activity.getString(R.string.mixpanel_user_type));
            putIfPresent(userData, editor, activity.getString(R.string.ip));
            putIfPresent(userData, editor, activity.getString(R.string.region));

            //save plan name and id
            if (!userData.isNull(activity.getString(R.string.plan))) {
                JSONObject plan = userData.optJSONObject(activity.getString(R.string.plan));
                if (plan != null) {
                    // The plan name is read from the top-level user object, while the plan id is
                    // read from the nested plan object.
                    putIfPresent(userData, editor, activity.getString(R.string.plan_name));
                    // A plan object that has no id stores -1.
                    int planId = plan.optInt(activity.getString(R.string.plan_id), -1);
                    editor.putInt(activity.getString(R.string.plan_id), planId);
                }
            }

            // Written only when the server sends the key, so a missing key keeps the previously
            // stored value.
            if (userData.has(activity.getString(R.string.total_body_2))) {
                // Patients are always stored as true. Doctors take the server value, which
                // defaults to false.
                boolean totalBodyTwo = userData.optBoolean(activity.getString(R.string.total_body_2), false)
                        || LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT;
                editor.putBoolean(activity.getString(R.string.total_body_2), totalBodyTwo);
            }

            // Written on every call, so an earlier restriction is cleared when the new response
            // has no positive id.
            editor.putBoolean(activity.getString(R.string.restrict_referrals_to_clinic_id), hasReferralRestriction());

            editor.apply();
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // optBoolean returns false when the key is missing, so absence turns the flag off.
            defaultPrefs.edit().putBoolean(activity.getString(R.string.is_dermdx_fda_study),
                    userData.optBoolean(activity.getString(R.string.is_dermdx_fda_study))).apply();
        }

        /**
         * Called from the worker thread, so the dialog is posted to the UI thread. It shows
         * whatever resultMessage holds at that moment: the server's message or the
         * connection-error text.
         */
        private void notifyConnectionFailed() {
            if (!(activity instanceof BaseActivity)) return;
            activity.runOnUiThread(() -> showResultMessage());
        }

        /**
         * Passes the email, the login URL and the numeric registration status to the registration
         * screen. When usesRegistrationResult() is true it starts that screen with request code 1
         * and the login activity stays open. Otherwise it adds the server's registration_url and
         * finishes the login activity.
         */
        private void startRegistration() {

            Intent intent = new Intent(activity, PatientCompleteRegistrationActivity.class);
            intent.putExtra(activity.getString(R.string.email), email);
            intent.putExtra(activity.getString(R.string.url), url);
            intent.putExtra(activity.getString(R.string.registration_complete), registrationStatus);
            if (WelleLorApplication.usesRegistrationResult()) {
                activity.startActivityForResult(intent, 1);
            } else {
                if (userData != null) {
                    String uniqueUrl = userData.optString(activity.getString(R.string.registration_url));
                    intent.putExtra(activity.getString(R.string.registration_url), uniqueUrl);
                }
                activity.startActivity(intent);
                activity.finish();
            }
        }

        private void showUpgradeRequiredOnUi() {
            if (!(activity instanceof BaseActivity)) return;
            activity.runOnUiThread(() -> showUpgradeRequired());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // The default of REGISTRATION_COMPLETE means a response without either registration
            // key counts as fully registered.
            registrationStatus = Patient.REGISTRATION_COMPLETE;

            try {
                // The start of the request is logged only when the task has a request body.
                if (requestBody != null) {
                    AppLogger.logRequestWithFlag(activity, "UserLoginTask started", "", url, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "none", true);
                }

                // A null response means no usable reply. It goes to the connection-error branch at
                // the end of this block.
                JSONObject response = HttpRequest.requestLogin(activity, url, requestBody);

                if (response != null) {
                    // userData is optional and may stay null. The nested response object, its
                    // message and its result are required: if any is missing, a JSONException
                    // jumps to the catch block and the task returns false without showing a
                    // dialog.
                    userData = response.optJSONObject(activity.getString(R.string.object));
                    response = response.getJSONObject(activity.getString(R.string.response));
                    resultMessage = response.getString(activity.getString(R.string.message));
                    String result = response.getString(activity.getString(R.string.result));
                    // Success requires an exact match with the success string. Any other result
                    // value counts as failure.
                    success = result.equals(activity.getString(R.string.success));
                    passwordUpdateRequired = false;
                    if (userData != null) {
                        // DermTech builds take the numeric status as sent. Other builds map the
                        // boolean registration_required to REGISTRATION_NOT_STARTED (true) or
                        // REGISTRATION_COMPLETE (false). If neither key is present, the default
                        // set at the start of doInBackground stands.
                        if (WelleLorApplication.isDermTech() && userData.has(activity.getString(R.string.registration_complete))) {
                            registrationStatus = userData.optInt(activity.getString(R.string.registration_complete));
                        } else if (userData.has(activity.getString(R.string.registration_required))) {
                            registrationStatus = (userData.optBoolean(activity.getString(R.string.registration_required)))
                                ? Patient.REGISTRATION_NOT_STARTED : Patient.REGISTRATION_COMPLETE;
                        }

                        // Every URL that does not end with the password-login path counts as a
                        // social login. A social login whose registration is NOT_STARTED or
                        // NOT_COMPLETE is turned into a failure, so onPostExecute takes the
                        // registration branch. A password login with incomplete registration still
                        // succeeds.
                        boolean isSocialLogin = !url.endsWith(activity.getString(R.string.url_login));
                        boolean registrationNotComplete = (registrationStatus == Patient.REGISTRATION_NOT_STARTED
                            || registrationStatus == Patient.REGISTRATION_NOT_COMPLETE);
                        if (isSocialLogin && registrationNotComplete) success = false;
                    }

                    if (success) {
                        AppLogger.logRequestWithFlag(activity, resultMessage, "", url, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, result, false);
                    } else {
                        // Defaults to "" when the server sends no error code.
                        String errorCode = response.optString(activity.getString(R.string.error_code), "");
                        // The password-update flag is set for this message whatever the error code
                        // is. A policy fragment is added only for the weak-password and expired
                        // codes, and only when the host is a FragmentActivity. The email sent to
                        // it falls back to the fragment's username when the task's email is empty.
                        if (resultMessage.equals(activity.getString(R.string.password_update_required))) {
                            passwordUpdateRequired = true;
                            PasswordPolicyFragment fragment = null;
                            String emailAddress = (!email.isEmpty() ? email : username);
                            if (errorCode.equals(activity.getString(R.string.stronger_password_required))) {
                                fragment = new PasswordPolicyFragment(activity, PasswordPolicyFragment.PasswordMode.WEAK_PASSWORD, false, emailAddress);
                            } else if (errorCode.equals(activity.getString(R.string.password_expired))) {
                                fragment = new PasswordPolicyFragment(activity, PasswordPolicyFragment.PasswordMode.PASSWORD_EXPIRED, false, emailAddress);
                            }
                            if (fragment != null && activity instanceof FragmentActivity) {
                                FragmentTransaction t = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                                t.add(fragment, activity.getString(R.string.password));
                                t.addToBackStack(activity.getString(R.string.password));
                                t.commit();
                            }
                        } else if (errorCode.equals(activity.getString(R.string.wrong_subdomain)) && userData.has(activity.getString(R.string.url))) {
                            String baseUrl = userData.getString(activity.getString(R.string.url));
                            if (baseUrl.lastIndexOf("/") == baseUrl.length() - 1) {
                                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                            }
                            AppLogger.logOutcome(activity, String.format("Changed subdomain from %s to %s", WelleLorApplication.baseUrl, baseUrl), email, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information);
                            // Replaces only the old base prefix, keeping the path and query. A URL
                            // that does not start with the old base is left unchanged and the
                            // retry reuses it as it is.
                            if (url.startsWith(WelleLorApplication.baseUrl)) {
                                url = baseUrl + url.substring(WelleLorApplication.baseUrl.length());
                            }
                            WelleLorApplication.setBaseUrl(activity, baseUrl);
                            // Tells onPostExecute to retry this request against the new base.
                            subdomainChanged = true;
                        } else if (errorCode.equals(activity.getString(R.string.error_code_force_upgrade))) {
                            showUpgradeRequiredOnUi();
                        } else if (userData == null || registrationStatus == Patient.REGISTRATION_COMPLETE) {
                            notifyConnectionFailed();
                            AppLogger.logRequestWithFlag(activity, resultMessage, "", url, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.warning, result, false);
                        }

                    }
                    // Runs after success and after failure whenever the response was parsed.
                    savePreferences(userData);
                } else {
                    // onPostExecute compares resultMessage with this string to decide whether to
                    // try an offline login.
                    resultMessage = activity.getString(R.string.error_connection);
                    notifyConnectionFailed();
                }
            } catch (JSONException e) {
                // JSON errors are only logged. success keeps the value it had, which is false
                // unless the exception was thrown after it was set.
                AppLogger.logFailure(activity, e, getClass(), "caught JSONException at UserLoginTask in LoginActivity: " + e.getMessage(), -1, "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, "", url);
            }

            return success;
        }

        @Override
        protected void onCancelled() {
            // Keeps only the part before the first '?', so a URL such as "a/login?x=1" is logged
            // as "a/login".
            String tempUrl = url.split("[?]")[0];
            AppLogger.logResult(activity, "Login cancelled fo url: " + tempUrl, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1",
                    "failure", AppLogger.Severity.warning);
            ((LoginActivity) activity).pendingLoginTask = null;
        }

        @Override
        protected void onPreExecute() {
            // The loading state is shown only when the host is a LoginActivity.
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).setLoading(true);
            }
        }

        /**
         * The branches are tried in order and only the first that matches runs, so failure
         * handling goes through password update, subdomain retry, offline login, incomplete
         * registration and then the generic reset. pendingPassword is cleared after every branch.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // The task is complete. Tell the Login activity to let go of the task.
            ((LoginActivity) activity).pendingLoginTask = null;

            if (!success) {
                SpotNavigator.trackLoginFailed();

                //report login failure
                MarketingEvents.reportLoginFailure(authSource);
                UxCamTracker.logEvent(activity, "auth_fail");
            }

            if (success) {
                SpotNavigator.trackLoggedIn(authSource, email);

                //report login success
                MarketingEvents.reportSocialLogin(authSource);
                SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                prefs.edit().putString("AuthSource", authSource).apply();
                // Read once here and passed to GroupSyncTask.
                boolean guestRegistration = activity.getIntent().getBooleanExtra("guest_register_extra", false);
                // Return to the caller if the login was started from guest registration
                if (activity.getIntent().hasExtra(activity.getString(R.string.login_from_register))
                    && activity.getIntent().getSerializableExtra(activity.getString(R.string.login_from_register)) == PatientInformationActivity.LoginMode.GUEST) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    // GroupSyncTask gets this task's url, which may already have been rewritten to
                    // the new subdomain.
                    HttpRequest.executeTask(activity, new GroupSyncTask(activity, email, userData, guestRegistration, true, url));
                }
            } else if (passwordUpdateRequired) {
                //let the PasswordPolicyFragment handle the password update
                setFormEnabled(true);
                GoogleLoginFragment.signOutGoogle(activity);
                FacebookLoginFragment.logoutFacebook(activity, true);
                AppLogger.logOutcome(activity, "password update required", username, AppLogger.ActionType.login, SyncedRecord.EntityType.DOCTOR, AppLogger.Severity.information);
            } else if (LoginFragment.subdomainChanged) {
                // retry once against the new subdomain
                LoginFragment.subdomainChanged = false;
                ((LoginActivity) activity).pendingLoginTask = new UserLoginTask(url, requestBody, email, authSource);
                HttpRequest.executeTask(activity, ((LoginActivity) activity).pendingLoginTask);
            } else if (requestBody != null && activity.getString(R.string.error_connection).equals(resultMessage)
                    && username.equals(emailInput.getText().toString())) {
                // no connection: check the password against the stored hash (offline login)
                setEncryptionKey(activity, null);
            } else if (registrationStatus == Patient.REGISTRATION_NOT_STARTED || registrationStatus == Patient.REGISTRATION_NOT_COMPLETE) {
                // The trial page is the default. The server's registration_url replaces it when
                // present; if userData is null or the key is missing, the exception is logged and
                // the default is used.
                if (getUserRole() == UserProfile.UserRole.DOCTOR) {
                    //registration incomplete for dr
                    String registrationUrl = activity.getString(R.string.url_request_trial);
                    try {
                        registrationUrl = userData.getString(activity.getString(R.string.registration_url));
                    } catch (Exception e) {
                        AppLogger.logWarning(activity, e, this.getClass(), "caught Exception while getting registration_url from json object: " + e.getMessage(), -1,  "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER);
                    }
                    openUrl(registrationUrl);
                    setFormEnabled(true);
                } else if (WelleLorApplication.isDermTech()) {
                    // show the social login suspension alert
                    showSocialSuspension(authSource);
                } else {
                    //registration incomplete for patient
                    startRegistration();
                }
            } else {
                // Generic failure: the form comes back and both social sessions are signed out so
                // that a retry starts fresh.
                setFormEnabled(true);
                GoogleLoginFragment.signOutGoogle(activity);
                FacebookLoginFragment.logoutFacebook(activity, true);

                // When the login was started from registration, the failure message is returned
                // with RESULT_CANCELED and this activity closes.
                if (activity.getIntent().hasExtra(activity.getString(R.string.login_from_register))) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(activity.getString(R.string.message), resultMessage);
                    activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                    activity.finish();
                }
            }
            pendingPassword = null;
        }
    }

    /**
     * Returns only the recorded flag. The on-screen state can differ after setFormEnabled calls.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The email is trimmed and lowercased and the password only trimmed. The keyboard is hidden
     * before the busy check, so a tap during a running login still hides it. Password is checked
     * before email, so when both are empty the email field, assigned last, gets the focus. The
     * request carries username, password and role and is sent only when the host is a
     * LoginActivity.
     */
    public void attemptLogin(View view) {
        // convert email address to lower case so saved and entered addresses match.
        String email = emailInput.getText().toString().trim().toLowerCase();
        String password = passwordInput.getText().toString().trim();
        pendingPassword = password;

        // Hide keyboard so the user can see error messages.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        // Ignore if there is already an active login task.
        if (((LoginActivity) getActivity()).pendingLoginTask != null) {
            return;
        }

        // Reset errors.
        emailInput.setError(null);
        passwordInput.setError(null);

        View focusView = null;
        boolean cancel = false;

        // Check for a password.
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_login_empty_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Check for email.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_login_empty_email));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // isSocialLogin in the task checks the URL for this same login-path suffix.
            String url = WelleLorApplication.baseUrl + getString(R.string.url_login);
            String requestBody;
            try {
                JSONObject query = new JSONObject();
                query.accumulate(getString(R.string.username), email);
                query.accumulate(getString(R.string.password), password);
                // The same numeric role that getUserRole maps to DOCTOR or PATIENT.
                query.accumulate(getString(R.string.role), LoginActivity.userRole);
                requestBody = query.toString();
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).pendingLoginTask = new UserLoginTask(url, requestBody, email, "Password");
                    HttpRequest.executeTask(getActivity(), ((LoginActivity) getActivity()).pendingLoginTask);
                }
            } catch (JSONException e) {
                AppLogger.logException(getActivity(), e, this.getClass(), "caught JSONException at attemptLogin: " + e.getMessage(), username, AppLogger.ActionType.login, "", url) ;
            }
        }
    }


    /**
     * Adds the policy fragment by tag with no container view, and puts it on the back stack so
     * that Back removes it. It uses the same tag as the password-update fragment that the task
     * adds.
     */
    public void showForgotPassword(View view) {
        PasswordPolicyFragment fragment = new PasswordPolicyFragment(getActivity(), PasswordPolicyFragment.PasswordMode.FORGOT, false);

        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.add(fragment, getString(R.string.password));
        t.addToBackStack(getString(R.string.password));
        t.commit();
    }

    /**
     * One listener handles all three buttons and tells them apart by view id in
     * onRegisterDialogClick. The dialog text and the offered download follow the role: a doctor is
     * offered the patient app and a patient the doctor app.
     */
    public void showRegistrationDialog(View view) {
        Dialog dialog = new Dialog(getActivity());
        View.OnClickListener listener = v -> onRegisterDialogClick(dialog, v);

        // requestFeature must come before setContentView; the window rejects feature requests
        // after content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.alert_dialog_vertical, null));

        TextView textView = (TextView) dialog.findViewById(R.id.message);
        Button positive = (Button) dialog.findViewById(R.id.buttonPositive);
        // The buttonNegative view gets the download label and buttonNeutral gets the cancel label,
        // which is the pairing onRegisterDialogClick expects.
        Button neutral = (Button) dialog.findViewById(R.id.buttonNegative);
        Button negative = (Button) dialog.findViewById(R.id.buttonNeutral);
        String download = getString(R.string.download);
        String dlString;
        if (getUserRole() == UserProfile.UserRole.DOCTOR) {
            textView.setText(R.string.message_registration_dr);
            positive.setText(R.string.message_registration_proceed_doctor);
            dlString = download + " " + getString(R.string.app_name_patient);
        } else {
            textView.setText(R.string.message_registration_patient);
            positive.setText(R.string.message_registration_proceed_patient);
            dlString = download + " " + getString(R.string.app_name_doctor);
        }

        neutral.setText(dlString);
        negative.setText(android.R.string.cancel);

        positive.setOnClickListener(listener);
        neutral.setOnClickListener(listener);
        negative.setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Runs only with a LoginActivity host. It clears every session, sets the current user to -1 so
     * no account stays selected, and copies the gender, insurance and payment extras to the
     * registration screen. FLAG_ACTIVITY_FORWARD_RESULT makes the registration screen return its
     * result to whoever started this login activity.
     */
    public void startGuestRegistration(View view) {

        FragmentActivity activity = getActivity();
        if (activity instanceof LoginActivity) {
            LoginActivity loginActivity = (LoginActivity) activity;
            SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);

            HttpRequest.logout(activity);
            GoogleLoginFragment.signOutGoogle(activity);
            FacebookLoginFragment.logoutFacebook(activity, true);

            prefs.edit().putInt(activity.getString(R.string.key_current_user), -1).apply();
            boolean loginFromRegister = activity.getIntent().getBooleanExtra("guest_register_extra", false);
            Intent intent = new Intent(activity, PatientInformationActivity.class);
            intent.putExtra(getString(R.string.intent_new_patient), true);
            intent.putExtra("guest_register_extra", loginFromRegister);
            intent.putExtra(getString(R.string.gender), loginActivity.getIntent().getIntExtra(getString(R.string.gender), -1));
            intent.putExtra("insurance_required_extra",
                    loginActivity.getIntent().getBooleanExtra("insurance_required_extra", false));
            intent.putExtra("payment_card_required_extra",
                    loginActivity.getIntent().getBooleanExtra("payment_card_required_extra", false));

            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            loginActivity.startActivity(intent);
        }
    }

    /**
     * With a blank password, the session is kept or reset depending on whether the account name
     * changed, and any exception falls back to updateEncryptionKey. Otherwise the password is
     * checked against the stored hash, only when the account name matches the field. Valid with a
     * key: store the key encrypted with the password. Valid without a key: recover the stored key
     * and continue offline. Invalid with a key: reset the session and store a new hash and
     * encrypted key. Invalid without a key: re-enable the form.
     */
    public void setEncryptionKey(Context context, String loginKey) {

        String enteredPassword = passwordInput.getText().toString();
        // -1 is passed as the numeric argument of both logWarning calls.
        Integer logNeedFix = -1;

        // password blank - login without password
        if (enteredPassword.isEmpty()) {
            try {
                // keep the key if the username has not changed
                if (username.equals(emailInput.getText().toString())) {
                    // Same account as before: the session data is kept and only the key is
                    // updated.
                    StringUtils.updateEncryptionKey(context, loginKey);
                }
                // different user: reset the session
                else {
                    // A different account: the session is reset and the old encrypted key removed,
                    // so it cannot be recovered with the new account's password.
                    StringUtils.resetUserSession(context, loginKey);
                    preferences.edit()
                            .remove(context.getString(R.string.key_encryption)).apply();
                }
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(),
                        "caught exception while setting encryptionKey in LoginActivity: " + e.getMessage(), logNeedFix, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);

                StringUtils.updateEncryptionKey(context, loginKey);
            }
        } else {
            String preferencekey = preferences
                    .getString(context.getString(R.string.key_password), null);
            boolean validPassword = false;

            // test entered password if preferences has key
            if (preferencekey != null) {
                try {
                    // Verification needs both the same account name and a password matching the
                    // stored hash. A hashing exception leaves validPassword false.
                    validPassword = (username.equals(emailInput.getText().toString())
                            && StringUtils.PasswordHasher.verifyPassword(enteredPassword, preferencekey));
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    AppLogger.logWarning(context, e, getClass(),
                            "caught NoSuchAlgorithmException or InvalidKeySpecException at setEncryptionKey: " + e.getMessage(), logNeedFix, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
                }
            }

            // entered password valid and loginKey valid
            if (validPassword && loginKey != null) {
                StringUtils.updateEncryptionKey(context, loginKey);
                //store the key for future encryption key retrieval
                String newEncryptionKey = StringUtils.encryptString(enteredPassword, loginKey);
                preferences.edit().putString(context.getString(R.string.key_encryption),
                        newEncryptionKey).apply();

            } else if (validPassword) {
                String decryptionKey = preferences.getString(
                        context.getString(R.string.key_encryption), null);
                String currentEncryptionKey = StringUtils.decryptString(enteredPassword, decryptionKey);

                // the stored key could not be recovered
                if (currentEncryptionKey == null || currentEncryptionKey.isEmpty()) {
                    preferences.edit()
                            .remove(context.getString(R.string.key_encryption)).apply();
                    setFormEnabled(true);
                } else {
                    //Encryption key recovered from stored values
                    StringUtils.updateEncryptionKey(context, currentEncryptionKey);

                    // After recovery, a doctor continues with the stored user id and a patient
                    // continues through runMigrations. Other hosts only get the key set.
                    if(context instanceof LoginActivity) {
                        if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                            ((LoginActivity)context).onProgress(SessionState.getUserId(getActivity()));
                        } else {
                            ((LoginActivity)context).runMigrations();
                        }
                    }
                    AppLogger.logOutcome(context, "logged in offline", username, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information);
                }
            } else if (loginKey != null) {
                //new user or password change
                StringUtils.resetUserSession(context, loginKey);
                //hash the password and store
                StringUtils.PasswordHasher.storePassword(context, enteredPassword);
                //store the key for future encryption key retrieval
                String newEncryptionKey = StringUtils.encryptString(enteredPassword, loginKey);
                preferences.edit().putString(context.getString(R.string.key_encryption),
                        newEncryptionKey).apply();

            } else {
                //general error - show message
                setFormEnabled(true);
                // The error toast appears only when a password hash was stored. With none, the
                // form is simply re-enabled without a message.
                if (preferencekey != null) {
                    Toast.makeText(context, R.string.error_login, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Clears old errors, puts the given name in the email field and empties the password field.
     */
    public void fillCredentials(String username) {
        emailInput.setError(null);
        passwordInput.setError(null);
        emailInput.setText(username);
        passwordInput.setText("");
    }

    /**
     * Protected, so a subclass can change how the email field is prepared. onCreateView calls it
     * once, after the field's listeners are attached.
     */
    protected void initEmailInput() {
        UxCamTracker.occludeSensitiveView(getContext(), emailInput);
    }

    /**
     * Does nothing before onCreateView has created the view. The email field stays enabled while
     * the password field, buttons and links follow the flag.
     */
    public void setFormEnabled(boolean enabled) {
        if (rootView != null) {
            ProgressBar markerProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
            passwordInput.setEnabled(enabled);

            int visible = enabled ? View.VISIBLE : View.GONE;
            rootView.findViewById(R.id.sign_in_button).setVisibility(visible);
            rootView.findViewById(R.id.login_fb).setVisibility(visible);
            rootView.findViewById(R.id.login_google).setVisibility(visible);
            rootView.findViewById(R.id.login_or).setVisibility(visible);
            if (WelleLorApplication.isDermTech()) {
                rootView.findViewById(R.id.message_account_create).setVisibility(visible);
            } else {
                rootView.findViewById(R.id.register_link).setVisibility(visible);
            }
            updateFooter(visible);
            rootView.findViewById(R.id.forgot_password_button).setVisibility(visible);

            // start spinning the progress wheel
            if (markerProgress.getVisibility() == visible) {
                HttpRequest.setProgressVisible(markerProgress, !enabled);
            }
        }
    }

    /**
     * In builds where isDermTech() is false the footer is always hidden, whatever is passed in.
     * The version label is rewritten as "v" plus the version string on every call that has a
     * LoginActivity host.
     */
    public void updateFooter(int visible) {
        if(!WelleLorApplication.isDermTech())
            visible = View.GONE;

        if(getActivity() instanceof LoginActivity) {
            getActivity().findViewById(R.id.powered_by_layout).setVisibility(visible);
            final TextView versionTextView = getActivity().findViewById(R.id.text_version);
            String switchText = String.format("v%s", WelleLorApplication.getVersionString(getActivity(), false));
            versionTextView.setText(switchText);
        }
    }

    /**
     * A detached fragment gets the inflated view back with no fields or listeners set up. The
     * account name used for offline checks comes from the registration extra or from preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        FragmentActivity activity = getActivity();
        if ( activity == null) return rootView;
        preferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // used to compare with username address on encryption key retrieval
        if (activity.getIntent().hasExtra(activity.getString(R.string.login_from_register))) {
            username = activity.getIntent().getStringExtra(activity.getString(R.string.username));
        } else {
            username = preferences.getString(activity.getString(R.string.username), "");
        }

        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        //for getting rid of google and fb button when keyboard is on
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int savedScrollY;
            @Override
            public void onGlobalLayout() {
                if (getActivity() instanceof LoginActivity) {
                    final View testView = getActivity().findViewById(R.id.test_view);
                    int buttonsVisibility;
                    if ( (testView.getY() < screenHeight * 3/4.f && testView.getY() > 0) || (rootView.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE)) {
                        buttonsVisibility = View.GONE;
                    } else {
                        buttonsVisibility = View.VISIBLE;
                    }

                    if (rootView.findViewById(R.id.login_google).getVisibility() != buttonsVisibility) {
                        savedScrollY = scrollView.getScrollY();
                        rootView.findViewById(R.id.login_google).setVisibility(buttonsVisibility);
                        rootView.findViewById(R.id.login_fb).setVisibility(buttonsVisibility);
                        rootView.findViewById(R.id.login_or).setVisibility(buttonsVisibility);
                        if (WelleLorApplication.isDermTech()) {
                            rootView.findViewById(R.id.message_account_create).setVisibility(buttonsVisibility);
                        }
                        updateFooter(buttonsVisibility);
                    }
                    scrollView.scrollTo(0, savedScrollY);

                }
            }
        };
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> setSocialButtonsVisibility(v, hasFocus);

        emailInput = (EditText) rootView.findViewById(R.id.email);
        passwordInput = (EditText) rootView.findViewById(R.id.password);
        TextView registerLink = (TextView)rootView.findViewById(R.id.register_link);



        emailInput.setOnFocusChangeListener(focusChangeListener);
        emailInput.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        initEmailInput();



        passwordInput.setOnFocusChangeListener(focusChangeListener);
        // Gives the password field the default typeface instead of the one its password input type
        // would set.
        passwordInput.setTypeface(Typeface.DEFAULT);


        passwordInput.setOnEditorActionListener((view, i, keyEvent) ->  onPasswordEditorAction(view, i, keyEvent));

        // isDermTech() builds and secondary-theme builds start guest registration directly, and
        // the secondary theme also recolours the link. All other builds underline the link and
        // open the registration dialog.
        if (WelleLorApplication.isDermTech()) {
            registerLink.setOnClickListener(this::startGuestRegistration);
        } else if (WelleLorApplication.usesSecondaryTheme()) {
            registerLink.setTextColor(activity.getResources().getColor(R.color.app_color_secondary_border));
            registerLink.setOnClickListener(this::startGuestRegistration);
        } else {
            registerLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            registerLink.setOnClickListener(this::showRegistrationDialog);
        }

        updateFooter(View.VISIBLE);
        rootView.findViewById(R.id.forgot_password_button).setOnClickListener(this::showForgotPassword);
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(this::attemptLogin);

        // Set up the login form
        fillCredentials(username);

        // The social buttons are child fragments placed into the login_fb and login_google
        // containers through the activity's fragment manager. If a commit throws
        // IllegalStateException, for example after state is saved, the error is logged and that
        // container stays empty.
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fb, FacebookLoginFragment.newInstance(getString(R.string.login_text_social)))
                    .commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_google, GoogleLoginFragment.newInstance(getString(R.string.login_text_social)))
                    .commit();
        } catch (IllegalStateException e) {
            AppLogger.logWarning(getActivity(), e, this.getClass(), "caught IllegalStateException while replacing google login fragment and facebook login fragment: " + e.getMessage(), -1, "",AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }

        // Applies the flag recorded through setEnabled to the new views.
        setFormEnabled(enabled);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The view is already detached here, so the listener is removed from the window's observer.
        if (getActivity() != null && globalLayoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        super.onDestroyView();
    }

    /**
     * The screen is tagged only when the fullscreen view is absent or not visible, so a fullscreen
     * overlay is not reported as the login screen.
     */
    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        Activity activity = getActivity();
        if ( activity == null) return;
        View fullscreen = activity.findViewById(R.id.fragment_view_fullscreen);
        if (fullscreen != null && fullscreen.getVisibility() == View.VISIBLE) {
            return;
        }
        UxCamTracker.tagScreenName(activity, "Login", "credentials", "Account");
    }
}
