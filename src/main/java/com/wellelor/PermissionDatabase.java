/*
 * Stores per-doctor access levels for synced records in a SQLite table and answers questions about
 * them through one shared instance. addPermission updates a row by server id, falls back to a uuid
 * match, and inserts when neither matched. canArchivePatient counts other doctors who still hold a
 * non-negative permission on a patient, and getPermission reads one doctor's level. A background
 * task fills the data for doctors by running a patient sync over each batch of local patient ids;
 * patient accounts skip both the write and the migration.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.drmolescope.R;

import java.util.List;

public class PermissionDatabase extends DatabaseHandler {

    static public int successCode = 1;
    static public int failureCode = -2;
    static public int pendingCount = 0;
    private static PermissionDatabase instance = null;

    private PermissionDatabase(Context context) {
        super(context);
    }

    /**
     * Column names come from string resources, and IF NOT EXISTS makes running the statement again
     * harmless.
     */
    public static String permissionTableSql(Context context) {
        return "CREATE TABLE IF NOT EXISTS " +
                context.getString(R.string.table_permissions) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.object_id) + " INTEGER,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.type) + " TEXT,"
                + context.getString(R.string.doctor_id) + " INTEGER,"
                + context.getString(R.string.permission) + " INTEGER,"
                + context.getString(R.string.account_id) + " INTEGER)";
    }

    /**
     * The first call's context builds the only instance, and later calls get that same object
     * whatever context they pass.
     */
    public synchronized static PermissionDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionDatabase(context);
        }
        return instance;
    }

    // Returns true only when no existing row was updated and a new one was inserted
    public synchronized boolean addPermission(SyncedRecord syncedObject, SyncedRecord.EntityType entityType) {
        // Patient accounts never write permissions and always get false.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            return false;
        } else {
            int userId = SessionState.getUserId(context);
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.object_id), syncedObject.getSsid());
            values.put(context.getString(R.string.uuid), syncedObject.getUuid());
            values.put(context.getString(R.string.type), entityType.name());
            values.put(context.getString(R.string.doctor_id), userId);
            values.put(context.getString(R.string.permission), syncedObject.getPermission());
            values.put(context.getString(R.string.account_id), syncedObject.getAccountId());

            SQLiteDatabase db = null;
            int rowsUpdated = -1;

            try {
                db = getWritableDatabase();
                // Rows are first matched on server id, type and the current doctor, so each doctor
                // keeps their own row per record.
                rowsUpdated = db.update(context.getString(R.string.table_permissions), values,
                        context.getString(R.string.object_id) + " = ? AND "
                                + context.getString(R.string.type) + " = ? AND "
                                + context.getString(R.string.doctor_id) + " = ?",
                        new String[]{String.valueOf(syncedObject.getSsid()),
                                entityType.name(), String.valueOf(userId)});
                if (rowsUpdated <= 0) {
                    // The uuid match covers rows stored before the server id was known, and it is
                    // skipped when the record has no uuid.
                    if (syncedObject.getUuid() != null) {
                        rowsUpdated = db.update(context.getString(R.string.table_permissions), values,
                                context.getString(R.string.uuid) + " = ? AND "
                                        + context.getString(R.string.type) + " = ? AND "
                                        + context.getString(R.string.doctor_id) + " = ?",
                                new String[]{String.valueOf(syncedObject.getUuid()),
                                        entityType.name(), String.valueOf(userId)});
                    }
                }
                if (rowsUpdated <= 0) {
                    db.insert(context.getString(R.string.table_permissions), null, values);
                }
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(),
                                "caught exception at addPermission in PermissionDatabaseHandler: "
                                + e.getMessage(),
                        syncedObject.getSsid(), syncedObject.getUuid(), AppLogger.ActionType.update,
                        entityType);
            }
            if (db != null) {
                db.close();
            }
            // rowsUpdated is 0 after two misses, or after one miss with no uuid, so an insert
            // gives true; an exception before any update leaves it at -1 and gives false.
            return rowsUpdated == 0;
        }
    }

    public synchronized boolean canArchivePatient(Patient patient) {
        boolean canArchive = false;
        try {
            // Counts rows for this patient whose doctor is not the current user and whose
            // permission is 0 or more; any such row blocks archiving.
            long sharingUsers = DatabaseUtils.queryNumEntries(instance.getReadableDatabase(),
                    context.getString(R.string.table_permissions),
                    context.getString(R.string.object_id) + " = ? AND "
                            + context.getString(R.string.type) + " = ? AND "
                            + context.getString(R.string.doctor_id) + " != ? AND "
                            + context.getString(R.string.permission) + " >= 0",
                    new String[]{String.valueOf(patient.getSsid()),
                            SyncedRecord.EntityType.PATIENT.name(),
                            String.valueOf(SessionState.getUserId(context))});
            canArchive = sharingUsers == 0;
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                "caught exception at canArchivePatient: " + e.getMessage(),
                patient.getSsid(), patient.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }

        // The shared instance is closed after every check, and an exception leaves the result
        // false.
        if (instance != null) {
            instance.close();
        }
        return canArchive;
    }

    class MigrationForPatientPermissionsTask extends AsyncTask<Void, Void, Boolean> {

        private LoginActivity activity;

        public MigrationForPatientPermissionsTask(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            // Patient accounts cancel the task here, before the background step.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {

                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            PatientDatabaseHandler patientDatabase = null;
            try {
                AppLogger.logResult(activity, "Started migration for patient permissions",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT,
                        -1, "", "none", AppLogger.Severity.information);
                patientDatabase = new PatientDatabaseHandler(activity);
                List<List<Integer>> batches = patientDatabase.getPatientIdBatches();
                // Each batch is synced synchronously on this worker thread by calling the sync
                // task's background method directly, one batch after another.
                for (List<Integer> ids : batches) {
                    new SyncPatientTask(activity, ids, patientDatabase).doInBackground();
                }
                patientDatabase.close();
            } catch (Exception e) {
                AppLogger.logWarning(activity, e, getClass(),
                                "caught exception at MigrationForPatientPermissionsTask: " + e.getMessage(), -1, "",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
                // On failure the handler is closed here, because the close after the loop is
                // skipped.
                if (patientDatabase != null) {
                    patientDatabase.close();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                AppLogger.logResult(activity, "Finished migration for patient permissions",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER,
                        -1, "", "success", AppLogger.Severity.information);
            } else {
                AppLogger.logResult(activity, "Finished migration for patient permissions",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER,
                        -1, "", "failure", AppLogger.Severity.error);
            }

            // Drops the activity reference once the result is logged.
            activity = null;
        }
    }

    /**
     * Returns 0 when no row matches or any error occurs, because reading from an empty cursor
     * throws and the catch keeps the default.
     */
    public synchronized int getPermission(int doctorId, Patient patient) {
        int permission = 0;
        Cursor cursor = null;
        try {
            String query = "SELECT " + context.getString(R.string.permission) + " FROM "
                    + context.getString(R.string.table_permissions)
                    + " WHERE " + context.getString(R.string.doctor_id) + "=?"
                    + " AND " + context.getString(R.string.object_id) + "=?"
                    + " AND " + context.getString(R.string.type) + "=?";
            String[] parameters = {String.valueOf(doctorId),
                    String.valueOf(patient.getSsid()), SyncedRecord.EntityType.PATIENT.name()};
            cursor = instance.getReadableDatabase().rawQuery(query, parameters);
            cursor.moveToFirst();
            permission = cursor.getInt(0);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return permission;
    }
}
