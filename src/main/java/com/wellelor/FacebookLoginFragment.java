/*
 * Signs a user in through the Facebook SDK and hands the resulting token and profile email to the
 * host activity's login task. There are two ways in: onCreate reuses an unexpired current token
 * after a 100 ms delay, and a button click starts logInWithReadPermissions, whose onSuccess stores
 * the new token. Both paths call requestProfile, which asks the Graph API for the email field and
 * on success calls submitLoginToServer to build the login URL and start UserLoginTask. The
 * accessToken and email fields are shared state between these steps. The static logoutFacebook is
 * also called by the drawer's logout button in MenuHandler.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Drives the Facebook login button and passes the token and email on to LoginActivity's login
 * task. Registering the callback and submitting the login both require that getActivity() is a
 * LoginActivity; with any other host, nothing reaches the server.
 */
public class FacebookLoginFragment extends Fragment {
    /**
     * Left null when the host is not a LoginActivity; onActivityResult then forwards nothing.
     */
    private CallbackManager callbackManager;
    /**
     * Filled from the Graph response; set to "" when blank, so the login can still go out with an
     * empty email parameter.
     */
    private String email;
    /**
     * Only used to fill the caption in onCreateView, so it must be set, as newInstance does,
     * before the view is created.
     */
    private String userName;
    /**
     * Used twice: as the credential for the Graph request and as the access_token query value sent
     * to the server.
     */
    private AccessToken accessToken;

    /**
     * Reads accessToken, so every caller sets that field first; the request runs asynchronously
     * and its callback decides between the failure path and submitLoginToServer.
     */
    private void requestProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
            accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null response and a response whose getError() is non-null take the same
                        // failure path: AccessToken.setCurrentAccessToken(null) followed by a toast posted through
                        // runOnUiThread, so the toast is shown on the UI thread whichever thread
                        // runs this callback.
                        if (response != null) {
                            // Every non-null response is logged, whether it carries an error or
                            // not.
                            AppLogger.logResult(getActivity(), "Facebook graph: " + response.toString(), AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);
                            if (response.getError() != null) {
                                AccessToken.setCurrentAccessToken(null);
                                final String errorMessage = response.getError().getErrorMessage();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Falls back to the generic connection error text when getErrorMessage()
                                        // gives no message.
                                        if (errorMessage != null)
                                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // If the response has no JSON object, email keeps whatever value
                                // it already had, which may come from an earlier request.
                                if (object != null)
                                    email = object.optString("email");
                                if (StringUtils.isBlank(email)) {
                                    email = "";
                                    AppLogger.logResult(getActivity(), "login using facebook, email missing", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "failure", AppLogger.Severity.warning);
                                }
                                // Called even after a missing email, because the blank case was
                                // replaced by "" rather than stopping the flow.
                                submitLoginToServer();
                            }
                        } else {
                            AccessToken.setCurrentAccessToken(null);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only the email field is requested, and it is the only value the callback reads from the
        // object.
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Turns on allowShortBreak before the app hands control to the Facebook login screen;
     * onCancel, onError and onSuccess each turn it off again.
     */
    private void onLoginButtonClick(View view) {
        UxCamTracker.allowShortBreak(getContext(), true);
        LoginManager.getInstance().logInWithReadPermissions(this.getActivity(), Collections.singleton("email"));
    }

    /**
     * Does nothing unless email is non-null and getActivity() is a LoginActivity.
     */
    private void submitLoginToServer() {
        if (email == null || !(getActivity() instanceof LoginActivity))
            return;
        LoginActivity ctx = (LoginActivity) getActivity();

        String afterLoginUrl = WelleLorApplication.baseUrl + ctx.getString(R.string.url_login_fb);
        afterLoginUrl += "?" + ctx.getString(R.string.access_token) + "=" + accessToken.getToken();
        afterLoginUrl += "&" + ctx.getString(R.string.email) + "=" + android.net.Uri.encode(email);
        afterLoginUrl += "&" + ctx.getString(R.string.app) + "=" + WelleLorApplication.appType;

        // A login task that is already pending blocks a second one, for example when the delayed
        // token check and a button login both reach this point.
        if (ctx.pendingLoginTask == null) {
                ((LoginActivity) getActivity()).fillLoginCredentials(email);
                SpotNavigator.trackSocialAuthSelected("Facebook");
                // The task is stored in pendingLoginTask inside the argument expression, so the
                // guard above sees it before executeTask runs.
                HttpRequest.executeTask(ctx, ctx.pendingLoginTask =
                        ((LoginActivity) getActivity()).loginFragment.new UserLoginTask(getActivity(), afterLoginUrl,
                                null, email, "Facebook"));
        }
    }

    /**
     * With fullLogout, a DELETE on /me/permissions/ is sent with the current token, and
     * LoginManager.getInstance().logOut() runs only when that request answers. AccessToken.setCurrentAccessToken(null) always runs
     * straight after the request is queued, without waiting for the answer.
     */
    public static void logoutFacebook(Context ctx, boolean fullLogout) {
        AppLogger.logResult(ctx, "Logout Facebook, full: " + String.valueOf(fullLogout), AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without fullLogout, or when there is no current token, only the local token is cleared
        // and no request goes out.
        if (fullLogout && accessToken != null) {
            new GraphRequest(accessToken, "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LoginManager.getInstance().logOut();
                }
            }).executeAsync();
        }
        AccessToken.setCurrentAccessToken(null);
    }

    public static FacebookLoginFragment newInstance(String userName) {
        FacebookLoginFragment result = new FacebookLoginFragment();
        // setRetainInstance keeps this instance, and with it accessToken, email and userName,
        // across configuration changes of the host.
        result.setRetainInstance(true);
        result.setUserName(userName);
        return result;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK clears the local token without revoking permissions, and
        // this method does not pass it on to the callback manager.
        if (resultCode != Activity.RESULT_OK) {
            logoutFacebook(getActivity(), false);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback manager is owned by the host activity; this fragment only borrows it for
        // onActivityResult and for registering its callback.
        if (getActivity() instanceof LoginActivity)
            callbackManager = ((LoginActivity) getActivity()).getCallbackManager();
        // A short delay to handle an existing login
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                accessToken = AccessToken.getCurrentAccessToken();
                // An absent or expired token leaves the fragment waiting for a button press.
                if (accessToken != null && !accessToken.isExpired()) {
                    AppLogger.logResult(getActivity(), "Using Facebook login", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);
                    requestProfile();
                }
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_facebook_dermtech, container, false);
        View login_button = rootView.findViewById(R.id.login_button_fb);
        TextView with_facebook = rootView.findViewById(R.id.textview_with_facebook);
        // The caption shows the userName given to newInstance, formatted into the with_facebook
        // string.
        with_facebook.setText(String.format(getString(R.string.with_facebook), userName));
        // Callback registration
        FacebookCallback<LoginResult> callback =  new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                UxCamTracker.allowShortBreak(getContext(), false);
                AppLogger.logResult(getActivity(), "Login using facebook was cancelled.", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "failure", AppLogger.Severity.warning);
            }

            @Override
            public void onError(FacebookException exception) {
                UxCamTracker.allowShortBreak(getContext(), false);
                AppLogger.logWarning(getActivity(), exception, getClass(), "caught exception while login using facebook: " + exception.getLocalizedMessage(), -1, "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER);
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                });
                // An SDK error triggers a full logout, so the permissions granted on the Facebook
                // side are also revoked.
                logoutFacebook(getActivity(), true);
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                UxCamTracker.allowShortBreak(getContext(), false);
                AppLogger.logResult(getActivity(), "Logged in with Facebook button", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, -1, "-1", "success", AppLogger.Severity.information);
                // The fresh token replaces any token picked up by the delayed check in onCreate
                // before the profile request is made.
                accessToken = loginResult.getAccessToken();
                requestProfile();
            }
        };
        if (callbackManager != null)
            LoginManager.getInstance().registerCallback(callbackManager, callback);

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButtonClick(view);
            }
        });
        return rootView;
    }

}
