package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles all wound Database related transactions.
 */
public class WoundDatabaseHandler extends DatabaseHandler {
    /**
     * This singleton instance holds only one instance of the database over
     * the lifetime of the Application.
     */
    private static WoundDatabaseHandler db;

    /**
     * We only allow to have one instance of the database at a time,
     * thus this methods stores the instance or returns the stored instance.
     *
     * @param context The current application context
     * @return the shared instance
     */
    public static synchronized WoundDatabaseHandler getInstance(Context context) {
        // Only the first call's context builds the handler; later calls return the same instance
        // and ignore their argument.
        if (db == null) {
            db = new WoundDatabaseHandler(context);
        }
        return db;
    }

    /**
     * private constructor, as this is a singleton.
     *
     * @param context The current application context
     */
    private WoundDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * This returns the creation String of this database table.
     *
     * @param context The current application context
     * @return creation String
     */
    public static String createTable(Context context) {
        // Column names come from string resources. IF NOT EXISTS leaves an existing table as it
        // is, so a renamed resource or new column only reaches newly created tables.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_mole) + "("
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
                + context.getString(R.string.can_edit) + " TEXT DEFAULT 'true'" + ")";
    }

    /**
     * Returns a List of all stored wounds of a patient.
     *
     * @param patient The patient to find wounds of
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleList(Patient patient) {
        // Grouped by main body site, both keys ascending, then by spot order within each group.
        return getMoleList(patient, context.getString(R.string.body_site_main) + ", "
                + context.getString(R.string.spot_order_db) + " ASC");
    }

    /**
     * Returns a List of all stored wounds of a patient.
     *
     * @param patient The patient to find wounds of
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleListBySpotColor(Patient patient) {
        // Sorted by the color text, then main body site, then last_modified, all as text
        // comparisons.
        return getMoleList(patient, context.getString(R.string.color) + ", "
                + context.getString(R.string.body_site_main) + ", "
                + context.getString(R.string.last_modified) + " ASC");
    }

    /**
     * Returns a List of all stored wounds of a patient.
     *
     * @param patient The patient to find wounds of
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleListByDate(Patient patient) {
        // last_modified is TEXT, so newest-first holds only if its format sorts correctly as text.
        return getMoleList(patient, context.getString(R.string.last_modified) + " DESC");
    }

    /**
     * Returns a List of all stored wounds of a patient.
     *
     * @param patient The patient to find wounds of
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleListByDateCreated(Patient patient) {
        // Uses spot order, which getOrder hands out in increasing steps, as the creation order.
        return getMoleList(patient, context.getString(R.string.spot_order_db) + " ASC");
    }

    /**
     * Returns a List of all stored wounds of a patient.
     *
     * @param patient The patient to find wounds of
     * @param orderBy String passed in the query's ORDER BY field
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleList(Patient patient, String orderBy) {
        List<Wound> moles = new ArrayList<>();
        // A null patient yields an empty list without opening the database.
        if (patient == null) {
            return moles;
        }
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // A null projection returns every column in table order, which the positional reads
            // below rely on. Rows are matched on the patient's ssid, not its local id, and wounds
            // marked deleted are left out.
            Cursor cursor = db.query(
                    context.getString(R.string.table_mole),
                    null,
                    context.getString(R.string.patient_id) + " = ? AND "
                            + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(patient.getSsid()), String.valueOf(false)},
                    null, null, orderBy, null);
            // Columns are read by position, so indices 0 to 23 must match the column order in
            // createTable. A new column keeps these reads correct only if appended after can_edit;
            // the last three columns are never read into the Wound.
            if (cursor.moveToFirst()) {
                do {
                    Wound mole = new Wound();
                    mole.setId(getInteger(cursor, 0));
                    mole.setSsid(getInteger(cursor, 1));
                    mole.setLast_modified(getString(cursor, 2));
                    // is_deleted is stored as the text "true" or "false", so any other text,
                    // including "TRUE", reads as not deleted.
                    mole.setIs_deleted(getString(cursor, 3).equals("true"));
                    mole.setPatient_id(getInteger(cursor, 4));
                    mole.setX(getFloat(cursor, 5));
                    mole.setY(getFloat(cursor, 6));
                    mole.setFacing(getInteger(cursor, 7));
                    mole.setBody_site(getString(cursor, 8));
                    mole.setTag(getString(cursor, 9));
                    mole.setX3d(getFloat(cursor, 10));
                    mole.setY3d(getFloat(cursor, 11));
                    mole.setZ3d(getFloat(cursor, 12));
                    mole.setXn(getFloat(cursor, 13));
                    mole.setYn(getFloat(cursor, 14));
                    mole.setZn(getFloat(cursor, 15));
                    mole.setBody_site_main(getString(cursor, 16));
                    mole.setUuid(getString(cursor, 17));
                    mole.setType(getInteger(cursor, 18));
                    mole.setSpot_order(getInteger(cursor, 19));
                    mole.setCreation_date(getString(cursor, 20));
                    mole.setColor(getString(cursor, 21));
                    mole.setColor_label(getString(cursor, 22));
                    mole.setIcon(getString(cursor, 23));
                    moles.add(mole);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // On failure the error is logged and the list is still returned, holding only the rows
            // read before the failure.
            ParseUtils.log(context, e, getClass(), "caught exception at getMoleList for patient ordered by " + orderBy + " in WoundDatabaseHandler. Exception is: " + e.getMessage(),
                    patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }
        // The database is closed whether or not the query failed; db stays null if opening it
        // threw.
        if (db != null) {
            db.close();
        }
        return moles;
    }

    /**
     * Adds a wound to the database.
     *
     * @param mole The wound to add
     * @return added or not
     */
    public synchronized boolean addMole(Wound mole) {
        return addMole(mole, false);
    }

    /**
     * Adds a wound to the database.
     *
     * @param mole The wound to add
     * @return added or not
     */
    public synchronized boolean addMole(Wound mole, boolean forceOnline) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.ssid),
                mole.getSsid());
        values.put(context.getString(R.string.patient_id),
                mole.getPatient_id());
        values.put(context.getString(R.string.last_modified),
                mole.getLast_modified());
        // Written as "true"/"false" text so that the is_deleted = "false" filters in the queries
        // match it.
        values.put(context.getString(R.string.is_deleted),
                String.valueOf(mole.getIs_deleted()));
        values.put(context.getString(R.string.x),
                mole.getX());
        values.put(context.getString(R.string.y),
                mole.getY());
        values.put(context.getString(R.string.facing),
                mole.getFacing());
        values.put(context.getString(R.string.body_site),
                mole.getBody_site());
        values.put(context.getString(R.string.tag),
                mole.getTag());
        values.put(context.getString(R.string.x3d),
                mole.getX3d());
        values.put(context.getString(R.string.y3d),
                mole.getY3d());
        values.put(context.getString(R.string.z3d),
                mole.getZ3d());
        values.put(context.getString(R.string.xn),
                mole.getXn());
        values.put(context.getString(R.string.yn),
                mole.getYn());
        values.put(context.getString(R.string.zn),
                mole.getZn());
        values.put(context.getString(R.string.body_site_main),
                mole.getBody_site_main());
        values.put(context.getString(R.string.mole_type),
                mole.getType());
        values.put(context.getString(R.string.spot_order_db),
                mole.getSpot_order());
        values.put(context.getString(R.string.creation_date),
                mole.getCreation_date());
        // A null color or color label is stored as NULL; the table DEFAULT applies only when a
        // column is left out of the insert, not when it is put with a null value.
        values.put(context.getString(R.string.color),
                mole.getColor());
        values.put(context.getString(R.string.color_label),
                mole.getColor_label());
        values.put(context.getString(R.string.icon),
                mole.getIcon());
        // No id is put, so AUTOINCREMENT assigns it.
        boolean success = add(mole, values, forceOnline, context.getString(R.string.table_mole));
        // The reminder is updated whatever add returned. Only a patient with a wound that is not
        // deleted gets a reminder; every other case removes any existing one, and removeReminder
        // does nothing unless the role is PATIENT.
        if (LoginActivity.getRole() == User.Role.PATIENT && !mole.getIs_deleted()) {
            Reminder.addReminder(context, mole);
        } else {
            removeReminder(mole);
        }
        return success;
    }

    /**
     * Removes the passed wound from the local database, along with its body part positions.
     *
     * @param mole The wound to delete
     * @return success or fail
     */
    public synchronized boolean removeMole(Wound mole) {
        // success reflects only this delete; the reminder and the linked body part entries are
        // removed even if it fails.
        boolean success = delete(mole, context.getString(R.string.table_mole));
        removeReminder(mole);
        BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(context);
        List<BodyPartMole> associatedBodyPartMoles = db.getMoleList(mole);
        for (BodyPartMole bodyPartMole : associatedBodyPartMoles) {
            db.removeMole(bodyPartMole);
        }
        return success;
    }

    /**
     * Returns a wound, that has the correct uniqe identifier.
     *
     * @param id The wound's ssid (aka uid)
     * @return the found wound or null
     */
    public synchronized Wound getMole(int id) {
        // id is matched against the ssid column, not the local id column.
        return getMole(context.getString(R.string.ssid), String.valueOf(id));
    }

    /**
     * Returns a wound, that has the correct uniqe identifier.
     *
     * @param mole The wound to find or update
     * @return the newest version of this wound or null
     */
    public synchronized Wound getMole(Wound mole) {
        if (mole == null) {
            return null;
        }
        // Looks up by ssid first and falls back to uuid only when no row matches and a uuid is
        // known. Neither lookup filters on is_deleted, so a deleted wound is still returned.
        Wound mole_ = getMole(context.getString(R.string.ssid), String.valueOf(mole.getSsid()));
        if (mole_ == null && mole.getUuid() != null) {
            mole_ = getMole(context.getString(R.string.uuid), mole.getUuid());
        }
        return mole_;
    }

    /**
     * Returns a Wound from the database for a specific column query.
     *
     * @param column The column to search in
     * @param query The column value to search for
     * @return a wound if found else null
     */
    public synchronized Wound getMole(String column, String query) {
        Wound mole = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // column is joined into the SQL text as it is and must name a column of the mole
            // table; only the value is bound. With a limit of 1 and no ORDER BY, any one of
            // several rows sharing the value may be returned.
            Cursor cursor = db.query(
                    context.getString(R.string.table_mole),
                    null,
                    column + " = ?",
                    new String[]{query},
                    null, null, null,
                    String.valueOf(1));
            if (cursor.moveToFirst()) {
                mole = new Wound();
                mole.setId(getInteger(cursor, 0));
                mole.setSsid(getInteger(cursor, 1));
                mole.setLast_modified(getString(cursor, 2));
                mole.setIs_deleted(getString(cursor, 3).equals("true"));
                mole.setPatient_id(getInteger(cursor, 4));
                mole.setX(getFloat(cursor, 5));
                mole.setY(getFloat(cursor, 6));
                mole.setFacing(getInteger(cursor, 7));
                mole.setBody_site(getString(cursor, 8));
                mole.setTag(getString(cursor, 9));
                mole.setX3d(getFloat(cursor, 10));
                mole.setY3d(getFloat(cursor, 11));
                mole.setZ3d(getFloat(cursor, 12));
                mole.setXn(getFloat(cursor, 13));
                mole.setYn(getFloat(cursor, 14));
                mole.setZn(getFloat(cursor, 15));
                mole.setBody_site_main(getString(cursor, 16));
                mole.setUuid(getString(cursor, 17));
                mole.setType(getInteger(cursor, 18));
                mole.setSpot_order(getInteger(cursor, 19));
                mole.setCreation_date(getString(cursor, 20));
                mole.setColor(getString(cursor, 21));
                mole.setColor_label(getString(cursor, 22));
                mole.setIcon(getString(cursor, 23));
            }
            cursor.close();
        } catch (Exception e) {
            // Logged with -1 and an empty uuid because no patient or wound identifier is known
            // here.
            ParseUtils.log(context, e, getClass(), "caught exception at getMole in WoundDatabaseHandler using column " + column + " and value " + query + ". Exception is: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
        }
        if (db != null) {
            db.close();
        }

        return mole;
    }

    /**
     * Will remove a reminder set by this wound if there is one.
     *
     * @param mole The wound to remove reminder from
     */
    private void removeReminder(Wound mole) {
        if (LoginActivity.getRole() == User.Role.PATIENT) {
            ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(context);
            Reminder reminder = reminderDB.getReminder(mole);
            if (reminder != null) {
                reminderDB.removeReminder(reminder);
            }
        }
    }

    /**
     * Returns the next spot order for a patient's wounds.
     *
     * @param patient The patient to get the spot order for
     * @return the highest stored spot order plus one
     */
    public synchronized int getOrder(Patient patient) {
        int order = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Reads only the highest spot order among the patient's non-deleted wounds.
            Cursor cursor = db.query(
                    context.getString(R.string.table_mole),
                    new String[]{context.getString(R.string.spot_order_db)},
                    context.getString(R.string.patient_id) + " = ? AND "
                            + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(patient.getSsid()), String.valueOf(false)},
                    null, null,
                    context.getString(R.string.spot_order_db) + " DESC",
                    String.valueOf(1));
            if (cursor.moveToFirst()) {
                order = getInteger(cursor, 0);
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "caught exception while getting spot order for patient at getOrder in WoundDatabaseHandler. Exception is: " + e.getMessage(),
                    patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }

        // With no wounds, or on failure, order stays 0 and 1 is returned; if the highest stored
        // order is 4, the result is 5. A deleted wound's order is not counted, so it can be handed
        // out again.
        return order + 1;
    }

    /**
     * Returns a List of the patient's wounds that have micro images in non-deleted checkups, for SMART SNAP.
     *
     * @param patient The patient to find wounds of
     * @return a list of found wounds
     */
    public synchronized List<Wound> getMoleListSmartSnap(Patient patient) {
        List<Wound> moles = new ArrayList<>();
        if (patient == null) {
            return moles;
        }
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            String table_image = context.getString(R.string.table_image);
            String table_mole = context.getString(R.string.table_mole);
            String table_checkup = context.getString(R.string.table_checkup);
            // Columns that the checkup and image tables also have are prefixed with the mole table
            // name so the join has no ambiguous names; the rest exist only in the mole table. This
            // order must match the positional reads below. color, color_label and icon are not
            // selected, so those fields keep whatever a new Wound holds.
            String mole_columns = table_mole + ". "
                    + context.getString(R.string.id) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.ssid) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.last_modified) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.is_deleted) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.patient_id) + ", "
                    + context.getString(R.string.x) + ", "
                    + context.getString(R.string.y) + ", "
                    + context.getString(R.string.facing) + ", "
                    + context.getString(R.string.body_site) + ", "
                    + context.getString(R.string.tag) + ", "
                    + context.getString(R.string.x3d) + ", "
                    + context.getString(R.string.y3d) + ", "
                    + context.getString(R.string.z3d) + ", "
                    + context.getString(R.string.xn) + ", "
                    + context.getString(R.string.yn) + ", "
                    + context.getString(R.string.zn) + ", "
                    + context.getString(R.string.body_site_main) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.uuid) + ", "
                    + context.getString(R.string.mole_type) + ", "
                    + context.getString(R.string.spot_order_db) + ", "
                    + table_mole + ". "
                    + context.getString(R.string.creation_date);

            // The implicit join yields one row per micro image in a non-deleted checkup; DISTINCT
            // keeps a wound with several such images to a single row. The wound's own is_deleted is
            // not filtered here. The image type is compared with the enum ordinal, so reordering
            // GalleryImage.Type changes which images match. The patient ssid is concatenated as a
            // number; the other two values are bound.
            Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT " + mole_columns + " FROM " + table_mole + ", " + table_checkup + ", " + table_image
                            + " WHERE "
                            + table_mole + "." + context.getString(R.string.patient_id) + " = " + patient.getSsid()
                            + " AND "
                            + table_mole + "." + context.getString(R.string.ssid) + " = " + table_checkup + "." + context.getString(R.string.mole_id)
                            + " AND "
                            + table_checkup + "." + context.getString(R.string.ssid) + " = " + table_image + "." + context.getString(R.string.checkup_id)
                            + " AND "
                            + table_checkup + "." + context.getString(R.string.is_deleted) + " = ?"
                            + " AND "
                            + table_image + "." + context.getString(R.string.image_type) + " = ?",
                    new String[]{String.valueOf(false), String.valueOf(GalleryImage.Type.MICROIMAGE.ordinal())});
            if (cursor.moveToFirst()) {
                do {
                    Wound mole = new Wound();
                    mole.setId(getInteger(cursor, 0));
                    mole.setSsid(getInteger(cursor, 1));
                    mole.setLast_modified(getString(cursor, 2));
                    mole.setIs_deleted(getString(cursor, 3).equals("true"));
                    mole.setPatient_id(getInteger(cursor, 4));
                    mole.setX(getFloat(cursor, 5));
                    mole.setY(getFloat(cursor, 6));
                    mole.setFacing(getInteger(cursor, 7));
                    mole.setBody_site(getString(cursor, 8));
                    mole.setTag(getString(cursor, 9));
                    mole.setX3d(getFloat(cursor, 10));
                    mole.setY3d(getFloat(cursor, 11));
                    mole.setZ3d(getFloat(cursor, 12));
                    mole.setXn(getFloat(cursor, 13));
                    mole.setYn(getFloat(cursor, 14));
                    mole.setZn(getFloat(cursor, 15));
                    mole.setBody_site_main(getString(cursor, 16));
                    mole.setUuid(getString(cursor, 17));
                    mole.setType(getInteger(cursor, 18));
                    mole.setSpot_order(getInteger(cursor, 19));
                    mole.setCreation_date(getString(cursor, 20));
                    moles.add(mole);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "caught exception at getMoleList for patient ordered by " + null + " in WoundDatabaseHandler. Exception is: " + e.getMessage(),
                    patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }
        if (db != null) {
            db.close();
        }
        return moles;
    }
}
