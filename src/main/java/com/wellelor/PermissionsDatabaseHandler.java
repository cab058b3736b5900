/*
 * Stores, per doctor, the permission level each doctor holds on a synced object, in a SQLite table
 * whose name and columns come from string resources. One shared handler comes from getInstance,
 * and its query methods are synchronized on that instance. addPermission upserts the signed-in
 * doctor's row, matching first by object id and then by uuid. canArchivePatient counts other
 * doctors' live permissions on a patient, and getPatientPermission reads one doctor's level. An
 * inner AsyncTask walks patient batches from PatientDatabaseHandler and runs GetPatientTask on
 * each one, on its own worker thread.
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

public class PermissionsDatabaseHandler extends DatabaseHandler {

    /**
     * Shared instance, created on the first getInstance call; canArchivePatient and
     * getPatientPermission open their database through this field rather than through this.
     */
    private static PermissionsDatabaseHandler db;

    /******* Permission Constants  *******/
    public static int no_permission = -2;
    /**
     * Levels stored in the permission column are -1 revoked, 0 change and 1 view, so the
     * permission >= 0 filter in canArchivePatient counts change and view rows only; the -2
     * no_permission value above is what getPatientPermission returns when it finds nothing.
     */
    public static int revoked = -1;
    public static int change_permission = 0;
    public static int view_permission = 1;

    /**
     * Private, so instances come only from getInstance.
     */
    private PermissionsDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads calling it first at the same time cannot create two instances;
     * later calls ignore the context argument and return the existing handler.
     */
    public synchronized static PermissionsDatabaseHandler getInstance(Context context) {
        if (db == null) {
            db = new PermissionsDatabaseHandler(context);
        }
        return db;
    }

    /**
     * Builds the statement from the same resource strings the queries below use, so column names
     * stay in step; IF NOT EXISTS makes running it against an existing table a no-op.
     */
    public static String createTablePermissions(Context context) {
        String CREATE_TABLE_PERMISSIONS = "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_permissions)
                + "(" + context.getString(R.string.id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.object_id) + " INTEGER,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.type) + " TEXT,"
                + context.getString(R.string.doctor_id) + " INTEGER,"
                + context.getString(R.string.permission) + " INTEGER,"
                + context.getString(R.string.account_id) + " INTEGER"
                + ")";
        return CREATE_TABLE_PERMISSIONS;
    }

    /**
     * The patient can be archived only if no other doctor holds a non-revoked permission on it.
     */
    public synchronized boolean canArchivePatient(Patient patient) {
        boolean can_archive = false;
        try {
            SQLiteDatabase database = db.getReadableDatabase();
            String sql = context.getString(R.string.object_id) + " = ? AND " +
                    context.getString(R.string.type) + " = ? AND " +
                    context.getString(R.string.doctor_id) + " != ? AND " +
                    context.getString(R.string.permission) + " >= 0";
            // queryNumEntries returns the count of matching rows, with the arguments bound in
            // order: patient ssid, the PATIENT type name, and the current user id excluded by !=.
            // Example: one other doctor with view (1) and another revoked (-1) gives 1, so
            // archiving is refused.
            long result = DatabaseUtils.queryNumEntries(database, context.getString(R.string.table_permissions), sql,
                    new String[]{String.valueOf(patient.getSsid()), SyncEntity.Type.PATIENT.name(),
                            String.valueOf(PageChangeClickListener.Current.getUserId(context))});

            if (result == 0) {
                can_archive = true;
            }

        } catch (Exception e) {
            // On any exception can_archive stays false, so a failed lookup blocks archiving.
            ParseUtils.log(context, e, getClass(), "caught exception at canArchivePatient: " + e.getMessage(), patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }
        // Runs whether or not the query threw.
        if (db != null) db.close();
        return can_archive;
    }

    /********** Update or Add permissions *********/
    public synchronized boolean addPermission(SyncEntity e, SyncEntity.Type type) {
        // Patient-role users never write permission rows; they get false without touching the
        // database.
        if (LoginActivity.getRole() == User.Role.PATIENT) return false;

        // Rows are always keyed by the signed-in user's id, so each doctor keeps a separate row
        // per object and type.
        int doctor_id = PageChangeClickListener.Current.getUserId(context);
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.object_id), e.getSsid());
        values.put(context.getString(R.string.uuid), e.getUuid());
        values.put(context.getString(R.string.type), type.name());
        values.put(context.getString(R.string.doctor_id), doctor_id);
        values.put(context.getString(R.string.permission), e.getPermission());
        values.put(context.getString(R.string.account_id), e.getAccount_id());

        SQLiteDatabase database = null;
        // Stays -1 if getWritableDatabase or the first update throws, which makes the method
        // return false.
        int update_result = -1;
        try {
            database = this.getWritableDatabase();
            update_result = database.update(context.getString(R.string.table_permissions), values, //update the permission in the local database if it existed
                            context.getString(R.string.object_id) + " = ? AND " +
                            context.getString(R.string.type) + " = ? AND " +
                            context.getString(R.string.doctor_id) + " = ?",
                    new String[]{String.valueOf(e.getSsid()), type.name(), String.valueOf(doctor_id)});

            // Second attempt matched by uuid, made only when the ssid match changed nothing and a
            // uuid exists; the same values, including the current ssid, overwrite the matched row.
            if (update_result <= 0 && e.getUuid() != null) {
                update_result = database.update(context.getString(R.string.table_permissions), values,
                        context.getString(R.string.uuid) + " = ? AND " +
                                context.getString(R.string.type) + " = ? AND " +
                                context.getString(R.string.doctor_id) + " = ?",
                        new String[]{String.valueOf(e.getUuid()), type.name(), String.valueOf(doctor_id)});
            }

            if (update_result <= 0) { //update result = 0 means no row was updated so add the permission
                database.insert(context.getString(R.string.table_permissions), null, values);
            }
        } catch (Exception exc) {
            ParseUtils.log(context, exc, getClass(), "caught exception at addPermission in PermissionDatabaseHandler: " + exc.getMessage(), e.getSsid(), e.getUuid(), ParseUtils.ActionType.update, type);
        }

        // database is still null here if getWritableDatabase itself threw.
        if(database != null) database.close();
        // True only when the last update matched no rows, meaning the insert branch ran; updating
        // an existing row gives false. Example: a new object with no stored row gives 0 from the
        // ssid update, 0 from the uuid update, an insert, then true.
        return update_result == 0;
    }

    /**
     * gets the permission for the patient of the current account for the doctor with the specified doctor_id for the given patient
     *
     * @param doctor_id user id of the doctor
     * @param patient   the patient of the current account for which we want the permission for
     * @return the retrieved permission, if error, returns no_permission
     */
    public synchronized int getPatientPermission(int doctor_id, Patient patient) {
        // no_permission is returned when no row matches or the query throws.
        int permission = no_permission;
        Cursor cursor = null;
        try {
            // Only the permission column is selected, so it is read at index 0; the placeholders
            // bind doctor id, patient ssid and the PATIENT type name, in that order.
            String get_doctor_permission = "SELECT " + context.getString(R.string.permission) + " FROM " + context.getString(R.string.table_permissions) +
                    " WHERE " + context.getString(R.string.doctor_id) + "=? AND " + context.getString(R.string.object_id) + "=? AND " + context.getString(R.string.type) +
                    "=?";
            SQLiteDatabase database = db.getReadableDatabase();
            cursor = database.rawQuery(get_doctor_permission, new String[]{String.valueOf(doctor_id), String.valueOf(patient.getSsid()), SyncEntity.Type.PATIENT.name()});
            // On an empty result moveToFirst returns false and getInt throws. The exception is
            // swallowed and the default no_permission is returned.
            cursor.moveToFirst();
            permission = cursor.getInt(0);
        } catch (Exception ignored) {
        } finally {
            // Closed in finally so the cursor is released on both the found and the not-found
            // path.
            if (cursor != null) cursor.close();
        }

        return permission;
    }

    /**
     * Non-static inner class, so each task also holds its enclosing handler; its own context field
     * shadows the handler's, so every context use inside refers to the LoginActivity.
     */
    class MigrationForPatientPermissionsTask extends AsyncTask<Void, Void, Boolean> {
        private LoginActivity context;

        public MigrationForPatientPermissionsTask(LoginActivity loginActivity) {
            super();
            this.context = loginActivity;
        }

        @Override
        protected void onPreExecute() {
            if (LoginActivity.getRole() == User.Role.PATIENT) {
                // Keeps patient accounts out of the migration; a cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so neither finish message is logged.
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            PatientDatabaseHandler patientDatabaseHandler = null;
            try {
                ParseUtils.log(context, "Started migration for patient permissions", ParseUtils.ActionType.update, SyncEntity.Type.PATIENT, -1, "", "none", ParseUtils.Level.information);
                patientDatabaseHandler = new PatientDatabaseHandler(context);
                // Each inner list is one batch handed to a GetPatientTask whose doInBackground is
                // called directly, so batches run one after another on this worker thread rather
                // than as separate tasks.
                List<List<Integer>> result = patientDatabaseHandler.getPatientListForPermissionsMigration();
                for (List<Integer> list : result) {
                    GetPatientTask getPatientTask = new GetPatientTask(context, list, patientDatabaseHandler);
                    getPatientTask.doInBackground();
                }
                // Closed here on success; the catch block closes it on failure if it was already
                // created.
                patientDatabaseHandler.close();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "caught exception at MigrationForPatientPermissionsTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                if (patientDatabaseHandler != null) patientDatabaseHandler.close();
                return false;
            }
            // Returns true only when no exception was caught above.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                ParseUtils.log(context, "Finished migration for patient permissions", ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information);
            else
                ParseUtils.log(context, "Finished migration for patient permissions", ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.error);
            // Drops the activity reference once the task has finished, so the task no longer keeps
            // it alive.
            context = null;
        }
    }
}
