/*
 * Signs the user in with a Google account and hands the account's email and an OAuth token to the
 * hosting LoginActivity's login task. Control runs from the button click to the sign-in intent,
 * back through onActivityResult to handleSignInResult, then to getAccessToken, whose
 * AccountManager callback either launches a consent screen (which returns and retries) or stores
 * the token and calls login. onCreate enters the same path directly when an email was saved by an
 * earlier login. The static mGoogleApiClient is shared by all instances and by the static logout,
 * while managedClient marks the client this instance itself auto-manages, so only that one is
 * released when the view is destroyed.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Serves as the connection-failure listener of the client it auto-manages and as the click
 * listener of the sign-in button.
 */
public class LoginGoogleFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell a sign-in result apart from the result of an
     * account consent screen.
     */
    private static final int RC_SIGN_IN = 1;
    private static final int REQUEST_AUTHORIZATION = 2;

    /**
     * Static so that logout, which has no fragment instance, can sign out through the same client;
     * null when no client exists.
     */
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Set only when this instance built the shared client itself, so onDestroyView never stops
     * auto-management of a client another instance owns.
     */
    private GoogleApiClient managedClient;

    /**
     * email comes from saved preferences or the signed-in account; token is filled by the
     * AccountManager callback; login does nothing unless both are non-null.
     */
    private String email, token;
    /**
     * Fills the placeholder of the with_google format string in onCreateView, so it must be set
     * before the view is created, as newInstance does.
     */
    private String actionText;

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public static LoginGoogleFragment newInstance(String actionText) {
        LoginGoogleFragment fragment = new LoginGoogleFragment();
        // Retaining the instance keeps email, token, actionText and managedClient across
        // configuration changes instead of rebuilding the fragment.
        fragment.setRetainInstance(true);
        fragment.setActionText(actionText);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity was started for guest registration the saved account is ignored, so no
        // automatic token request happens.
        if (!getActivity().getIntent().getBooleanExtra("guest_register_extra", false)) {

            email = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).getString(getString(R.string.username_account_google), null);
        }
        // Only a non-empty saved email starts the token request without a tap; on a first login
        // email is still null here.
        if (email != null && !email.isEmpty()) {
            ParseUtils.log(getActivity(), "Google login: onCreate method called");
            getAccessToken();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_google_dermtech, container, false);

        LinearLayout loginButton = (LinearLayout) v.findViewById(R.id.signin_button_google);
        TextView text = (TextView) v.findViewById(R.id.textview_with_google);
        String str = String.format(getString(R.string.with_google), actionText);
        text.setText(str);

        loginButton.setOnClickListener(this);

        try {
            // The client is built only when Play services are usable and no shared client exists
            // yet; a second instance reuses the first one's client and leaves its own
            // managedClient null.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
            if (status == ConnectionResult.SUCCESS) {
                if (mGoogleApiClient == null) {
                    // Sign-in options requesting the user's email address.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();

                    //Build the GoogleApiClient with access to basic profile:
                    mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                            .enableAutoManage(this.getActivity(), this)//with connection failure handler
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    // Recording ownership here is what lets onDestroyView stop auto-management of
                    // exactly the client this instance registered with the activity.
                    managedClient = mGoogleApiClient;
                }
            }
        }
        catch (IllegalStateException e) {
            // If building the auto-managed client fails, the error is logged and the view is still
            // returned; onClick then falls back to a GoogleSignIn client.
            final String msg = "caught IllegalStateException while getting GoogleApiClient: " + e.getLocalizedMessage();
            ParseUtils.log(getActivity(), e, getClass(), msg, -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping auto-management frees the activity's slot, so a later onCreateView can build a
        // new auto-managed client.
        if (managedClient != null) {
            managedClient.stopAutoManage(getActivity());
            // The static field is cleared only if it still holds this client, because logout may
            // already have replaced it with a client of its own.
            if (mGoogleApiClient == managedClient) {
                mGoogleApiClient = null;
            }
            managedClient = null;
        }
    }

    @Override
    public void onClick(View v) {
        GoogleApiAvailability gApiAvail = GoogleApiAvailability.getInstance();
        int status = gApiAvail.isGooglePlayServicesAvailable(getContext());
        if (status == ConnectionResult.SUCCESS) {
            // With a shared client the intent comes from the GoogleSignInApi; without one, a
            // GoogleSignIn client with the same email-requesting options produces it, so the flow
            // does not depend on the client having been built.
            Intent signInIntent = mGoogleApiClient != null
                    ? Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                    : GoogleSignIn.getClient(getActivity(), new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build()).getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            // Request code 0 is passed, so the error dialog's own result is not handled by
            // onActivityResult.
            gApiAvail.showErrorDialogFragment(getActivity(), status, 0);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        final String msg = "Connection failed while google login with result: " + connectionResult.toString();
        ParseUtils.log(getActivity(), msg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.warning);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The intent is parsed even when sign-in was cancelled; a failure then surfaces as an
            // ApiException inside handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            // Only a granted consent retries the token request; a declined one leaves the user on
            // the login screen without further action.
            if (resultCode == Activity.RESULT_OK) {
                getAccessToken();
            }
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException for cancelled or failed sign-in, which routes those
            // cases to the catch block below.
            GoogleSignInAccount acct = task.getResult(ApiException.class);
            email = acct != null ? acct.getEmail() : null;
            final String loginMsg = "google login: trying to login using google";
            ParseUtils.log(getActivity(), loginMsg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "none", ParseUtils.Level.information);
            // An account without an email cannot be used for the token request, so the saved email
            // is cleared and the Google session ended before the error toast.
            if (email == null || email.equals("")) {
                //Empty email
                logout(getActivity());
                final String msg = getString(R.string.error_invalid_email);
                ParseUtils.log(getActivity(), "google login: " + msg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.warning);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                getAccessToken();
            }

        } catch (ApiException e) {
            //Failed result
            e.printStackTrace();
            final String msg = "Login using google was cancelled. " + e.getStatusCode();
            ParseUtils.log(getActivity(), e, getClass(), msg, -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
            // Logging out after a failed sign-in clears any saved email, so onCreate will not
            // retry it automatically next time.
            logout(getActivity());
        }
    }

    private void getAccessToken() {
        //Getting the accessToken using com.google account
        final Account account = new Account(email, "com.google");
        // Requests an OAuth token for the Google account with this email; the callback below
        // either receives an intent that must be shown first or the token itself.
        AccountManager.get(getActivity()).getAuthToken(account, "oauth2:https://www.googleapis.com/auth/plus.me", new Bundle(), this.getActivity(), new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> result) {
                try {
                    Bundle bundle = result.getResult();
                    // A KEY_INTENT entry means the account needs user consent; launching it with
                    // REQUEST_AUTHORIZATION brings control back to onActivityResult, which calls
                    // this method again.
                    Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                    if (launch != null) {
                        startActivityForResult(launch, REQUEST_AUTHORIZATION);
                    } else {
                        token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        login();
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException | IllegalStateException e) {
                    final String msg = "caught exception at getAccessToken in googleLoginFragment: " + e.getLocalizedMessage();
                    ParseUtils.log(getActivity(), e, getClass(), msg, -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
                    // The fragment may be detached by the time the callback runs; then neither the
                    // toast nor logout happens.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                        logout(getActivity());
                    }
                }
            }
        }, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final String msgstr = "google login getToken callback message: " + msg.toString();
                ParseUtils.log(getActivity(), msgstr, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "-1", "success", ParseUtils.Level.information);
                return true;
            }
        }));
    }

    private void login() {
        if (email != null && token != null) {
            // The host must be a LoginActivity; if the fragment is no longer attached, the login
            // is silently skipped.
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity == null) {
                return;
            }
            String urlLogin = WelleLorApplication.BASE_URL + activity.getString(R.string.url_login_google);
            // Token and role are appended as query parameters exactly as they are; the email is
            // URL-encoded.
            urlLogin += "?" + activity.getString(R.string.access_token) + "=" + token;
            urlLogin += "&" + activity.getString(R.string.email) + "=" + android.net.Uri.encode(email);
            urlLogin += "&" + activity.getString(R.string.app) + "=" + LoginActivity.role;
            // Only one login request runs at a time: a token arriving while a task is set is
            // dropped, and the email is neither saved nor sent.
            if (activity.mAuthTask == null){
                activity.setLogin(email);
                // Saving the email here is what lets onCreate restart the token request
                // automatically on the next launch.
                activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                        .putString(activity.getString(R.string.username_account_google), email).apply();
                activity.mAuthTask = ((LoginActivity)getActivity()).loginFragment.new UserLoginTask(activity, urlLogin, null, email, MixpanelUtil.AUTH_SOURCE_GOOGLE);
                HttpRequest.connectServer(activity, activity.mAuthTask);
            }
        }
    }


    /**
     * logout - Signing out from google
     */
    public static void logout(final Context context) {

        // The saved email is removed first, so automatic login stays off even if signing out from
        // Google later fails.
        context
                .getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .remove(context.getString(R.string.username_account_google)).apply();

        // One callback logs the status of both the sign-out and the access revocation.
        final ResultCallback<Status> signOutCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull final Status status) {
                final String msg = "google logout status message: " + status.getStatusMessage();
                ParseUtils.log(context, msg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "none", ParseUtils.Level.information);
            }
        };

        // A connected shared client is used directly; otherwise a temporary client is built and
        // connected, and the sign-out runs once it connects.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(signOutCallback);
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(signOutCallback);
        } else {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            try {
                                // Keeping the client in a local variable ensures the one
                                // disconnected below is the one used here, even if the static
                                // field is reassigned meanwhile.
                                final GoogleApiClient client = mGoogleApiClient;
                                Auth.GoogleSignInApi.signOut(client).setResultCallback(signOutCallback);
                                Auth.GoogleSignInApi.revokeAccess(client).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(@NonNull final Status status) {
                                        signOutCallback.onResult(status);
                                        // The client is disconnected only after revocation reports
                                        // back, and the static field is cleared only if nothing
                                        // replaced it in between.
                                        client.disconnect();
                                        if (mGoogleApiClient == client) {
                                            mGoogleApiClient = null;
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                final String msg = "caught exception while logging out from google: " + e.getLocalizedMessage();
                                ParseUtils.log(context, e, this.getClass(), msg, -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        // A failed connection is only logged; no sign-out or revocation happens in
                        // that case.
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            final String msg = "GoogleAPIClient connection failed with message: " + connectionResult.getErrorMessage();
                            ParseUtils.log(context, msg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.warning);
                        }
                    })
                    .build();
            mGoogleApiClient.connect();
        }

    }
}
