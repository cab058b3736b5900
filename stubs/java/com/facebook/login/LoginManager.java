// Stand-in for the Facebook SDK's LoginManager. No Facebook login screen exists here: a login answers, on the main
// thread, as a user who cancels (FacebookCallback.onCancel), unless a test has set a valid current access token,
// which then is the login's result. logOut forgets the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    /** The request code the login's activity result comes back with (CallbackManagerImpl.RequestCodeOffset.Login). */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> {
                    answer(null);
                    return true;
                });
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> answer(permissions));
    }

    private void answer(Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            callback.onCancel();
        } else {
            HashSet<String> granted = new HashSet<>(token.getPermissions());
            if (permissions != null) {
                granted.retainAll(permissions);
            }
            callback.onSuccess(new LoginResult(token, granted, new HashSet<>(token.getDeclinedPermissions())));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
