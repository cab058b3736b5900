/*
 * Stores and loads mole records in a local SQLite table whose column names all come from string
 * resources, through one shared, synchronized instance built on DatabaseHandler. Writes go through
 * saveMoleWithOptions, which maps a Mole to ContentValues and hands them to the inherited
 * saveObject. It then creates or removes the mole's reminder when the logged-in user is a patient.
 * Reads either fetch one row by any column or list a patient's non-deleted moles in one of several
 * orders, rebuilding each Mole from fixed cursor positions that must match the CREATE TABLE column
 * order. Deleting a mole also deletes the body-part entries linked to it.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public data method is synchronized on the single instance, so reads, writes and the
 * reminder work that follows a save do not interleave across threads that obtain it through
 * getInstance.
 */
public class MoleRepository extends DatabaseHandler {

    //Singleton instance of the repository, as there should only be one.
    private static MoleRepository instance = null;

    /**
     * Builds the DDL for the mole table. The column order here fixes the cursor positions 0 to 27
     * that getMoleByColumn and getMoleList read back, so adding or moving a column means updating
     * both readers. Flags such as is_deleted and can_edit are TEXT columns holding "true" or
     * "false". IF NOT EXISTS leaves an already created table untouched, so a changed layout does
     * not reach existing databases through this query alone.
     */
    public static String getCreateTableQuery(Context context) {
        String create_table_query = "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_mole) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.is_deleted) + " TEXT,"
                + context.getString(R.string.patient_id) + " INTEGER,"
                + context.getString(R.string.x) + " FLOAT,"
                + context.getString(R.string.y) + " FLOAT,"
                + context.getString(R.string.facing) + " INTEGER,"
                + context.getString(R.string.body_site) + " TEXT,"
                + context.getString(R.string.tag) + " TEXT,"
                + context.getString(R.string.x3d) + " FLOAT,"
                + context.getString(R.string.y3d) + " FLOAT,"
                + context.getString(R.string.z3d) + " FLOAT,"
                + context.getString(R.string.xn) + " FLOAT,"
                + context.getString(R.string.yn) + " FLOAT,"
                + context.getString(R.string.zn) + " FLOAT,"
                + context.getString(R.string.body_site_main) + " TEXT,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.mole_type) + " INTEGER,"
                + context.getString(R.string.spot_order_db) + " INTEGER,"
                + context.getString(R.string.creation_date) + " TEXT,"
                + context.getString(R.string.color) + " TEXT DEFAULT '#00C853',"
                + context.getString(R.string.color_label) + " TEXT DEFAULT 'Normal',"
                + context.getString(R.string.icon) + " TEXT,"
                + context.getString(R.string.mole_skin_condition) + " TEXT,"
                + context.getString(R.string.mole_skin_condition_other) + " TEXT,"
                + context.getString(R.string.can_edit) + " TEXT DEFAULT 'true',"
                + context.getString(R.string.last_action_on) + " TEXT" + ")";
        return create_table_query;
    }

    /**
     * Lazily creates the single repository on the first call. The context passed then is kept for
     * the instance's lifetime, and contexts passed later are ignored. synchronized stops two
     * threads from each building an instance.
     */
    public static synchronized MoleRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MoleRepository(context);
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain a repository.
     */
    private MoleRepository(Context context) {
        super(context);
    }

    /**
     * If patient is the user, then delete the reminder for this mole, since this mole was marked for delete by him/her.
     */
    private void uploadMoleIfPatient(Mole mole) {
        // Acts only for a patient user: it looks up the reminder owned by this mole and removes it
        // if one exists. For any other role it does nothing.
        if(LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            ReminderDatabaseHandler rDb = new ReminderDatabaseHandler(this.context);
            Reminder reminder = rDb.getReminderForOwner(mole);
            if(reminder!=null) {
                rDb.removeReminder(reminder);
            }
        }
    }

    /**
     * Saves the mole to the database.
     */
    public synchronized boolean saveMole(Mole mole) {
        // Delegates with shouldRemoveLastActionOn set to false.
        return saveMoleWithOptions(mole, false);
    }

    /**
     * Saves a mole and creates or removes its reminder when the user is a patient
     * @param mole The mole to save in the database
     * @param shouldRemoveLastActionOn Passed on to saveObject
     * @return T/F based on if mole saving succeeds
     */
    public synchronized boolean saveMoleWithOptions(Mole mole, boolean shouldRemoveLastActionOn) {
        ContentValues content_values = new ContentValues();
        content_values.put(this.context.getString(R.string.ssid), mole.getSsid());
        content_values.put(this.context.getString(R.string.patient_id), mole.getPatientId());
        content_values.put(this.context.getString(R.string.last_modified), mole.getLastModified());
        // Booleans are stored as the strings "true" or "false", which is what the readers compare
        // against and what getMoleList filters on.
        content_values.put(this.context.getString(R.string.is_deleted), String.valueOf(mole.isDeleted()));
        content_values.put(this.context.getString(R.string.x), mole.getX());
        content_values.put(this.context.getString(R.string.y), mole.getY());
        content_values.put(this.context.getString(R.string.facing), mole.getFacing());
        content_values.put(this.context.getString(R.string.body_site), mole.getBodySite());
        content_values.put(this.context.getString(R.string.tag), mole.getTag());
        content_values.put(this.context.getString(R.string.x3d), mole.getX3d());
        content_values.put(this.context.getString(R.string.y3d), mole.getY3d());
        content_values.put(this.context.getString(R.string.z3d), mole.getZ3d());
        content_values.put(this.context.getString(R.string.xn), mole.getXn());
        content_values.put(this.context.getString(R.string.yn), mole.getYn());
        content_values.put(this.context.getString(R.string.zn), mole.getZn());
        content_values.put(this.context.getString(R.string.body_site_main), mole.getBodySiteMain());
        content_values.put(this.context.getString(R.string.mole_type), mole.getMoleType());
        content_values.put(this.context.getString(R.string.spot_order_db), mole.getListOrder()); //get list order
        content_values.put(this.context.getString(R.string.creation_date), mole.getCreationDate());
        content_values.put(this.context.getString(R.string.color), mole.getColor());
        content_values.put(this.context.getString(R.string.color_label), mole.getColorLabel());
        content_values.put(this.context.getString(R.string.icon), mole.getIcon());
        content_values.put(this.context.getString(R.string.mole_skin_condition), mole.getSkinCondition());
        content_values.put(this.context.getString(R.string.mole_skin_condition_other), mole.getSkinConditionOther());
        content_values.put(this.context.getString(R.string.can_edit), String.valueOf(mole.canEdit()));
        content_values.put(this.context.getString(R.string.last_action_on), mole.getLastActionOn());

        // The reminder handling below runs whether or not saveObject succeeded, and its outcome
        // does not change the returned result.
        boolean result = saveObject(mole, content_values, shouldRemoveLastActionOn, this.context.getString(R.string.table_mole));
        // For a patient, a mole that is not deleted gets a reminder created. A deleted mole, or
        // any save by a non-patient, goes to uploadMoleIfPatient, which removes the reminder only
        // for patients, so saves by non-patients leave reminders alone.
        if(LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT && !mole.isDeleted()) {
            Reminder.createReminder(this.context, mole);
        }
        else {
            uploadMoleIfPatient(mole);
        }
        return result;
    }

    /**
     * Looks the mole up by its ssid, converted to a string and bound to the query. Returns null
     * when no row matches.
     */
    public synchronized Mole getMoleBySsid(int id) {
        return getMoleByColumn(this.context.getString(R.string.ssid), String.valueOf(id));
    }

    /**
     * Resolves the stored copy of a mole. It looks first by ssid, then by uuid when the ssid match
     * is missing or negative and the given mole has a uuid. It falls back to the passed mole
     * itself, so null comes back only for null input. Example: for ssid -1 with a uuid set, a row
     * found with ssid -1 is negative, so the uuid lookup decides. If that uuid lookup finds
     * nothing, the passed mole is returned.
     */
    public synchronized Mole findExistingMole(Mole mole) {
        if (mole == null) {
            return null;
        }
        Mole existingMole = getMoleBySsid(mole.getSsid());
        if ((existingMole == null || existingMole.getSsid() < 0) && mole.getUuid() != null) {
            existingMole = getMoleByColumn(this.context.getString(R.string.uuid), mole.getUuid());
        }
        return existingMole != null ? existingMole : mole;
    }

    /**
     * Fetches 1 mole object from the repository using the specified column value
     */
    public synchronized Mole getMoleByColumn(String column, String value) {

        // Stays null when no row matches or when the query itself throws; callers receive that
        // null as "not found".
        Mole mole = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // Only the value is bound as a selection argument. The column name is concatenated
            // into the WHERE clause, so it must be a real column name, such as one from the string
            // resources. The limit of 1 returns a single row, with no ORDER BY, when several rows
            // share the value.
            cursor = db.query(this.context.getString(R.string.table_mole), null, column + " = ?", new String[]{value}, null, null, null, String.valueOf(1));
            if (cursor.moveToFirst()) {
                mole = new Mole();

                // Positions follow the CREATE TABLE order in getCreateTableQuery, because the
                // query passes null for columns and so returns every column in table order.
                mole.setId(this.getIntValue(cursor, 0));
                mole.setSsid(this.getIntValue(cursor, 1));
                mole.setLastModified(this.getStringOrEmpty(cursor, 2));
                // Any stored text other than exactly "true" reads as false.
                mole.setDeleted(this.getStringOrEmpty(cursor, 3).equals("true"));
                mole.setPatientId(this.getIntValue(cursor, 4));
                mole.setX(this.getFloatValue(cursor, 5));
                mole.setY(this.getFloatValue(cursor, 6));
                mole.setFacing(this.getIntValue(cursor, 7));
                mole.setBodySite(this.getStringOrEmpty(cursor, 8));
                mole.setTag(this.getStringOrEmpty(cursor, 9));
                mole.setX3d(this.getFloatValue(cursor, 10));
                mole.setY3d(this.getFloatValue(cursor, 11));
                mole.setZ3d(this.getFloatValue(cursor, 12));
                mole.setXn(this.getFloatValue(cursor, 13));
                mole.setYn(this.getFloatValue(cursor, 14));
                mole.setZn(this.getFloatValue(cursor, 15));
                mole.setBodySiteMain(this.getStringOrEmpty(cursor, 16));
                mole.setUuid(this.getStringOrEmpty(cursor, 17));
                mole.setMoleType(this.getIntValue(cursor, 18));
                mole.setListOrder(this.getIntValue(cursor, 19));
                mole.setCreationDate(this.getStringOrEmpty(cursor, 20));
                mole.setColor(this.getStringOrEmpty(cursor, 21));
                mole.setColorLabel(this.getStringOrEmpty(cursor, 22));
                mole.setIcon(this.getStringOrEmpty(cursor, 23));
                mole.setSkinCondition(this.getStringOrEmpty(cursor, 24));
                mole.setSkinConditionOther(this.getStringOrEmpty(cursor, 25));
                mole.setCanEdit(this.getStringOrEmpty(cursor, 26).equals("true"));
                mole.setLastActionOn(this.getStringOrEmpty(cursor, 27));
            }
            cursor.close();
        } catch (Exception e) {
            // Errors are logged, not thrown; the method still closes the database and returns
            // whatever mole was built so far.
            AppLogger.logWarning(this.context, e, this.getClass(), "caught exception at getMole in WoundDatabaseHandler using column " + column + " and value " + value + ". Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
        }//TODO doesn't check if mole is deleted

        // Placed after the try so the database is also closed when the query threw.
        if (db != null) db.close();

        return mole;
    }

    /**
     * Groups moles by main body site, then by spot order within each site. ASC binds only to the
     * spot order column, while body_site_main uses SQLite's default ascending order.
     */
    public synchronized List<Mole> getMolesByBodySite(Patient patient) {
        String order_by = this.context.getString(R.string.body_site_main) + ", " + this.context.getString(R.string.spot_order_db) + " ASC";
        return getMoleList(patient, order_by);
    }

    /**
     * Returns the patient's moles that are not marked deleted, sorted by the given ORDER BY text.
     * That text is inserted into the SQL as is and may list several columns with directions. A
     * null patient yields an empty list without touching the database.
     */
    public synchronized List<Mole> getMoleList(Patient patient, String orderByColumnName) {
        List<Mole> mole_list = new ArrayList<>();
        Cursor cursor;
        Mole mole;
        if (patient == null) {
            return mole_list;
        }
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // The patient_id column is matched against the patient's ssid, not its local id. The
            // is_deleted column is matched against the string "false", as written by
            // saveMoleWithOptions.
            cursor = db.query(this.context.getString(R.string.table_mole), null, this.context.getString(R.string.patient_id) + " = ? AND "
                    + this.context.getString(R.string.is_deleted) + " = ?", new String[]{String.valueOf(patient.getSsid()), String.valueOf(false)}, null, null, orderByColumnName, null);
            if (cursor.moveToFirst()) {
                do {
                    mole = new Mole();
                    mole.setId(this.getIntValue(cursor, 0));
                    mole.setSsid(this.getIntValue(cursor, 1));
                    mole.setLastModified(this.getStringOrEmpty(cursor, 2));
                    // Uses the same column mapping as getMoleByColumn; both must change together
                    // when the table layout changes.
                    mole.setDeleted(this.getStringOrEmpty(cursor, 3).equals("true"));
                    mole.setPatientId(this.getIntValue(cursor, 4));
                    mole.setX(this.getFloatValue(cursor, 5));
                    mole.setY(this.getFloatValue(cursor, 6));
                    mole.setFacing(this.getIntValue(cursor, 7));
                    mole.setBodySite(this.getStringOrEmpty(cursor, 8));
                    mole.setTag(this.getStringOrEmpty(cursor, 9));
                    mole.setX3d(this.getFloatValue(cursor, 10));
                    mole.setY3d(this.getFloatValue(cursor, 11));
                    mole.setZ3d(this.getFloatValue(cursor, 12));
                    mole.setXn(this.getFloatValue(cursor, 13));
                    mole.setYn(this.getFloatValue(cursor, 14));
                    mole.setZn(this.getFloatValue(cursor, 15));
                    mole.setBodySiteMain(this.getStringOrEmpty(cursor, 16));
                    mole.setUuid(this.getStringOrEmpty(cursor, 17));
                    mole.setMoleType(this.getIntValue(cursor, 18));
                    mole.setListOrder(this.getIntValue(cursor, 19));
                    mole.setCreationDate(this.getStringOrEmpty(cursor, 20));
                    mole.setColor(this.getStringOrEmpty(cursor, 21));
                    mole.setColorLabel(this.getStringOrEmpty(cursor, 22));
                    mole.setIcon(this.getStringOrEmpty(cursor, 23));
                    mole.setSkinCondition(this.getStringOrEmpty(cursor, 24));
                    mole.setSkinConditionOther(this.getStringOrEmpty(cursor, 25));
                    mole.setCanEdit(this.getStringOrEmpty(cursor, 26).equals("true"));
                    mole.setLastActionOn(this.getStringOrEmpty(cursor, 27));
                    mole_list.add(mole);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // On failure the warning is logged, and the moles added before the error are still
            // returned.
            AppLogger.logWarning(this.context, e, this.getClass(), "caught exception at getMoleList for patient ordered by " + orderByColumnName + " in WoundDatabaseHandler. Exception is: " + e.getMessage(), patient.getId(), patient.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if (db != null) db.close();
        return mole_list;
    }

    public synchronized List<Mole> getMolesByLastModified(Patient patient) {
        String order_by = this.context.getString(R.string.last_modified) + " DESC";
        return getMoleList(patient, order_by);
    }

    public synchronized List<Mole> getMolesBySpotOrder(Patient patient) {
        String order_by = this.context.getString(R.string.spot_order_db) + " ASC";
        return getMoleList(patient, order_by);
    }

    public synchronized List<Mole> getMolesByColor(Patient patient) {
        // Sorts by color text, then main body site, then oldest modification first. ASC applies to
        // last_modified only; the other two columns use SQLite's default ascending order.
        String order_by = this.context.getString(R.string.color) + ", " + this.context.getString(R.string.body_site_main) + ", " + this.context.getString(R.string.last_modified) + " ASC";
        return getMoleList(patient, order_by);
    }

    /**
     * Returns the next spot order for the patient:
     * the highest stored spot order of the patient's moles, incremented by 1
     *
     */
    public synchronized int getNextSpotOrder(Patient patient) {
        // Starts at 0, so a patient with no live moles, or a failed query, gets 1.
        int last_order = 0;
        Cursor cursor;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Reads only the largest spot order among the patient's non-deleted moles, by sorting
            // descending with a limit of 1. For example, stored orders 2, 5 and 3 give 5 here and
            // 6 as the result.
            cursor = db.query(this.context.getString(R.string.table_mole),
                    new String[]{this.context.getString(R.string.spot_order_db)},
                    this.context.getString(R.string.patient_id) + " = ? AND " + this.context.getString(R.string.is_deleted) + " = ?", new String[]{String.valueOf(patient.getSsid()), String.valueOf(false)}, null, null, this.context.getString(R.string.spot_order_db) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                last_order = this.getIntValue(cursor, 0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(this.context, e, this.getClass(), "caught exception while getting spot order for patient at getOrder in WoundDatabaseHandler. Exception is: " + e.getMessage(), patient.getId(), patient.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        last_order += 1;
        return last_order;
    }

    /**
     * Deletes the mole row through deleteObject, removes a patient's reminder for it, then deletes
     * every body-part entry linked to the mole. The returned flag reflects only the row delete,
     * and the follow-up steps run even when that delete failed.
     */
    public synchronized boolean deleteMole(Mole mole) {
        boolean result = deleteObject(mole, this.context.getString(R.string.table_mole));

        uploadMoleIfPatient(mole);
        //If the mole is deleted then the entries linked to it should get deleted as well.
        BodyPartDatabase bodyPartDb = BodyPartDatabase.getInstance(this.context);
        List<BodypartMole> connectedMoles = bodyPartDb.getMolesForMole(mole);
        for(BodypartMole lesion : connectedMoles) {
            bodyPartDb.deleteMole(lesion);
        }
        return result;
    }
}
