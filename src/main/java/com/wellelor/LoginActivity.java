/*
 * Decides where the app goes at launch and handles the steps between sign-in and the home screen.
 * onCreate reads the stored and installed version codes and starts UpdateCheckTask. Either outcome
 * of that task, or dismissal of the update dialog it can open, leads to routeToStartScreen.
 * routeToStartScreen shows the guest-register, login or social fragment, or resumes a stored
 * session. onProgress picks a clinic or asks for one, onDone runs runMigrations, and launchHome
 * opens the home activity, saves the current version code and finishes. startVersion,
 * currentVersion and needsMigration, set in onCreate, gate the version-crossing cleanups in these
 * steps.
 */
package com.wellelor;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.facebook.CallbackManager;
import com.google.android.play.core.install.model.InstallStatus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class LoginActivity extends BaseActivity {

    /**
     * Process-wide SQLCipher handle exposed through the static setDatabase and getDatabase. It is
     * null until setDatabase runs.
     */
    private static SQLiteDatabase database;
    private static boolean skipUpdateCheck = false;
    /**
     * Compared with the parsed key_preference_security value in routeToStartScreen. Only NONE and
     * BIOMETRIC let a stored session id be read and resumed.
     */
    public static int SECURITY_NONE = 0;
    public static int SECURITY_PASSCODE = 1;
    public static int SECURITY_BIOMETRIC = 2;
    // role of the signed-in user, see getUserRole()
    protected static int userRole;
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. The answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );
    /**
     * Checked in onActivityResult so that a repeated result does not start a second login while
     * one is held here.
     */
    protected LoginFragment.UserLoginTask pendingLoginTask = null;
    public final LoginFragment loginFragment = new LoginFragment();
    /**
     * The same instance as loginFragment, not a separate fragment.
     */
    public final LoginFragment defaultLoginFragment = loginFragment;
    public final GuestRegisterFragment guestRegisterFragment = new GuestRegisterFragment();
    private SharedPreferences preferences;
    /**
     * startVersion is the version code saved by launchHome on an earlier run, or -1 when none is
     * stored. currentVersion is the installed code. Both stay 0 if the package lookup in onCreate
     * throws.
     */
    private int startVersion;
    private int currentVersion;

    private Fragment currentFragment;
    private CallbackManager callbackManager;
    private String username;

    /**
     * Builds the update prompt with a hidden grey progress bar as its view. The positive button
     * gets a null listener here and DialogShowListener rewires it once the dialog is shown. Any
     * dismissal, whether by Cancel, an outside touch or the end of the download, continues to
     * routeToStartScreen. The method always returns true.
     */
    private boolean showUpdateDialog(String url, String filename) {
        ProgressBar progressBar = new ProgressBar(this);
        final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        if (indeterminateDrawable != null) {
            indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
        }
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialogBuilder.setView(progressBar);

        dialogBuilder.setTitle(R.string.notification_update_title);
        dialogBuilder.setMessage(R.string.notification_update_description);
        AppLogger.logResult(this, "update dialog shown in login activity: '" + getString(R.string.notification_update_description) + "'", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.download, null);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                routeToStartScreen();
            }
        });

        dialog.setOnShowListener(new DialogShowListener(this, dialog, progressBar, url, filename));

        dialog.show();
        return true;
    }

    /**
     * Runs only for DermTech. Flags are keyed by class name and default to true. If this screen's
     * flag is still set but the dashboard's flag is already false, this screen is marked done
     * without showing anything. If both are still set, onHelpShown opens the landing fragment and
     * the flag here is left unchanged.
     */
    private void showHelpPrompts() {
        if (!WelleLorApplication.isDermTech()) return;
        SharedPreferences help_preferences = getSharedPreferences(getString(R.string.shared_preferences_help), Context.MODE_PRIVATE);
        boolean first_landing_show = help_preferences.getBoolean(PatientDashboardActivity.class.getName(), true);
        boolean show = help_preferences.getBoolean(this.getLocalClassName(), true);
        if (show && !first_landing_show) {
            help_preferences.edit().putBoolean(this.getLocalClassName(), false).apply();
        } else if (show) {
            onHelpShown();
        }
    }

    /**
     * Enqueues the APK into the app's external Downloads folder and registers a one-shot
     * completion receiver. The receiver must be registered before enqueue so that a fast
     * completion is not missed. On success it launches the installer and dismisses the dialog. On
     * failure it removes the download, dismisses the dialog and shows a connection error.
     */
    final void downloadUpdate(String url, String filename, Dialog dialog) {
        AppLogger.logRequestWithFlag(this, "downloading newer app version with filename: " + filename, "", url, AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "none", false);
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);

        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters on the first completion broadcast, so it handles one
                // event. The id is read from the intent, with -1 when the extra is missing.
                context.unregisterReceiver(this);
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // handle download complete
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downId));

                // An empty cursor, for example for an unknown id, skips both branches and leaves
                // the dialog locked.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloadStartTime = 0;
                        // No error, so launch the file.
                        Intent newIntent = new Intent();
                        newIntent.setAction(Intent.ACTION_VIEW);
                        // Hands the content URI from DownloadManager to the package installer. The
                        // read-grant flag lets the installer open it.
                        newIntent.setDataAndType(downloadManager.getUriForDownloadedFile(downId), "application/vnd.android.package-archive");
                        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(newIntent);
                        // Undoes the lock set by DownloadClickListener. The dismiss that follows
                        // fires the dialog's dismiss listener and so routes to the start screen.
                        dialog.setCancelable(true);
                        dialog.dismiss();
                    } else {
                        // On a failure the download is removed, the dialog is closed and a
                        // connection error is shown.
                        if (downloadStartTime > 0) {
                            downloadStartTime = 0;
                            downloadManager.remove(downId);
                            dialog.setCancelable(true);
                            dialog.dismiss();
                            AppLogger.logResult(context, "while downloading new apk got error: " + getString(R.string.error_connection), AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "-1", "failure", AppLogger.Severity.error);
                            Toast.makeText(context, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                c.close();

            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager.enqueue(request);
        // Set right after enqueue; the receiver above clears it once the download is handled.
        downloadStartTime = System.currentTimeMillis();
    }

    /**
     * Epoch milliseconds of the last enqueue, or 0 when no download is pending. It is read and
     * cleared by the completion receiver.
     */
    private long downloadStartTime;

    /**
     * Decides whether to offer a sideloaded update. The three fields are filled in onPreExecute
     * and used in onPostExecute.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
        private String pageUrl;
        private String downloadUrl;
        private String apkFileName;

        /**
         * Always returns false, so a run that is not cancelled ends in routeToStartScreen and the
         * update dialog stays unused.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                showUpdateDialog(downloadUrl, apkFileName);
            } else {
                routeToStartScreen();
            }
        }

        @Override
        public void onCancelled() {
            routeToStartScreen();
        }

        @Override
        protected void onPreExecute() {
            // Cancelling here, before the background step, means AsyncTask calls onCancelled
            // instead of onPostExecute. The start screen is therefore still reached.
            if (skipUpdateCheck || !HttpRequest.isSessionUsable(LoginActivity.this)) {
                cancel(true);
            }
            // Only a package name equal to app_sundoctors fills the URLs and the APK name. Every
            // other package cancels, even when the session check passed.
            if (getPackageName().equals(getString(R.string.app_sundoctors))) {
                pageUrl = getString(R.string.url_sundoctors);
                downloadUrl = getString(R.string.url_sundoctors);
                apkFileName = getString(R.string.apk_sundoctors);
            } else {
                cancel(true);
            }
        }

    }

    /**
     * Only role value 2 maps to DOCTOR. A value of 0, 1 or any other value yields PATIENT.
     */
    public static UserProfile.UserRole getUserRole() {
        if (userRole == 2) {
            return UserProfile.UserRole.DOCTOR;
        } else {
            return UserProfile.UserRole.PATIENT;
        }
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * True only when a stored version exists and the update moved from below the given version to
     * at or above it. For example, start 6100 and current 6302 crosses 6302. Start -1 (nothing
     * stored) or start 6302 does not.
     */
    private boolean crossesVersion(int version) {
        return startVersion > 0 && startVersion < version && currentVersion >= version;
    }

    /**
     * Passes true so the check does not launch the request again. A denial therefore ends there,
     * and a grant creates the channel.
     */
    private void onPermissionResult(Boolean answer_granted) {
        requestNotificationPermission(true);
    }

    private boolean needsMigration;

    /**
     * Seeds or applies the app language. The preference is a string index into
     * preference_language_codes, with -1 meaning unset. On first run the device language is looked
     * up: with codes {"en","de"} and device "de", "1" is stored. The locale is applied only on
     * later runs through the else branch. Integer.parseInt throws if the stored value is not
     * numeric.
     */
    private void applyLanguagePreference() {
        String language = java.util.Locale.getDefault().getLanguage();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int preference = Integer.parseInt(prefs.getString(getString(R.string.key_preference_language), "-1"));
        if (preference < 0) {
            String[] array = getResources().getStringArray(R.array.preference_language_codes);
            for (int i = 0; i < array.length; ++i) {
                if (language.equals(array[i])) {
                    String val_str = String.valueOf(i);
                    prefs.edit().putString(getString(R.string.key_preference_language), val_str).apply();
                    return;
                }
            }
            // With no matching code, index 0 is stored, and the locale is again not changed on
            // this run.
            prefs.edit().putString(getString(R.string.key_preference_language), "0").apply();
        } else {
            String[] array = getResources().getStringArray(R.array.preference_language_codes);
            // The stored index must be within the array; a larger value throws
            // ArrayIndexOutOfBoundsException.
            String code = array[preference];
            SettingsActivity.setLocale(this, code);
        }
    }

    public static void setUserRole(int role) {
        userRole = role;
    }

    public static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Chooses the first login screen. It must run after onCreate has set preferences, startVersion
     * and currentVersion. Intent extras only add a toast or a message dialog, and the fragment is
     * still chosen below.
     */
    private void routeToStartScreen() {
        boolean needsCheck = false;
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String securityLevel = p.getString(getString(R.string.key_preference_security), getString(R.string.default_value));
        int security = Integer.parseInt(securityLevel);
        String sessionId = null;
        long sessionExpiry = -1;
        // For PASSCODE, sessionId stays null, so the stored-session branch below never applies and
        // the login form is shown.
        if (security == SECURITY_NONE || security == SECURITY_BIOMETRIC) {
            sessionId = preferences.getString(getString(R.string.key_sessionid), null);
            sessionExpiry = preferences.getLong(getString(R.string.key_sessionid_expiry), -1);
        }
        if (getIntent().getBooleanExtra(getString(R.string.intent_new_doctor), false)) {
            // newly activated user from the account activation panel, we need to show the message and the login fragments
            Toast.makeText(this, R.string.message_activation, Toast.LENGTH_LONG).show();
        } else if (getIntent().getStringExtra(getString(R.string.intent_new_patient)) != null) {
            Toast.makeText(this, R.string.registered, Toast.LENGTH_SHORT).show();
        } else if (getIntent().getStringExtra(getString(R.string.intent_login_mesage)) != null) {
            buildMessageDialog(getIntent().getStringExtra(getString(R.string.intent_login_mesage)), "");
        }

        username = preferences.getString(getString(R.string.username), "");
        boolean isUsernameSet = username != null && !username.isEmpty();

        // Crossing version code 6453 wipes the doctor and patient caches. needsCheck then blocks
        // resuming the stored session on this launch.
        boolean shouldDeleteDoctorCache = startVersion > 0 && startVersion < 6453 && currentVersion >= 6453;
        if (shouldDeleteDoctorCache) {
            needsCheck = true;
            DoctorDatabase.deleteDoctorDatabase(this);
            PatientDatabaseHandler.clearDatabase(this);
        }
        // Order of precedence: guest registration extra, then return from registration, then a
        // valid unexpired session, then the social or password login.
        if (getIntent().getBooleanExtra("guest_register_extra", false)) {
            showFragment(guestRegisterFragment);
        } else if (getIntent().hasExtra(getString(R.string.login_from_register))) {
            showFragment(loginFragment);
        } else if (isUsernameSet && sessionId != null && !DateFormatter.isPast(sessionExpiry) && !needsCheck) {
            showFragment(loginFragment);
            // When a request can be sent, the form is disabled and GroupSyncTask resumes the
            // session. Otherwise the form is simply shown.
            if (HttpRequest.canSendRequestFlagged(this, false)) {
                AppLogger.logOutcome(this, "User already logged in", username, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information);
                loginFragment.setEnabled(false);
                HttpRequest.executeTask(this, new GroupSyncTask(this, username));
            }
        } else {
            // A missing AuthSource counts as "Password". Only Google or Facebook with a stored
            // username on DermTech opens the social login fragment.
            String authSource = preferences.getString("AuthSource", "Password");
            boolean social = authSource != null && (authSource.equals("Google") || authSource.equals("Facebook"));
            if (WelleLorApplication.isDermTech() && isUsernameSet && social) {
                showFragment(new LoginSocialFragment(username, authSource));
            } else {
                showFragment(loginFragment);
            }
        }
    }

    /**
     * On Android 13 and later, POST_NOTIFICATIONS must be granted before the channel is created.
     * The is_answer flag stops the permission callback from relaunching the request, so a denial
     * does not loop. Older versions create the channel directly.
     */
    private void requestNotificationPermission(boolean is_answer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
            if (res != PackageManager.PERMISSION_GRANTED) {
                if (!is_answer) permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            } else {
                SNSFirebaseMessagingService.createNotificationChannel(this);
            }
        } else {
            SNSFirebaseMessagingService.createNotificationChannel(this);
        }
    }

    /**
     * A LoginFragment is handled by enabling or disabling its form, and progressText is ignored.
     * Any other non-null fragment gets the overlay from showFragmentProgress.
     */
    public void setLoadingState(String progressText, boolean loading) {
        if (currentFragment instanceof LoginFragment) {
            ((LoginFragment) currentFragment).setFormEnabled(!loading);
        } else if (currentFragment != null) {
            showFragmentProgress(currentFragment, progressText, loading);
        }
    }

    public void setLoading(boolean loading) {
        setLoadingState(null, loading);
    }

    @Override
    public void onHelpShown() {
        if (!WelleLorApplication.isDermTech()) return;
        showFragmentWithBackStack(LandingFragment.newInstance(), R.id.fragment_view_fullscreen, true);
    }

    @Override
    public void onResult(boolean success, PrescriptionSettings p) {
        // The activity-level progress view is hidden only on success; on failure it is left as is.
        View progressView = findViewById(R.id.progressBar);
        if (success && progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        super.onResult(success, p);
    }

    @Override
    protected void onPreResume() {
        super.onPreResume();
        // Coming back while a questionnaire fragment is current refreshes loginFragment's data
        // instead of that fragment.
        if (currentFragment instanceof QuestionnaireBaseFragment) {
            loginFragment.onDataRefresh();
        }
    }

    /**
     * Picks the clinic for the given user. With one clinic its id is used; with several, the
     * doctor's saved selection is used. When the clinic can be saved without asking, a
     * ClinicSaveTask is created and the method returns. Otherwise the selection dialog is shown.
     * With no clinics or no stored doctor, the user is logged out of the server, Google and
     * Facebook.
     */
    @Override
    public void onProgress(int userSsid) {
        ClinicDao db = new ClinicDao(this);
        ArrayList<PrescriptionSettings> clinics = db.getClinicsForUser(userSsid);
        DoctorDatabase accountStore = new DoctorDatabase(this);
        Doctor doctor = accountStore.getDoctor(userSsid);
        if (clinics.size() > 0 && doctor != null) {
            int selected_id;
            if (clinics.size() == 1) {
                PrescriptionSettings p = clinics.get(0);
                selected_id = p.getClinicId();
            } else {
                selected_id = doctor.getSelectedClinicId();
            }
            boolean always_use_same = doctor.isAlwaysUseSameClinic();
            // on migration pick the clinic with the earliest date and move the projects there
            if (needsMigration && clinics.size() > 1) {
                Date early_clinic = null;
                for (PrescriptionSettings p : clinics) {
                    // The string returned by getPhone() is parsed as a UTC timestamp after
                    // "+00:00" is rewritten to "Z". Entries that fail to parse are skipped, and if
                    // none parse, selected_id keeps the doctor's saved choice.
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsedDate = null;
                    try {
                        parsedDate = parser.parse(p.getPhone().replace("+00:00", "Z"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (parsedDate != null) {
                        // A strictly earlier date replaces the current pick, so on equal dates the
                        // first clinic in the list wins.
                        if (early_clinic == null || early_clinic.compareTo(parsedDate) > 0) {
                            early_clinic = parsedDate;
                            selected_id = p.getClinicId();
                        }
                    }
                }
                // The chosen clinic is stored for the account and in preferences, and groups are
                // refreshed, before the save below runs.
                SyncDatabaseHandler store = SyncDatabaseHandler.getInstance(this);
                store.assignAccountId(this, userSsid, selected_id);
                SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                preferences.edit().putInt(getString(R.string.selected_clinic_id), selected_id).apply();
                PatientDatabaseHandler groupLookup = new PatientDatabaseHandler(this);
                HttpRequest.executeTask(this, groupLookup.new GroupRefreshTask());
                // mark the patient list for reload with the new selected clinic
                preferences.edit().putBoolean(getString(R.string.key_patient_list_invalid), true).apply();
            }
            AppLogger.logInfo(this, "Checking clinic selection. SelectedClinicId: " + selected_id + ", alwaysUseSame: " + always_use_same + ", userSsid: " + userSsid);
            // The clinic is saved without asking when the doctor always uses a positive saved id,
            // when there is a single clinic, or during migration. The fetched clinic must match
            // selected_id; otherwise the user is asked.
            if ((selected_id > 0 && always_use_same) || clinics.size() == 1 || needsMigration) {
                PrescriptionSettings clinic = new ClinicDao(this).getClinic(userSsid, selected_id);
                if (clinic != null && clinic.getClinicId() == selected_id) {
                    new ClinicSaveTask(LoginActivity.this, LoginActivity.this, clinic, userSsid, true, needsMigration);
                    return;
                }
            }
            // pick a clinic if there is not one selected already
            showClinicSelection(userSsid);
        } else {
            HttpRequest.logout(this);
            GoogleLoginFragment.signOutGoogle(this);
            FacebookLoginFragment.logoutFacebook(this, true);
        }
    }

    @Override
    public void onSelectionCancelled() {
        // Dismisses any open selection dialog, then re-enables the login form so the user can try
        // again.
        onCancel();
        if (currentFragment instanceof LoginFragment) {
            ((LoginFragment) currentFragment).setFormEnabled(true);
        }
    }

    /**
     * Runs the data migrations due for the version step between startVersion and currentVersion.
     * The first two blocks start asynchronous tasks and set migrationStarted. The 6302 and 6030
     * blocks reset stored timestamps to DateFormatter.isoTimestamp(1) and do not set the flag, so
     * they still lead to launchHome.
     */
    public void runMigrations() {
        // Data Migration
        boolean migrationStarted = false;
        // The permission and image migrations apply only to doctors crossing version code 20. The
        // image task can also start again in the block below when 27 is crossed.
        if (getUserRole() == UserProfile.UserRole.DOCTOR && startVersion > 0 && startVersion < 20 && currentVersion >= 20) {
            PermissionDatabase permissionsSchema = PermissionDatabase.getInstance(this);
            permissionsSchema.new MigrationForPatientPermissionsTask(this).execute();
            GalleryImageDatabaseHandler handler = GalleryImageDatabaseHandler.getInstance(this);
            handler.new MigrationForImagesTask(this).execute();
            migrationStarted = true;
        }
        if (startVersion > 0 && startVersion < 27 && currentVersion >= 27) {
            GalleryImageDatabaseHandler handler = GalleryImageDatabaseHandler.getInstance(this);
            handler.new MigrationForImagesTask(this).execute();
            migrationStarted = true;
        }
        if (crossesVersion(6302)) {
            new PatientDatabaseHandler(this).updateColumnValue(getString(R.string.last_date_fbi), DateFormatter.isoTimestamp(1));
            new PatientDatabaseHandler(this).updateColumnValue(getString(R.string.last_date), DateFormatter.isoTimestamp(1));
            preferences.edit().putString(getString(R.string.key_last_date_quicksnap), DateFormatter.isoTimestamp(1)).apply();
        }
        if (crossesVersion(6030)) {
            NewsDatabaseHelper.deleteNewsDatabase(this);
            preferences.edit().putString(getString(R.string.key_last_date_news), DateFormatter.isoTimestamp(1)).apply();
        }
        // redirect only when no migration task was started
        if (!migrationStarted) {
            launchHome();
        }
    }

    @Override
    public void onCancel() {
        ClinicSelectionDialog dialog = (ClinicSelectionDialog) getSupportFragmentManager().findFragmentByTag("Clinic Selection Fragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook CallbackManager, whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 1 starts a password login with the returned email and URL.
        // This happens only if no login task is already pending.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String userAddress = data.getStringExtra(getString(R.string.email));
            String loginUrl = data.getStringExtra(getString(R.string.url));
            if (pendingLoginTask == null) {
                pendingLoginTask = loginFragment.new UserLoginTask(this, loginUrl, null, userAddress, "Password");
                HttpRequest.executeTask(this, pendingLoginTask);
            }
        } else if (requestCode == 906 && data != null) {
            // return from policy management
            Intent intent = new Intent(this, LocationSelectionActivity.class);
            intent.putExtra(getString(R.string.intent_show_alert), true);
            intent.putExtra(getString(R.string.policy_state), data.getStringExtra(getString(R.string.policy_state)));
            // Missing coordinates are passed on as 0.0.
            intent.putExtra(getString(R.string.policy_longitude), data.getDoubleExtra(getString(R.string.policy_longitude), 0.0));
            intent.putExtra(getString(R.string.policy_latitude), data.getDoubleExtra(getString(R.string.policy_latitude), 0.0));
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The steps run in order: language, Facebook callbacks, preferences and version codes, then
     * either the new-user shortcut or the update check and layout. The preferences must be loaded
     * before UpdateCheckTask, because its callbacks reach routeToStartScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or a missing extra counts as a new session, so UXCam tracking starts
        // unless the caller passes false.
        boolean isNewSession = getIntent() == null || getIntent().getBooleanExtra(getString(R.string.intent_new_session), true);
        AppLogger.logInfo(this, String.format("UXCam isNewSession: %s", isNewSession));

        if (isNewSession) {
            UxCamTracker.startTracking(this);
        }

        applyLanguagePreference();
        callbackManager = CallbackManager.Factory.create();
        preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            startVersion = preferences.getInt(getString(R.string.key_version), -1);
            currentVersion = info.versionCode;
            // True only for an upgrade from a stored code of 2035 or lower to one above it. For
            // example, 2000 to 2100 gives true, while a fresh install (-1) gives false.
            needsMigration = startVersion > 0 && startVersion <= 2035 && currentVersion > 2035;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A new DermTech or skin-app user skips login and the update check and goes straight home.
        if (WelleLorApplication.isDermTechOrSkinApp() && getIntent().getBooleanExtra(getString(R.string.intent_new_user), false)) {
            launchHome();
            return;
        }
        // Runs on the thread pool so that it is not queued behind other AsyncTasks on the serial
        // executor.
        new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        if (!WelleLorApplication.isDermTechOrSkinApp()) {
            // Only non-DermTech and non-skin builds set this window background resource.
            getWindow().setBackgroundDrawableResource(2131230864);
        }
        setContentView(R.layout.activity_login);
        requestNotificationPermission(false);
        showHelpPrompts();
    }

    /**
     * On every resume, asks Play Core whether an in-app update has finished downloading. If so, it
     * completes the install and tells the user. Any other install status is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(LoginActivity.this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new com.google.android.gms.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                    @Override
                    public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo result) {

                        if (result.installStatus() == InstallStatus.DOWNLOADED) {
                            appUpdateManager.completeUpdate();
                            Toast.makeText(LoginActivity.this, getString(R.string.update_intalling), Toast.LENGTH_SHORT).show();
                            AppLogger.logInfo(LoginActivity.this, "Installing downloaded update after app restarted");
                        }
                    }
                });
    }

    @Override
    public void onDone() {

        // Preferences are fetched only when a session is usable. Clinic tracking and migrations
        // run regardless.
        if (HttpRequest.isSessionUsable(this)) {
            HttpRequest.executeTask(this, new UserPreferencesTask(this, getString(R.string.key_show_smart_snap_popup)));
        }
        SpotNavigator.trackClinicSelected(true, ClinicSelectionDialog.getSelectedClinicId(this, SessionState.getUserId(this)));

        runMigrations();
    }

    /**
     * Opens the home activity and finishes this one. DermTech and skin apps always go to the
     * dashboard. Other apps go to the guide when no version was stored, so on a first run.
     * Otherwise they go to the wound list for patients or the patient list for doctors.
     */
    public void launchHome() {
        try {
            if (SessionState.getUser(this).hasTempPassword()) {
                // The temp-password check only logs. An exception from SessionState is logged and
                // does not stop the launch.
                AppLogger.logResult(this, "redirecting using temp password", AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);
            }
        } catch (Exception e) {
            AppLogger.logWarning(this, e, getClass(), "caught exception at redirect function in LoginActivity: " + e.getMessage(), -1, "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER);
        }

        // open the app
        // For non-derm (SNS) projects if its the first time opening app, then show Guide activity
        Class target = WelleLorApplication.isDermTechOrSkinApp() ? PatientDashboardActivity.class : (startVersion == -1 ? GuideActivity.class : (getUserRole() == UserProfile.UserRole.PATIENT ? WoundListActivity.class : (getUserRole() == UserProfile.UserRole.DOCTOR ? PatientListActivity.class : null)));
        final Intent launchIntent = new Intent(LoginActivity.this, target);
        launchIntent.putExtra(getString(R.string.from_activity), LoginActivity.class.getSimpleName());
        // A deep-link URI takes priority, and only its page parameter is read, so "appointments"
        // selects fragment 4. Without a URI, all original extras are copied. With neither,
        // appLaunched marks a plain launch.
        if (getIntent().getData() != null) {
            try {
                Uri uri = getIntent().getData();
                AppLogger.logSuccess(this, "app opened from web using URI: " + uri.toString(), AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, -1, "-1");
                if (WelleLorApplication.isDermTech()) {

                    String pageStr = uri.getQueryParameter(getString(R.string.url_open_app_parameter_page));
                    if (pageStr != null && pageStr.equals(getString(R.string.appointments))) {
                        launchIntent.putExtra("fragment_extra", 4);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(this, e, getClass(), "Exception intent " + e.getMessage(), username, AppLogger.ActionType.read, "", getIntent().getData().toString());
            }
        } else if (getIntent().getExtras() != null) {
            launchIntent.putExtras(getIntent().getExtras());
        } else {
            launchIntent.putExtra("appLaunched", true);
        }
        launchIntent.putExtra(getString(R.string.intent_root_activity), true);
        // The alert flag is added only while the login form is enabled.
        if (loginFragment instanceof LoginFragment && loginFragment.getEnabled()) {
            launchIntent.putExtra(getString(R.string.intent_show_alert), true);
        }
        // Saving the current version code makes it the startVersion of the next launch, so each
        // version-crossing check fires once.
        preferences.edit().putInt(getString(R.string.key_version), currentVersion).apply();
        startActivity(launchIntent);
        finish();
    }

    /**
     * Sets the key through the login fragment when it is current; otherwise it goes to StringUtils
     * directly.
     */
    public void updateEncryptionKey(String loginKey) {
        if (currentFragment instanceof LoginFragment) {
            ((LoginFragment) currentFragment).setEncryptionKey(this, loginKey);
        } else {
            StringUtils.updateEncryptionKey(this, loginKey);
        }
    }

    /**
     * Records the fragment as current before the transaction, so that setLoadingState and the
     * other checks see it at once. commitAllowingStateLoss lets this run from async callbacks
     * after state was saved, at the cost of losing the change if the activity is restored.
     */
    public void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, currentFragment)
                .commitAllowingStateLoss();
    }

    public void showLoginFragment(View view) {
        showFragment(loginFragment);
    }

    public void fillLoginCredentials(String email) {
        if (currentFragment instanceof LoginFragment) {
            ((LoginFragment) currentFragment).fillCredentials(email);
        }
    }

    /**
     * Does nothing when the fragment has no view yet or its layout lacks progress_view. Showing
     * the overlay also starts the progress bar with the given text.
     */
    public void showFragmentProgress(Fragment fragment, String progressText, boolean show) {
        View view = fragment.getView();
        if (view == null) return;
        View progressView = view.findViewById(R.id.progress_view);
        if (progressView == null) return;
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            HttpRequest.showProgress(progressView.findViewById(R.id.progressBar), true, progressText);
        } else if (!show) {
            progressView.setVisibility(View.GONE);
        }
    }


}
