/*
 * Builds log records for the app's events, errors and requests and sends each one to a Parse
 * class, and also writes a short breadcrumb to Firebase Crashlytics. initParse must run before
 * anything here touches Parse, and it also stores device details on the current installation. Each
 * public log method finds the calling file, method and line from a fresh stack trace, fills in
 * defaults for null ids, results and URLs, and passes flat strings to sendLog. sendLog adds the
 * stored user, IP and region values from shared preferences and saves the record from a
 * short-lived background thread. The username moves between sendLog and initParse through those
 * same shared preferences.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.drmolescope.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.json.JSONObject;

public class AppLogger {

    /**
     * Tags the current Parse installation with the profile's email under the installation-user
     * key. Nothing happens when the profile or its email is null.
     */
    static void updateInstallationUser(Context context, UserProfile userProfile) {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (userProfile != null && userProfile.getEmailAddress() != null) {
            installation.put(context.getString(R.string.installationUser), userProfile.getEmailAddress());
            try {
                installation.saveInBackground();
            } catch (Exception e) {
                // If the background save throws, a warning record with id -1 is logged and the
                // same save is tried once more. A second throw propagates to the caller.
                logWarning(context, e, AppLogger.class, "caught exception while calling installation.save() in ParseUtils", -1, "", ActionType.create, SyncedRecord.EntityType.OTHER);

                installation.saveInBackground();
            }
        }
    }

    static void initParse(Context context) {
        // Parse must be initialized before any installation or ParseObject call, so this has to
        // run before the other methods here are used. The app id, client key and server URL all
        // come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.parse_app_id))
                .clientKey(context.getString(R.string.parse_client_key))
                .server(context.getString(R.string.url_parse))
                .build());

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(context.getString(R.string.installationDeviceModel), DeviceRegistration.getDeviceModel());
        installation.put(context.getString(R.string.installationOS), Build.VERSION.RELEASE);
        installation.put(context.getString(R.string.installationDevice), DeviceRegistration.getDeviceName(context));
        installation.put(context.getString(R.string.installationVersion), context.getString(R.string.app_version));
        // Mode 0 is MODE_PRIVATE. sendLog stores the username read here whenever it gets a
        // non-empty user name, so a name recorded by an earlier sendLog call tags the installation
        // even without a profile.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), 0);
        String username = sharedPref.getString(context.getString(R.string.username), null);
        if (username != null) {
            installation.put(context.getString(R.string.installationUser), username);
        }
        installation.saveInBackground();
    }

    /**
     * Logs an Error with a severity and level chosen by the caller. When a trace frame matches, it
     * also sends a separate information record through logInfo. That record is built from the
     * error class, frame line, message and errorClass name, e.g. "java.lang.AssertionError 57 bad
     * state com.wellelor.Foo".
     */
    public static void logError(Context context, Error error, Class<?> errorClass, String sourceFile, Integer actionResult, String objectUuid, ActionType actionType, SyncedRecord.EntityType objectType, String requestData, String sourceUrl, String level, Severity severity) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        // Frame 0 is this method and frame 1 is its caller, so origin names the calling file,
        // method and line. If the call comes through another method of this class, that method is
        // what gets recorded.
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());

        String traceback = "";
        // A traceback is only looked for when the error has a message. It stays empty otherwise,
        // and also when no frame matches.
        if (error != null) {
            if (error.getMessage() != null) {
                StackTraceElement[] errorTrace = error.getStackTrace();
                // search for the first frame of the error trace that belongs to errorClass
                for (StackTraceElement traceElement : errorTrace) {
                    // The class name must match exactly, so frames from nested or anonymous
                    // classes of errorClass (names containing $) never match. Only the first
                    // matching frame is kept.
                    if (traceElement.getClassName().equals(errorClass.getName())) {
                        traceback = traceElement.toString();
                        String message = error.getClass().getName() + " " + traceElement.getLineNumber() + " " + error.getMessage();
                        logInfo(context, message + " " + errorClass.getName());
                        break;
                    }
                }
            }
        }

        // Null uuid, id and URL become empty strings and -1, so every sendLog argument derived
        // from them is non-null. requestData is passed through as given.
        if (objectUuid == null) {
            objectUuid = "";
        }

        if (actionResult == null) {
            actionResult = -1;
        }

        if (sourceUrl == null) {
            sourceUrl = "";
        }
        // Enum names become strings here, e.g. EntityType.OTHER is sent as "other". The empty user
        // name makes sendLog fall back to the stored username.
        sendLog(context, sourceFile, "", actionType.name(), actionResult.toString(), objectUuid,
            objectType.name().toLowerCase(), severity.name(), level, originFile, originFunction, originLine, sourceUrl, requestData, traceback);
    }

    /**
     * Uses the same origin-frame and traceback search as logError but sends no extra info record.
     * Severity is fixed at warning and result at "failure", and the URL and request data are sent
     * empty.
     */
    public static void logWarning(Context context, Exception exception, Class<?> errorClass, String sourceFile, Integer actionResult, String objectUuid, ActionType actionType, SyncedRecord.EntityType objectType) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());

        String traceback = "";
        if (exception != null) {
            if (exception.getMessage() != null) {
                StackTraceElement[] errorTrace = exception.getStackTrace();
                // search for the first frame of the error trace that belongs to errorClass
                for (StackTraceElement traceElement : errorTrace) {
                    if (traceElement.getClassName().equals(errorClass.getName())) {
                        traceback = traceElement.toString();
                        break;
                    }
                }
            }
        }

        if (objectUuid == null) {
            objectUuid = "";
        }

        if (actionResult == null) {
            actionResult = -1;
        }
        sendLog(context, sourceFile, "", actionType.name(), actionResult.toString(), objectUuid,
            objectType.name().toLowerCase(), Severity.warning.name(), "failure", originFile, originFunction, originLine, "", "", traceback);
    }

    /**
     * Records a failed request with severity warning and result "failure", and sends the URL and
     * request data along with it. requestData is sent as given, without JSON parsing.
     */
    public static void logFailure(Context context, Exception exception, Class<?> errorClass, String sourceFile, Integer actionResult, String objectUuid, ActionType actionType, SyncedRecord.EntityType objectType, String requestData, String sourceUrl) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());

        String traceback = "";
        if (exception != null) {
            if (exception.getMessage() != null) {
                StackTraceElement[] errorTrace = exception.getStackTrace();
                // search for the first frame of the error trace that belongs to errorClass
                for (StackTraceElement traceElement : errorTrace) {
                    if (traceElement.getClassName().equals(errorClass.getName())) {
                        traceback = traceElement.toString();
                        break;
                    }
                }
            }
        }

        if (objectUuid == null) {
            objectUuid = "";
        }

        if (actionResult == null) {
            actionResult = -1;
        }

        if (sourceUrl == null) {
            sourceUrl = "";
        }
        sendLog(context, sourceFile, "", actionType.name(), actionResult.toString(), objectUuid,
            objectType.name().toLowerCase(), Severity.warning.name(), "failure", originFile, originFunction, originLine, sourceUrl, requestData, traceback);
    }

    /**
     * Logs at error severity with result "failure" and entity type other. The user message takes
     * the message slot. A non-empty userName is also saved by sendLog as the stored username for
     * later records. sourceUrl is not defaulted, so a null URL is stored as "null".
     */
    public static void logException(Context context, Exception exception, Class<?> errorClass, String userMessage, String userName, ActionType actionType, String requestData, String sourceUrl) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        String traceback = "";

        if (exception != null) {
            if (exception.getMessage() != null) {
                StackTraceElement[] errorTrace = exception.getStackTrace();
                // search for the first frame of the error trace that belongs to errorClass
                for (StackTraceElement traceElement : errorTrace) {
                    if (traceElement.getClassName().equals(errorClass.getName())) {
                        traceback = traceElement.toString();
                        break;
                    }
                }
            }
        }
        // No object applies, so the id slot carries -1 and the uuid is empty.
        int actionResult = -1;
        String objectUuid = "";
        sendLog(context, userMessage, userName, actionType.name(), String.valueOf(actionResult), objectUuid,
            SyncedRecord.EntityType.OTHER.name().toLowerCase(), Severity.error.name(), "failure", originFile, originFunction, originLine, sourceUrl, requestData, traceback);
    }

    /**
     * Sends a plain information record with action none, result "none" and no traceback. When
     * logError calls this, the recorded origin is logError itself.
     */
    public static void logInfo(Context context, String message) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        String traceback = "";
        int actionResult = -1;
        String objectUuid = "";

        sendLog(context, message, "", ActionType.none.name(), String.valueOf(actionResult), objectUuid,
            SyncedRecord.EntityType.OTHER.name().toLowerCase(), Severity.information.name(), "none", originFile, originFunction, originLine, "", "", traceback);
    }

    /**
     * Forwards to logRequest with an empty URL, and level goes into the entity-state argument.
     * logRequest reads stack frame 2, so the recorded origin is the caller of this method.
     */
    public static void logWithDetails(Context context, String message, ActionType actionType, SyncedRecord.EntityType objectType, int objectId, String objectUuid, String level, Severity severity, String requestData) {
        logRequest(context, message, requestData, "", actionType, objectType, severity, objectId, objectUuid, level);
    }

    /**
     * Like logResult but with no id or uuid: the id slot is always -1 and the uuid empty. The
     * result is free text chosen by the caller.
     */
    public static void logEvent(Context context, String message, ActionType actionType, SyncedRecord.EntityType objectType, Severity severity, String result) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        String objectUuid = "";
        int actionResult = -1;
        sendLog(context, message, "", actionType.name(), String.valueOf(actionResult), objectUuid, objectType.name().toLowerCase(), severity.name(), result, originFile, originFunction, originLine, "", "", "");
    }

    /**
     * Sends an information-severity record with result "success". A null actionResult becomes -1
     * and a null uuid becomes an empty string.
     */
    public static void logSuccess(Context context, String message, ActionType actionType, SyncedRecord.EntityType objectType, Integer actionResult, String objectUuid) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        if (objectUuid == null) {
            objectUuid = "";
        }
        if (actionResult == null) {
            actionResult = -1;
        }
        sendLog(context, message, "", actionType.name(), actionResult.toString(), objectUuid, objectType.name().toLowerCase(), Severity.information.name(), "success", originFile, originFunction, originLine, "", "", "");
    }

    /**
     * The caller picks both the result text and the severity. No traceback, URL or request data is
     * sent.
     */
    public static void logResult(Context context, String message, ActionType actionType, SyncedRecord.EntityType objectType, Integer actionResult, String objectUuid, String result, Severity severity) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        if (objectUuid == null) {
            objectUuid = "";
        }
        if (actionResult == null) {
            actionResult = -1;
        }
        sendLog(context, message, "", actionType.name(), actionResult.toString(), objectUuid, objectType.name().toLowerCase(), severity.name(), result, originFile, originFunction, originLine, "", "", "");
    }

    /**
     * Sends a success record that can carry a user name. As in sendLog, a non-empty name replaces
     * the stored username.
     */
    public static void logOutcome(Context context, String message, String userName, ActionType actionType, SyncedRecord.EntityType objectType, Severity severity) {
        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        StackTraceElement origin = wrapperTrace[1];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        String traceback = "";
        int actionResult = -1;
        String objectUuid = "";

        sendLog(context, message, userName, actionType.name(), String.valueOf(actionResult), objectUuid,
            objectType.name().toLowerCase(), severity.name(), "success", originFile, originFunction, originLine, "", "", traceback);
    }

    /**
     * Removes password fields from a JSON request body and fills a missing id or uuid from that
     * body before sending.
     */
    public static void logRequest(Context context, String message, String requestData, String sourceUrl, ActionType actionType, SyncedRecord.EntityType objectType, Severity severity, int objectId, String objectUuid, String entityState) {

        JSONObject requestObject;
        int requestId = objectId;
        String requestUuid = objectUuid;
        try {
            // Any parse failure, including null or non-object text, goes to the catch. The request
            // body is then sent as an empty string, and the passed id and uuid are kept.
            requestObject = new JSONObject(requestData);
            // credentials never go into the log
            if (requestObject.has(context.getString(R.string.password))) {
                requestObject.remove(context.getString(R.string.password));
            }
            if (requestObject.has(context.getString(R.string.old_password))) {
                requestObject.remove(context.getString(R.string.old_password));
            }
            // -1 means no id, so the value under the ssid key is used instead. For example,
            // objectId -1 with 7 stored there sends "7" in the id slot. If the key is missing as
            // well, the id stays -1.
            if (objectId == -1) {
                requestId = requestObject.optInt(context.getString(R.string.ssid), -1);
            }
            // A null or empty uuid is taken from the body's uuid key, and defaults to empty if
            // that key is missing.
            if (objectUuid == null || objectUuid.isEmpty()) {
                requestUuid = requestObject.optString(context.getString(R.string.uuid), "");
            }
            requestData = requestObject.toString();
        } catch (Exception e) {
            requestData = "";
        }

        Exception exceptionWrapper = new Exception();
        StackTraceElement[] wrapperTrace = exceptionWrapper.getStackTrace();
        // Index 2 skips this method and its direct caller. When the call comes through
        // logWithDetails or logRequestWithFlag, the recorded origin is their caller. A direct call
        // records the caller's caller instead.
        StackTraceElement origin = wrapperTrace[2];
        String originFunction = origin.getMethodName();
        String originFile = origin.getFileName();
        String originLine = String.valueOf(origin.getLineNumber());
        String userName = "";
        String level = entityState;

        // requestUuid can still be null when parsing failed and objectUuid was null, so it is
        // defaulted to empty here.
        sendLog(context, message, userName, actionType.name(), String.valueOf(requestId), requestUuid == null ? "" : requestUuid, objectType.name().toLowerCase(), severity.name(), level, originFile, originFunction, originLine, sourceUrl, requestData, "");
    }

    public static void logRequestWithFlag(Context context, String message, String requestData, String sourceUrl, ActionType actionType, SyncedRecord.EntityType objectType, Severity severity, String level, boolean isFullSync) {
        // Passes -1 and an empty uuid, so the id and uuid are both always taken from the request
        // body when it parses.
        logRequest(context, message, requestData, sourceUrl, actionType, objectType, severity, -1, "", level);
    }

    /**
     * Builds one Parse log object from the flat string fields and queues it for saving. The
     * caller's message arrives as sourceFile and is stored under the message key. strActionResult
     * is stored under the object_id key. When context or message is null, it returns without
     * logging anything, including to Crashlytics.
     */
    public static void sendLog(Context context, String sourceFile, String strUserName, String strAction, String strActionResult,
        String strObjectUuid, String strObjectType, String strLevel, String strResult,
        String strLogAppFile, String strLogAppMethod, String strLogAppLine, String strSourceUrl, String strRequestData, String strTracebackData) {

        if (context == null || sourceFile == null) {
            return;
        }

        ParseObject parseObject = new ParseObject(context.getString(R.string.logName));

        // Action time is the device clock in epoch milliseconds, written as a decimal string.
        String strActionTime = Long.valueOf(System.currentTimeMillis()).toString();
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), 0);
        String strRealIP = sharedPref.getString(context.getString(R.string.ip), "");
        String strRegion = sharedPref.getString(context.getString(R.string.region), "");

        String strSourceType = "8";

        // An empty user name reads the stored one. A non-empty name overwrites the stored one
        // through apply(), which writes asynchronously, so the name carries over to later records
        // and the next initParse.
        if (strUserName.isEmpty()) {
            strUserName = sharedPref.getString(context.getString(R.string.username), "");
        } else {
            sharedPref.edit().putString(context.getString(R.string.username), strUserName).apply();
        }

        String strLogEnvironment = context.getString(R.string.logEnvironmentProduction);

        String strUserId = String.valueOf(SessionState.getUserId(context));

        // Each field goes through putNullable, so a null value is stored as the text "null"
        // instead of the key being left off.
        putNullable(parseObject, context.getString(R.string.user_id), strUserId);
        putNullable(parseObject, context.getString(R.string.installationUser), strUserName);
        putNullable(parseObject, context.getString(R.string.action_time), strActionTime);
        putNullable(parseObject, context.getString(R.string.action_type), strAction);
        putNullable(parseObject, context.getString(R.string.object_id), strActionResult);
        putNullable(parseObject, context.getString(R.string.object_uuid), strObjectUuid);
        putNullable(parseObject, context.getString(R.string.object_type), strObjectType);
        putNullable(parseObject, context.getString(R.string.real_ip), strRealIP);
        putNullable(parseObject, context.getString(R.string.region), strRegion);
        putNullable(parseObject, context.getString(R.string.level), strLevel);
        putNullable(parseObject, context.getString(R.string.result), strResult);
        putNullable(parseObject, context.getString(R.string.logMessage), sourceFile);
        putNullable(parseObject, context.getString(R.string.logFile), strLogAppFile);
        putNullable(parseObject, context.getString(R.string.logLine), strLogAppLine);
        putNullable(parseObject, context.getString(R.string.logMethod), strLogAppMethod);
        putNullable(parseObject, context.getString(R.string.installationVersion), context.getString(R.string.app_version));
        putNullable(parseObject, context.getString(R.string.installationDevice), DeviceRegistration.getDeviceName(context));

        putNullable(parseObject, context.getString(R.string.source_type), strSourceType);
        putNullable(parseObject, context.getString(R.string.source_url), strSourceUrl);
        putNullable(parseObject, context.getString(R.string.request_data), strRequestData);
        putNullable(parseObject, context.getString(R.string.traceback), strTracebackData);

        putNullable(parseObject, context.getString(R.string.logEnvironment), strLogEnvironment);

        // all attributes set at this point
        final HandlerThread handlerThread = new HandlerThread(AppLogger.class.getSimpleName());
        // A new thread is created for each record. The save is posted before quitSafely, and
        // quitSafely still runs messages that are already due, so the posted save executes and
        // then the looper stops.
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> saveEventually(parseObject, handlerThread));
        handlerThread.quitSafely();

        // The Crashlytics breadcrumb is written immediately on the calling thread, before the
        // Parse save has finished.
        logToCrashlytics(strLogAppFile, strLogAppLine, strResult, strAction, strLevel);
    }

    /**
     * saveEventually lets the Parse SDK keep the record and retry later when it cannot be sent
     * right away. The callback receives the thread handle.
     */
    private static void saveEventually(ParseObject parseObject, final HandlerThread handlerThread) {
        parseObject.saveEventually(new ParseSaveCallback(handlerThread));
    }

    /**
     * Entry point for the save callback. The ParseException is passed through and ignored, so the
     * thread is quit whether or not the save failed.
     */
    public static void quitThreadOnSave(HandlerThread handlerThread, ParseException e) {
        quitThread(handlerThread, e);
    }

    private static void quitThread(HandlerThread handlerThread, ParseException e) {
        // all done, quit the log saving thread
        handlerThread.quitSafely();
    }

    /**
     * Joins the call site and outcome into one line. For example, file "Foo.java", line "42",
     * result "success", action "sync" and flag "information" give "func: Foo.java 42, result:
     * success, action: sync, flag: information".
     */
    private static void logToCrashlytics(String file, String line, String result, String action, String flag) {

        String message = "";
        message = appendPart(message, "func", String.format("%s %s", file, line));
        message = appendPart(message, "result", result);
        message = appendPart(message, "action", action);
        message = appendPart(message, "flag", flag);

        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Returns the part alone while the combined text is blank. Otherwise it appends the part after
     * a comma and space.
     */
    private static String appendPart(String combined, String name, String value) {
        final String part = String.format("%s: %s", name, value);
        if (StringUtils.isBlank(combined)) {
            return part;
        } else {
            return TextUtils.join(", ", new String[]{combined, part});
        }
    }

    /**
     * Null becomes the four-letter string "null", so every key is present on the saved object.
     */
    private static void putNullable(ParseObject parseObject, String name, String value) {
        parseObject.put(name, value != null ? value : "null");
    }

    /**
     * Constant names are sent unchanged as the action field through name(), so renaming a constant
     * changes the logged value.
     */
    enum ActionType {
        none,
        read,
        update,
        delete,
        create,
        authentication,
        connect,
        sync,
        login
    }

    /**
     * The chosen constant's name() is sent as the level field and appears as the flag in the
     * Crashlytics breadcrumb.
     */
    enum Severity {
        information,
        warning,
        error,
        debug
    }
}
