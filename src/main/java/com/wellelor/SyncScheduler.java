/*
 * Drains a local queue of unsent server requests on a 30-second fixed-rate schedule, rewriting
 * temporary negative ids in each request before posting it. The constructor stores the application
 * context and starts the schedule. A watcher thread blocks on the current scheduled future and
 * restarts the schedule through reschedule when a pass throws. Each pass in sync reads the queued
 * entries for the current user and the guest key, resolves local ids through the database handlers
 * and posts each entry. When the server returns a new ssid, that id is rewritten in local tables,
 * shared preferences and the params of the other queued entries. All state lives in static fields,
 * so a new instance replaces the context and executor that every static method uses.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.drmolescope.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncScheduler {

    /**
     * Single-thread executor, so scheduled passes never overlap each other; a new one is created
     * on every construction.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Handle of the current periodic task; volatile because the watcher thread reads it while
     * schedule replaces it from other threads.
     */
    private static volatile ScheduledFuture<?> future;
    /**
     * Application context set by the constructor; it is null until an instance has been built, and
     * every static method reads it.
     */
    private static Context context;
    /**
     * Set by the first pass that runs on the executor and never cleared; while it is false,
     * reschedule also runs a pass on its caller's thread.
     */
    private static boolean started;
    /**
     * Ensures schedule starts the watcher thread at most once, even across reschedules and new
     * instances.
     */
    private static boolean watching;

    /**
     * Keeps the application context rather than the caller's, and submits the first pass with zero
     * delay.
     */
    public SyncScheduler(Context context) {
        SyncScheduler.context = context.getApplicationContext();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        schedule();
    }

    private static synchronized void schedule() {
        // One pass at once, then one every 30 seconds; a late pass delays the next start rather
        // than overlapping it. A pass that throws ends the periodic task, which the watcher below
        // detects.
        future = scheduler.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
        if (watching)
            return;
        watching = true;
        // The watcher never exits: get on a periodic future blocks until it is cancelled or a pass
        // throws, and each call re-reads the volatile field, so it waits on whichever future
        // schedule set last.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        while (true){
                            future.get();
                        }
                    }
                    catch (CancellationException exception) {
                        // Reached after reschedule cancels the task; the loop then waits on
                        // whatever future is current.
                        ParseUtils.log(context, "Cancellation in schedule in SyncSchedule.");
                    }
                    catch (ExecutionException e) {
                        ParseUtils.log(context, e, SyncScheduler.class, "caught ExecutionException in schedule in SyncSchedule. Exception is: "
                                + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // The thrown exception has already ended the periodic task, so cancelling
                        // it inside reschedule has no effect and a new periodic task is scheduled.
                        reschedule(true);
                    } catch (InterruptedException ie) {
                        // Logged only; the loop goes back to waiting on the future.
                        ParseUtils.log(context, ie, SyncScheduler.class, "caught InterruptedException in schedule in SyncSchedule. Exception is: "
                                + ie.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }
                }
           }
        }).start();
    }

    private static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Because the flag is set inside the scheduled pass, it turns true only once a pass
            // has actually run on the executor.
            if (!started) {
                ParseUtils.log(context, "Starting: sync scheduler");
                started = true;
            }
            // Syncs only when a connection is allowed and a session is logged in; otherwise the
            // skip is logged only while an activity is in the foreground.
            if (HttpRequest.shouldConnect(context) && HttpRequest.isLoggedIn()) {
                SyncScheduler.sync();
            } else if (BaseActivity.isRunningInForeground()) {
                ParseUtils.log(context, "Not syncing: session not logged in");
            }
        }
    };
    
    /**
     * schedule starts the watcher thread only the first time. If no scheduled run has happened yet, a pass
     * runs at once on the caller's thread.
     */
    public static void reschedule(boolean interrupt) {
        // With interrupt true a running pass has its thread interrupted; the new schedule then
        // starts a fresh pass with zero delay.
        future.cancel(interrupt);
        schedule();
        if (!isStarted())
            syncNow();
    }

    /**
     * Runs a pass on the caller's thread, outside the executor, so it can run at the same time as
     * a scheduled pass.
     */
    public static boolean syncNow() {
        return sync();
    }
    
    /**
     * Returns false for an empty queue, when a doctor has no clinic selected, or when no entry got
     * a response; otherwise successful holds the outcome of the last entry whose post returned a
     * body, not of the whole pass.
     */
    private static boolean sync() {
        NotSyncedObject quickSnapThumbnail = null;
        SyncDatabaseHandler syncDB = SyncDatabaseHandler.getInstance(context);
        // The current user's entries come first, then the guest entries appended after them.
        List<NotSyncedObject> list = syncDB.getNotSyncedList(PageChangeClickListener.Current.getUserId(context));
        List<NotSyncedObject> guestList = syncDB.getNotSyncedList(context.getResources().getInteger(R.integer.guest_key));
        list.addAll(guestList);
        boolean successful = false;
        
        for (NotSyncedObject object : list) {
            try {
                // Each entry is flagged as syncing for its own iteration and unflagged at its end,
                // also after a caught exception.
                syncDB.setKeySyncing(object, 1);
                // Entries whose URL contains this host string are dropped from the queue unsent;
                // if removing one fails, it falls through and is processed like any other.
                if (object.getUrl().contains("drmolescope")) {
                    try {
                    syncDB.removeObject(object);
                    continue;
                    } catch (Exception e) {
                        ParseUtils.log(context, e, SyncScheduler.class, "caught exception while removing object from db at sync in SyncSchedule. Exception is: " + e.getMessage(),
                                object.getSsid(), "", ParseUtils.ActionType.sync, SyncEntity.Type.OTHER, "", object.getUrl());
                    }
                }
                String param = object.getParam();
                // If parsing fails before user_id is read, userid stays -1 and the entry is sent
                // only when the current user id is also -1; the stored param is then used
                // unchanged, since the rewritten string is never assigned.
                int ssid = -1;
                int userid = -1;
                try {
                    ParseUtils.log(context, "Syncing: " + param);
                    JSONObject json = new JSONObject(param);
                    // A doctor without a selected clinic ends the whole pass here, after
                    // unflagging this entry; later entries are not touched and the pass returns
                    // false.
                    if (LoginActivity.getRole() == User.Role.DOCTOR && ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context)) <= 0) {
                        syncDB.setKeySyncing(object, 0);
                        return false;
                    }
                    // optInt gives 0 for a missing key, so only an explicitly negative account id
                    // is removed.
                    int accountId = json.optInt(context.getString(R.string.account_id));
                    if (accountId < 0)
                        json.remove(context.getString(R.string.account_id));
                    // getInt throws for a missing user_id, which skips all rewriting for this
                    // entry.
                    userid = json.getInt(context.getString(R.string.user_id));
                    // Entries queued as guest are sent as the current user, whose id is also used
                    // as the patient id.
                    if (userid == context.getResources().getInteger(R.integer.guest_key)) {
                        json.put(context.getString(R.string.user_id), userid = PageChangeClickListener.Current.getUserId(context));
                        json.put(context.getString(R.string.patient_id), PageChangeClickListener.Current.getUserId(context));
                    }
                    ssid = json.optInt(context.getString(R.string.ssid));
                    // A thumbnail held from an earlier unsent entry with the same ssid and a param
                    // ssid of -1 forces this request's ssid to -1 as well; accumulate on the
                    // removed key acts as put, while the local ssid variable keeps its old value.
                    if (quickSnapThumbnail != null) {
                        if (quickSnapThumbnail.getSsid() == ssid && (new JSONObject(quickSnapThumbnail.getParam()).optInt(context.getString(R.string.ssid))) == -1) {
                            json.remove(context.getString(R.string.ssid));
                            json.accumulate(context.getString(R.string.ssid), -1);
                        }
                    }
                    // True when ssid is below -1 or any key ending in _id holds a negative value
                    // once status_id values of -1 and -2 are cut out. Example:
                    // {"status_id":-1,"mole_id":-7} becomes {,"mole_id":-7}, which still contains
                    // _id":-, so ids are resolved.
                    if (ssid < -1 || (json.toString().replace("\"status_id\":-1", "").replace("\"status_id\":-2", "").contains("_id\":-"))) {
                        // Resolution needs the entry's uuid, and only values below -1 are looked
                        // up, so ids of -1 are left as they are.
                        if (json.has(context.getString(R.string.uuid))) {
                            String[] keys = { context.getString(R.string.ssid), context.getString(R.string.mole_id), context.getString(R.string.checkup_id),
                                    context.getString(R.string.clinical_image_id), context.getString(R.string.parent_diagnosis_id), context.getString(R.string.bodypart_image_id) };
                            for (String key : keys) {
                                if (json.has(key) && (json.getInt(key)) < -1) {
                                    // Asks for the server id recorded under this key for the row
                                    // with this uuid and entity type.
                                    int updatedid = DatabaseHandler.getInstance(context).getUpdatedId(object.getType(), json.getString(context.getString(R.string.uuid)),
                                            key);
                                    // A positive id replaces the temporary one; a result of 0 for
                                    // clinical_image_id removes the entry from the queue, while
                                    // the rest of this iteration still runs.
                                    if (updatedid > 0) {
                                        json.remove(key);
                                        json.accumulate(key, updatedid);
                                    }
                                    else if (key.equals(context.getString(R.string.clinical_image_id)) && updatedid == 0)
                                        syncDB.removeObject(object);
                                    else if (object.getUrl().contains(context.getString(R.string.url_delete))
                                            && json.optString(context.getString(R.string.type)).equals(context.getString(R.string.delete_type_image)) && !SyncPushService.isRunning(context.getString(R.string.type_image))) {
                                        // For an image delete still holding a temporary id, and
                                        // while no image push is running, a pull is queued: an
                                        // image pull for the patient when the patient id is known,
                                        // a quick snap pull when the lookup returns 0, and nothing
                                        // for a negative result.
                                        updatedid = DatabaseHandler.getInstance(context).getUpdatedId(object.getType(), json.getString(context.getString(R.string.uuid)), context.getString(R.string.patient_id));
                                        if (updatedid > 0) {
                                            Intent intent = new Intent(context, SyncPushService.class);
                                            intent.putExtra(context.getString(R.string.pull_entity), context.getString(R.string.type_image));
                                            intent.putExtra(context.getString(R.string.patient_ssid), updatedid);
                                            SyncPushService.enqueueWork(context, intent);
                                        }
                                        else if (updatedid == 0) {
                                            Intent intent = new Intent(context, SyncPushService.class);
                                            intent.putExtra(context.getString(R.string.pull_entity), context.getString(R.string.type_quicksnap));
                                            SyncPushService.enqueueWork(context, intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Parent links for body part moles, images and checkups; missing ids read as
                    // 0, so the checks below skip them.
                    if (object.getType() == SyncEntity.Type.BODY_PART_MOLE || (object.getType() == SyncEntity.Type.IMAGE || object.getType() == SyncEntity.Type.CHECKUP)) {
                        int moleId = json.optInt(context.getString(R.string.mole_id), 0);
                        int checkupId = json.optInt(context.getString(R.string.checkup_id), 0);
                        // A temporary mole id is resolved by the mole's uuid. Only an ssid of -1
                        // or above is written, but moleId takes the found ssid either way, so a
                        // still-temporary id goes on to the checkup fallback.
                        if (moleId < -1 && json.has(context.getString(R.string.mole_uuid))) {
                            String uuid = json.getString(context.getString(R.string.mole_uuid));
                            Wound wound = WoundDatabaseHandler.getInstance(context).getMole(context.getString(R.string.uuid), uuid);
                            if (wound != null) {
                                int moleSsid = wound.getSsid();
                                if (moleSsid >= -1) {
                                    json.put(context.getString(R.string.mole_id), moleSsid);
                                    json.put(context.getString(R.string.patient_id), wound.getPatient_id());
                                    ParseUtils.log(context, "Updated mole_id " + json.toString());
                                    // updateParent rewrites the same old mole id in the local
                                    // table of this entry's type, keeping local rows in step with
                                    // the request.
                                    updateParent(object.getType(), SyncEntity.Type.MOLE, moleId, moleSsid);
                                }
                                moleId = moleSsid;
                            }
                        }
                        // Fallback through a known checkup: its mole id is used when positive,
                        // otherwise mole_id is dropped. Example: mole_id -4 with checkup 12, whose
                        // mole id is 30, is sent as mole_id 30.
                        if (moleId < -1 && checkupId > 1) {
                            Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(checkupId);
                            if (checkup != null) {
                                if (checkup.getMole_id() > 0) {
                                    json.put(context.getString(R.string.mole_id), checkup.getMole_id());
                                    updateParent(object.getType(), SyncEntity.Type.MOLE, moleId, checkup.getMole_id());
                                    ParseUtils.log(context, "Replaced mole_id " + json.toString());
                                }
                                else {
                                    json.remove(context.getString(R.string.mole_id));
                                    ParseUtils.log(context, "Removed mole_id " + json.toString());
                                }
                            }
                        }
                        // Only image entries resolve a temporary checkup id by checkup_uuid; the
                        // repeated has test does not change the result.
                        if (checkupId < -1
                                && (json.has(context.getString(R.string.checkup_uuid)) && (object.getType() == SyncEntity.Type.IMAGE && json.has(context.getString(R.string.checkup_uuid))))) {
                            String uuid = json.getString(context.getString(R.string.checkup_uuid));
                            Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(context.getString(R.string.uuid), uuid);
                            if (checkup != null) {
                                json.put(context.getString(R.string.checkup_id), checkup.getSsid());
                                updateParent(object.getType(), SyncEntity.Type.CHECKUP, checkupId, checkup.getSsid());
                            }
                        }
                        // With a server mole id and a temporary checkup id, the checkup is matched
                        // by date among that mole's checkups, and the last match wins. getString
                        // throws if date is missing, which abandons the rewrite.
                        if (moleId > -1 && checkupId < -1) {
                            Wound wound = WoundDatabaseHandler.getInstance(context).getMole(moleId);
                            if (wound != null) {
                                List<Checkup> checkups = CheckupDatabaseHandler.getInstance(context).getCheckupList(wound);
                                for (Checkup checkup : checkups) {
                                    String dbDate = checkup.getDate();
                                    String objectDate = json.getString(context.getString(R.string.date));
                                    if (DateUtil.getDate(dbDate).equals(DateUtil.getDate(objectDate))) {
                                        json.put(context.getString(R.string.checkup_id), checkup.getSsid());
                                        ParseUtils.log(context, "Updated checkup_id " + json.toString());
                                        updateParent(object.getType(), SyncEntity.Type.CHECKUP, checkupId, checkup.getSsid());
                                    }
                                }
                            }
                        }
                        // patient_id is filled in from the mole only when absent and the mole id
                        // is positive.
                        if (!json.has(context.getString(R.string.patient_id)) && moleId > 0) {
                            Wound wound = WoundDatabaseHandler.getInstance(context).getMole(moleId);
                            if (wound != null) {
                                json.put(context.getString(R.string.patient_id), wound.getPatient_id());
                                ParseUtils.log(context, "Added patient_id " + json.toString());
                            }
                        }
                        // clinical_image_id is never sent for these three types.
                        if (json.has(context.getString(R.string.clinical_image_id))) {
                            json.remove(context.getString(R.string.clinical_image_id));
                            ParseUtils.log(context, "Removed clinical_image_id " + json.toString());
                        }
                    }
                    param = json.toString();
                } catch (JSONException e) {
                    // param keeps its stored text, so an entry whose request fails to parse is
                    // still considered for sending below.
                    ParseUtils.log(context, e, SyncScheduler.class, "JSON Exception", ssid, "", ParseUtils.ActionType.sync, object.getType(), param, object.getUrl());
                }

                boolean shouldConnect = false;

                // Only the current user's entries are sent; others stay queued and leave any held
                // thumbnail as it was.
                if (userid == PageChangeClickListener.Current.getUserId(context)) {
                    shouldConnect = HttpRequest.shouldConnect(context, false, param, false);

                    // A refused request with a temporary ssid that is not a delete is checked
                    // again with ssid -1, using the three-argument overload.
                    if (!shouldConnect && ssid < 0 && !object.getUrl().contains(context.getString(R.string.url_delete))) {
                        try {
                            JSONObject jsonObject = new JSONObject(param);
                            jsonObject.remove(context.getString(R.string.ssid));
                            jsonObject.accumulate(context.getString(R.string.ssid),  -1);
                            param = jsonObject.toString();
                            shouldConnect = HttpRequest.shouldConnect(context, false, param);
                            if (shouldConnect)
                                ParseUtils.log(context, "Replaced ssid, retry sync: " + param, param, object.getUrl(), ParseUtils.ActionType.sync, object.getType(),
                                        ParseUtils.Level.information, "", true);
                        } catch (Exception e) {
                            ParseUtils.log(context, e, SyncScheduler.class, "Error replacing ssid", ssid, "", ParseUtils.ActionType.sync, object.getType(), param, object.getUrl());
                        }
                    }

                    String json = null;
                    if (shouldConnect) {
                        // An image request without a file, or any entry whose file is gone, can
                        // never be sent, so it is dropped; continue skips the unflag, which no
                        // longer matters once the entry is removed.
                        if ((object.getUrl().contains("image") && object.getFilename() == null)
                                || (object.getFilename() != null && !new File(object.getFilename()).exists())) {
                            ParseUtils.log(context, "Not synced, image file removed");
                            syncDB.removeObject(object);
                            continue;
                        }
                        // Thumbnail uploads are not logged here.
                        if ((!object.getUrl().contains("image") && object.getFilename() == null)
                                || (object.getFilename() != null && !object.getFilename().contains(context.getString(R.string.thumbnail))))
                            ParseUtils.log(context, "at sync in SyncScheduler, syncing object with filename: " + object.getFilename() + ", param: " + param, param, object.getUrl(), ParseUtils.ActionType.sync, object.getType(),
                                    ParseUtils.Level.information, "", true);
                        // A null result means no response body; the held-thumbnail branch below
                        // then runs.
                        json = HttpRequest.post(context, object.getUrl(), param, object.getFilename(), object.getCardPaths());
                    }

                    if (json != null) {
                        JSONObject response = null;
                        try {
                            response = new JSONObject(json).getJSONObject(context.getString(R.string.response));
                            // If the body cannot be read or has no result, successful is false,
                            // so the entry stays queued.
                            successful = response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                        } catch (JSONException e) {
                            successful = false;
                        }
                        if (successful) {
                            syncDB.removeObject(object);
                            // The old id comes from the entry's stored param, not the rewritten
                            // request; a stored ssid of -1 or none leaves the entry's own ssid as
                            // it was.
                            int newSsid = -1;
                            try {
                                JSONObject json0 = new JSONObject(object.getParam());
                                if (json0.optInt(context.getString(R.string.ssid), -1) != -1)
                                    object.setSsid(json0.getInt(context.getString(R.string.ssid)));
                                if (response != null && response.has(context.getString(R.string.ssid)))
                                    newSsid = response.getInt(context.getString(R.string.ssid));
                            } catch (JSONException e) {
                            // ignore
                            }
                            if (newSsid > 0) {
                                // Order matters: the type's ordinal minus 2 picks its own table,
                                // and the cascades below walk the tables after it. Example: an
                                // entry with ordinal 2 has its ssid moved in tables[0], and after
                                // the increment a cascade starts at tables[1].
                                String[] tables = new String[] { context.getString(R.string.table_mole), context.getString(R.string.table_checkup),
                                            context.getString(R.string.table_image), context.getString(R.string.table_diagnosis), context.getString(R.string.table_selfexam),
                                            context.getString(R.string.table_body_part_image), context.getString(R.string.table_body_part_mole), context.getString(R.string.table_gallery) };
                                int index = object.getType().ordinal() - 2;
                                if (index >= 0 && index < tables.length) {
                                    update(object.getSsid(), newSsid, tables[index], context.getString(R.string.ssid));
                                    index++;
                                }
                                int key = 0;
                                String columnName;
                                switch (object.getType()) {
                                case PATIENT:
                                    columnName = context.getString(R.string.ssid);
                                    String table = context.getString(R.string.table_patient);
                                    SQLiteDatabase db = null;
                                    try {
                                        // Patients live in a separate encrypted database opened
                                        // with the user's key; it is opened, updated and closed
                                        // here for each synced patient.
                                        db = new PatientDatabaseHandler(context).getWritableDatabase(UserDatabaseUtil.getEncryptionKey(context));
                                        String where = columnName + " = ?";
                                        String[] whereArgsArrayList = new String[] { String.valueOf(object.getSsid()) };
                                        // The limit-1 query only checks that the table has rows
                                        // and an ssid column; the update itself matches rows by
                                        // the old id.
                                        Cursor cursor = db.query(table, null, null, null, null, null, null, String.valueOf(1));
                                        if (cursor.moveToFirst()) {
                                            if (cursor.getColumnIndex(columnName) >= 0) {
                                                ContentValues values = new ContentValues();
                                                values.put(columnName, newSsid);
                                                db.update(table, values, where, whereArgsArrayList);
                                            }
                                        }
                                        cursor.close();
                                    } catch (Exception exception) {
                                        ParseUtils.log(context, exception, SyncScheduler.class, "caught exception while querying PatientDatabaseHandler bat sync() in SyncScheduler.Exception is: "
                                                + exception.getMessage(), -1, "", ParseUtils.ActionType.sync, SyncEntity.Type.OTHER);
                                    }
                                    if (db != null)
                                        db.close();
                                    // Every listed table's patient_id then moves from the old to
                                    // the new id; update skips tables that lack the column.
                                    columnName = context.getString(R.string.patient_id);
                                    for (int i = 0; i < tables.length; i++)
                                        update(object.getSsid(), newSsid, tables[i], columnName);
                                    key = R.string.key_current_patient;
                                    break;
                                case MOLE:
                                    columnName = context.getString(R.string.mole_id);
                                    // Continues from the table after the entry's own, using index
                                    // as advanced above.
                                    for (; index < tables.length; index++)
                                        update(object.getSsid(), newSsid, tables[index], columnName);
                                    key = R.string.key_current_mole;
                                    break;
                                case CHECKUP:
                                    columnName = context.getString(R.string.checkup_id);
                                    for (; index < tables.length; index++)
                                        update(object.getSsid(), newSsid, tables[index], columnName);
                                    key = R.string.key_current_checkup;
                                    break;
                                case IMAGE:
                                    columnName = context.getString(R.string.clinical_image_id);
                                    // Only tables[1] has its clinical_image_id rewritten.
                                    update(object.getSsid(), newSsid, tables[1], columnName);
                                    key = R.string.key_current_image;
                                    break;
                                case DIAGNOSIS:
                                    columnName = context.getString(R.string.parent_diagnosis_id);
                                    // Rows in tables[3] that point at the old id through
                                    // parent_diagnosis_id get the new one.
                                    update(object.getSsid(), newSsid, tables[3], columnName);
                                    key = R.string.key_current_diagnosis;
                                    break;
                                case BODY_PART_IMAGE:
                                    columnName = context.getString(R.string.bodypart_image_id);
                                    // No current-selection key exists for body part images, so key
                                    // stays 0 and updateCurrent is not called.
                                    update(object.getSsid(), newSsid, tables[6], columnName);
                                    break;
                                default:
                                    break;
                                }
                                if (key > 0)
                                    updateCurrent(key, object.getSsid(), newSsid, object.getType());
                                // The old id is replaced in the id values of every queued entry of this
                                // pass and saved, so entries later in this loop are sent with the
                                // new id.
                                for (NotSyncedObject notSynced : list) {
                                    if (notSynced.getParam().contains(Integer.toString(object.getSsid()))) {
                                        // The contains test is a quick filter; the pattern
                                        // rewrites only the value of a key ending in _id or ssid,
                                        // other than status_id, when the old id follows the colon
                                        // directly and is followed by a comma, brace or bracket.
                                        // Example: old -5, new 120 turns
                                        // {"mole_id":-5,"checkup_id":-50} into
                                        // {"mole_id":120,"checkup_id":-50}.
                                        notSynced.setParam(notSynced.getParam().replaceAll("(\"(?!status_id\")[A-Za-z_]*(?:_id|ssid)\":)" + Integer.toString(object.getSsid()) + "(?=[,}\\]])", "$1" + Integer.toString(newSsid)));
                                        syncDB.editObject(notSynced);
                                    }
                                    // Thumbnail entries with this request's ssid are deleted from
                                    // disk and from the queue.
                                    if (notSynced.getFilename() != null && notSynced.getFilename().contains(context.getString(R.string.thumbnail)) && notSynced.getSsid() == ssid) {
                                        File fdelete = new File(notSynced.getFilename());
                                        fdelete.delete();
                                        syncDB.removeObject(notSynced);
                                    }
                                }
                            }
                            // A thumbnail held from an earlier unsent entry is removed from the
                            // queue only after this success; its file is left on disk.
                            if (quickSnapThumbnail != null) {
                                syncDB.removeObject(quickSnapThumbnail);
                                quickSnapThumbnail = null;
                            }
                        }
                        // Sent after every response body, successful or not; a null response sends
                        // no broadcast.
                        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                    }
                    // an unsent thumbnail entry is kept and removed after the next successful sync
                    else if (object.getFilename() != null && object.getFilename().contains(context.getString(R.string.thumbnail)))
                        quickSnapThumbnail = object;
                    else
                        quickSnapThumbnail = null;
                }
            } catch (Exception e) {
                ParseUtils.log(context, e, SyncScheduler.class, "caught exception at sync() in SyncScheduler. Exception is: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.sync, SyncEntity.Type.OTHER);
            }
            // Runs for every entry that reaches the end of its iteration, also for entries already
            // removed from the queue.
            syncDB.setKeySyncing(object, 0);
        }
        return successful;
    }

    /**
     * Moves references to a parent whose id changed in the local table of the child type: mole ids
     * in the body part mole, image or checkup table, checkup ids in the image table; any other
     * pair does nothing.
     */
    public static synchronized void updateParent(SyncEntity.Type parentType, SyncEntity.Type type, int oldid, int newid) {
        if (type == SyncEntity.Type.MOLE) {
            if (parentType == SyncEntity.Type.BODY_PART_MOLE)
                update(oldid, newid, context.getString(R.string.table_body_part_mole), context.getString(R.string.mole_id));
            if (parentType == SyncEntity.Type.IMAGE)
                update(oldid, newid, context.getString(R.string.table_image), context.getString(R.string.mole_id));
            if (parentType == SyncEntity.Type.CHECKUP)
                update(oldid, newid, context.getString(R.string.table_checkup), context.getString(R.string.mole_id));
        }
        else if (type == SyncEntity.Type.CHECKUP) {
            if (parentType == SyncEntity.Type.IMAGE)
                update(oldid, newid, context.getString(R.string.table_image), context.getString(R.string.checkup_id));
        }
    }

    /**
     * Negative new ids are ignored. The limit-1 query checks that the column exists, so an empty
     * table or one without the column is left alone. The shared database is left open after every
     * call.
     */
    public static synchronized void update(int oldid, int newid, String tableName, String columnName) {
        if (newid < 0)
            return;
        // Uses the main handler's plain SQLite connection, not the encrypted patient database.
        android.database.sqlite.SQLiteDatabase db = null;
        try {
            db = DatabaseHandler.getInstance(context).getWritableDatabase();
            String where = columnName + " = ?";
            String[] whereArgsArrayList = new String[] { String.valueOf(oldid) };
            Cursor cursor = db.query(tableName, null, null, null, null, null, null, String.valueOf(1));
            if (cursor.moveToFirst()) {
                if (cursor.getColumnIndex(columnName) >= 0) {
                    ContentValues values = new ContentValues();
                    values.put(columnName, newid);
                    // Logs only when at least one row changed; failures such as a missing table
                    // are logged and swallowed by the catch.
                    int rowsAffected = db.update(tableName, values, where, whereArgsArrayList);
                    if (rowsAffected > 0)
                        ParseUtils.log(context, "Updated db: " + tableName + " " + columnName + " " + oldid + " " + newid);
                }
            }
            cursor.close();
        } catch (Exception e) {
                    ParseUtils.log(context, e, SyncScheduler.class, "caught exception while querying db at update in SyncScheduler. Exception is: "
                            + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
        }
    }
    
    /**
     * If the stored current selection for key equals the old id, it is moved to the new id and the
     * matching current object is set to null; selections holding other ids are left alone.
     */
    private static void updateCurrent(int key, int oldid, int newid, SyncEntity.Type type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        if (sharedPreferences.getInt(context.getString(key), -1) == oldid) {
            sharedPreferences.edit().putInt(context.getString(key), newid).apply();
            switch (type) {
            // BODY_PART_MOLE and OTHER have no current object to reset.
            case BODY_PART_MOLE:
                break;
            case CHECKUP:
                PageChangeClickListener.Current.setCheckup(context, null);
                break;
            case DIAGNOSIS:
                PageChangeClickListener.Current.setDiagnosis(context, null);
                break;
            case IMAGE:
                PageChangeClickListener.Current.setImage(context, null);
                break;
            case MOLE:
                PageChangeClickListener.Current.setWound(context, null);
                break;
            case OTHER:
                break;
            case PATIENT:
                PageChangeClickListener.Current.setPatient(context, null);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Logs each time it is called before the first scheduled pass has run.
     */
    public static boolean isStarted() {
        if (!started)
            ParseUtils.log(context, "Sync scheduler not started");
        return started;
    }
}
