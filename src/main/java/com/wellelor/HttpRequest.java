/*
 * Keeps one process-wide cloud session (session id, CSRF token, their expiries and an installed
 * CookieManager) in static fields and makes every HTTP call through HttpURLConnection against it.
 * requestLogin sends credentials with the device time zone, parses the Set-Cookie headers into
 * those fields and stores them in SharedPreferences for some security modes. Later calls to
 * sendRequest, getJsonRequest, downloadBitmapWithSize and resolveRedirect first rebuild the
 * cookies when cookieManager is null, then pass the canSendRequest gate (guest mode, id sanity,
 * network) before connecting. Failures go through showError, which shows a dialog on a
 * BaseActivity and logs. Auth errors lead to the login-expired dialog or to LogoutTask, which is
 * started through executeTaskChecked. A few helpers also drive progress views.
 */
package com.wellelor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all activities and tasks in the process read and write the same
 * session fields, and a login or logout on one screen changes what every later request sends.
 */
public class HttpRequest {

    // cloud authentication variables
    private static String sessionId;
    /**
     * Expiry time in epoch milliseconds. It is -1 when it was never stored in preferences and 0
     * when parseHttpDate could not read the cookie date. executeTaskChecked reloads it from
     * preferences whenever it is not positive.
     */
    private static long sessionIdExpiry;
    /**
     * Sent both as an X-CSRFToken header by sendRequest and as a cookie through
     * createCookieManager, so it must be set before either is used.
     */
    private static String csrfToken;
    /**
     * Milliseconds like sessionIdExpiry; it only feeds the cookie max age in createCookieManager
     * and the stored preference.
     */
    private static long csrfTokenExpiry;
    /**
     * A null value means the cookies are not installed yet. The request methods test for null to
     * reload them, and requestLogin and LogoutTask set it back to null so the next request
     * rebuilds it from the current tokens.
     */
    private static CookieManager cookieManager;
    /**
     * Security mode parsed from the preference string. It decides whether tokens are stored in and
     * reloaded from SharedPreferences, and how parseCookies computes the session expiry, so it
     * must be read before parseCookies runs.
     */
    private static int loginPreference;
    /**
     * Cleared once a login response has been parsed as JSON.
     */
    private static boolean authFailed;

    /**
     * Logs the URL and the full JSON body joined by a space, at information severity, with the
     * success resource string as the result.
     */
    private static void reportSuccess(Context context, String url, JSONObject jsonObject) {
        String logInfo = TextUtils.join(" ", new String[]{url, jsonObject.toString()});
        AppLogger.logRequestWithFlag(context, logInfo, logInfo, url, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, context.getString(R.string.success), false);
    }

    /**
     * Only the message is lowercased, so a match needs the three resource texts to be lowercase as
     * stored. A null message would throw; the callers here pass non-null strings.
     */
    private static boolean isAuthError(Context context, String message) {
        String lowerMessage = message.toLowerCase();
        return lowerMessage.contains(context.getString(R.string.login)) || lowerMessage.contains(context.getString(R.string.csrf_error)) || lowerMessage.contains(context.getString(R.string.validation_failed));
    }

    /**
     * True only while a session id is held in memory and its expiry has not passed according to
     * DateFormatter.isPast.
     */
    public static boolean hasValidSession() {
        return sessionId != null && !DateFormatter.isPast(sessionIdExpiry);
    }

    /**
     * When isFullResImage is true and the backup preference (default true) is off, only a WiFi
     * network counts. Example: preference false and full-size image true gives ignoreWifi true, so
     * a mobile-data connection returns false; a thumbnail on the same connection returns true.
     */
    public static boolean isNetworkAvailable(Context context, boolean isFullResImage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isWifiConn = prefs.getBoolean(context.getString(R.string.key_preference_backup), true);
        boolean ignoreWifi = isFullResImage && !isWifiConn;

        boolean isConnected;
        // Picks the API: NetworkCapabilities on API 23 and above, NetworkInfo below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For M (API 23) and above, use NetworkCapabilities
            Network activeNet = cm.getActiveNetwork();
            // Here ignoreWifi set means WiFi is required; a missing capabilities object counts as
            // not connected.
            if (activeNet != null && ignoreWifi) {
                // a WiFi transport is required here
                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNet);
                isConnected = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                // otherwise any active network will do
                isConnected = activeNet != null && cm.getNetworkCapabilities(activeNet) != null;
            }
        } else {
            // For versions below M, use the deprecated methods
            NetworkInfo netInfo = ignoreWifi ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : cm.getActiveNetworkInfo();
            // Before API 23 the WiFi case asks for the WiFi network specifically, and a network
            // that is still connecting already counts as available.
            isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
        }
        // Each failed check logs a warning with both flags, so callers that poll this method
        // produce one log entry per call.
        if (!isConnected){
            AppLogger.logEvent(context, String.format("Network not available, hasPreferenceData: %s, isImageFullsize: %s", isWifiConn, isFullResImage), AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER,  AppLogger.Severity.warning, "");
        }
        return isConnected;

    }

    /**
     * Only a UserInformationActivity in newAccount or socialAccount mode returns true; any other
     * context, including a plain Context, returns false. sendRequest uses it to double the read
     * timeout and to skip auth-error handling during sign-up.
     */
    public static boolean isNewOrSocialAccount(Context context) {
        boolean newOrSocial = false;
        if (context instanceof UserInformationActivity) {
            UserInformationActivity activity = (UserInformationActivity) context;
            newOrSocial = activity.formMode == UserInformationActivity.FormMode.newAccount || activity.formMode == UserInformationActivity.FormMode.socialAccount;
        }
        return newOrSocial;
    }


    /**
     * Only URLs that do not start with the app base URL are checked, so server-relative media is
     * never reported as expired. A URL without the expiry parameter counts as expired. The
     * parameter holds seconds and is multiplied by 1000 for DateFormatter, e.g. 100 becomes 100000
     * ms.
     */
    public static boolean isSignedUrlExpired(Context context, String url) {
        if (context != null && !StringUtils.isBlank(url) && !url.startsWith(WelleLorApplication.baseUrl)) {
            String expiryString = Uri.parse(url).getQueryParameter(context.getString(R.string.signed_url_parameter_expires));
            if (expiryString == null) {
                return true;
            }
            // A non-numeric parameter makes Long.parseLong throw NumberFormatException out of this
            // method.
            return DateFormatter.isPast((Long.parseLong(expiryString) * 1000L));
        }
        return false;
    }

    /**
     * Shown after sendRequest refused a full-size upload; the toast appears only when the backup
     * preference is off, which is the case where isNetworkAvailable required WiFi.
     */
    private static void toastFullsizeDisabled(CameraActivity context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isWifiConn = prefs.getBoolean(context.getString(R.string.key_preference_backup), true);
        if (!isWifiConn){
            Toast.makeText(context, R.string.error_image_fullsize_upload, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Casts without a check, so callers reach it only from showError after its BaseActivity test.
     */
    private static void showActivityError(Context context, String message) {
        BaseActivity activity = (BaseActivity) context;
        activity.buildErrorDialog(message);
    }

    /**
     * Called through post so the refresh spinner starts after the layout has been attached and
     * measured.
     */
    private static void startRefreshing(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Returns the parsed login response, or null when the gate fails or the request throws. It
     * runs the gate with the offline flag set, so guest mode does not block it. It clears
     * cookieManager so the next request installs cookies from the tokens this login sets.
     */
    public static JSONObject requestLogin(Context context, String urlString, String jsonBody) {
        setupSession(context);
        if (!isSessionReady(context, false, true)){
            return null;
        }
        cookieManager = null;
        JSONObject result = null;
        // add the local time, in minutes offset from UTC
        String timezoneID = TimeZone.getDefault().getID();
        long tzOffsetMs = TimeZone.getDefault().getRawOffset();
        long tzOffsetMins = tzOffsetMs / 60000;
        boolean daylight = TimeZone.getDefault().inDaylightTime(new Date());
        if (daylight) {
            tzOffsetMins += TimeZone.getDefault().getDSTSavings() / 60000;
        }
        tzOffsetMins = tzOffsetMins * -1;
        String urlWithTz = urlString;
        String jsonBodyWithTz = jsonBody;
        // A JSON body gets the offset and zone id as fields; a bodiless request gets them as query
        // parameters instead.
        if (jsonBody != null){
            jsonBodyWithTz = addTimezoneToBody(context, jsonBody, timezoneID, (int) tzOffsetMins);
            urlWithTz = urlString;
        }else{
            urlWithTz = addTimezoneToUrl(context, urlString, timezoneID, (int) tzOffsetMins);
        }
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlWithTz);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context));
            // Two-minute connect and read timeouts, the same long timeout the other request paths
            // use.
            urlConnection.setConnectTimeout(120000);
            urlConnection.setReadTimeout(120000);

            if (jsonBodyWithTz != null) {
                urlConnection.setDoOutput(true);
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                // getBytes() uses the platform default charset, unlike the UTF-8 body write in
                // sendRequest.
                outputStream.write(jsonBodyWithTz.getBytes());
                outputStream.close();
            }
            // A non-200 status is only logged. For 4xx and 5xx codes getInputStream below throws
            // IOException, which reaches the catch and shows the connection error.
            if (urlConnection.getResponseCode() != 200) {
                AppLogger.logRequestWithFlag(context, "in HTTPRequest login(), unable to connect to server while login, response code: " + urlConnection.getResponseCode() + ", response message: " + urlConnection.getResponseMessage(), "", urlWithTz, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, AppLogger.Severity.error, "none", false);
            }

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String responseString = readStream(in);
            // The body must be a JSON object; otherwise JSONException skips the cookie handling
            // and result stays null.
            result = new JSONObject(responseString);

            AppLogger.logRequestWithFlag(context, responseString, "", urlWithTz, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "", false);
            authFailed = false;

            // Without Set-Cookie the parsed response is returned and no token changes; the finally
            // block still disconnects.
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            if (!headers.containsKey("Set-Cookie")) {
                return result;
            }
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);
            SharedPreferences safePrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Read here because parseCookies uses loginPreference to choose how the session expiry
            // is computed.
            loginPreference = Integer.parseInt(safePrefs.getString((context.getString(R.string.key_preference_security)), context.getString(R.string.default_value)));
            List<String> cookies = headers.get("Set-Cookie");
            // parseCookies runs first in the condition, so the static token fields are updated in
            // every security mode. Only NONE and BIOMETRIC also store them, so other modes keep
            // the session in memory only and lose it when the process ends.
            if (parseCookies(cookies) && (loginPreference == LoginActivity.SECURITY_NONE || loginPreference == LoginActivity.SECURITY_BIOMETRIC)) {
                sharedPrefs.edit().putString(context.getString(R.string.key_csrftoken), csrfToken).apply();
                sharedPrefs.edit().putLong(context.getString(R.string.key_csrftoken_expiry), csrfTokenExpiry).apply();
                sharedPrefs.edit().putString(context.getString(R.string.key_sessionid), sessionId).apply();
                sharedPrefs.edit().putLong(context.getString(R.string.key_sessionid_expiry), sessionIdExpiry).apply();
            } else {
                // With fewer than two cookies at least one token is likely missing, so the count
                // is logged before each cookie is listed.
                if (cookies.size() < 2) {
                    AppLogger.logInfo(context, "Cookies not stored: missing from header, login preference: " + loginPreference);
                }
                for (String cookie : cookies) {
                    AppLogger.logInfo(context, "Cookie not stored: " + cookie + ", login preference: " + loginPreference);
                }
            }

        } // end try

        catch (JSONException | IOException e) {
            // JSON and I/O failures both show the generic connection error dialog and log the
            // exception.
            handleConnectionError(context, e);

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Goes through executeTask, so it uses the serial executor and the executeTaskChecked checks,
     * which let a LogoutTask through without its expiry logout.
     */
    public static void logout(Context context) {
        AsyncTask<Void, Void, Boolean> logoutTask = new LogoutTask(context);
        executeTask(context, logoutTask);
    }

    /**
     * Same as logout, but LogoutTask passes the message to LoginActivity as an intent extra.
     */
    public static void logoutWithMessage(Context context, String message) {
        AsyncTask<Void, Void, Boolean> logoutTask = new LogoutTask(context, message);
        executeTask(context, logoutTask);
    }

    /**
     * Plain post: no extra images, guest check active, 120000 ms timeout.
     */
    public static String postRequest(Context context, String urlString, String jsonBody, String filePath) {

        return postMultipartFlagged(context, urlString, jsonBody, filePath, null, false);
    }

    /**
     * ignoreFlag lets guest sessions send and keeps setupCookies from logging out when tokens are
     * missing.
     */
    public static String postRequestFlagged(Context context, String urlString, String jsonBody, String filePath, boolean ignoreFlag) {

        return postMultipartFlagged(context, urlString, jsonBody, filePath, null, ignoreFlag);
    }

    /**
     * imageFiles holds up to three rows of two file paths each, which sendRequest flattens after
     * filePath.
     */
    public static String postMultipart(Context context, String urlString, String jsonBody, String filePath, String[][] imageFiles) {

        return postMultipartFlagged(context, urlString, jsonBody, filePath, imageFiles, false);
    }

    /**
     * The 120000 ms timeout puts sendRequest on its long-timeout path, where failures show dialogs
     * instead of returning quietly.
     */
    public static String postMultipartFlagged(Context context, String urlString, String jsonBody, String filePath, String[][] imageFiles, boolean ignoreFlag) {

        return sendRequest(context, urlString, jsonBody, filePath, imageFiles, ignoreFlag, false, 120000);
    }

    /**
     * Returns the response body text. It returns null when the gate refuses, on any failure with a
     * timeout under 120000 ms, and after an auth error. With the long timeout a non-200 status
     * returns a JSON object whose result is "false". readTimeout sets both the connect and the
     * read timeout.
     */
    public static String sendRequest(Context context, String urlString, String jsonBody, String filePath, String[][] imageFiles, boolean ignoreFlag, boolean usePatch, int readTimeout) {
        String postResult = "";
        String responseString = "";
        String responseBody = null;
        AppLogger.Severity logSeverity = AppLogger.Severity.information;

        // Cookies are built only once per process until requestLogin or LogoutTask sets
        // cookieManager back to null.
        if (cookieManager == null) {
            setupCookies(context, ignoreFlag);
        }
        // Any file whose path lacks the thumbnail marker counts as full size, which can require
        // WiFi in isNetworkAvailable.
        boolean sendingFullSize = filePath != null && !filePath.contains(context.getString(R.string.thumbnail));
        //make sure we have a connection to the server
        if (!canSendRequest(context, sendingFullSize, jsonBody, ignoreFlag)) {
            // Only a CameraActivity gets the toast explaining that full-size upload was blocked;
            // other callers just get null.
            if (sendingFullSize && context instanceof CameraActivity) {
                CameraActivity cameraActivity = (CameraActivity) context;
                cameraActivity.runOnUiThread(() -> toastFullsizeDisabled(cameraActivity));
            }
            return null;
        }
        if (filePath != null && filePath.contains(context.getString(R.string.thumbnail))) {
            if (canSendRequestWithData(context, true, jsonBody)) {
                return null;
            }
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // The connect timeout reuses readTimeout, so postRequestQuick also gives up connecting
            // after 10000 ms.
            connection.setConnectTimeout(readTimeout);
            // new or social accounts get twice the read timeout
            if (!isNewOrSocialAccount(context)) {
                connection.setReadTimeout(readTimeout);
            } else {
                connection.setReadTimeout(readTimeout * 2);
            }

            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", getUserAgent(context));
            // The token goes out under two header names, and Referer repeats the request URL.
            connection.addRequestProperty("X-CSRFToken", csrfToken);
            connection.addRequestProperty("HTTP_X_CSRFToken", csrfToken);
            connection.addRequestProperty("Referer", urlString);

            // Sends the PATCH override header as well as setting the method.
            if (usePatch) {
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                connection.setRequestMethod("PATCH");
            }
            // filePath, when given, is always the first part, so buildPartNames and the loop below
            // see it at index 0.
            ArrayList<String> filePaths = new ArrayList<>();
            if (filePath != null) {
                filePaths.add(filePath);
            }

            if (imageFiles != null) {
                // Rows are read in order, up to three, skipping null rows and null entries. Each
                // non-null row needs at least two columns. Example: {{a,null},{b,c}} with filePath
                // p gives p, a, b, c.
                for (int i : new int[]{0, 1, 2}) {
                    if (i < imageFiles.length && imageFiles[i] != null) {
                        for (int j : new int[]{0, 1}) {
                            if (imageFiles[i][j] != null) {
                                filePaths.add(imageFiles[i][j]);
                            }
                        }
                    }
                }
            }

            OutputStream outputStream;
            // Part names and MIME types are built in the same order as filePaths, so index i of
            // both arrays describes the same file.
            String[][] imageRequestIds = buildPartNames(context, filePaths);
            // The patient account URL is sent as multipart even with no files, so its fields
            // arrive as form data.
            boolean hasMultipartFiles = filePaths.size() != 0 || urlString.endsWith("account/patient");

            // send image as multipart/form-data
            if (hasMultipartFiles) {
                String filename;
                String[] filenameHeader;
                String boundary = "****";
                connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.addRequestProperty("Accept", "multipart/form-data");
                // The 100 KB buffer is reused for every file copied below.
                byte[] buffer = new byte[1024 * 100];
                String lineEnd = "\r\n";

                outputStream = new BufferedOutputStream(connection.getOutputStream());
                // The opening boundary is written once; each field and file part then writes the
                // boundary that follows it.
                outputStream.write(("--" + boundary + lineEnd).getBytes());
                // send metadata as form data
                JSONObject requestJ = new JSONObject(jsonBody);
                JSONArray labels = requestJ.names();
                for (int i = 0; i < labels.length(); i++) {
                    String label = "";
                    try {
                        label = labels.getString(i);
                        outputStream.write(("Content-Disposition: form-data; name=\"" + label + "\"" + lineEnd).getBytes());
                        outputStream.write(("Content-Type: text/plain; charset=UTF-8" + lineEnd).getBytes());
                        // The length header counts the characters of the string value as returned
                        // by getString.
                        outputStream.write(("Content-Length: " + requestJ.getString(label).length() + lineEnd).getBytes());
                        outputStream.write(lineEnd.getBytes());
                        outputStream.write((requestJ.getString(label) + lineEnd).getBytes());
                        // After each field comes a plain boundary when more fields or any files
                        // follow, otherwise the closing one. Example: two fields and no files give
                        // "--****" after the first field and "--****--" after the second.
                        outputStream.write(("--" + boundary + ((i < labels.length() - 1 || !filePaths.isEmpty()) ? "" : "--") + lineEnd).getBytes());
                    } catch (JSONException e) {
                        // A field that cannot be read is logged and the loop goes on with the next
                        // label.
                        AppLogger.logFailure(context, e, HttpRequest.class, "caught JSONException at post function for file in HTTPRequest: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER, jsonBody, urlString);
                    }
                }
                // attach the image files as binary data
                for (int i = 0; i < filePaths.size(); i++) {
                    filename = filePaths.get(i);
                    File imageFile = new File(filename);
                    filenameHeader = imageRequestIds[i];

                    // The part name comes from buildPartNames and the filename header carries the
                    // full local path.
                    outputStream.write(("Content-Disposition: form-data; name=\"" + filenameHeader[0] + "\"; filename=\"" + filename + "\"" + lineEnd).getBytes());
                    outputStream.write(("Content-Type:" + filenameHeader[1] + lineEnd).getBytes());
                    outputStream.write(("Content-Length: " + imageFile.length() + lineEnd).getBytes());
                    outputStream.write(lineEnd.getBytes());
                    AppLogger.logInfo(context, "Sending " + imageFile.length() + " " + filenameHeader[0] + " image to server");

                    int numBytesRead;
                    BufferedInputStream fileStream;
                    // The file is copied in chunks of up to 100 KB, and the finally block closes
                    // it even when a write to the connection fails.
                    fileStream = new BufferedInputStream(new FileInputStream(imageFile));
                    try {
                        while ((numBytesRead = fileStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, numBytesRead);
                        }
                    } finally {
                        fileStream.close();
                    }

                    outputStream.write(lineEnd.getBytes());
                    // write the closing boundary: --boundary--
                    if (i < (filePaths.size() - 1)) {
                        outputStream.write(("--" + boundary + lineEnd).getBytes());
                    } else {
                        outputStream.write(("--" + boundary + "--" + lineEnd).getBytes());
                    }
                }
            } else {
                // Without files the JSON text is sent as the whole body, encoded as UTF-8.
                connection.addRequestProperty("Content-Type", "application/json");
                connection.addRequestProperty("Accept", "application/json");

                outputStream = new BufferedOutputStream(connection.getOutputStream());
                outputStream.write(jsonBody.getBytes(Charset.forName("UTF-8")));
            }

            outputStream.close();
            // Starts as "code message"; the success branch extends it, and at the end it is both
            // logged and tested by isAuthError.
            responseString = "" + connection.getResponseCode() + " " + connection.getResponseMessage();

            // error response
            if (connection.getResponseCode() != 200) {
                // A 403 on a file upload shrinks the file on disk with
                // BitmapUtils.resizeImageToMax. A later retry then sends the smaller image.
                if (connection.getResponseCode() == 403 && filePath != null) {
                    BitmapUtils.resizeImageToMax(context, filePath);
                }
                // Short-timeout callers get null with no dialog. Long-timeout callers get a
                // connection error dialog and a synthesized object whose response holds a result
                // of "false", so their JSON parsing still works.
                if (readTimeout < 120000) {
                    return null;
                } else {
                    handleConnectionError(context, null);
                    JSONObject json = new JSONObject();
                    JSONObject response = new JSONObject();
                    response.accumulate(context.getString(R.string.result), String.valueOf(false));
                    json.accumulate(context.getString(R.string.response), response);
                    responseBody = json.toString();

                }
            } else {
                // A reply without a response object is treated as an empty one, so the message and
                // result read below are empty strings instead of throwing.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                responseBody = readStream(in);
                JSONObject json = new JSONObject(responseBody);
                JSONObject response = json.optJSONObject(context.getString(R.string.response));
                if (response == null) {
                    response = new JSONObject();
                }
                String message = response.optString(context.getString(R.string.message));
                // Message, URL and body are added so the final log line and the auth-error test
                // see the server's wording.
                responseString = TextUtils.join(" ", new String[]{responseString, message, urlString, responseBody});

                postResult = response.optString(context.getString(R.string.result));
                if (!response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success)) && readTimeout < 120000) {
                    // short timeouts return quietly on failure and keep the file
                    return null;
                }

                // A failure message is shown only when the server sets the show-message flag.
                if (!response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success)) && response.optBoolean(context.getString(R.string.show_message))) {
                    showError(context, null, message);
                }

                // On success the uploaded local file is deleted. Annotation and profile pictures
                // are always removed.
                if (response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success)) && filePath != null) {
                    if (filePath.contains(context.getString(R.string.annotation_image)) || filePath.contains(context.getString(R.string.profile_picture))) {
                        new File(filePath).delete();
                    } else {
                        // Other images are decoded for their size only. A file is deleted only
                        // when width equals height, e.g. 1024x1024 is removed and 1024x768 kept. A
                        // file that cannot be decoded reports -1 for both sides, which also
                        // compares equal.
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, bmOptions);

                        // only square images are deleted
                        if (bmOptions.outWidth == bmOptions.outHeight) {
                            new File(filePath).delete();
                        }
                    }
                } else if (!response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success))) {
                    if (message != null && !message.isEmpty()) {
                        logSeverity = AppLogger.Severity.error;
                    }
                }
            }

        } // end try

        catch (Exception e) {
            // Short-timeout callers get the exception logged and receive whatever body was read
            // before it, which is null when the failure came before the response was read.
            if (readTimeout < 120000) {
                AppLogger.logRequestWithFlag(context, "Exception " + e.getMessage(), "", urlString, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, logSeverity, postResult, false);
                return responseBody;
            } else {
                // Long-timeout callers get the error dialog, then fall through to the auth check
                // and the log entry below with the status text gathered so far.
                handleConnectionError(context, e);
            }


        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Not done during sign-up. A BaseActivity other than LoginActivity gets the expired-login
        // dialog, which logs out when closed; other contexts get the error and an immediate
        // logout. Either way the body is withheld from the caller.
        if (isAuthError(context, responseString) && !isNewOrSocialAccount(context)) {
            if (context instanceof BaseActivity && !(context instanceof LoginActivity)) {
                showLoginExpiredDialog(context);
            } else {
                showError(context, null, context.getString(R.string.error_connection));
                logout(context);
            }
            logSeverity = AppLogger.Severity.warning;
            responseBody = null;
        }
        // The status text is set as soon as a response code is read, so nearly every request that
        // reached the server produces one log entry here.
        if (!responseString.isEmpty()) {
            AppLogger.logRequestWithFlag(context, responseString, "", urlString, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, logSeverity, postResult, false);
        }

        return responseBody;
    }

    /**
     * The 10000 ms timeout is below 120000, so non-200 replies, failed results and exceptions all
     * return quietly without dialogs.
     */
    public static String postRequestQuick(Context context, String urlString, String jsonBody, String filePath) {

        return sendRequest(context, urlString, jsonBody, filePath, null, false, false, 10000);
    }

    /**
     * Does work only for a positive type resource and object id and an expired signed URL;
     * otherwise the URL is returned unchanged. It posts the type, id and optional size name to the
     * revive endpoint and reads the new URL from the reply. A null reply from postRequest makes
     * the JSONObject constructor throw, and the catch returns the given URL.
     */
    public static String reviveSignedUrl(Context context, String signedUrl, int objectString, int objectId, int imageSizeString) {
        if (objectString > 0 && objectId > 0 && isSignedUrlExpired(context, signedUrl)) {
            JSONObject json = new JSONObject();
            try {
                String url = WelleLorApplication.baseUrl + context.getString(R.string.url_revive_signed_media);
                json.accumulate(context.getString(R.string.object_type), context.getString(objectString));
                json.accumulate(context.getString(R.string.object_id), objectId);
                if (imageSizeString > 0) {
                    json.accumulate(context.getString(R.string.image_size), context.getString(imageSizeString));
                }
                String postResponse = postRequest(context, url, json.toString(), null);
                String newUrl = new JSONObject(postResponse).optString(context.getString(R.string.new_url), signedUrl);
                AppLogger.logInfo(context, String.format("object: %s, previousUrl: %s, revivedUrl: %s", json, signedUrl, newUrl));
                return newUrl;
            } catch (Exception e) {
                AppLogger.logWarning(context, e, context.getClass(), String.format("error: %s, object: %s", e.getMessage(), json), objectId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
                return signedUrl;
            }
        }
        return signedUrl;
    }

    /**
     * Each matched cookie must start with its name, have a ';' after the value, and carry an
     * expires attribute ending in ';'. The value is cut after the 10-character name prefix up to
     * the first ';'. Example: "csrftoken=abc; expires=X; Path=/" gives token "abc" and hands "X"
     * to parseHttpDate after skipping the 8 characters of "expires=".
     */
    private static boolean parseCookies(List<String> cookies) {
        for (String cookie : cookies) {
            if (cookie.contains("csrftoken=")) {
                int csrFindex = cookie.indexOf("csrftoken=");
                int endIndex = cookie.indexOf(";");
                csrfToken = cookie.substring(csrFindex + 10, endIndex);
                // set expiry time
                int expIndex = cookie.indexOf("expires=");
                String expString = cookie.substring(expIndex);
                int expStringIndex = expString.indexOf("expires=");
                int expStringEnd = expString.indexOf(";");
                expString = expString.substring(expStringIndex + 8, expStringEnd);
                csrfTokenExpiry = parseHttpDate(expString);
            } else if (cookie.contains("sessionid=")) {
                int sessionIndex = cookie.indexOf("sessionid=");
                int endIndex = cookie.indexOf(";");
                sessionId = cookie.substring(sessionIndex + 10, endIndex);
                // set expiry time
                int expIndex = cookie.indexOf("expires=");
                String expString = cookie.substring(expIndex);
                int expStringIndex = expString.indexOf("expires=");
                int expStringEnd = expString.indexOf(";");
                expString = expString.substring(expStringIndex + 8, expStringEnd);
                // Biometric logins pass the cookie's expiry through
                // DateFormatter.nextMidnightMillis instead of storing it directly. Every other
                // security mode keeps the server's expiry as is.
                if (loginPreference != LoginActivity.SECURITY_BIOMETRIC) {
                    sessionIdExpiry = parseHttpDate(expString);
                } else {
                    sessionIdExpiry = DateFormatter.nextMidnightMillis(parseHttpDate(expString));
                }
            }
        }
        // The test covers the static fields, so a token left from an earlier login also counts as
        // present.
        return csrfToken != null && sessionId != null;
    }

    /**
     * Has an empty body; the callers' calls to it do nothing.
     */
    private static void setupSession(Context context) {
        // no setup needed
    }

    /**
     * Loads cookies with the offline flag off, so missing tokens for a signed-in user lead to a
     * logout.
     */
    private static void ensureCookies(Context context) {
        setupCookies(context, false);
    }

    /**
     * Returns early when the gate fails. In NONE and BIOMETRIC modes it reloads tokens from
     * preferences, missing ones as null and expiries as -1; other modes keep whatever is in
     * memory. If a token is missing for a signed-in user outside LoginActivity and the flag is
     * off, it logs out. If both tokens exist it installs a new CookieManager. Otherwise
     * cookieManager stays null and the next request tries again.
     */
    private static void setupCookies(Context context, boolean sendRequestOffline) {
        // retrieve cookies from SharedPreferences if not already available
        if (!isSessionReady(context, false, sendRequestOffline)) {
            return;
        }
        setupSession(context);
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loginPreference = Integer.parseInt(prefs.getString((context.getString(R.string.key_preference_security)), context.getString(R.string.default_value)));

        if (loginPreference == LoginActivity.SECURITY_NONE || loginPreference == LoginActivity.SECURITY_BIOMETRIC) {
            csrfToken = sharedPrefs.getString(context.getString(R.string.key_csrftoken), null);
            csrfTokenExpiry = sharedPrefs.getLong(context.getString(R.string.key_csrftoken_expiry), -1);
            sessionId = sharedPrefs.getString(context.getString(R.string.key_sessionid), null);
            sessionIdExpiry = sharedPrefs.getLong(context.getString(R.string.key_sessionid_expiry), -1);
        }
        if ((csrfToken == null || sessionId == null) && !(context instanceof LoginActivity) && SessionState.getUserId(context) > 0 && !sendRequestOffline) {
            AppLogger.logSuccess(context, "at setupCookies in HTTPRequest: " + context.getString(R.string.logout) + ", asking the user to login again", AppLogger.ActionType.authentication, SyncedRecord.EntityType.OTHER, -1, "-1");
            logout(context);
        } else if (csrfToken != null && sessionId != null) {
            cookieManager = createCookieManager(context);
        }
    }

    /**
     * Uses no payload, no full-size network rule and the guest check.
     */
    public static boolean isSessionUsable(Context context) {
        return canSendRequest(context, false, "", false);
    }

    /**
     * Adds the WiFi rule for full-size transfers but no payload check.
     */
    public static boolean canSendRequestFlagged(Context context, boolean sendingFullSize) {
        return canSendRequest(context, sendingFullSize, "", false);
    }

    /**
     * Runs the id check on jsonData with the guest check active.
     */
    public static boolean canSendRequestWithData(Context context, boolean sendingFullSize, String jsonData) {
        return canSendRequest(context, sendingFullSize, jsonData, false);
    }

    /**
     * Guest sessions are refused unless ignoreFlag is set. optInt yields 0 for a missing or
     * non-numeric id, so has() separates absence from a bad value. Example: {"mole_id":0} blocks
     * sending, {"mole_id":-1} and {"mole_id":12} pass, and a payload without mole_id passes. The
     * network check runs only when every id passes.
     */
    public static boolean canSendRequest(Context context, boolean sendingFullSize, String jsonData, boolean ignoreFlag) {
        if (SessionState.isGuest(context) && !ignoreFlag) {
            return false;
        }
        // every id present in the payload must be positive or -1
        String[] idNames = new String[]{
                context.getString(R.string.ssid),
                context.getString(R.string.patient_id),
                context.getString(R.string.mole_id),
                context.getString(R.string.checkup_id),
                context.getString(R.string.parent_diagnosis_id),
                context.getString(R.string.bodypart_image_id),
                context.getString(R.string.diagnosis_id)
        };
        boolean canSend = true;
        for (String id : idNames) {
            try {
                // The payload is parsed again for each of the seven names; only the first parse
                // can fail, since the text is the same.
                JSONObject jsonObject = new JSONObject(jsonData);
                int val = jsonObject.optInt(id);
                canSend = canSend && (!jsonObject.has(id) || val == -1 || val > 0);
            } catch (JSONException e) {
                // data that is not a JSON object is not checked
            }
        }
        return canSend && isNetworkAvailable(context, sendingFullSize);
    }

    /**
     * Checks guest mode and network with no payload. The offline flag only lifts the guest
     * restriction.
     */
    public static boolean isSessionReady(Context context, boolean sendingFullSize, boolean sendRequestOffline) {
        return canSendRequest(context, sendingFullSize, "", sendRequestOffline);
    }

    /**
     * Shows the generic connection error text; the exception may be null, which selects the plain
     * failure log in showError.
     */
    private static void handleConnectionError(Context context, Exception e) {
        String message = context.getString(R.string.error_connection);
        showError(context, e, message);
    }

    /**
     * The dialog is posted to the UI thread, so it can be called from background tasks;
     * non-activity contexts only get the log entry. With an exception it logs a warning, without
     * one a failure result.
     */
    private static void showError(Context context, Exception e, String message) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(() -> showActivityError(context, message));
        }
        if (e != null) {
            AppLogger.logWarning(context, e, HttpRequest.class, "caught exception in HTTPRequest. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        } else {
            AppLogger.logResult(context, message, AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, -1, "", "failure", AppLogger.Severity.warning);
        }
    }

    /**
     * Skips LoginActivity and posts to the UI thread of a BaseActivity; other contexts get
     * nothing. The dialog appears only while an activity is resumed. OK and dismiss both call
     * logout, and pressing OK also dismisses the dialog, so two LogoutTasks can start; the second
     * one finds sessionId already null and cancels itself in onPreExecute.
     */
    static void showLoginExpiredDialog(Context context) {
        if (context instanceof LoginActivity) {
            return;
        }
        Runnable loginExpiredDialogRunner = new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.incorrect_credentials_title);
                builder.setMessage(R.string.incorrect_credentials_message);
                // Add the button
                builder.setPositiveButton(R.string.ok, (dialog, which) -> logout(context));
                builder.setOnDismissListener(dialog -> logout(context));
                if (context instanceof BaseActivity && BaseActivity.isActivityResumed()) {
                    try {
                        // Showing a dialog for an activity that is finishing can throw, so the
                        // failure is logged instead of crashing.
                        builder.create().show();
                    } catch (Exception e) {
                        AppLogger.logWarning(context, e, HttpRequest.class, "caught exception in HTTPRequest. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                    }
                }
            }
        };
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(loginExpiredDialogRunner);
        }
    }

    /**
     * Passes an empty message, so a progress message view is hidden when the view is hidden and
     * left with empty text when shown.
     */
    public static void setProgressVisible(View view, boolean isVisible) {
        showProgress(view, isVisible, "");
    }

    /**
     * Uses the serial executor with the offline flag off, so the session-expiry logout in
     * executeTaskChecked applies.
     */
    public static void executeTask(Context context, AsyncTask<Void, Void, Boolean> task) {
        executeTaskOn(context, task, AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Handles two view kinds. A ProgressBar inside the progress_view container also toggles that
     * container, sets the message text when shown and tints the spinner with the app colour when a
     * message view exists. A SwipeRefreshLayout has its refresh started by posting and stopped at
     * once. Other views are ignored; a null view does nothing.
     */
    public static void showProgress(View view, boolean isVisible, String message) {
        if (view == null) {
            return;
        }

        if (view.getParent() instanceof ViewGroup && view instanceof ProgressBar) {
            ViewGroup parentView = (ViewGroup) view.getParent();
            if (parentView.getId() == R.id.progress_view) {
                parentView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
            View progressMessage = parentView.findViewById(R.id.progressMessage);
            if (progressMessage != null) {
                if (isVisible) {
                    ((TextView) progressMessage).setText(message);
                }
                progressMessage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                ((ProgressBar) view).getIndeterminateDrawable().setColorFilter(ThemeHelper.getAppColor(view.getContext()), PorterDuff.Mode.SRC_IN);
            }
        }

        if (view instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view;
            if (isVisible) {
                swipeRefreshLayout.post(() -> startRefreshing(swipeRefreshLayout));
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else if (view instanceof ProgressBar) {
            try {
                final ProgressBar progressBar = (ProgressBar) view;
                // The bar is made visible before fading so a fade-in starts from a visible view;
                // the end listener then sets the final visibility.
                progressBar.setVisibility(View.VISIBLE);

                // fade the progress bar in or out
                ViewPropertyAnimator propertyAnim = progressBar.animate();
                if (propertyAnim != null) {
                    // A 200 ms fade to full or zero alpha. setListener replaces any listener left
                    // from an earlier call, so only the latest target visibility is applied.
                    propertyAnim.setDuration(200);
                    propertyAnim.alpha(isVisible ? 1.0f : 0.0f);
                    propertyAnim.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                            // These two activities redraw their options menu once the bar settles.
                            if (progressBar.getContext() instanceof ImageViewActivity || progressBar.getContext() instanceof CameraActivity) {
                                (((BaseActivity) progressBar.getContext())).invalidateOptionsMenu();
                            }
                        }
                    });
                } else {
                    progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }

            } catch (Exception e) {
                // Animation or cast failures are logged with the view's context and the visibility
                // may stay as it was.
                AppLogger.logWarning(view.getContext(), e, HttpRequest.class, "caught exception while trying to show progress bar at showProgress in HTTPRequest: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
    }

    /**
     * Runs on the given executor with the offline flag off.
     */
    public static void executeTaskOn(Context context, AsyncTask<Void, Void, Boolean> task, Executor executorOn) {
        executeTaskChecked(context, task, executorOn, false);
    }

    /**
     * The check is a plain text search for the zone-name key, so a body already carrying it is
     * left alone. accumulate adds both fields. If the body is not a JSON object it is logged and
     * returned unchanged.
     */
    private static String addTimezoneToBody(Context context, String postBody, String timezoneID, int rawOffset) {
        String rawOffsetString = context.getString(R.string.timezone);
        String timezoneIDString = context.getString(R.string.timezone_name);

        if (postBody != null && !postBody.contains(timezoneIDString)) {
            try {
                JSONObject jsonObject = new JSONObject(postBody);
                jsonObject.accumulate(rawOffsetString, rawOffset);
                jsonObject.accumulate(timezoneIDString, timezoneID);
                postBody = jsonObject.toString();
                AppLogger.logRequestWithFlag(context, "Updated TimeZone", postBody, "", AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "none", true);
            } catch (Exception e) {
                AppLogger.logException(context, e, context.getClass(), "Exception updateTimeZone:" + e.getMessage(), "", AppLogger.ActionType.authentication, postBody, "");

            }
        }
        return postBody;
    }

    /**
     * An expiry that is zero or below is reloaded from preferences first. The task is replaced by
     * a logout when all of these hold: the context class is not exactly LoginActivity, the expiry
     * is past, the task is not a LogoutTask, the mode is not PASSCODE or the session is usable,
     * the screen is not a new-account form, the user is not a guest and the offline flag is off.
     * Otherwise the task runs on executorOn.
     */
    public static void executeTaskChecked(Context context, AsyncTask<Void, Void, Boolean> task, Executor executorOn, boolean sendRequestOffline) {
        if (sessionIdExpiry <= 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            sessionIdExpiry = sharedPrefs.getLong(context.getString(R.string.key_sessionid_expiry), -1);
        }
        if (context.getClass() != LoginActivity.class && DateFormatter.isPast(sessionIdExpiry) && !(task instanceof LogoutTask) && (loginPreference != LoginActivity.SECURITY_PASSCODE || HttpRequest.isSessionUsable(context))) {
            if (!(context instanceof UserInformationActivity && ((UserInformationActivity) context).formMode == UserInformationActivity.FormMode.newAccount) && !SessionState.isGuest(context) && !sendRequestOffline) {
                AppLogger.logRequestWithFlag(context, "in HttpRequest. logging out, session expired.", "", "", AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, AppLogger.Severity.warning, "none", false);
                logout(context);
                return;
            }
        }

        task.executeOnExecutor(executorOn);
    }

    /**
     * Appends the offset and zone id as query parameters through Uri.Builder unless the URL text
     * already contains the zone-name key. Errors are logged and the URL is returned unchanged.
     */
    private static String addTimezoneToUrl(Context context, String urlString, String timezoneID, int rawOffset) {
        String rawOffsetString = context.getString(R.string.timezone);
        String timezoneIDString = context.getString(R.string.timezone_name);
        String urlWithTimezone = urlString;

        if (!urlString.contains(timezoneIDString)) {
            try {
                Uri.Builder urlBuilder = Uri.parse(urlString).buildUpon();

                urlBuilder.appendQueryParameter(rawOffsetString, String.valueOf(rawOffset));
                urlBuilder.appendQueryParameter(timezoneIDString, timezoneID);
                urlWithTimezone = urlBuilder.build().toString();
                AppLogger.logRequestWithFlag(context, "Updated TimeZone:" + urlWithTimezone, "", urlWithTimezone, AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "none", true);
            } catch (Exception e) {
                AppLogger.logException(context, e, context.getClass(), "Exception updateTimeZone:" + e.getMessage(), "", AppLogger.ActionType.authentication, "", urlWithTimezone);

            }
        }
        return urlWithTimezone;
    }

    /**
     * Serial executor with a caller-chosen offline flag; setting it true skips the expiry logout.
     */
    public static void executeTaskSerial(Context context, AsyncTask<Void, Void, Boolean> task, boolean sendRequestOffline) {
        executeTaskChecked(context, task, AsyncTask.SERIAL_EXECUTOR, sendRequestOffline);
    }

    /**
     * The cookie is scoped to the base URL host with a root path, so it matches every API and
     * media path on that host. Version 0 selects the plain cookie format.
     */
    private static HttpCookie createCookie(String cookieName, String cookieValue, URI baseUri, long maxAge) {
        HttpCookie cookie = new HttpCookie(cookieName, cookieValue);
        cookie.setDomain(baseUri.getHost());
        cookie.setPath("/");
        cookie.setVersion(0);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /**
     * Converts an absolute expiry in milliseconds to seconds from now, e.g. 90000 ms ahead gives
     * 90. A past expiry gives 0, which makes the cookie expire at once.
     */
    private static long expiryToMaxAge(long expiry) {
        // unknown expiries (0 or -1) leave the max age unspecified
        if (expiry <= 0) {
            return -1;
        }
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000L);
    }

    /**
     * No guest bypass and no success report; the response goes through handleJsonResponse.
     */
    public static JSONObject getJson(Context context, String urlString) {
        return getJsonFlagged(context, urlString, false);
    }

    public static JSONObject getJsonFlagged(Context context, String urlString, boolean ignoreFlag) {
        return getJsonRequest(context, urlString, ignoreFlag, false);
    }

    /**
     * Returns the parsed JSON, or null when the gate fails or anything throws. Cookie setup is
     * skipped for the logout URL because setupCookies can itself start a logout, and LogoutTask
     * fetches that URL. success selects the plain success log instead of handleJsonResponse.
     */
    public static JSONObject getJsonRequest(Context context, String urlString, boolean ignoreFlag, boolean success) {
        JSONObject json = null;

        if (cookieManager == null && !(urlString.contains(context.getString(R.string.url_logout)))) {
            setupCookies(context, ignoreFlag);
        }
        //make sure we have a connection to the server
        if (!canSendRequest(context, false, "", ignoreFlag)) {
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {
            // Only spaces are percent-encoded; other characters must already be valid in the URL.
            urlString = urlString.replace(" ", "%20");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(120000);
            urlConnection.setReadTimeout(120000);
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context));
            urlConnection.addRequestProperty("Referer", urlString);

            // A non-200 status shows the error and logs, then reading continues; for 4xx and 5xx
            // codes getInputStream throws and the catch shows the error again.
            if (urlConnection.getResponseCode() != 200) {
                AppLogger.logRequestWithFlag(context, urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage(), "", urlString, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, AppLogger.Severity.error, context.getString(R.string.error), false);
                handleConnectionError(context, null);
            }

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String jsonString = readStream(in);
            json = new JSONObject(jsonString);
            if (success) {
                HttpRequest.reportSuccess(context, urlString, json);
            } else {
                HttpRequest.handleJsonResponse(context, urlString, json);
            }
        } // end try

        catch (Exception e) {
            handleConnectionError(context, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return json;
    }

    /**
     * Installs the new manager as the process-wide default CookieHandler, which HttpURLConnection
     * consults, so both tokens go with every request to the base host, image downloads included.
     * If the base URL is not a valid URI the error is shown and the previous manager is returned.
     */
    public static CookieManager createCookieManager(Context context) {

        try {
            URI baseUri = new URI(WelleLorApplication.baseUrl);
            CookieManager cm = new CookieManager();
            CookieHandler.setDefault(cm);

            cm.getCookieStore().add(baseUri, createCookie("csrftoken", csrfToken, baseUri, expiryToMaxAge(csrfTokenExpiry)));
            cm.getCookieStore().add(baseUri, createCookie("sessionid", sessionId, baseUri, expiryToMaxAge(sessionIdExpiry)));
            return cm;
        } catch (URISyntaxException e) {
            handleConnectionError(context, e);
            return cookieManager;
        }
    }

    // estimate the type of file being uploaded based on the path / name and a default prefix
    private static String[][] buildPartNames(Context context, ArrayList<String> filenames) {

        String[][] filenameLists = new String[filenames.size()][2];
        String mimeType;
        String filenameheader;

        for (int i = 0; i < filenames.size(); i++) {
            String filename = filenames.get(i);
            if (filename.contains(context.getString(R.string.profile_picture))) {
                filenameheader = context.getString(R.string.profile_picture);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.consent_signature))) {
                filenameheader = context.getString(R.string.consent_signature);
                mimeType = "image/png";
            } else if (filename.contains(context.getString(R.string.annotation_image))) {
                filenameheader = context.getString(R.string.annotation_image);
                mimeType = "image/png";
            } else if (filename.contains(context.getString(R.string.body_part_image))) {
                filenameheader = context.getString(R.string.body_part_image);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.diagnosis_attachment))) {
                filenameheader = context.getString(R.string.diagnosis_attachment);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.insurance_card_front))) {
                filenameheader = context.getString(R.string.insurance_card_front);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.insurance_card_back))) {
                filenameheader = context.getString(R.string.insurance_card_back);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.secondary_card_front))) {
                filenameheader = context.getString(R.string.secondary_card_front);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.secondary_card_back))) {
                filenameheader = context.getString(R.string.secondary_card_back);
                mimeType = "image/jpeg";
            } else if (filename.contains(context.getString(R.string.government_photo_id_front))) {
                filenameheader = context.getString(R.string.government_photo_id_front);
                mimeType = "image/jpeg";
            } else {
                // default to a mole image
                filenameheader = context.getString(R.string.mole_image);
                mimeType = "image/jpeg";
            }
            filenameLists[i][0] = filenameheader;
            filenameLists[i][1] = mimeType;
        }
        return filenameLists;
    }

    /**
     * Builds the URL from the base URL and the item's title and passes its type and id so an
     * expired signed URL can be renewed.
     */
    public static Bitmap loadObjectBitmap(Context context, SnapItem snapItem, float maxSize) {
        if (context != null && snapItem != null) {
            String url = WelleLorApplication.baseUrl + snapItem.getTitle();
            return downloadBitmap(context, url, maxSize, snapItem.getTypeName(), snapItem.getSsid());
        } else {
            return null;
        }
    }

    /**
     * A Doctor profile is renewed as a doctor object, any other profile as a patient object.
     */
    public static Bitmap loadProfileBitmap(Context context, UserProfile profile, float maxSize) {
        if (context != null && profile != null) {
            String url = WelleLorApplication.baseUrl + profile.getProfilePictureUrl();
            int objectType = profile instanceof Doctor ? R.string.type_doctor_profile : R.string.type_patient_profile;
            return downloadBitmap(context, url, maxSize, objectType, profile.getSsid());
        } else {
            return null;
        }
    }

    /**
     * No image-size name is sent, so any revive request asks for the default size.
     */
    public static Bitmap downloadBitmap(Context context, String url, float maxSize, int objectString, int objectId) {
        return downloadBitmapWithSize(context, url, maxSize, objectString, objectId, 0);
    }

    /**
     * Returns the downsampled bitmap or null. A maxSize above the header dimension counts as a
     * full-size download: it is subject to the WiFi rule and its failures show dialogs. Smaller
     * requests such as thumbnails fail with only a log entry. A blank URL or the bare base URL
     * returns null at once.
     */
    public static Bitmap downloadBitmapWithSize(Context context, String url, float maxSize, int objectString, int objectId, int imageSizeString) {
        Bitmap devicePic = null;

        if (StringUtils.isBlank(url) || url.equals(WelleLorApplication.baseUrl)) {
            return null;
        }

        float header_size = context.getResources().getDimension(R.dimen.header_layout_size);

        // load cookies if none are set
        if (cookieManager == null) {
            ensureCookies(context);
        }

        // make sure we have a connection to the server
        if (!canSendRequestFlagged(context, maxSize > header_size)) {
            // WoundActivity gets the generic connection error instead of the image download
            // message.
            if (maxSize > header_size && !(context instanceof WoundActivity)) {
                showError(context, null, context.getString(R.string.error_image_download));
            } else if (maxSize > header_size && context instanceof WoundActivity) {
                handleConnectionError(context, null);
            }
            return devicePic;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inTempStorage = new byte[32 * 1024];
        options.inJustDecodeBounds = true;

        HttpURLConnection urlConnection = null;
        try {
            if (url.contains("/media/cloud/")) {
                try {
                    url = url.split("/media/cloud/")[1];
                } catch (IndexOutOfBoundsException e) {
                    //do nothing
                }
            }
            if (url == null) {
                showError(context, null, context.getString(R.string.error_connection));
                return devicePic;
            }
            if (url.matches("https:/[a-zA-Z0-9].*")) {
                // restore the double slash of the scheme
                url = url.replace("https:/", "https://");
            }
            if (url.startsWith(WelleLorApplication.baseUrl + "https://")) {
                // strip the base url in front of a full address
                url = url.replace(WelleLorApplication.baseUrl + "https://", "https://");
            }
            // Renews an expired signed URL before connecting; base-server URLs and non-positive
            // ids pass through unchanged.
            url = reviveSignedUrl(context, url, objectString, objectId, imageSizeString);
            AppLogger.logInfo(context, "Downloading image: " + url);
            URL imageUrl = new URL(url);
            urlConnection = (HttpURLConnection) imageUrl.openConnection();
            urlConnection.setConnectTimeout(120000);
            urlConnection.setReadTimeout(120000);
            urlConnection.addRequestProperty("Referer", url);

            // decode Options to find size
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // First pass: with inJustDecodeBounds set, only the image size is read and the
            // returned bitmap is null.
            devicePic = BitmapFactory.decodeStream(in, null, options);

            // decode bitmap to downsample when reading
            if (options.inJustDecodeBounds) {
                // The flag is still set after the first pass, so this block runs. The sample size
                // comes from the shorter side and maxSize. A second connection is opened because
                // the first stream has been consumed, so each image is downloaded twice.
                options.inSampleSize = BaseActivity.calculateSampleSize(Math.min(options.outWidth, options.outHeight), (int) maxSize);
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) imageUrl.openConnection();
                urlConnection.addRequestProperty("Referer", url);
                urlConnection.setConnectTimeout(120000);
                urlConnection.setReadTimeout(120000);

                in = new BufferedInputStream(urlConnection.getInputStream());
                options.inJustDecodeBounds = false;
                devicePic = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // A full-size request that comes back with a height equal to the thumbnail sync
                // width is treated as a failed download: the bitmap is recycled, null is returned
                // and the download error is shown.
                if (maxSize > header_size && devicePic != null && devicePic.getHeight() == context.getResources().getInteger(R.integer.sync_width_thumbnail)) {
                    devicePic.recycle();
                    devicePic = null;
                    showError(context, null, context.getString(R.string.error_image_download));
                }
            }
        }
        // end try
        catch (Exception e) {
            // Same routing as the gate failure: full-size requests show a dialog, smaller ones are
            // only logged.
            if (maxSize > header_size && !(context instanceof WoundActivity)) {
                showError(context, e, context.getString(R.string.error_image_download));
            } else if (maxSize > header_size && context instanceof WoundActivity) {
                handleConnectionError(context, e);
            } else {
                AppLogger.logWarning(context, e, HttpRequest.class, "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }

        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    //nothing to do
                }
            }
        }
        // PNG URLs get the alpha flag so their transparency is kept when drawn.
        if (devicePic != null) {
            if (url.endsWith("png")) {
                devicePic.setHasAlpha(true);
            }
        }
        return devicePic;
    }

    public static String resolveRedirect(Context context, String url) {
        HttpURLConnection conn = null;
        if (cookieManager == null) {
            ensureCookies(context);
        }
        if (!isSessionUsable(context)) {
            return null;
        }
        try {
            URL mUrl = new URL(url);
            conn = (HttpURLConnection) mUrl.openConnection();
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(120000);
            conn.addRequestProperty("Referer", url);
            // Redirects are read by hand, so the Location header of the first reply can be
            // returned instead of the final content.
            conn.setInstanceFollowRedirects(false);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("Location");
                URL base = new URL(url);
                url = new URL(base, location).toExternalForm();
            }
        } catch (IOException e) {
            handleConnectionError(context, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return url;
    }

    /**
     * Reads lines with the default charset and ends each with "\n", so CRLF endings become LF and
     * a trailing newline is added. An I/O error during reading keeps the text read so far. The
     * "{}" default is returned only when the reader cannot be created. The stream is closed in the
     * inner finally and again below; a failure of the second close keeps the text already
     * assigned.
     */
    private static String readStream(InputStream is) {
        String result = "{}";
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                // keep what was read so far
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore close failures
                }
            }
            result = sb.toString();
            is.close();
        } catch (IllegalStateException | IOException e) {
            // fall back to the default result
        }

        return result;
    }

    /**
     * Tries the dashed cookie date format, then the space-separated one. The US locale makes
     * English day and month names parse on any device. Returns 0 when neither matches, which
     * expiryToMaxAge treats as an unknown expiry.
     */
    private static long parseHttpDate(String date) {
        String[] dateFormats = new String[]{
                "EEE, dd-MMM-yyyy HH:mm:ss z",
                "EEE, dd MMM yyyy HH:mm:ss z"
        };
        for (String format : dateFormats) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                return dateFormat.parse(date).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return 0;
    }

    /**
     * Produces "<app name>/<versionCode> " followed by the system http.agent value, or only the
     * prefix with its trailing space when that property is missing. If the package lookup fails
     * the system value is returned as is.
     */
    private static String getUserAgent(Context context) {
        String userAgent = System.getProperty("http.agent");
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String packagename = context.getString(R.string.app_name);
            packagename = packagename + "/" + pInfo.versionCode + " ";
            userAgent = userAgent == null ? packagename : packagename + userAgent;

        } catch (PackageManager.NameNotFoundException e) {
            String packagename = context.getPackageName();
            AppLogger.logWarning(context, e, HttpRequest.class, "caught PackageManager.NameNotFoundException at getUserAgent in Httprequest. package name used: " + packagename, -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        return userAgent;
    }

    /**
     * Same as getJson but logs the body as a success instead of inspecting its response object.
     */
    public static JSONObject getJsonWithSuccessReport(Context context, String url) {
        return HttpRequest.getJsonRequest(context, url, false, true);
    }

    /**
     * Requires a response object with a message string; a JSON reply without them throws, and the
     * catch shows the generic connection error. The server message is shown only when its show
     * flag is set. The expired-login dialog is used only when the message reads as an auth error
     * while the local session still looks valid.
     */
    private static void handleJsonResponse(Context context, String urlString, JSONObject json) {
        try {

            JSONObject response = json.getJSONObject(context.getString(R.string.response));
            String message = response.getString(context.getString(R.string.message));
            String errorMessage = TextUtils.join(" ", new String[]{message, urlString, json.toString()});
            String result = response.optString(context.getString(R.string.result));
            boolean showMessage = response.optBoolean(context.getString(R.string.show_message));

            if (showMessage) {
                showError(context, null, message);
            }

            AppLogger.logRequestWithFlag(context, errorMessage, json.toString(), urlString, AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, result, false);
            if (isAuthError(context, message) && hasValidSession()) {
                if (context instanceof BaseActivity){
                    showLoginExpiredDialog(context);
                }
            }

        } catch (Exception e) {
            handleConnectionError(context, e);
        }
    }

    /**
     * onPreExecute runs on the thread that starts the task: it clears the session and opens
     * LoginActivity. doInBackground then calls the logout URL and drops cookieManager, and
     * onPostExecute releases the context. Cancelling in onPreExecute skips both doInBackground and
     * onPostExecute.
     */
    public static class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held from construction until onPostExecute, so an activity context stays referenced
         * while the logout request runs.
         */
        private Context context;
        private String message;

        public LogoutTask(Context c) {
            context = c;
        }

        public LogoutTask(Context c, String loginMessage) {
            context = c;
            message = loginMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // sessionId has already been nulled, but the default CookieHandler still holds the
            // session cookie, so the logout request still carries it. getJson keeps the guest and
            // network checks.
            String loginUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_logout);
            getJson(context, loginUrl);
            // Set to null after the request so the next request rebuilds cookies from preferences,
            // where the session id has been removed.
            cookieManager = null;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Releases the activity reference once the task is finished.
            context = null;
            SpotNavigator.trackLoggedOut();
        }


        @Override
        protected void onPreExecute() {
            // With no session in memory there is nothing to end, so the task is cancelled before
            // any request.
            if (sessionId == null) {
                cancel(true);
                return;
            }
            // A LoginActivity context keeps its session fields and stays where it is. Other
            // contexts lose the in-memory id, the stored id, the single sign-on token and its
            // expiration, the patient-list toast flag and the app colour. The CSRF token and the
            // expiries stay.
            if (!(context instanceof LoginActivity)) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                sessionId = null;
                sharedPrefs.edit().remove(context.getString(R.string.key_sessionid)).apply();
                sharedPrefs.edit().remove(context.getString(R.string.key_single_sign_in_token)).apply();
                sharedPrefs.edit().remove(context.getString(R.string.key_single_sign_in_token_expiration_date)).apply();
                sharedPrefs.edit().remove(context.getString(R.string.key_show_patient_list_toast)).apply();
                ThemeHelper.saveAppColor(context, null);
                if ((context instanceof BaseActivity || context instanceof WelleLorApplication)) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Clearing the task leaves LoginActivity as the only activity, so Back cannot
                    // return to a signed-in screen. NEW_TASK lets the application context start
                    // it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (message != null) {
                        intent.putExtra(context.getString(R.string.intent_login_mesage), message);
                    }
                    context.startActivity(intent);
                }
            }

        }
    }


}
