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
 * task. Registering the callback and submitting the login both require that B() is a
 * LoginActivity; with any other host, nothing reaches the server.
 */
public class FacebookLoginFragment extends Fragment {
    private CallbackManager callbackManager;
    private String email;
    private String userName;
    private AccessToken accessToken;

    /**
     * Requests only the "email" field for the current accessToken. Both callers set accessToken
     * before calling this.
     */
    private void requestProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
            accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void a(JSONObject object, GraphResponse response) {
                        // A null response and a response whose b() is non-null take the same
                        // failure path: AccessToken.q(null) followed by a toast posted through
                        // runOnUiThread, so the toast is shown on the UI thread whichever thread
                        // runs this callback.
                        if (response != null) {
                            AppLogger.logResult(B(), "Facebook graph: " + response.toString(), AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);
                            if (response.b() != null) {
                                AccessToken.q(null);
                                final String errorMessage = response.b().e();
                                B().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Falls back to the generic connection error text when e()
                                        // gives no message.
                                        if (errorMessage != null)
                                            Toast.makeText(B(), errorMessage, Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(B(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // A missing or blank email becomes "" and only logs a warning.
                                // Login still proceeds with an empty email parameter, because
                                // submitLoginToServer stops only on null.
                                if (object != null)
                                    email = object.optString("email");
                                if (UserDatabaseUtil.isBlank(email)) {
                                    email = "";
                                    AppLogger.logResult(B(), "login using facebook, email missing", AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "-1", "failure", AppLogger.Severity.warning);
                                }
                                submitLoginToServer();
                            }
                        } else {
                            AccessToken.q(null);
                            B().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(B(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.l();
    }

    /**
     * This true is paired with false in every FacebookCallback branch (success, cancel and error).
     */
    private void onLoginButtonClick(View view) {
        UxCamTracker.allowShortBreak(K(), true);
        LoginManager.m().t(this.B(), Collections.singleton("email"));
    }

    /**
     * Does nothing unless email is non-null and B() is a LoginActivity.
     */
    private void submitLoginToServer() {
        if (email == null || !(B() instanceof LoginActivity))
            return;
        LoginActivity ctx = (LoginActivity) B();

        // The URL has the shape baseUrl + url_login_fb +
        // "?<access_token>=<token>&<email>=<email>&<app>=<appType>", with the parameter names read
        // from string resources.
        String afterLoginUrl = WelleLorApplication.baseUrl + ctx.getString(R.string.url_login_fb);
        afterLoginUrl += "?" + ctx.getString(R.string.access_token) + "=" + accessToken.m();
        afterLoginUrl += "&" + ctx.getString(R.string.email) + "=" + email;
        afterLoginUrl += "&" + ctx.getString(R.string.app) + "=" + LoginActivity.appType;

        // A pending task blocks a second login. The new task is stored in pendingLoginTask before
        // executeTask receives it, because arguments are evaluated first.
        if (ctx.pendingLoginTask == null) {
                ((LoginActivity) B()).setFragmentMessage(email);
                MixpanelTracker.trackSocialAuthSelected("Facebook");
                HttpRequest.executeTask(ctx, ctx.pendingLoginTask =
                        ((LoginActivity) B()).loginFragment.new LoginTask(B(), afterLoginUrl,
                                null, email, "Facebook"));
        }
    }

    /**
     * With fullLogout, a DELETE on /me/permissions/ is sent with the current token, and
     * LoginManager.m().u() runs only when that request answers. AccessToken.q(null) always runs
     * straight after the request is queued, without waiting for the answer.
     */
    public static void logoutFacebook(Context ctx, boolean fullLogout) {
        AppLogger.logResult(ctx, "Logout Facebook, full: " + String.valueOf(fullLogout), AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
        AccessToken accessToken = AccessToken.d();
        if (fullLogout && accessToken != null) {
            new GraphRequest(accessToken, "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void b(GraphResponse response) {
                    LoginManager.m().u();
                }
            }).l();
        }
        AccessToken.q(null);
    }

    public static FacebookLoginFragment newInstance(String userName) {
        FacebookLoginFragment result = new FacebookLoginFragment();
        result.m2(true);
        result.setUserName(userName);
        return result;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void M0(int requestCode, int resultCode, Intent data) {
        super.M0(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            logoutFacebook(B(), false);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);
        if (B() instanceof LoginActivity)
            callbackManager = ((LoginActivity) B()).getCallbackManager();
        // A short delay to handle an existing login
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                accessToken = AccessToken.d();
                if (accessToken != null && !accessToken.o()) {
                    AppLogger.logResult(B(), "Using Facebook login", AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "-1", "none", AppLogger.Severity.information);
                    requestProfile();
                }
            }
        }, 100);
    }

    @Override
    public View V0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_facebook_dermtech, container, false);
        View login_button = rootView.findViewById(R.id.login_button_fb);
        TextView with_facebook = rootView.findViewById(R.id.textview_with_facebook);
        // userName fills the with_facebook format; a null userName is printed as "null" by
        // String.format.
        with_facebook.setText(String.format(q0(R.string.with_facebook), userName));
        // Callback registration
        FacebookCallback<LoginResult> callback =  new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                UxCamTracker.allowShortBreak(K(), false);
                AppLogger.logResult(B(), "Login using facebook was cancelled.", AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "-1", "failure", AppLogger.Severity.warning);
            }

            @Override
            public void b(FacebookException exception) {
                UxCamTracker.allowShortBreak(K(), false);
                AppLogger.logWarning(B(), exception, getClass(), "caught exception while login using facebook: " + exception.getLocalizedMessage(), -1, "", AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER);
                B().runOnUiThread(() -> {
                    Toast.makeText(B(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                });
                // Errors use a full logout, unlike the non-OK activity result, which uses a local
                // one.
                logoutFacebook(B(), true);
            }

            @Override
            public void a(LoginResult loginResult) {
                UxCamTracker.allowShortBreak(K(), false);
                AppLogger.logResult(B(), "Logged in with Facebook button", AppLogger.LogCategory.login, SyncedRecord.EntityType.OTHER, -1, "-1", "success", AppLogger.Severity.information);
                // The token from this result replaces any earlier value before the profile is
                // requested.
                accessToken = loginResult.a();
                requestProfile();
            }
        };
        // Without a callbackManager, no callback is registered, so nothing reacts to the button's
        // login result.
        if (callbackManager != null)
            LoginManager.m().registerCallback(callbackManager, callback);

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButtonClick(view);
            }
        });
        return rootView;
    }

}
