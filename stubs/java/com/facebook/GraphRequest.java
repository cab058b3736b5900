// Stand-in for the Facebook SDK's GraphRequest. Nothing is sent to Facebook: executeAsync answers on the main
// thread. Without a valid current access token the answer is Facebook's "no active access token" error (code
// 2500, OAuthException); with one (only a test can set it), the me request answers the token's user id and the asked
// fields of the profile a test gave that user (setUserProfileForTesting), and any other request answers {"success": true}.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> profiles = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** The Facebook profile (e.g. {"email": ...}) the me request answers for this user id. */
    public static synchronized void setUserProfileForTesting(String userId, JSONObject profile) {
        profiles.put(userId, profile);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, response -> {
            if (callback != null) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = executeAndWait();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    public GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        boolean valid = accessToken != null && !accessToken.isExpired() && current != null
                && current.getToken() != null && current.getToken().equals(accessToken.getToken());
        if (!valid) {
            return new GraphResponse(this, null, new FacebookRequestError(2500, "OAuthException",
                    "An active access token must be used to query information about the current user."));
        }
        JSONObject answer = new JSONObject();
        try {
            if ("me".equals(graphPath) || "/me".equals(graphPath)) {
                answer.put("id", accessToken.getUserId());
                JSONObject profile;
                synchronized (GraphRequest.class) {
                    profile = profiles.get(accessToken.getUserId());
                }
                for (String field : parameters.getString("fields", "").split(",")) {
                    if (profile != null && profile.has(field.trim())) {
                        answer.put(field.trim(), profile.get(field.trim()));
                    }
                }
            } else {
                answer.put("success", true);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new GraphResponse(this, answer, null);
    }
}
