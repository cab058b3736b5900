/*
 * Configures Parse, keeps the current Parse installation up to date with device, app and user
 * details, and sends structured log entries to a Parse log class. subscribe must run first,
 * because it initializes Parse before any installation or ParseObject is used. saveInstallation
 * stores the static deviceName, which saveInstallationUser and every log entry read later. The
 * many log overloads record the caller's file, method and line, fill in default values, and all
 * end in the fifteen-string log method. That method builds one ParseObject and queues
 * saveEventually on a single shared background HandlerThread.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drmolescope.R;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.parse.fcm.ParseFCM;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

    /**
     * Sent unchanged in the source type field of every log entry.
     */
    private static final String ANDROID_LOG_SOURCE_TYPE = "8";

    /**
     * Entries store the constant names through name(), so renaming a constant changes the values
     * saved in existing logs.
     */
    enum ActionType {none, read, update, delete, create, authentication, connect, sync, login}

    /**
     * Stored through name(), like ActionType; the convenience overloads choose information,
     * warning or error for the caller.
     */
    enum Level {information, warning, error, debug}

    /**
     * These are the strings stored in a log entry's result field; the overloads pick success,
     * failure or none when the caller gives no result.
     */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAILURE = "failure";
    public static final String RESULT_NONE = "none";

    /**
     * Null until saveInstallation runs; until then, log entries store the text "null" for the
     * device field.
     */
    private static String deviceName;

    /**
     * Created lazily by getLogHandler and kept for the life of the process.
     */
    private static Handler logHandler;

    static void subscribe(final Context context) {
        // Builds the Parse client from the app id, client key and server URL in resources; it must
        // run before any ParseInstallation or ParseObject call here.
        Parse.initialize(new Parse.Configuration.Builder(context)
                        .applicationId(context.getString(R.string.parse_app_id))
                        .clientKey(context.getString(R.string.parse_client_key))
                        .server(context.getString(R.string.url_parse))
                        .build());
        // Subscribes to the channel whose name is the empty string; a failure is only logged and
        // does not stop startup.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null)
                    ParseUtils.log(context, e, getClass(), "caught ParseException while subscribeInBackground: " + e.getLocalizedMessage(), -1, "", ActionType.none, SyncEntity.Type.OTHER);
            }
        });
    }

    static void saveInstallation(final Context context) {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        // Prefixes the model with the manufacturer unless it already starts with it, e.g.
        // manufacturer "Maker" and model "M10" give "Maker M10", while model "Maker M10" stays as
        // it is.
        String manufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        if (!deviceModel.startsWith(manufacturer))
            deviceModel = manufacturer + " " + deviceModel;
        installation.put(context.getString(R.string.installationDeviceModel), deviceModel);
        installation.put(context.getString(R.string.installationOS), Build.VERSION.RELEASE);
        // get the user-defined (pretty) name:
        try {
            // Reads the user-set device name from Settings.Global; any exception is swallowed, so
            // the null check below decides the final value.
            if (Build.VERSION.SDK_INT >= 25) {
                deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            }
            else {
                deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            }
        }
        catch (Exception ignored) {}
        // Falls back to the model string built above, so deviceName is not null after this method
        // runs.
        if (deviceName == null)
            deviceName = deviceModel;
        installation.put(context.getString(R.string.installationDevice), deviceName);
        installation.put(context.getString(R.string.installationVersion), context.getString(R.string.app_version));
        // The username is read from the same shared preferences that log() writes when a caller
        // passes an associated user.
        String username = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getString (context.getString(R.string.username), null);
        if (username != null)
            installation.put(context.getString(R.string.installationUser), username);
        // The save runs in the background, so this method returns before the installation reaches
        // the server.
        installation.saveInBackground();
    }

    static void saveInstallationUser(final Activity activity) {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        // Nothing is changed when no current user is found.
        User user = PageChangeClickListener.Current.getUser (activity);
        if (user != null) {
            if (user.getEmail() != null)
                installation.put(activity.getString(R.string.installationUser), user.getEmail());
            String deviceToken = installation.getString(activity.getString(R.string.installationDeviceToken));
            log(activity, "device token: " + deviceToken);
            // When the installation has no stored token, the current Firebase token is fetched and
            // registered with ParseFCM; that token can still be null.
            if (deviceToken == null) {
                deviceToken = FirebaseInstanceId.getInstance().getToken();
                ParseFCM.register(deviceToken);
                log(activity, "firebase device token: " + deviceToken);
            }
            if (deviceToken != null) {
                // The token task runs on the shared thread-pool executor and uses deviceName as
                // saveInstallation last set it.
                HttpRequest.connectServer(activity, new SaveDeviceTokenTask(activity, installation, deviceToken, deviceName), AsyncTask.THREAD_POOL_EXECUTOR);
            }
            try {
                installation.saveInBackground();
            }
            catch (Exception e) {
                // After a synchronous exception the failure is logged and the save is tried once
                // more; a second exception is not caught.
                ParseUtils.log (activity, e, ParseUtils.class, "caught exception while calling installation.save() in ParseUtils", -1, "", ActionType.create, SyncEntity.Type.OTHER);
                installation.saveInBackground();
            }
        }
    }

    /**
     * Logs at error level with result "failure", object id -1 and type OTHER; unlike the other
     * Exception overloads, the user is passed on to be stored.
     */
    public static void log (Context context, Exception e, Class<?> classObject, String logMessage, String user, ActionType actionType, String requestData, String sourceUrl) {
        // Frame 0 is this method and frame 1 is its caller, so file, method and line describe the
        // call site of this overload.
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        String traceback = "";
        // The traceback is the first frame of e whose class name equals classObject's name
        // exactly, so frames of nested or anonymous classes do not match; it stays empty when e or
        // its message is null.
        if (e != null && e.getMessage() != null) {
            for (StackTraceElement t : e.getStackTrace()) {
                if (t.getClassName().equals(classObject.getName())) {
                    traceback = t.toString();
                    break;
                }
            }
        }
        log (context, logMessage, user, actionType.name(), String.valueOf(-1), "", SyncEntity.Type.OTHER.name().toLowerCase(), Level.error.name(), "failure", file, method, String.valueOf(lineNumber), sourceUrl, requestData, traceback);
    }

    /**
     * Logs at warning level with result "failure"; a null uuid becomes "" and a null id becomes -1
     * before both are sent as strings.
     */
    public static void log (Context context, Exception e, Class<?> classObject, String logMessage, Integer objectId, String objectUuid, ActionType actionType, SyncEntity.Type objectType) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        String traceback = "";
        if (e != null && e.getMessage() != null) {
            for (StackTraceElement t : e.getStackTrace()) {
                if (t.getClassName().equals(classObject.getName())) {
                    traceback = t.toString();
                    break;
                }
            }
        }
        if (objectUuid == null)
            objectUuid = "";
        if (objectId == null)
            objectId = -1;
        log (context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid, objectType.name().toLowerCase(), Level.warning.name(), "failure", file, method, String.valueOf(lineNumber), "", "", traceback);
    }

    /**
     * Same as the overload above, but it also passes request data and a source URL, and a null URL
     * is stored as "".
     */
    public static void log (Context context, Exception e, Class<?> classObject, String logMessage, Integer objectId, String objectUuid, ActionType actionType, SyncEntity.Type objectType, String requestData, String sourceUrl) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        String traceback = "";
        if (e != null && e.getMessage() != null) {
            for (StackTraceElement t : e.getStackTrace()) {
                if (t.getClassName().equals(classObject.getName())) {
                    traceback = t.toString();
                    break;
                }
            }
        }
        if (objectUuid == null)
            objectUuid = "";
        if (objectId == null)
            objectId = -1;
        if (sourceUrl == null)
            sourceUrl = "";
        log (context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid, objectType.name().toLowerCase(), Level.warning.name(), "failure", file, method, String.valueOf(lineNumber), sourceUrl, requestData, traceback);
    }

    /**
     * Takes an Error instead of an Exception, lets the caller choose result and level, and also
     * writes a separate information entry with the error class, line, message and class name when
     * a matching frame is found.
     */
    public static void log (Context context, Error e, Class<?> classObject, String logMessage, Integer objectId, String objectUuid, ActionType actionType, SyncEntity.Type objectType, String requestData, String sourceUrl, String result, Level level) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        String traceback = "";
        if (e != null && e.getMessage() != null) {
            for (StackTraceElement t : e.getStackTrace()) {
                if (t.getClassName().equals(classObject.getName())) {
                    traceback = t.toString();
                    ParseUtils.log(context, e.getClass().getName() + " " + t.getLineNumber() + " " + e.getMessage() + " " + classObject.getName());
                    break;
                }
            }
        }
        if (objectUuid == null)
            objectUuid = "";
        if (objectId == null)
            objectId = -1;
        if (sourceUrl == null)
            sourceUrl = "";
        log (context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid, objectType.name().toLowerCase(), level.name(), result, file, method, String.valueOf(lineNumber), sourceUrl, requestData, traceback);
    }

    /**
     * Plain message at information level with result none, no object, type OTHER and empty request
     * fields.
     */
    public static void log (Context context, String logMessage) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        log(context, logMessage, "", ActionType.none.name(), String.valueOf(-1), "", SyncEntity.Type.OTHER.name().toLowerCase(), Level.information.name(), RESULT_NONE, file, method, String.valueOf(lineNumber), "", "", "");
    }

    /**
     * Message with the caller's action, type, level and result; the object id is -1 and the uuid
     * is empty.
     */
    public static void log (Context context, String logMessage, ActionType actionType, SyncEntity.Type objectType, Level level, String result) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        log(context, logMessage, "", actionType.name(), String.valueOf(-1), "", objectType.name().toLowerCase(), level.name(), result, file, method, String.valueOf(lineNumber), "", "","");
    }

    /**
     * Result is always success; a non-empty user is stored as the username in preferences by the
     * final log method.
     */
    public static void log (Context context, String logMessage, String user, ActionType actionType, SyncEntity.Type objectType, Level level) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        log(context, logMessage, user, actionType.name(), String.valueOf(-1), "", objectType.name().toLowerCase(), level.name(), RESULT_SUCCESS, file, method, String.valueOf(lineNumber), "", "", "");
    }

    /**
     * Records the given object at information level with result success, after the null id and
     * uuid are replaced by -1 and "".
     */
    public static void log (Context context, String logMessage, ActionType actionType, SyncEntity.Type objectType, Integer objectId, String objectUuid) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        if (objectUuid == null)
            objectUuid = "";
        if (objectId == null)
            objectId = -1;
        log (context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid, objectType.name().toLowerCase(), Level.information.name(), RESULT_SUCCESS, file, method, String.valueOf(lineNumber), "", "","");
    }

    /**
     * Like the overload above, but the caller supplies result and level.
     */
    public static void log (Context context, String logMessage, ActionType actionType, SyncEntity.Type objectType, Integer objectId, String objectUuid, String result, Level level) {
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        if (objectUuid == null)
            objectUuid = "";
        if (objectId == null)
            objectId = -1;
        log (context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid, objectType.name().toLowerCase(), level.name(), result, file, method, String.valueOf(lineNumber), "", "","");
    }

    /**
     * Forwards with the JSON string as request data and an empty source URL; the caller frame
     * recorded by the target is then this overload.
     */
    public static void log (Context context, String logMessage, ActionType actionType, SyncEntity.Type objectType, int objectId, String objectUuid, String result, Level level, String requestJsonString) {
        log(context, logMessage, requestJsonString, "", actionType, objectType, level, objectId, objectUuid, result);
    }

    /**
     * errDetail becomes the request data and the object id is -1; descripIsServerError is not
     * passed on.
     */
    public static void log (Context context, String descrip, String errDetail, String sourceUrl, ActionType actionType, SyncEntity.Type objectType, Level level, String result, boolean descripIsServerError) {
        log(context, descrip, errDetail, sourceUrl, actionType, objectType, level, -1, "", result);
    }

    /**
     * If requestData parses as a JSON object, the password fields are removed and id and uuid are
     * filled from it, e.g. {"password":"x","ssid":12} with id -1 becomes request {"ssid":12} and
     * id 12; otherwise the raw text is logged unchanged.
     */
    public static void log (Context context, String logMessage, String requestData, String sourceUrl, ActionType actionType, SyncEntity.Type objectType, Level level, int objectId, String objectUuid, String result) {
        String requestJsonString = requestData;
        try {
            // strip passwords from the request before it is logged
            JSONObject jo = new JSONObject(requestData);
            if (jo.has(context.getString(R.string.password)))
                jo.remove(context.getString(R.string.password));
            if (jo.has(context.getString(R.string.old_password)))
                jo.remove(context.getString(R.string.old_password));
            // Only the default -1 is replaced, so an id from the caller wins over the one in the
            // request.
            if (objectId == -1)
                objectId = jo.optInt(context.getString(R.string.ssid), -1);
            if (objectUuid == null || objectUuid.isEmpty())
                objectUuid = jo.optString(context.getString(R.string.uuid), "");
            requestJsonString = jo.toString();
        } catch (JSONException ignored) {}
        StackTraceElement[] stackTraceElement = new Exception().getStackTrace();
        String file = stackTraceElement[1].getFileName();
        String method = stackTraceElement[1].getMethodName();
        int lineNumber = stackTraceElement[1].getLineNumber();
        log(context, logMessage, "", actionType.name(), String.valueOf(objectId), objectUuid == null ? "" : objectUuid, objectType.name().toLowerCase(), level.name(), result, file, method, String.valueOf(lineNumber), sourceUrl, requestJsonString, "");
    }

    /**
     * Every other overload ends here; all values arrive as strings, and a null context or message
     * drops the entry without any notice.
     */
    public static void log (Context context, String descrip, String associatedUser, String actionType, String objectId, String objectUuid, String objectType, String level, String result, String file, String method, String lineNumber, String sourceUrl, String requestData, String traceback) {
        if (context == null || descrip == null) {
            return;
        }
        ParseObject log = new ParseObject(context.getString(R.string.logName));
        // The action time is the epoch time in milliseconds, written as a decimal string.
        String timeStamp = Long.valueOf(System.currentTimeMillis()).toString();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String ip = prefs.getString(context.getString(R.string.real_ip), "");
        String user;
        // An empty associatedUser means the saved username is used; a non-empty one replaces the
        // saved username for later entries too.
        if (associatedUser.isEmpty())
            user = prefs.getString(context.getString(R.string.username), "");
        else {
            user = associatedUser;
            prefs.edit().putString(context.getString(R.string.username), user).apply();
        }
        String environment = context.getString(R.string.logEnvironmentProduction);
        // The user id is read from the current-user holder for every entry, so it reflects whoever
        // is logged in when the entry is built.
        String uid = String.valueOf (PageChangeClickListener.Current.getUserId(context));
        // Each field goes through addToLog, so a null value is stored as the text "null", never as
        // a missing key.
        addToLog(log, context.getString(R.string.user_id), uid);
        addToLog(log, context.getString(R.string.installationUser), user);
        addToLog(log, context.getString(R.string.action_time), timeStamp);
        addToLog(log, context.getString(R.string.action_type), actionType);
        addToLog(log, context.getString(R.string.object_id), objectId);
        addToLog(log, context.getString(R.string.object_uuid), objectUuid);
        addToLog(log, context.getString(R.string.object_type), objectType);
        addToLog(log, context.getString(R.string.real_ip), ip);
        addToLog(log, context.getString(R.string.level), level);
        addToLog(log, context.getString(R.string.result), result);
        addToLog(log, context.getString(R.string.logMessage), descrip);
        addToLog(log, context.getString(R.string.logFile), file);
        addToLog(log, context.getString(R.string.logLine), lineNumber);
        addToLog(log, context.getString(R.string.logMethod), method);
        addToLog(log, context.getString(R.string.installationVersion), context.getString(R.string.app_version));
        addToLog(log, context.getString(R.string.installationDevice), deviceName);
        addToLog(log, context.getString(R.string.source_type), ANDROID_LOG_SOURCE_TYPE);
        addToLog(log, context.getString(R.string.source_url), sourceUrl);
        addToLog(log, context.getString(R.string.request_data), requestData);
        addToLog(log, context.getString(R.string.traceback), traceback);
        addToLog(log, context.getString(R.string.logEnvironment), environment);
        // The entry is also written to logcat: the summary at info level and the request data at
        // debug level.
        Log.i("ParseUtils log", file + "  " + method + "   " + lineNumber + "  " + level + "  " + descrip);
        Log.d("ParseUtils log", requestData);
        // Saving on the handler thread keeps the caller's thread free; saveEventually keeps the
        // entry for a later retry when the server cannot be reached.
        Handler handler = getLogHandler();
        // All entries are posted to one shared HandlerThread, which stays running for later entries.
        handler.post(() -> log.saveEventually());
    }

    /**
     * Synchronized so that concurrent first calls create only one HandlerThread; the thread is
     * never quit.
     */
    private static synchronized Handler getLogHandler() {
        if (logHandler == null) {
            HandlerThread handlerThread = new HandlerThread (ParseUtils.class.getSimpleName());
            handlerThread.start();
            logHandler = new Handler(handlerThread.getLooper());
        }
        return logHandler;
    }

    /**
     * Replaces null with the literal "null" so that every key in a log entry carries a string
     * value.
     */
    private static void addToLog (ParseObject log, String key, String value) {
        if (value == null)
            value = "null";
        log.put(key, value);
    }

    /**
     * Checks that the production server answers before it is used; the result is a Boolean handed
     * to onPostExecute.
     */
    public static class ParseInitializeTask extends AsyncTask<Void, Void, Boolean> {

        private String url;

        ParseInitializeTask(Context context) {
            // The URL is resolved in the constructor, so the task keeps no Context reference.
            this.url = context.getString(R.string.url_server_prod);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                OkHttpClient client = new OkHttpClient();
                // Any completed response counts as success, whatever its HTTP status; only an
                // exception such as a network error gives false. The response is closed to free
                // the connection.
                Response response = client.newCall(request).execute();
                response.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    /**
     * Sends the device token, user id, OS, device type and device name to the backend's device URL
     * and reports whether the server answered with success.
     */
    public static class SaveDeviceTokenTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ParseObject installation;
        private String deviceToken;
        /**
         * Holds the name passed in at construction, which can differ from the static field if
         * saveInstallation runs again later.
         */
        private String deviceName;

        SaveDeviceTokenTask(Context context, ParseObject installation, String deviceToken, String deviceName) {
            this.context = context;
            this.installation = installation;
            this.deviceToken = deviceToken;
            this.deviceName = deviceName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_device);
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
            // Without a TelephonyManager the type stays PHONE_TYPE_NONE (0); any positive type,
            // such as GSM (1) or CDMA (2), marks the device as a phone, otherwise as a tablet.
            int phoneType = TelephonyManager.PHONE_TYPE_NONE;
            if (telephonyManager != null)
                phoneType = telephonyManager.getPhoneType();
            String deviceTypeName;
            if (phoneType > 0)
                deviceTypeName = context.getString(R.string.device_type_phone);
            else
                deviceTypeName = context.getString(R.string.device_type_tablet);
            JSONObject json = new JSONObject();
            // A JSONException here is only logged, and the JSON built so far is still posted.
            try {
                json.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                json.accumulate(context.getString(R.string.device_token), deviceToken);
                // The OS value is the installation's device type field as Parse stores it.
                json.accumulate(context.getString(R.string.device_os), installation.getString(context.getString(R.string.installationDeviceType)));
                json.accumulate(context.getString(R.string.device_type), deviceTypeName);
                json.accumulate(context.getString(R.string.device_name), deviceName);
            }
            catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException while creating json object at SaveDeviceTokenTask in ParseUtils: " + e.getMessage(), -1, "", ActionType.create, SyncEntity.Type.OTHER);
            }
            String jsonString = json.toString();
            log(context, "saving device token: " + jsonString);
            // A null reply leaves success false; otherwise the reply must contain a response
            // object whose result field equals the success string.
            String result = HttpRequest.post(context, url, jsonString, null);
            if (result != null) {
                try {
                    JSONObject dataJa = new JSONObject(result);
                    JSONObject dataJo = dataJa.getJSONObject(context.getString(R.string.response));
                    success = dataJo.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                }
                catch (JSONException e) {
                    // Parse failures of the reply are logged with the raw reply and the URL, and
                    // the task then returns false.
                    log (context, e, getClass(), "caught JSONException while creating the json object from device token post result: " + e.getMessage(), -1, "", ActionType.create, SyncEntity.Type.OTHER, result, url);
                }
            }
            // Clears the context reference once the work is done, so the task no longer keeps the
            // activity alive.
            context = null;
            return success;
        }
    }
}
