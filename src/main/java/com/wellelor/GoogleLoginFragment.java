/*
 * Signs a user in with a Google account and passes the result to LoginActivity. A button click
 * launches the sign-in intent. onActivityResult hands the result to handleSignInResult, which
 * stores the email and calls requestAccessToken, and the token callback calls startServerLogin to
 * build the login URL and run LoginActivity's pendingLoginTask. When a Google username was saved
 * before, onCreate calls requestAccessToken straight away without the button. Sign-in failures,
 * token failures and empty emails call signOutGoogle, and the host must be a LoginActivity because
 * startServerLogin casts it.
 */
package com.wellelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Google sign-in flow: the button starts the sign-in intent, the result gives an email,
 * AccountManager gives a token for it, and LoginActivity's pendingLoginTask logs in to the server.
 */
public class GoogleLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Placed into the with_google text in onCreateView. newInstance sets it before any view
     * exists.
     */
    private String promptText;
    /**
     * Comes from the sign-in result, or in onCreate from the saved Google username.
     * requestAccessToken builds its Account from this value.
     */
    private String email;
    /**
     * Set by the AccountManager callback. startServerLogin does nothing while this or email is
     * null.
     */
    private String accessToken;
    /**
     * Static, so one client is shared by all instances. onCreateView builds one only when none exists.
     * signOutGoogle may replace it.
     */
    private static GoogleApiClient apiClient;
    /**
     * The auto-managed client built by this fragment's onCreateView, released in onDestroyView.
     */
    private GoogleApiClient managedClient;

    /**
     * Request codes that tell the two results in onActivityResult apart.
     */
    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_AUTHENTICATE = 2;

    /**
     * The retained instance keeps email, accessToken and promptText across configuration changes,
     * and onCreate does not run again for it.
     */
    public static GoogleLoginFragment newInstance(String text) {
        GoogleLoginFragment fragment = new GoogleLoginFragment();
        fragment.setRetainInstance(true);
        fragment.setPromptText(text);
        return fragment;
    }

    /**
     * Needs email to be set. When the user must still grant access, the bundle holds an intent
     * instead of a token. That intent is launched with REQUEST_AUTHENTICATE, and onActivityResult calls this
     * method again on RESULT_OK.
     */
    private void requestAccessToken() {
        final Account account = new Account(email, "com.google");
        final String scope = "oauth2:https://www.googleapis.com/auth/plus.me";

        // The callback is delivered through the Handler passed last. That Handler is created on
        // the thread that calls this method.
        AccountManager accountManager = AccountManager.get(getActivity());

        accountManager.getAuthToken(account, scope, new Bundle(), getActivity(), new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult throws when the request is cancelled or the authenticator fails.
                    // All of these cases go to the catch below.
                    Bundle bundle = future.getResult();

                    Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);

                    if (launch != null) {
                        startActivityForResult(launch, REQUEST_AUTHENTICATE);
                    } else {
                        // This is the only path to startServerLogin, and it always runs with the
                        // token just received.
                        accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        startServerLogin();
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException | IllegalStateException ex) {
                    AppLogger.logWarning(getActivity(), ex, getClass(), "caught exception at getAccessToken in googleLoginFragment: " + ex.getLocalizedMessage(), -1, "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER);
                    // A failure clears the saved Google username through signOutGoogle, so onCreate will
                    // not retry automatically. Nothing is shown when the activity is gone.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                        signOutGoogle(getActivity());
                    }
                }
            }
        }, new android.os.Handler(new android.os.Handler.Callback() {
            public boolean handleMessage(android.os.Message msg) {
                AppLogger.logResult(getActivity(), "google login getToken callback message: " + msg.toString(), AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "success", AppLogger.Severity.information);
                return true;
            }
        }));
    }

    /**
     * Any failure here, whether from the sign-in task or from an empty email, ends in
     * signOutGoogle. Only a non-empty email moves on to the token request.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // This undoes the allowShortBreak(true) call that onClick makes before it launches the
            // sign-in intent.
            UxCamTracker.allowShortBreak(getContext(), false);
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // A null account is turned into a null email, so it takes the invalid-email branch
            // instead of throwing.
            email = account == null ? null : account.getEmail();

            AppLogger.logResult(getActivity(),
                    "google login: trying to login using google",
                    AppLogger.ActionType.login,
                    SyncedRecord.EntityType.OTHER,
                    -1, "", "none",
                    AppLogger.Severity.information
            );

            if (email == null || email.equals("")) {
                signOutGoogle(getActivity());
                String error = getString(R.string.error_invalid_email);
                AppLogger.logResult(getActivity(),
                        "google login: " + error,
                        AppLogger.ActionType.login,
                        SyncedRecord.EntityType.OTHER,
                        -1, "",
                        "failure",
                        AppLogger.Severity.warning
                );
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                requestAccessToken();
            }
        } catch (ApiException ex) {
            ex.printStackTrace();

            AppLogger.logWarning(getActivity(), ex, getClass(),
                    "Login using google was cancelled. " + ex.getStatusCode(),
                    -1, "",
                    AppLogger.ActionType.login,
                    SyncedRecord.EntityType.OTHER);
            signOutGoogle(getActivity());
        }
    }

    /**
     * Returns without doing anything when email, the token or the host activity is missing. The
     * URL has the form baseUrl + url_login_google + "?" + access_token key + "=" + token + "&" +
     * email key + "=" + encoded email + "&" + app key + "=" + userRole. Only the email is
     * URI-encoded.
     */
    private void startServerLogin() {
        if (email == null || accessToken == null) {
            return;
        }

        // The cast requires the host to be a LoginActivity, and any other host causes a
        // ClassCastException here.
        LoginActivity loginActivity = (LoginActivity) getActivity();
        if (loginActivity == null) {
            return;
        }

        String baseUrl = WelleLorApplication.baseUrl;

        String urlString = baseUrl + loginActivity.getString(R.string.url_login_google) +
                "?" + loginActivity.getString(R.string.access_token) + "=" + accessToken +
                "&" + loginActivity.getString(R.string.email) + "=" + Uri.encode(email) +
                "&" + loginActivity.getString(R.string.app) + "=" + LoginActivity.userRole;

        // A login starts only when no pendingLoginTask exists, so repeated token callbacks do not
        // start a second one. The email is saved so that onCreate can log in again automatically.
        if (loginActivity.pendingLoginTask == null) {
            loginActivity.fillLoginCredentials(email);
            SharedPreferences preferences = loginActivity.getSharedPreferences(
                    loginActivity.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE
            );
            preferences.edit().putString(loginActivity.getString(R.string.username_account_google), email).apply();
            SpotNavigator.trackSocialAuthSelected("Google");
            // The task is created as an inner class of the host's loginFragment. pendingLoginTask
            // is assigned before the task runs, and that is what the null check above depends on.
            loginActivity.pendingLoginTask = ((LoginActivity) getActivity()).loginFragment.new UserLoginTask(loginActivity, urlString, null, email,
                    "Google");
            HttpRequest.executeTask(loginActivity, loginActivity.pendingLoginTask);
        }
    }

    /**
     * The saved Google username is cleared first, which stops the automatic login in onCreate. If the
     * static client is connected, both calls run at once. Otherwise a new client replaces it and
     * the calls run once it connects. One callback logs the status of both.
     */
    public static void signOutGoogle(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(context.getString(R.string.username_account_google)).apply();

        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                AppLogger.logResult(context, "google logout status message: " + status.getStatusMessage(),
                        AppLogger.ActionType.login,
                        SyncedRecord.EntityType.OTHER,
                        -1, "", "none", AppLogger.Severity.information);
            }
        };

        // A client that exists but is not connected yet, including one that onCreateView built and
        // that is still connecting, is replaced by a new client.
        if (apiClient != null && apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(callback);
            Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(callback);
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // Once this replaces the static client, onDestroyView's identity check no longer
            // matches, so onDestroyView leaves this client in place.
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                // Both calls read the static field, so they use whatever client
                                // apiClient holds when the connection completes. An exception is
                                // logged and not rethrown.
                                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(callback);
                                Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(callback);
                            } catch (Exception ex) {
                                AppLogger.logWarning(context, ex, getClass(),
                                        "caught exception while logging out from google: " + ex.getLocalizedMessage(),
                                        -1, "",
                                        AppLogger.ActionType.login,
                                        SyncedRecord.EntityType.OTHER);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            AppLogger.logResult(context,
                                    "GoogleAPIClient connection failed with message: "
                                            + connectionResult.getErrorMessage(),
                                    AppLogger.ActionType.login,
                                    SyncedRecord.EntityType.OTHER,
                                    -1, "", "failure",
                                    AppLogger.Severity.warning);
                        }
                    })
                    .build();
            // connect returns at once. The sign-out calls run only in onConnected, and a failed
            // connection is only logged.
            apiClient.connect();
        }
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A REQUEST_SIGN_IN result is parsed whatever its resultCode, and handleSignInResult deals
        // with a failed task. A REQUEST_AUTHENTICATE result other than RESULT_OK is dropped, so no
        // login follows it.
        if (requestCode == REQUEST_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == REQUEST_AUTHENTICATE && resultCode == Activity.RESULT_OK) {
            requestAccessToken();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the host was started with guest_register_extra set to true, the saved username is
        // not read. email then stays null for a new fragment, and no automatic login starts.
        if (!getActivity().getIntent().getBooleanExtra("guest_register_extra", false)) {
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            email = preferences.getString(getString(R.string.username_account_google), null);
        }
        // A saved username starts the token request before any view exists and without the button
        // being pressed.
        if (email != null && !email.isEmpty()) {
            AppLogger.logInfo(getActivity(), "Google login: onCreate method called");
            requestAccessToken();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View googleLoginView = inflater.inflate(R.layout.fragment_login_google_dermtech, container, false);
        LinearLayout googleButton = (LinearLayout) googleLoginView.findViewById(R.id.signin_button_google);
        TextView textview = (TextView) googleLoginView.findViewById(R.id.textview_with_google);
        // String.format inserts promptText into the with_google resource string.
        textview.setText(String.format(getString(R.string.with_google), promptText));

        googleButton.setOnClickListener(this);

        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
            // A client is built only when Play services are available and no static client exists
            // yet. enableAutoManage ties its connection to the activity and reports failures to
            // this fragment's onConnectionFailed. A fragment that finds a client already set keeps
            // managedClient null, so its onDestroyView releases nothing.
            if (resultCode == ConnectionResult.SUCCESS && apiClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                apiClient = new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage(getActivity(), this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                managedClient = apiClient;
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from building the client is logged, and the view is
            // returned without a new client.
            AppLogger.logWarning(getActivity(), ex, getClass(),
                    "caught IllegalStateException while getting GoogleApiClient: " + ex.getLocalizedMessage(),
                    -1, "",
                    AppLogger.ActionType.none,
                    SyncedRecord.EntityType.OTHER
            );
        }

        return googleLoginView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the fragment that built the auto-managed client releases it. The static reference
        // is cleared only while it still points to that client, so a later onCreateView can build
        // a new one.
        if (managedClient != null) {
            managedClient.stopAutoManage(getActivity());
            if (apiClient == managedClient) {
                apiClient = null;
            }
            managedClient = null;
        }
    }

    @Override
    public void onClick(View v) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext());

        // Without Play services an error dialog is shown with request code 0, and no sign-in
        // starts.
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.showErrorDialogFragment(getActivity(), status, 0);
        } else {
            UxCamTracker.allowShortBreak(getContext(), true);
            // The sign-in intent is built from the shared static client.
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(intent, REQUEST_SIGN_IN);
        }
    }

    /**
     * Receives connection failures of the auto-managed client built in onCreateView, and only logs
     * them.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.logResult(getActivity(), "Connection failed while google login with result: " + connectionResult.toString(),
                AppLogger.ActionType.login,
                SyncedRecord.EntityType.OTHER,
                -1, "", "failure",
                AppLogger.Severity.warning);
    }
}
