/*
 * A Fragment shows a Facebook "login" or "signup" button and turns a Facebook access token into a
 * login on the app's server. A token comes either from a stored, unexpired token checked 100 ms
 * after onCreate, or from the LoginManager callback. That callback is registered on the hosting
 * LoginActivity's CallbackManager and fed through onActivityResult. In both cases getEmail asks
 * the Graph "me" endpoint for the email field. A non-empty email then leads to login(), which
 * builds the server URL and starts the activity's UserLoginTask if none is running. Failures clear
 * the current token and show a toast, and logout with full set also revokes the app's Facebook
 * permissions.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONObject;

/**
 * LoginFacebookFragment is a Fragment for logging in using Facebook (can be
 * viewed as a sub-activity).
 */
public class LoginFacebookFragment extends Fragment {
    /**
     * Shared between the Graph request in getEmail and the URL in login; it is always set before
     * getEmail is called.
     */
    private AccessToken token;
    private CallbackManager callbackManager;
    /**
     * Filled by the Graph callback; login proceeds only when it is non-null and non-empty.
     */
    private String email;
    /* for logging with Facebook only */
    private static final String EMAIL_KEY = "email";
    /**
     * Set through newInstance before the view exists, then substituted into the with_facebook
     * format string.
     */
    private String actionText;
    
    /**
     * Sets the text for the button (i.e., "Login with Facebook" or "Signup with Facebook").
     * @param actionText Login or Signup.
     */
    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    /**
     * Creates a login using Facebook fragment.
     * @return Login using Facebook fragment.
     */
    public static LoginFacebookFragment newInstance(String actionText) {
        LoginFacebookFragment fragment = new LoginFacebookFragment();
        // A retained instance survives activity recreation, so token and email are kept across
        // configuration changes.
        fragment.setRetainInstance(true);
        fragment.setActionText(actionText);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Outside a LoginActivity the manager stays null, the Facebook callback is never
        // registered and onActivityResult forwards nothing.
        if (getActivity() instanceof LoginActivity)
            callbackManager = ((LoginActivity) getActivity()).getCallbackManager();

        // The Handler posts to the thread that ran onCreate, so the token check runs there 100 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                token = AccessToken.getCurrentAccessToken();
                
                // Only a stored, unexpired token skips the button; otherwise nothing happens until
                // the user taps it.
                if (token != null && !token.isExpired()) {
                    ParseUtils.log(getActivity(), "Using Facebook login", ParseUtils.ActionType.login,
                            SyncEntity.Type.OTHER, -1, "-1", "none", ParseUtils.Level.information);
                    getEmail();
                }
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ParseUtils.log(getActivity(), "Logged in with Facebook button",
                        ParseUtils.ActionType.login, SyncEntity.Type.OTHER,-1, "-1", "success",
                        ParseUtils.Level.information);
                // Replaces any earlier token so the Graph request and the login URL use the one
                // just granted.
                token = loginResult.getAccessToken();
                getEmail();
            }

            @Override
            public void onCancel() {
                ParseUtils.log(getActivity(), "Login using facebook was cancelled.", ParseUtils.ActionType.login,
                        SyncEntity.Type.OTHER, -1, "-1", "failure", ParseUtils.Level.warning);
            }

            @Override
            public void onError(FacebookException exception) {
                ParseUtils.log(getActivity(), exception, getClass(), "caught exception while login using facebook" +
                        ": " + exception.getLocalizedMessage(), -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
                // The toast is posted to the UI thread; the full logout then revokes permissions
                // so a later attempt starts afresh.
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show());
                logout(getActivity(), true);
            }
        };

        View view = inflater.inflate(R.layout.fragment_login_facebook_dermtech, container, false);
        LinearLayout loginButtonFacebook = (LinearLayout) view.findViewById(R.id.login_button_fb);
        ((TextView) view.findViewById(R.id.textview_with_facebook)).setText(String.format(getString(R.string.with_facebook), actionText));


        if (callbackManager != null)
            LoginManager.getInstance().registerCallback(callbackManager, callback);

        // Asks only for the email read permission; the outcome returns through onActivityResult to
        // the callback above.
        loginButtonFacebook.setOnClickListener(view1 -> LoginManager.getInstance().logInWithReadPermissions(getActivity(), Collections.singleton(EMAIL_KEY)));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A non-OK result is never passed to the CallbackManager, so the FacebookCallback is not
        // invoked on this path. Instead the token is cleared locally without revoking permissions.
        if (resultCode != Activity.RESULT_OK) {//failed or canceled
            logout(getActivity(), false);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Obtains the user account email from Facebook.
     */
    private void getEmail() {
        GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                // A null response is treated as a connection failure (else branch below).
                if (response != null) {
                    ParseUtils.log(getActivity(), "Facebook graph: " + response.toString(), ParseUtils.ActionType.login,
                            SyncEntity.Type.OTHER, -1, "-1", "none", ParseUtils.Level.information);
                    FacebookRequestError error = response.getError();
                    
                    if (error != null) {
                        // Clearing the stored token keeps the delayed check in onCreate from
                        // reusing it next time.
                        AccessToken.setCurrentAccessToken(null);
                        final String message = error.getErrorUserMessage();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (message != null)
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // optString yields an empty string when the field is absent, which the
                        // check below treats as an invalid email.
                        if (object != null)
                            email = object.optString(EMAIL_KEY);
                        
                        if (email != null && !email.equals(""))
                            login();
                        else {//something is wrong with the email
                            // A full logout revokes permissions and clears the token, so the user
                            // can pick another account on the next try.
                            logout(getActivity(), true);
                            final String message = getString(R.string.error_invalid_email);
                            ParseUtils.log(getActivity(), "login using facebook: " + message, ParseUtils.ActionType.login,
                                    SyncEntity.Type.OTHER, -1, "-1", "failure", ParseUtils.Level.warning);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //show error message
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {//connection error
                    AccessToken.setCurrentAccessToken(null);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //show error message
                            Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        // newMeRequest targets the token's user; the fields parameter limits the reply to email,
        // and the callback above runs when the async request finishes.
        GraphRequest request = GraphRequest.newMeRequest(token, callback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", EMAIL_KEY);
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Logs in to the server using the Facebook access token and email.
     */
    private void login() {
        if (email != null && getActivity() instanceof LoginActivity) {
            final LoginActivity loginActivity = (LoginActivity) getActivity();
            String url = WelleLorApplication.BASE_URL + loginActivity.getString(R.string.url_login_fb);
            url += "?" + loginActivity.getString(R.string.access_token) + "=" + token.getToken();
            url += "&" + loginActivity.getString(R.string.email) + "=" + android.net.Uri.encode(email);
            url += "&" + loginActivity.getString(R.string.app) + "=" + LoginActivity.role;

            // Only one authentication task may run; if mAuthTask is already set, this login
            // request is dropped.
            if (loginActivity.mAuthTask == null) {
                loginActivity.setLogin(email);
                // The task is an inner-class instance bound to the activity's loginFragment,
                // labelled "Facebook" and given no value for its fourth argument.
                loginActivity.mAuthTask = ((LoginActivity) getActivity()).loginFragment.new UserLoginTask(getActivity(), url, null, email, "Facebook");
                HttpRequest.connectServer(loginActivity, loginActivity.mAuthTask);
            }
        }
    }

    /**
     *
     * Logouts the current account. Full logout actually deletes
     * the current access token (i.e., represents the user).
     *
     * @param context Context
     * @param full Is full logout or changing of accounts,
     *             this is for the case when the user entered a
     *             Facebook account but it is not linked to Wellelor
     *             account.
     */
    public static void logout(Context context, boolean full) {
        ParseUtils.log(context, "Logout Facebook, full: " + full,
                ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "", "none", ParseUtils.Level.information);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Permissions are revoked only for a full logout with a current token, and
        // LoginManager.logOut runs only after that DELETE request completes.
        if (full && accessToken != null) {
            new GraphRequest(accessToken, "/me/permissions/", null, HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            LoginManager.getInstance().logOut();
                        }
                    }).executeAsync();
        }

        // Runs at once in both modes, before the asynchronous DELETE finishes; that request was
        // already built with its own token.
        AccessToken.setCurrentAccessToken(null);
    }
}
