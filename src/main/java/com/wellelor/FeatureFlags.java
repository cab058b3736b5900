/*
 * Runs a background uploader that repeatedly drains a local queue of pending upload rows to the
 * server. A single-thread scheduler runs the sync task every 20 seconds, and a watcher thread
 * restarts the schedule if a run throws. Each pass loads the queued rows for the logged-in user
 * and the guest key, repairs their JSON payloads by swapping local negative ids for server ids,
 * and posts them. When the server returns a new ssid, the local tables, the remaining queued
 * payloads and the stored preferences are rewritten to that id. All scheduler state is static, so
 * every instance shares one context, one schedule and one lock.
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

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances only start the scheduler; every field and method below is static, so a second
 * construction replaces the shared executor and schedules another task.
 */
public class FeatureFlags {

  /**
   * Application context set by the constructor; every static method dereferences it, so an
   * instance must be created before any of them is called.
   */
  private static Context appContext;
  private static ScheduledExecutorService executor;
  /**
   * Future of the current fixed-rate run; restart replaces it, and the watcher thread re-reads it
   * on each loop.
   */
  private static ScheduledFuture<?> scheduledTask;
  /**
   * Set true by the first scheduled run; isStarted and restart read it to decide whether an
   * immediate sync is needed.
   */
  private static boolean started;
  /**
   * Guards against starting more than one watcher thread across restarts.
   */
  private static boolean watcherStarted;
  /**
   * Serializes syncAll between scheduled runs and direct calls to sync, so two passes never work
   * on the same queue at once.
   */
  private static final Object syncLock = new Object();
  /**
   * Body of each scheduled run; it logs only on the first run, and it syncs only when the session
   * is usable and valid.
   */
  private static final Runnable syncTask = new Runnable() {
    public void run() {
      if (!started){
        AppLogger.logInfo(appContext, "Starting: sync scheduler");
      }
      started = true;
      if (HttpRequest.isSessionUsable(appContext) && HttpRequest.hasValidSession()) {
        synchronized (syncLock) {
          syncAll();
        }
      } else if (BaseActivity.isActivityResumed()){
        AppLogger.logInfo(appContext, "Not syncing: session not logged in");
      }
    }
  };

  /**
   * Keeps the application context rather than the given one, then schedules the first run at once
   * with zero delay.
   */
  public FeatureFlags(Context context) {
    appContext = context.getApplicationContext();
    executor = Executors.newSingleThreadScheduledExecutor();
    startScheduler();
  }

  /**
   * Logs when no run has happened yet, so callers that poll this leave a trace in the log.
   */
  public static boolean isStarted() {
    if(!started) {
      AppLogger.logInfo(appContext, "Sync scheduler not started");
    }
    return started;
  }

  /**
   * Clearing the flag makes the next restart sync at once.
   */
  public static void setStarted(boolean value) {
    started = value;
  }

  /**
   * Cancels the current schedule and starts a new one; if no run has set the started flag, it also
   * syncs on the caller's thread while holding syncLock.
   */
  public static void restart(boolean mayInterruptIfRunning) {
    scheduledTask.cancel(mayInterruptIfRunning);
    startScheduler();
    if (!isStarted()) {
      sync();
    }
  }
  private static void startScheduler() {
    // A fixed-rate task that throws stops all later runs, and its future then completes with an
    // ExecutionException, which the watcher relies on.
    scheduledTask = executor.scheduleAtFixedRate(syncTask, 0, 20, TimeUnit.SECONDS);
    if (watcherStarted) {
      return;
    }
    watcherStarted = true;
    // Loops for the life of the process, blocking on the current future; after a cancel it goes
    // round again and waits on whatever future scheduledTask holds by then.
    new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            scheduledTask.get();
          } catch (CancellationException e) {
          } catch (ExecutionException e) {
            AppLogger.logWarning(appContext, e, FeatureFlags.class, "caught ExecutionException in schedule in SyncSchedule. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            FirebaseCrashlytics.getInstance().recordException(e);
            // Reschedules after a failed run and interrupts any run still in progress; the cancel
            // is called on a future that has already completed.
            restart(true);
          } catch (InterruptedException e) {
            AppLogger.logWarning(appContext, e, FeatureFlags.class, "caught InterruptedException in schedule in SyncSchedule. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
          }
        }
      }
    }).start();
  }

  /**
   * Processes each queued row in turn: it marks the row busy, repairs its JSON, uploads it, and
   * relinks ids on success. The result is the outcome of the last row that got a server response,
   * and false if none did.
   */
  private static boolean syncAll() {
    boolean synced = false;
    // Holds an unsent thumbnail row from the previous iteration, so that the next row, whose ssid
    // points at it, can be sent with ssid -1.
    UploadRequest prevReq = null;

    final String accountKey = appContext.getString(R.string.account_id);
    SyncDatabaseHandler cr = SyncDatabaseHandler.getInstance(appContext);
    // Current user's rows first, then rows queued under the guest key, which are rewritten to the
    // current user below.
    List<UploadRequest> rows = cr.getItemsForUser(SessionState.getUserId(appContext));
    rows.addAll(cr.getItemsForUser(appContext.getResources().getInteger(R.integer.guest_key)));

    for (UploadRequest row : rows) {
      int userId = -1;
      int brokenSsid = -1;
      try {
        cr.setSyncing(row, 1);
        // Rows whose name contains this literal are dropped from the queue without an upload; if
        // the removal throws, the row falls through to the normal path.
        if (row.getName().contains("examplevendor")) {
          try {
            cr.removeNotSynced(row);
            continue;
          } catch (Exception e) {
            AppLogger.logFailure(appContext, e, FeatureFlags.class, "caught exception while removing object from db at sync in SyncSchedule. Exception is: " + e.getMessage(), row.getId(), "", AppLogger.ActionType.sync, SyncedRecord.EntityType.OTHER, "", row.getName());
          }
        }
        String json = row.getLabel();
        try {
          AppLogger.logInfo(appContext, "Syncing: " + json);
          JSONObject jobj = new JSONObject(json);

          if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            int clinicId = ClinicSelectionDialog.getSelectedClinicId(appContext, SessionState.getUserId(appContext));
            // A doctor with no clinic selected aborts the whole pass, and the rows after this one
            // wait for the next run.
            if (clinicId <= 0) {
              cr.setSyncing(row, 0);
              return false;
            }
          }
          // Only a negative value is dropped; optInt yields 0 for a missing key, so a payload
          // without an account id is left alone.
          if (jobj.optInt(accountKey) < 0) {
            jobj.remove(accountKey);
          }
          userId = jobj.getInt(appContext.getString(R.string.user_id));
          // Guest rows are claimed by the current user by rewriting both user_id and patient_id,
          // so they pass the ownership check below.
          if (userId == appContext.getResources().getInteger(R.integer.guest_key)) {
            userId = SessionState.getUserId(appContext);
            jobj.put(appContext.getString(R.string.user_id), SessionState.getUserId(appContext));
            jobj.put(appContext.getString(R.string.patient_id), SessionState.getUserId(appContext));
          }
          // Left at 0 when the payload has no ssid, which keeps such rows out of the thumbnail
          // match and out of the ssid retry below.
          brokenSsid = jobj.optInt(appContext.getString(R.string.ssid));
          // if breakages are fixed then unbreak future uploads
          if (prevReq != null) {
            // Only when the previous row was a thumbnail that failed to send and this row's ssid
            // is that thumbnail's id.
            if (prevReq.getId() == brokenSsid) {
              JSONObject prevObj = new JSONObject(prevReq.getLabel());
              if (prevObj.optInt(appContext.getString(R.string.ssid)) == -1) {
                jobj.remove(appContext.getString(R.string.ssid));
                jobj.accumulate(appContext.getString(R.string.ssid), -1);
              }
            }
          }

          // resolve unsynced local ids through the uuid
          if (brokenSsid < -1 || jobj.toString().replace("\"status_id\":-1", "").replace("\"status_id\":-2", "").contains("_id\":-")) {
            // Reached when the ssid is below -1, or when the compact JSON, with status_id -1 and
            // -2 removed, still has a key ending in _id with a negative value, such as
            // {"mole_id":-7}; without a uuid, nothing can be resolved.
            if (jobj.has(appContext.getString(R.string.uuid))) {
              String[] ssidColumns = {
                  appContext.getString(R.string.ssid),
                  appContext.getString(R.string.mole_id),
                  appContext.getString(R.string.checkup_id),
                  appContext.getString(R.string.clinical_image_id),
                  appContext.getString(R.string.parent_diagnosis_id),
                  appContext.getString(R.string.bodypart_image_id),
              };

              for (String ssidColumn : ssidColumns) {
                if (jobj.has(ssidColumn)) {
                  // Only ids below -1 are treated as local placeholders, and -1 is kept as a plain
                  // "no server id" value.
                  if (jobj.getInt(ssidColumn) < -1) {
                    // Looks up the server id for this column through the row's uuid; a positive
                    // result replaces the placeholder in the payload.
                    int updatedId = DatabaseHandler.getInstance(appContext).getUpdatedId(row.getSource(), jobj.getString(appContext.getString(R.string.uuid)), ssidColumn);
                    if (updatedId > 0) {
                      jobj.remove(ssidColumn);
                      jobj.accumulate(ssidColumn, updatedId);
                    } else if (ssidColumn.equals(appContext.getString(R.string.clinical_image_id)) && updatedId == 0) {
                      // The row leaves the queue, but the rest of this pass still runs with its
                      // payload.
                      cr.removeNotSynced(row); // broken image record is deleted
                    } else if (row.getName().contains(appContext.getString(R.string.url_delete))) { // delete data still in the dB
                      if (jobj.optString(appContext.getString(R.string.type)).equals(appContext.getString(R.string.delete_type_image))) {
                        // For an image delete row whose id can't be resolved, it queues a pull of
                        // the patient's images when the patient id resolves, or a quicksnap pull
                        // when it resolves to 0. Both are skipped while an image push is running.
                        if (!SyncPushService.isCurrentPushType(appContext.getString(R.string.type_image))) {
                          int ssid = DatabaseHandler.getInstance(appContext).getUpdatedId(row.getSource(), jobj.getString(appContext.getString(R.string.uuid)), appContext.getString(R.string.patient_id));
                          if (ssid > 0) {
                            Intent intent = new Intent(appContext, SyncPushService.class);
                            intent.putExtra(appContext.getString(R.string.pull_entity), appContext.getString(R.string.type_image));
                            intent.putExtra(appContext.getString(R.string.patient_ssid), ssid);
                            SyncPushService.submitWork(appContext, intent);
                          } else if (ssid == 0) {
                            Intent intent = new Intent(appContext, SyncPushService.class);
                            intent.putExtra(appContext.getString(R.string.pull_entity), appContext.getString(R.string.type_quicksnap));
                            SyncPushService.submitWork(appContext, intent);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          // Parent-id repair for the three child entity types; moleId and checkupId default to 0
          // when absent, and 0 passes none of the placeholder tests.
          if (row.getSource() == SyncedRecord.EntityType.BODY_PART_MOLE || row.getSource() == SyncedRecord.EntityType.IMAGE || row.getSource() == SyncedRecord.EntityType.CHECKUP) { // relink parent IDs if needed
            int moleId = jobj.optInt(appContext.getString(R.string.mole_id), 0);
            int checkupId = jobj.optInt(appContext.getString(R.string.checkup_id), 0);

            // Resolves the mole through its uuid; the payload and the local table are updated only
            // once the mole holds an ssid of -1 or more.
            if (moleId < -1 && jobj.has(appContext.getString(R.string.mole_uuid))) {
              String moleUuid = jobj.getString(appContext.getString(R.string.mole_uuid));
              MoleBase mole = MoleRepository.getInstance(appContext).getMoleByColumn(appContext.getString(R.string.uuid), moleUuid);
              if (mole != null) {
                int moleSsid = mole.getSsid();
                if (moleSsid >= -1) {
                  jobj.put(appContext.getString(R.string.mole_id), moleSsid);
                  jobj.put(appContext.getString(R.string.patient_id), mole.getPatientId());
                  AppLogger.logInfo(appContext, "Updated mole_id " + jobj.toString());
                  // add to db
                  updateRelatedIds(row.getSource(), SyncedRecord.EntityType.MOLE, moleId, moleSsid);
                }
                // moleId takes the mole's ssid even when it is still a placeholder, so the checkup
                // fallback below runs for moles not yet uploaded.
                moleId = moleSsid;
              }
            }

            // mole didn't sync successfully
            if (moleId < -1 && checkupId > 1) {
              // Takes the mole id from the payload's checkup when that checkup has one; otherwise
              // it drops mole_id from the payload.
              Checkup checkup = CheckupDatabaseHandler.getInstance(appContext).getCheckup(checkupId);
              if (checkup != null) {
                if (checkup.getMoleId() > 0) {
                  jobj.put(appContext.getString(R.string.mole_id), checkup.getMoleId());
                  updateRelatedIds(row.getSource(), SyncedRecord.EntityType.MOLE, moleId, checkup.getMoleId());
                  AppLogger.logInfo(appContext, "Replaced mole_id " + jobj.toString());
                } else {
                  jobj.remove(appContext.getString(R.string.mole_id));
                  AppLogger.logInfo(appContext, "Removed mole_id " + jobj.toString());
                }
              }
            }

            if (checkupId < -1) {
              if (jobj.has(appContext.getString(R.string.checkup_uuid))) {
                // Only image rows resolve their checkup through checkup_uuid, and they use the
                // checkup's ssid.
                if (row.getSource() == SyncedRecord.EntityType.IMAGE) {
                  if (jobj.has(appContext.getString(R.string.checkup_uuid))) {
                    String checkupUuid = jobj.getString(appContext.getString(R.string.checkup_uuid));
                    SyncedRecord checkup = CheckupDatabaseHandler.getInstance(appContext).getCheckupBy(appContext.getString(R.string.uuid), checkupUuid);
                    if (checkup != null) {
                      jobj.put(appContext.getString(R.string.checkup_id), checkup.getSsid());
                      updateRelatedIds(row.getSource(), SyncedRecord.EntityType.CHECKUP, checkupId, checkup.getSsid());
                      AppLogger.logInfo(appContext, "Updated checkup_id " + jobj.toString());
                    }
                  }
                }
              }
            }

            // checkupId keeps its value from before any uuid repair, so this date match can run
            // after the step above and overwrite its result.
            if (moleId > -1 && checkupId < -1) { // get Checkup by Mole instead
              Mole mole = MoleRepository.getInstance(appContext).getMoleBySsid(moleId);
              if (mole != null) {
                List<Checkup> checkups = CheckupDatabaseHandler.getInstance(appContext).getCheckupsForMole(mole);
                for (Checkup checkup : checkups) {
                  String labelDate = checkup.getDate();
                  String jsonDate = jobj.getString(appContext.getString(R.string.date));
                  // Compares both dates after formatting with DateFormatter; every checkup of the
                  // mole that matches writes its id, so the last match in list order wins.
                  if (DateFormatter.formatLocalDate(labelDate).equals(DateFormatter.formatLocalDate(jsonDate))) {
                    jobj.put(appContext.getString(R.string.checkup_id), checkup.getId());
                    AppLogger.logInfo(appContext, "Updated checkup_id " + jobj.toString());
                    updateRelatedIds(row.getSource(), SyncedRecord.EntityType.CHECKUP, checkupId, checkup.getId());
                  }
                }
              }

            }

            // Fills patient_id from the mole only when the payload lacks it and the mole id is a
            // real server id.
            if (!jobj.has(appContext.getString(R.string.patient_id)) && moleId > 0) {
              Mole mole = MoleRepository.getInstance(appContext).getMoleBySsid(moleId);
              if (mole != null) {
                jobj.put(appContext.getString(R.string.patient_id), mole.getPatientId());
                AppLogger.logInfo(appContext, "Added patient_id " + jobj.toString());
              }
            }

            // clinical_image_id is stripped from every payload of these three sources.
            if (jobj.has(appContext.getString(R.string.clinical_image_id))) {
              jobj.remove(appContext.getString(R.string.clinical_image_id));
              AppLogger.logInfo(appContext, "Removed clinical_image_id " + jobj.toString());
            }

            // For this one pairing of checkup id and user id, the payload and the local image or
            // checkup table get the fixed replacement checkup id.
            if (checkupId == 357957363 && userId == 585028) {
              jobj.put(appContext.getString(R.string.checkup_id), 16391963);
              updateRelatedIds(row.getSource(), SyncedRecord.EntityType.CHECKUP, 357957363, 16391963);
              AppLogger.logInfo(appContext, "Replaced checkup_id 357957363: " + jobj.toString());
            }
          }

          json = jobj.toString();

        } catch (JSONException e) {
          // Marks the row as not owned by the session, so it is not uploaded and stays queued with
          // its original JSON.
          userId = -1;
          AppLogger.logFailure(appContext, e, FeatureFlags.class, "JSON Exception", brokenSsid, "", AppLogger.ActionType.sync, row.getSource(), json, row.getName());
        }

        // Only rows whose user_id resolves to the logged-in user are uploaded. If the JSON failed,
        // userId is -1 and the row remains queued.
        if (userId == SessionState.getUserId(appContext)) {
          // The second argument's meaning is not visible here; false from this call triggers the
          // single retry below.
          boolean canSync = HttpRequest.canSendRequest(appContext, false, json, false);
          // retry once without the unresolved ssid
          if (!canSync && brokenSsid < 0 && !row.getName().contains(appContext.getString(R.string.url_delete))) {
            // Retried only when the ssid is negative and the row is not a delete; for example,
            // ssid -5 is sent again as ssid -1.
            try {
              JSONObject retryObj = new JSONObject(json);
              retryObj.remove(appContext.getString(R.string.ssid));
              retryObj.accumulate(appContext.getString(R.string.ssid), -1);
              json = retryObj.toString();
              canSync = HttpRequest.canSendRequestWithData(appContext, false, json);
              if (canSync) {
                AppLogger.logRequestWithFlag(appContext, "Replaced ssid, retry sync: " + json, json, row.getName(), AppLogger.ActionType.sync, row.getSource(), AppLogger.Severity.information, "", true);
              }
            } catch (Exception e) {
              AppLogger.logFailure(appContext, e, FeatureFlags.class, "Error replacing ssid", brokenSsid, "", AppLogger.ActionType.sync, row.getSource(), json, row.getName());
            }
          }

          String response = null;
          if (canSync) {
            // Evaluated as (image row with no file) or (a file path that no longer exists); either
            // way the row is removed and skipped without an upload.
            if (row.getName().contains("image") && row.getValue() == null || row.getValue() != null && !new File(row.getValue()).exists()) {
              AppLogger.logInfo(appContext, "Not synced, image file removed");
              cr.removeNotSynced(row);
              continue;
            }
            boolean isImage = row.getName().contains("image");
            // Skips the request log for thumbnail uploads and for image rows without a file.
            if ((!isImage && row.getValue() == null) || (row.getValue() != null && !row.getValue().contains(appContext.getString(R.string.thumbnail)))) {
              AppLogger.logRequestWithFlag(appContext, "at sync in SyncScheduler, syncing object with filename: " + row.getValue() + ", param: " + json, json, row.getName(), AppLogger.ActionType.sync, row.getSource(), AppLogger.Severity.information, "", true);
            }
            // A null response leaves the row queued; the else branch at the end then decides
            // whether it becomes prevReq.
            response = HttpRequest.postMultipart(appContext, row.getName(), json, row.getValue(), row.getRows());
          }

          if (response != null) {
            JSONObject responseObj = null;
            synced = false;
            try {
              // Success needs response.result to equal the success string; any parse failure
              // counts as not synced.
              responseObj = new JSONObject(response).getJSONObject(appContext.getString(R.string.response));
              synced = responseObj.getString(appContext.getString(R.string.result)).equals(appContext.getString(R.string.success));
            } catch (JSONException e) {
            }

            if (synced) {
              // The row leaves the queue before relinking, so a failure below doesn't resend it.
              cr.removeNotSynced(row);
              int newSsid;
              try {
                JSONObject rowObj = new JSONObject(row.getLabel());
                // From here on, row.getId() is the ssid from the row's own label when that ssid is
                // not -1; the id updates and child relinking all match on it.
                if (rowObj.optInt(appContext.getString(R.string.ssid), -1) != -1) {
                  row.setId(rowObj.getInt(appContext.getString(R.string.ssid)));
                }
                if (responseObj != null && responseObj.has(appContext.getString(R.string.ssid))) {
                  newSsid = responseObj.getInt(appContext.getString(R.string.ssid));
                } else {
                  newSsid = -1;
                }
              } catch (JSONException e) {
                newSsid = -1;
              }

              if (newSsid > 0) {
                // tables are in the order of the entity types, starting at the third one
                int tableIndex = row.getSource().ordinal() - 2;
                // Indexed by the entity ordinal minus 2. If the first type after the offset is
                // MOLE, a mole at index 0 updates ssid in the mole table, and the loops below then
                // rewrite mole_id from index 1 onward.
                String[] tables = {
                    appContext.getString(R.string.table_mole),
                    appContext.getString(R.string.table_checkup),
                    appContext.getString(R.string.table_image),
                    appContext.getString(R.string.table_diagnosis),
                    appContext.getString(R.string.table_selfexam),
                    appContext.getString(R.string.table_body_part_image),
                    appContext.getString(R.string.table_body_part_mole),
                    appContext.getString(R.string.table_gallery),
                };
                // After its own ssid is updated, tableIndex moves past this entity's table, so the
                // MOLE and CHECKUP loops start at the tables that follow it.
                if (tableIndex >= 0 && tableIndex < 8) {
                  updateDbField(row.getId(), newSsid, tables[tableIndex], appContext.getString(R.string.ssid));
                  tableIndex++;
                }

                int prefKey;
                // Each type rewrites the foreign key that points at it and picks the preference
                // that may hold its local id; body part images and other types use 0, which skips
                // the preference step.
                switch (row.getSource()) {
                  case PATIENT: {
                    int localId = row.getId();
                    String tableName = appContext.getString(R.string.table_patient);
                    String columnName = appContext.getString(R.string.ssid);
                    SQLiteDatabase db = null;
                    try {
                      db = new PatientDatabaseHandler(appContext).getWritableDatabase();
                      String selection = columnName + " = ?";
                      String[] selectionArgs = {String.valueOf(localId)};
                      // Reads one row only to check that the patient table is non-empty and has
                      // the ssid column before it updates where ssid equals the local id.
                      Cursor cursor = db.query(tableName, null, null, null, null, null, null, String.valueOf(1));
                      if (cursor.moveToFirst() && cursor.getColumnIndex(columnName) >= 0) {
                        ContentValues update = new ContentValues();
                        update.put(columnName, newSsid);
                        db.update(tableName, update, selection, selectionArgs);
                      }
                      cursor.close();
                    } catch (Exception e) {
                      AppLogger.logWarning(appContext, e, FeatureFlags.class, "caught exception while querying PatientDatabaseHandler bat sync() in SyncScheduler.Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.sync, SyncedRecord.EntityType.OTHER);
                    }
                    if (db != null) {
                      db.close();
                    }
                    String patientColumn = appContext.getString(R.string.patient_id);
                    // A patient's new id is written into patient_id in all eight tables.
                    for (int i = 0; i < 8; i++) {
                      updateDbField(row.getId(), newSsid, tables[i], patientColumn);
                    }
                    prefKey = R.string.key_current_patient;
                    break;
                  }
                  case MOLE: {
                    String moleColumn = appContext.getString(R.string.mole_id);
                    for (; tableIndex < 8; tableIndex++) {
                      updateDbField(row.getId(), newSsid, tables[tableIndex], moleColumn);
                    }
                    prefKey = R.string.key_current_mole;
                    break;
                  }
                  case CHECKUP: {
                    String checkupColumn = appContext.getString(R.string.checkup_id);
                    for (; tableIndex < 8; tableIndex++) {
                      updateDbField(row.getId(), newSsid, tables[tableIndex], checkupColumn);
                    }
                    prefKey = R.string.key_current_checkup;
                    break;
                  }
                  case IMAGE:
                    // The image's id is written to clinical_image_id in the checkup table, index
                    // 1.
                    updateDbField(row.getId(), newSsid, tables[1], appContext.getString(R.string.clinical_image_id));
                    prefKey = R.string.key_current_image;
                    break;
                  case DIAGNOSIS:
                    updateDbField(row.getId(), newSsid, tables[3], appContext.getString(R.string.parent_diagnosis_id));
                    prefKey = R.string.key_current_diagnosis;
                    break;
                  case BODY_PART_IMAGE:
                    updateDbField(row.getId(), newSsid, tables[6], appContext.getString(R.string.bodypart_image_id));
                    prefKey = 0;
                    break;
                  default:
                    prefKey = 0;
                    break;
                }
                // Only preferences that currently hold this row's local id are rewritten.
                if (prefKey > 0) {
                  updatePreference(prefKey, row.getId(), newSsid, row.getSource());
                }

                // point queued children at the new server id and drop stale thumbnails
                for (UploadRequest other : rows) {
                  // Children are found by an id key (ssid or one ending in _id, but not status_id)
                  // holding ":<id>," in their stored JSON, so id 42 matches "mole_id":42,. The id
                  // is the one set above from the row's own label when that held an ssid other
                  // than -1.
                  String relinked = other.getLabel().replaceAll(String.format("(\"(?!status_id\")[A-Za-z_]*(?:_id|ssid)\":)%s,", row.getId()), "$1" + newSsid + ",");
                  // The relink loop runs over the full row list of this pass, including rows
                  // already uploaded. The regex needs a trailing comma, so an id that is the last
                  // value in the object is left unchanged.
                  if (!relinked.equals(other.getLabel())) {
                    other.setLabel(relinked);
                    cr.updateNotSynced(other);
                    AppLogger.logInfo(appContext, String.format("Replaced child id: %s %s %s ", row.getId(), newSsid, other.getLabel()));
                  }
                  // Thumbnail rows whose id equals this row's original ssid are deleted, both the
                  // file and the queue row.
                  if (other.getValue() != null && other.getValue().contains(appContext.getString(R.string.thumbnail)) && other.getId() == brokenSsid) {
                    new File(other.getValue()).delete();
                    cr.removeNotSynced(other);
                  }
                }
              }

              // After a successful upload, the held thumbnail row is dropped from the queue, since
              // the row that depended on it has been sent.
              if (prevReq != null) {
                cr.removeNotSynced(prevReq);
                prevReq = null;
              }
            }
            // Broadcast after every server response, whether or not the upload succeeded.
            appContext.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
          } else {
            // remember an unsent thumbnail so the next upload can unbreak it
            if (row.getValue() != null && row.getValue().contains(appContext.getString(R.string.thumbnail))) {
              // Only thumbnail rows are remembered, and any other failed row clears the memory, so
              // prevReq always refers to the row just before.
              prevReq = row;
            } else {
              prevReq = null;
            }
          }
        }

      } catch (Exception e) {
        // An exception ends only this row; the loop goes on to the next one.
        AppLogger.logWarning(appContext, e, FeatureFlags.class, "caught exception at sync() in SyncScheduler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.sync, SyncedRecord.EntityType.OTHER);
      }
      cr.setSyncing(row, 0);

    }
    return synced;
  }

  /**
   * Runs a pass on the caller's thread; it waits for any scheduled pass in progress to finish.
   */
  public static boolean sync() {
    synchronized (syncLock) {
      return syncAll();
    }
  }

  /**
   * Rewrites columnName from id to ssid in tableName. A negative ssid is ignored, but 0 is
   * written; static synchronized, so it uses the class lock, not syncLock.
   */
  public static synchronized void updateDbField(int id, int ssid, String tableName, String columnName) {
    if (ssid < 0) {
      return;
    }
    android.database.sqlite.SQLiteDatabase db = null;
    try {
      db = DatabaseHandler.getInstance(appContext).getWritableDatabase();

      String selection = columnName + " = ?";
      String[] selectionArgs = {String.valueOf(id)};

      // A one-row probe checks that the column exists; an empty table fails moveToFirst, and
      // nothing is updated.
      Cursor cursor = db.query(tableName, null, null, null, null, null, null, String.valueOf(1));
      if (cursor.moveToFirst()) {
        if (cursor.getColumnIndex(columnName) >= 0) { // table has the column
          ContentValues update = new ContentValues();
          update.put(columnName, ssid);

          // Updates every row whose column equals id; the log line is written only when at least
          // one row changed.
          int count = db.update(tableName, update, selection, selectionArgs);
          if (count > 0) {
            AppLogger.logInfo(appContext, "Updated db: " + tableName + " " + columnName + " " + id + " " + ssid);
          }
        }
      }
      cursor.close();
    } catch (Exception e) {
      AppLogger.logWarning(appContext, e, FeatureFlags.class, "caught exception while querying db at update in SyncScheduler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
    }
  }

  /**
   * When the preference named by pref holds the local id, it stores the server id instead and sets
   * the matching cached entity in SessionState to null.
   */
  private static void updatePreference(int pref, int id, int ssid, SyncedRecord.EntityType type) {
    SharedPreferences sharedPreferences = appContext.getSharedPreferences(appContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    if (sharedPreferences.getInt(appContext.getString(pref), -1) == id) {
      sharedPreferences.edit().putInt(appContext.getString(pref), ssid).apply();
      switch (type) {
        case PATIENT:
          SessionState.setPatient(appContext, null);
          break;
        case MOLE:
          SessionState.setMole(appContext, null);
          break;
        case CHECKUP:
          SessionState.setCheckup(appContext, null);
          break;
        case IMAGE:
          SessionState.setImage(appContext, null);
          break;
        case DIAGNOSIS:
          SessionState.setDiagnosis(appContext, null);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Maps the child table of a source type to the parent column of a type: a mole id goes to the
   * body part mole, image or checkup table, and a checkup id goes to the image table only. Any
   * other pairing does nothing.
   */
  public static synchronized void updateRelatedIds(SyncedRecord.EntityType source, SyncedRecord.EntityType type, int id, int ssid) {
    if (type == SyncedRecord.EntityType.MOLE) {
      if (source == SyncedRecord.EntityType.BODY_PART_MOLE) {
        updateDbField(id, ssid, appContext.getString(R.string.table_body_part_mole), appContext.getString(R.string.mole_id));
      }
      if (source == SyncedRecord.EntityType.IMAGE) {
        updateDbField(id, ssid, appContext.getString(R.string.table_image), appContext.getString(R.string.mole_id));
      }
      if (source == SyncedRecord.EntityType.CHECKUP) {
        updateDbField(id, ssid, appContext.getString(R.string.table_checkup), appContext.getString(R.string.mole_id));
      }
    } else if (type == SyncedRecord.EntityType.CHECKUP) {
      if (source == SyncedRecord.EntityType.IMAGE) {
        updateDbField(id, ssid, appContext.getString(R.string.table_image), appContext.getString(R.string.checkup_id));
      }
    }
  }

}
