/*
 * Stores and reads diagnosis records and the diagnosis-type lookup table in the app's SQLite
 * database, taking every table and column name from string resources on the shared Context. One
 * shared instance comes from getInstance. Each query method opens a readable or writable database,
 * turns Cursor rows into Diagnosis objects through setDiagnosis or the narrower
 * setDiagnosisForNews, logs any exception through ParseUtils, and closes the database before
 * returning. Server JSON flows through setDiagnosisList into addDiagnosis or removeDiagnosis,
 * while getNews turns recent diagnoses into NewsItem rows and, for patients, follow-up reminders.
 * Columns read by index depend on the column order declared in createTable.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler whose instance methods are mostly synchronized, so calls from different
 * threads on the shared instance run one at a time.
 */
public class DiagnosisDatabaseHandler extends DatabaseHandler {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DiagnosisDatabaseHandler db;

    /**
     * Creates the instance with the given Context on the first call only. Later calls return the
     * same object and ignore their Context argument.
     */
    public static synchronized DiagnosisDatabaseHandler getInstance(Context context) {
        if (db == null) {
            db = new DiagnosisDatabaseHandler(context);
        }
        return db;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DiagnosisDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * Builds the CREATE TABLE statement for diagnoses. The column order here fixes the indexes
     * setDiagnosis reads: id 0, ssid 1, checkup_id 2, doctor_id 3, and so on up to account_id at
     * 32 and account_name at 33. IF NOT EXISTS lets the statement run again on a database that
     * already has the table. checkup_id is declared as a foreign key to the checkup table's ssid.
     */
    public static String createTable(Context context) {
        return "CREATE TABLE IF NOT EXISTS "
                + context.getString(R.string.table_diagnosis) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.checkup_id) + " INTEGER,"
                + context.getString(R.string.doctor_id) + " INTEGER,"
                + context.getString(R.string.referred_doctor_id) + " INTEGER,"
                + context.getString(R.string.parent_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.status_id) + " INTEGER,"
                + context.getString(R.string.interval) + " INTEGER,"
                + context.getString(R.string.is_on_site) + " INTEGER,"
                + context.getString(R.string.doctor) + " TEXT,"
                + context.getString(R.string.notes) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.patient_id) + " INTEGER,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.is_office_visit) + " INTEGER,"
                + context.getString(R.string.diagnosis_visit_type) + " INTEGER,"
                + context.getString(R.string.biopsy_type) + " TEXT,"
                + context.getString(R.string.primary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.primary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.secondary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.secondary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.tertiary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.tertiary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.access_token) + " TEXT,"
                + context.getString(R.string.custom_followup_date) + " TEXT,"
                + context.getString(R.string.amendment_tag) + " INTEGER,"
                + context.getString(R.string.diagnosis_prescriptions) + " TEXT,"
                + context.getString(R.string.lab_report_url) + " TEXT,"
                + context.getString(R.string.creation_date) + " TEXT,"
                + context.getString(R.string.consent_status) + " INTEGER,"
                + context.getString(R.string.dermtech_status) + " INTEGER,"
                + context.getString(R.string.account_id) + " INTEGER,"
                + context.getString(R.string.account_name) + " TEXT,"
                + "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES " + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + "))";
    }

    /**
     * Builds the lookup table of diagnosis types keyed by diagnosis_type_id. getDiagnosisTypeList
     * reads its three columns by position in this declared order: id, name, category.
     */
    public static String createTableDiagnosisTypes(Context context) {
        return "CREATE TABLE IF NOT EXISTS "
                + context.getString(R.string.table_diagnosis_types) + "("
                + context.getString(R.string.diagnosis_type_id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.diagnosis_type_name) + " INTEGER,"
                + context.getString(R.string.diagnosis_type_category) + " INTEGER)";
    }

    /**
     * Returns every diagnosis attached to the given checkup, plus any diagnosis on the same mole
     * whose status_id is -1, newest date first. The result is never null: on an exception it holds
     * whatever rows were read before the failure, possibly none.
     */
    public synchronized List<Diagnosis> getDiagnosisList(Checkup checkup) {
        List<Diagnosis> diagnosisList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = getReadableDatabase();

            // Only the diagnosis table's columns are selected (table_diagnosis.*), so setDiagnosis
            // can read them at the same positions as a plain table query. The LEFT JOIN keeps
            // diagnoses that have no checkup row, which can still match on checkup_id. The two
            // bound arguments are the checkup's ssid and its mole_id.
            Cursor cursor = sqLiteDatabase.rawQuery
                    (
                            "SELECT DISTINCT " + table_diagnosis + ".* FROM " + table_diagnosis +
                                    " LEFT JOIN " + table_checkup + " ON " + table_checkup + "." + context.getString(R.string.ssid) + " = " +
                                    table_diagnosis + "." + context.getString(R.string.checkup_id) +
                                    " WHERE " + table_diagnosis + "." + context.getString(R.string.checkup_id) + " = ? OR (" +
                                    table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " + table_diagnosis + "." + context.getString(R.string.status_id) + " = -1)" +
                                    " ORDER BY " + context.getString(R.string.date) + " DESC",
                            new String[]{String.valueOf(checkup.getSsid()), String.valueOf(checkup.getMole_id())});
            // moveToFirst returns false on an empty result, so the loop body never runs on a
            // cursor with no rows.
            if (cursor.moveToFirst()) {
                do {
                    diagnosisList.add(setDiagnosis(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception while getting diagnosis list using checkup id at " +
                    "getDiagnosisList in DiagnosisDatabaseHandler: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
        }

        // The database is closed whether or not the query failed, because the catch above logs the
        // exception and does not rethrow.
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return diagnosisList;
    }

    /**
     * Convenience overload. It looks up the latest diagnosis of a checkup by last_modified,
     * counting status -1 rows only when their parent_diagnosis_id is 0 or -1.
     */
    public synchronized Diagnosis getLastDiagnosis(int checkup_id) {

        return getLastDiagnosis(context.getString(R.string.checkup_id), checkup_id, true);
    }

    /**
     * Returns the date of the most recently modified diagnosis with status_id 5 on this checkup.
     * The default DateUtil.getDate(0) is used instead when no such row exists or when a row of
     * visit type 2 on the same checkup has a later date. Either value is passed through
     * DateUtil.getDate(String) at the end.
     */
    public synchronized String getLastDateBiopsyDiagnosis(Checkup checkup) {

        // Default result. It stays in place when no row matches, when a later visit overrides the
        // found date, or when the query throws.
        String date = DateUtil.getDate(0);
        SQLiteDatabase sqLiteDatabase = null;

        try {
            sqLiteDatabase = getReadableDatabase();

            // last_modified DESC with limit 1 picks the single latest matching row. Only the date
            // column is fetched, at index 0.
            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), new String[]{
                            context.getString(R.string.date)}, context.getString(R.string.status_id) + " = ? AND " +
                            context.getString(R.string.checkup_id) + " = ?",
                    new String[]{String.valueOf(5), String.valueOf(checkup.getSsid())}, null, null,
                    context.getString(R.string.last_modified) + " DESC", String.valueOf(1));

            // Only a found row triggers the second check. Without one, the default date is kept.
            if (cursor.moveToFirst()) {
                date = getString(cursor, 0);

                // Both sides of the greater-than test are text, so the comparison follows string
                // order. Any count above zero discards the found date.
                if (DatabaseUtils.queryNumEntries(sqLiteDatabase, context.getString(R.string.table_diagnosis), context.getString(R.string.date) +
                                " > ? AND " + context.getString(R.string.diagnosis_visit_type) + " = ? AND " + context.getString(R.string.checkup_id) + " = ?",
                        new String[]{date, String.valueOf(2), String.valueOf(checkup.getSsid())}) > 0) { //diagnosis after last biopsy
                    date = DateUtil.getDate(0);
                }
            }

            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception at getLastDateBiopsyDiagnosis in " +
                    "DiagnosisDatabaseHandler: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        // Both outcomes meet here. Even the default date goes through DateUtil.getDate(String)
        // before being returned.
        date = DateUtil.getDate(date);

        return date;
    }

    /**
     * Returns the row with the newest last_modified where column equals value, or null when
     * nothing matches or the query fails. The Diagnosis is only partly filled: ssid, status,
     * parent id, office-visit flag, visit type, primary diagnosis name and last_modified.
     */
    public synchronized Diagnosis getLastDiagnosis(String column, int value, boolean considerParentId) {

        SQLiteDatabase sqLiteDatabase = null;
        Diagnosis diagnosis = null;

        try {
            sqLiteDatabase = getReadableDatabase();

            // column is concatenated into the SQL text, so callers must pass a real column name;
            // value is bound as an argument. With considerParentId false, every status -1 row is
            // excluded.
            String selectQuery = column + " = ?" + " AND (" + context.getString(R.string.status_id) + " != -1";

            // Example with considerParentId true: the clause becomes column = ? AND (status_id !=
            // -1 OR (status_id = -1 AND (parent_diagnosis_id = 0 OR parent_diagnosis_id = -1))). A
            // status -1 row is then kept only when its parent id is 0 or -1.
            if (considerParentId) {
                selectQuery += " OR (" + context.getString(R.string.status_id) + " = -1 AND (" + context.getString(R.string.parent_diagnosis_id) +
                        " = 0 OR " + context.getString(R.string.parent_diagnosis_id) + " = -1))";
            }

            // Closes the parenthesis opened after AND. It is needed in both cases so that the
            // added OR stays grouped with the status test.
            selectQuery += ")";

            // This projection sets indexes 0 to 6 for the reads below. It does not follow
            // createTable's order, so setDiagnosis cannot be used on this cursor.
            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), new String[]{context.getString(R.string.ssid),
                            context.getString(R.string.status_id), context.getString(R.string.parent_diagnosis_id),
                            context.getString(R.string.is_office_visit), context.getString(R.string.diagnosis_visit_type),
                            context.getString(R.string.primary_diagnosis_name), context.getString(R.string.last_modified)}, selectQuery,
                    new String[]{String.valueOf(value)}, null, null,
                    context.getString(R.string.last_modified) + " DESC", String.valueOf(1));
            // With limit 1 at most one row is read. The diagnosis stays null when there is none.
            if (cursor.moveToFirst()) {
                diagnosis = new Diagnosis();
                diagnosis.setSsid(getInteger(cursor, 0));
                diagnosis.setStatus_id(getInteger(cursor, 1));
                diagnosis.setParent_diagnosis_id(getInteger(cursor, 2));
                // is_office_visit is read as text and mapped by getBoolean, so both 0/1 and
                // true/false text are accepted.
                diagnosis.setIs_office_visit(getBoolean(cursor.getString(3)));
                diagnosis.setDiagnosis_type(getInteger(cursor, 4));

                // Only the name of the primary diagnosis type is restored. Its id is left unset.
                DiagnosisType primaryDiagnosis = new DiagnosisType();
                primaryDiagnosis.setName(getString(cursor, 5));
                diagnosis.setPrimary_diagnosis(primaryDiagnosis);
                diagnosis.setLast_modified(getString(cursor, 6));
            }
            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception while getting last diagnosis using column " + column + " at " +
                    "getLastDiagnosis in DiagnosisDatabaseHandler: " + e.getMessage(), value, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return diagnosis;
    }

    /**
     * Maps a stored flag to a boolean. 1 or true in any case gives true; 0, null, false and any
     * other text give false. Examples: 1 gives true, TRUE gives true, 2 gives false.
     */
    private boolean getBoolean(String value) {

        boolean bool = false;

        if (value != null) {
            if (value.equalsIgnoreCase("0")) {
                value = "false";
            } else if (value.equalsIgnoreCase("1")) {
                value = "true";
            }

            if (value != null && value.equalsIgnoreCase("true")) {
                bool = true;
            }
        }

        return bool;
    }

    /**
     * Stores the diagnosis with shouldDirty false. setDiagnosisList uses this form for every
     * non-deleted record it receives.
     */
    public synchronized void addDiagnosis(Diagnosis diagnosis) {
        addDiagnosis(diagnosis, false);
    }

    /**
     * Copies the Diagnosis fields into ContentValues keyed by column resource name. It then passes
     * them, with shouldDirty and the diagnosis table name, to add.
     */
    public synchronized void addDiagnosis(Diagnosis diagnosis, boolean shouldDirty) {

        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.ssid), diagnosis.getSsid());
        values.put(context.getString(R.string.checkup_id), diagnosis.getCheckup_id());
        values.put(context.getString(R.string.doctor_id), diagnosis.getDoctor_id());
        values.put(context.getString(R.string.referred_doctor_id), diagnosis.getReferred_doctor_id());
        values.put(context.getString(R.string.parent_diagnosis_id), diagnosis.getParent_diagnosis_id());
        values.put(context.getString(R.string.status_id), diagnosis.getStatus_id());
        values.put(context.getString(R.string.interval), diagnosis.getInterval());
        values.put(context.getString(R.string.is_on_site), diagnosis.getIs_on_site());
        values.put(context.getString(R.string.doctor), diagnosis.getDoctor());
        values.put(context.getString(R.string.notes), diagnosis.getNotes());
        values.put(context.getString(R.string.date), diagnosis.getDate());
        values.put(context.getString(R.string.last_modified), diagnosis.getLast_modified());
        values.put(context.getString(R.string.patient_id), diagnosis.getPatient_id());
        values.put(context.getString(R.string.is_office_visit), diagnosis.getIs_office_visit());
        values.put(context.getString(R.string.diagnosis_visit_type), diagnosis.getDiagnosis_type());
        values.put(context.getString(R.string.biopsy_type), diagnosis.getBiopsy_type());
        values.put(context.getString(R.string.custom_followup_date), diagnosis.getCustomFollowupDate());
        // The amended diagnosis id goes into the amendment_tag column. setDiagnosis reads it back
        // from index 26 into the same field.
        values.put(context.getString(R.string.amendment_tag), diagnosis.getAmended_diagnosis_id());

        // Each diagnosis type writes its name and id as a pair, and only when the type object is
        // non-null. A missing type leaves both columns out of the values.
        if (diagnosis.getPrimary_diagnosis() != null) {
            values.put(context.getString(R.string.primary_diagnosis_name), diagnosis.getPrimary_diagnosis().getName());
            values.put(context.getString(R.string.primary_diagnosis_id), diagnosis.getPrimary_diagnosis().getId());
        }

        if (diagnosis.getSecondary_diagnosis() != null) {
            values.put(context.getString(R.string.secondary_diagnosis_name), diagnosis.getSecondary_diagnosis().getName());
            values.put(context.getString(R.string.secondary_diagnosis_id), diagnosis.getSecondary_diagnosis().getId());
        }

        if (diagnosis.getTertiary_diagnosis() != null) {
            values.put(context.getString(R.string.tertiary_diagnosis_name), diagnosis.getTertiary_diagnosis().getName());
            values.put(context.getString(R.string.tertiary_diagnosis_id), diagnosis.getTertiary_diagnosis().getId());
        }

        // The token is written only when it is non-null, not empty and not the literal text null.
        // Otherwise the column is left out of the values.
        if (diagnosis.getAccess_token() != null && !diagnosis.getAccess_token().equals("") && !diagnosis.getAccess_token().equals("null")) {
            values.put(context.getString(R.string.access_token), diagnosis.getAccess_token());
        }

        values.put(context.getString(R.string.account_id), diagnosis.getAccount_id());
        values.put(context.getString(R.string.account_name), diagnosis.getAccount_name());

        add(diagnosis, values, shouldDirty, context.getString(R.string.table_diagnosis));
    }

    /**
     * Removes the diagnosis through delete with the diagnosis table name. setDiagnosisList calls
     * this for records flagged as deleted.
     */
    public synchronized void removeDiagnosis(Diagnosis diagnosis) {
        delete(diagnosis, context.getString(R.string.table_diagnosis));
    }

    /**
     * Looks up one full diagnosis by ssid. Returns null when no row matches.
     */
    public synchronized Diagnosis getDiagnosis(int ssid) {

        return getDiagnosis(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Reloads a diagnosis from the database, trying its ssid first and then its uuid when the ssid
     * lookup finds nothing and a uuid is set. A null argument is returned as null. If neither
     * lookup matches, the result is null rather than the object passed in.
     */
    public synchronized Diagnosis getDiagnosis(Diagnosis diagnosis) {

        Diagnosis returnDiagnosis = diagnosis;

        if (diagnosis != null) {
            returnDiagnosis = getDiagnosis(context.getString(R.string.ssid), String.valueOf(diagnosis.getSsid()));
            if (returnDiagnosis == null && diagnosis.getUuid() != null) {
                returnDiagnosis = getDiagnosis(context.getString(R.string.uuid), diagnosis.getUuid());
            }
        }

        return returnDiagnosis;
    }

    /*Returns null if search key column not found*/
    public synchronized Diagnosis getDiagnosis(String keyColumn, String key) {

        // Full-row lookup with limit 1 and no ORDER BY, so when several rows share the key, SQLite
        // decides which one comes back. keyColumn is placed in the SQL text; key is bound.
        SQLiteDatabase sqLiteDatabase = null;
        Diagnosis diagnosis = null;

        try {
            sqLiteDatabase = getReadableDatabase();

            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), null, keyColumn + " = ?",
                    new String[]{key}, null, null, null, String.valueOf(1));
            // setDiagnosis needs the full createTable column order, which a null projection on the
            // table provides.
            if (cursor.moveToFirst()) {
                diagnosis = setDiagnosis(cursor);
            }

            cursor.close();

        } catch (Exception e) {
            // The log call takes an id and a uuid, so an ssid key is passed as an int and a uuid
            // key as text. Failures for any other key column are not logged.
            if (keyColumn.equals(context.getString(R.string.ssid))) {
                ParseUtils.log(context, e, getClass(), "Exception at getting diagnosis using column " + keyColumn + " at " +
                        "getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), Integer.parseInt(key), "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
            } else if (keyColumn.equals(context.getString(R.string.uuid))) {
                ParseUtils.log(context, e, getClass(), "Exception at getting diagnosis using column " + keyColumn + " at " +
                        "getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), -1, key, ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
            }
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return diagnosis;
    }

    /**
     * Works like getDiagnosis(String, String) but orders matches by date descending, so the row
     * with the greatest date text is returned.
     */
    public synchronized Diagnosis getLatestDiagnosis(String keyColumn, String key) {

        SQLiteDatabase sqLiteDatabase = null;
        Diagnosis diagnosis = null;

        try {
            sqLiteDatabase = getReadableDatabase();

            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), null, keyColumn + " = ?",
                    new String[]{key}, null, null, context.getString(R.string.date) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                diagnosis = setDiagnosis(cursor);
            }

            cursor.close();

        } catch (Exception e) {
            if (keyColumn.equals(context.getString(R.string.ssid))) {
                ParseUtils.log(context, e, getClass(), "Exception at getting diagnosis using column " + keyColumn + " at " +
                        "getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), Integer.parseInt(key), "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
            } else if (keyColumn.equals(context.getString(R.string.uuid))) {
                ParseUtils.log(context, e, getClass(), "Exception at getting diagnosis using column " + keyColumn + " at " +
                        "getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), -1, key, ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
            }
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return diagnosis;
    }

    /**
     * Rebuilds news entries from diagnoses whose last_modified is at or after lastDateNews, with
     * rules that depend on the logged-in role. For a patient, their own diagnoses joined with
     * checkup and mole become news items and may create reminders. For a doctor, each matching row
     * either adds a diagnosis, submission or referral item, or removes the existing item with that
     * id. Any other role does nothing.
     */
    public synchronized void getNews(String lastDateNews) {

        SQLiteDatabase sqLiteDatabase = null;
        // Used only in the doctor branch to fetch patient names. It is closed after the try, so it
        // is released on both success and failure.
        PatientDatabaseHandler patientDatabaseHandler = new PatientDatabaseHandler(context);

        try {
            sqLiteDatabase = getReadableDatabase();
            // Column order shared with setDiagnosisForNews, which reads indexes 0 to 9. The
            // patient query keeps these same ten columns first.
            String[] projection = new String[]{context.getString(R.string.ssid), context.getString(R.string.checkup_id),
                    context.getString(R.string.status_id), context.getString(R.string.doctor), context.getString(R.string.last_modified),
                    context.getString(R.string.parent_diagnosis_id), context.getString(R.string.patient_id),
                    context.getString(R.string.diagnosis_visit_type), context.getString(R.string.doctor_id),
                    context.getString(R.string.referred_doctor_id)};

            if (LoginActivity.getRole() == User.Role.PATIENT) {

                // The same ten diagnosis columns as projection, qualified by table name, followed
                // by the mole's body site and facing at indexes 10 and 11.
                String subQuery = table_diagnosis + "." + context.getString(R.string.ssid) + ", " + table_diagnosis + "." + context.getString(R.string.checkup_id) + ", " +
                        table_diagnosis + "." + context.getString(R.string.status_id) + ", " + table_diagnosis + "." + context.getString(R.string.doctor) + ", " +
                        table_diagnosis + "." + context.getString(R.string.last_modified) + ", " + table_diagnosis + "." + context.getString(R.string.parent_diagnosis_id) + ", " +
                        table_diagnosis + "." + context.getString(R.string.patient_id) + ", " + table_diagnosis + "." + context.getString(R.string.diagnosis_visit_type) + ", " +
                        table_diagnosis + "." + context.getString(R.string.doctor_id) + ", " + table_diagnosis + "." + context.getString(R.string.referred_doctor_id) + ", " +
                        table_mole + "." + context.getString(R.string.body_site_main) + "," + table_mole + "." + context.getString(R.string.facing);
                // Implicit inner join: a diagnosis is returned only when its checkup and that
                // checkup's mole both exist, so a diagnosis with no mole gives a patient no news.
                // last_modified >= ? compares the stored text with lastDateNews.
                String selection = table_diagnosis + "." + context.getString(R.string.patient_id) + " = ? AND " +
                        table_diagnosis + "." + context.getString(R.string.checkup_id) + " = " + table_checkup + "." + context.getString(R.string.ssid) + " AND " +
                        table_checkup + "." + context.getString(R.string.mole_id) + " = " + table_mole + "." + context.getString(R.string.ssid) + " AND " +
                        table_diagnosis + "." + context.getString(R.string.last_modified) + " >= ?";

                // Bound arguments, in placeholder order: the current user's id, matched against
                // patient_id, then lastDateNews.
                Cursor cursor = sqLiteDatabase.rawQuery(
                        "SELECT " + subQuery +
                                " FROM " + table_diagnosis + "," + table_mole + "," + table_checkup +
                                " WHERE " + selection + " ORDER BY " + table_diagnosis + "." + context.getString(R.string.last_modified) + " DESC",
                        new String[]{String.valueOf(PageChangeClickListener.Current.getUserId(context)), lastDateNews});

                Diagnosis diagnosis;
                Wound mole;
                Checkup checkup;
                if (cursor.moveToFirst()) {
                    do {
                        diagnosis = setDiagnosisForNews(cursor);

                        // This Wound only carries the body site and facing used in the news
                        // content.
                        mole = new Wound();
                        mole.setBody_site(cursor.getString(10));
                        mole.setFacing(cursor.getInt(11));

                        checkup = new Checkup();
                        checkup.setSsid(diagnosis.getCheckup_id());

                        // A reminder is attempted only when addNewsItem reports true. addReminder
                        // further requires status_id 0.
                        if (diagnosis.getStatus_id() != -1) {    //add diagnosis or reminder to news
                            if (addNewsItem(diagnosis, mole, checkup, context.getString(R.string.notification_diagnosis))) {
                                addReminder(diagnosis);
                            }
                        } else if (diagnosis.getParent_diagnosis_id() <= 0 && LoginActivity.getRole() == User.Role.DOCTOR) {    //add submission when doctor sees his own news
                            addNewsItem(diagnosis, mole, checkup, context.getString(R.string.notification_submission));
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();

            } else if (LoginActivity.getRole() == User.Role.DOCTOR) {
                // Rows where the current user is either the diagnosing or the referred doctor,
                // changed at or after lastDateNews, newest first. The user id is bound twice, once
                // for each side of the OR.
                Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), projection,
                        "(" + context.getString(R.string.doctor_id) + " = ? OR " + context.getString(R.string.referred_doctor_id) + " = ?) " +
                                " AND " + context.getString(R.string.last_modified) + " >= ?",
                        new String[]{String.valueOf(PageChangeClickListener.Current.getUserId(context)), String.valueOf(PageChangeClickListener.Current.getUserId(context)), lastDateNews},
                        null, null, context.getString(R.string.last_modified) + " DESC", null);

                if (cursor.moveToFirst()) {
                    Diagnosis diagnosis;
                    String sqlQuery;
                    do {
                        diagnosis = setDiagnosisForNews(cursor);

                        // Case 1: the user is the diagnosing doctor and status_id is 4. Every
                        // child row whose parent_diagnosis_id equals this ssid gets its own news
                        // item. It is titled as a diagnosis when the child's status is not -1 and
                        // as a submission when it is, and its content is this parent's doctor
                        // name.
                        if ((diagnosis.getDoctor_id() == PageChangeClickListener.Current.getUserId(context)) &&
                                diagnosis.getStatus_id() == 4) {
                            sqlQuery = context.getString(R.string.parent_diagnosis_id) + " = ?";
                            Cursor rowCursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis), projection, sqlQuery,
                                    new String[]{String.valueOf(diagnosis.getSsid())}, null, null, null, null);

                            // A status 4 row with no children adds nothing. Its own news item is
                            // left as it is.
                            if (rowCursor.moveToFirst()) {
                                do {
                                    Diagnosis submittedDiagnosis = setDiagnosisForNews(rowCursor);
                                    addNewsItem(submittedDiagnosis, submittedDiagnosis.getStatus_id() != -1
                                            ? context.getString(R.string.notification_diagnosis)
                                            : context.getString(R.string.notification_submission), diagnosis.getDoctor(context));
                                } while (rowCursor.moveToNext());
                            }

                            rowCursor.close();
                        } else if (diagnosis.getReferred_doctor_id() == PageChangeClickListener.Current.getUserId(context)) {
                            sqlQuery = context.getString(R.string.parent_diagnosis_id) + " = ? AND " + context.getString(R.string.status_id) + " != ?";

                            if (DatabaseUtils.queryNumEntries(sqLiteDatabase, context.getString(R.string.table_diagnosis), sqlQuery,
                                    new String[]{String.valueOf(diagnosis.getSsid()), String.valueOf(-1)}) == 0) {
                                addNewsItem(diagnosis, context.getString(R.string.notification_referred), diagnosis.getDoctor(context));   //referral to a doctor
                            } else {
                                // A NewsItem with only its id set, passed to removeNews to target
                                // the entry keyed by this diagnosis ssid.
                                NewsItem newsItem = new NewsItem();
                                newsItem.setId(diagnosis.getSsid());

                                NewsItemDatabaseHandler newsItemDatabaseHandler = new NewsItemDatabaseHandler(context);
                                newsItemDatabaseHandler.removeNews(newsItem);
                            }
                        } else if (diagnosis.getDoctor_id() == PageChangeClickListener.Current.getUserId(context) && diagnosis.getStatus_id() == -1 && diagnosis.getParent_diagnosis_id() <= 0) {
                            String name = "";
                            Patient patient = patientDatabaseHandler.getPatient(diagnosis.getPatient_id());
                            if (patient != null) {
                                name = patient.getName();
                            }
                            addNewsItem(diagnosis, context.getString(R.string.notification_referred), name);  //referral by a doctor
                        } else {
                            NewsItem newsItem = new NewsItem();
                            newsItem.setId(diagnosis.getSsid());
                            NewsItemDatabaseHandler newsItemDatabaseHandler = new NewsItemDatabaseHandler(context);
                            newsItemDatabaseHandler.removeNews(newsItem);
                        }

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception while getting news using last_date_news " + lastDateNews + "at " +
                    "getNews in DiagnosisDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
        }

        patientDatabaseHandler.close();

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
    }

    /**
     * Maps a full diagnosis row by column position, so it only works on cursors whose columns
     * follow createTable's order, such as a null projection or table_diagnosis.*. Indexes 27 to 31
     * are not read here. All three DiagnosisType objects are created even when their columns are
     * null.
     */
    private Diagnosis setDiagnosis(Cursor cursor) {

        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setId(getInteger(cursor, 0));
        diagnosis.setSsid(getInteger(cursor, 1));
        diagnosis.setCheckup_id(getInteger(cursor, 2));
        diagnosis.setDoctor_id(getInteger(cursor, 3));
        diagnosis.setReferred_doctor_id(getInteger(cursor, 4));
        diagnosis.setParent_diagnosis_id(getInteger(cursor, 5));
        diagnosis.setStatus_id(getInteger(cursor, 6));
        diagnosis.setInterval(getInteger(cursor, 7));
        // Flags are read as text and mapped by getBoolean, which accepts both 0/1 and true/false.
        diagnosis.setIs_on_site(getBoolean(cursor.getString(8)));
        diagnosis.setDoctor(cursor.getString(9));
        diagnosis.setNotes(cursor.getString(10));
        diagnosis.setDate(cursor.getString(11));
        diagnosis.setLast_modified(cursor.getString(12));
        diagnosis.setPatient_id(getInteger(cursor, 13));
        diagnosis.setUuid(cursor.getString(14));
        diagnosis.setIs_office_visit(getBoolean(cursor.getString(15)));
        diagnosis.setDiagnosis_type(getInteger(cursor, 16));
        diagnosis.setBiopsy_type(cursor.getString(17));

        DiagnosisType primaryDiagnosis = new DiagnosisType();
        primaryDiagnosis.setName(cursor.getString(18));
        primaryDiagnosis.setId(getInteger(cursor, 19));
        diagnosis.setPrimary_diagnosis(primaryDiagnosis);

        DiagnosisType secondaryDiagnosis = new DiagnosisType();
        secondaryDiagnosis.setName(cursor.getString(20));
        secondaryDiagnosis.setId(getInteger(cursor, 21));
        diagnosis.setSecondary_diagnosis(secondaryDiagnosis);

        DiagnosisType tertiaryDiagnosis = new DiagnosisType();
        tertiaryDiagnosis.setName(cursor.getString(22));
        tertiaryDiagnosis.setId(getInteger(cursor, 23));
        diagnosis.setTertiary_diagnosis(tertiaryDiagnosis);

        diagnosis.setAccess_token(cursor.getString(24));
        diagnosis.setCustomFollowupDate(cursor.getString(25));
        diagnosis.setAmended_diagnosis_id(getInteger(cursor, 26));

        // account_id and account_name sit at 32 and 33 because they are the last two columns
        // declared in createTable.
        diagnosis.setAccount_id(getInteger(cursor, 32));
        diagnosis.setAccount_name(getString(cursor, 33));

        return diagnosis;
    }

    /**
     * Maps the ten-column news projection: ssid, checkup_id, status_id, doctor, last_modified,
     * parent_diagnosis_id, patient_id, visit type, doctor_id and referred_doctor_id, at indexes 0
     * to 9. Both the patient join and the doctor queries use it, since they share that leading
     * order.
     */
    private Diagnosis setDiagnosisForNews(Cursor cursor) {

        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setSsid(getInteger(cursor, 0));
        diagnosis.setCheckup_id(getInteger(cursor, 1));
        diagnosis.setStatus_id(getInteger(cursor, 2));
        diagnosis.setDoctor(cursor.getString(3));
        diagnosis.setLast_modified(cursor.getString(4));
        diagnosis.setParent_diagnosis_id(getInteger(cursor, 5));
        diagnosis.setPatient_id(getInteger(cursor, 6));
        diagnosis.setDiagnosis_type(getInteger(cursor, 7));
        diagnosis.setDoctor_id(getInteger(cursor, 8));
        diagnosis.setReferred_doctor_id(getInteger(cursor, 9));

        return diagnosis;
    }

    /**
     * Builds a diagnosis news item. Its content is diagnosis.getDoctor(context), followed on a new
     * line by the mole's body site when a mole is given. The id is the diagnosis ssid and the date
     * is its last_modified. Returns whatever NewsItemDatabaseHandler.addNews reports, which
     * decides whether the patient branch goes on to add a reminder.
     */
    private boolean addNewsItem(Diagnosis diagnosis, Wound mole, Checkup checkup, String title) {
        NewsItem newsItem = new NewsItem();
        String body_site = "";
        if (mole != null) {
            body_site = "\n" + mole.getBody_site(context);
        }
        newsItem.setTitle(title);
        newsItem.setAction("");
        newsItem.setContent(diagnosis.getDoctor(context) + body_site);
        newsItem.setDate(diagnosis.getLast_modified());
        newsItem.setId(diagnosis.getSsid());
        newsItem.setType(NewsItem.Type.diagnosis.name());

        NewsItemDatabaseHandler newsItemDatabaseHandler = new NewsItemDatabaseHandler(context);
        return newsItemDatabaseHandler.addNews(newsItem);
    }

    /**
     * Doctor-side variant. It loads the checkup and its mole itself and attaches the checkup's
     * last micro image when the checkup exists. It also stores the patient id. Content is the
     * supplied name, plus a body site line when the mole is found.
     */
    private boolean addNewsItem(Diagnosis diagnosis, String title, String doctor) {
        NewsItem newsItem = new NewsItem();
        Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(diagnosis.getCheckup_id());
        String body_site = "";

        if (checkup != null) {
            Wound mole = WoundDatabaseHandler.getInstance(context).getMole(checkup.getMole_id());
            if (mole != null) {
                body_site = "\n" + mole.getBody_site(context);
            }
            // The image is looked up by the checkup ssid and the ordinal of the MICROIMAGE type.
            newsItem.setImage(ImageDatabaseHandler.getInstance(context).getLastImage(SyncEntity.Type.CHECKUP, checkup.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal()));
        }

        newsItem.setTitle(title);
        newsItem.setAction("");
        newsItem.setContent(doctor + body_site);
        newsItem.setDate(diagnosis.getLast_modified());
        newsItem.setId(diagnosis.getSsid());
        newsItem.setType(NewsItem.Type.diagnosis.name());
        newsItem.setPatient_id(diagnosis.getPatient_id());

        NewsItemDatabaseHandler newsItemDatabaseHandler = new NewsItemDatabaseHandler(context);
        return newsItemDatabaseHandler.addNews(newsItem);
    }

    /**
     * Creates a reminder only for diagnoses with status_id 0. The full row is reloaded by ssid
     * because the news cursor carries neither interval nor date. The mole id comes from the
     * diagnosis's checkup when that checkup exists.
     */
    private void addReminder(Diagnosis diagnosisById) {
        if (diagnosisById.getStatus_id() == 0) {

            Diagnosis diagnosis = getDiagnosis(diagnosisById.getSsid());
            Reminder reminder = new Reminder();
            reminder.setId(-1);
            reminder.setUser_id(-1);

            Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(diagnosis.getCheckup_id());
            if (checkup != null) {
                reminder.setMole_id(checkup.getMole_id());
            }

            reminder.setType(2);
            reminder.setActive(true);

            // Maps the interval to a frequency code: 1 gives 1, 3 gives 2, 6 gives 3 and 12 gives
            // 4. Any other interval leaves the frequency at the Reminder default.
            switch (diagnosis.getInterval()) {
                case 1:
                    reminder.setFrequency(1);
                    break;
                case 3:
                    reminder.setFrequency(2);
                    break;
                case 6:
                    reminder.setFrequency(3);
                    break;
                case 12:
                    reminder.setFrequency(4);
                    break;
            }

            reminder.setStartDate(diagnosis.getDate());
            reminder.setEventIdentifier(-1);
            reminder.setReminderIdentifier(-1);
            // The fire date is computed last because getFireDate receives the reminder itself,
            // with start date and frequency already set.
            reminder.setFireDate(Reminder.getFireDate(context, reminder, -1));

            ReminderDatabaseHandler reminderDatabaseHandler = new ReminderDatabaseHandler(context);
            reminderDatabaseHandler.addReminder(reminder);
        }
    }

    /**
     * Decides whether doctor_id may refer the checkup's mole. With a positive referred_doctor_id,
     * it finds this doctor's status 4 diagnoses to that doctor on the mole, and the result is
     * false if any of them has a child row with status -1. With referred_doctor_id 0 or below, any
     * status -1 diagnosis by this doctor on the mole makes the result false. No matching rows, or
     * an exception, leave the result true.
     */
    public synchronized boolean checkReferralAllowed(int doctor_id, int referred_doctor_id, Checkup checkup) {
        SQLiteDatabase sqLiteDatabase = null;
        boolean allow = true;

        String sqlQuery;
        String[] sqlWhere;

        if (referred_doctor_id > 0) {   //check if referral is allowed to specific doctor
            sqlQuery = "SELECT DISTINCT " + table_diagnosis + "." + context.getString(R.string.ssid) +
                    " FROM " + table_checkup + "," + table_diagnosis +
                    " WHERE " + table_diagnosis + "." + context.getString(R.string.doctor_id) + " = ? AND " +
                    table_diagnosis + "." + context.getString(R.string.referred_doctor_id) + " = ? AND " +
                    table_diagnosis + "." + context.getString(R.string.status_id) + " = 4 AND " +
                    table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                    table_checkup + "." + context.getString(R.string.ssid) + " = " + table_diagnosis + "." + context.getString(R.string.checkup_id);
            // Argument order matches the three placeholders: doctor, referred doctor, mole id.
            sqlWhere = new String[]{String.valueOf(doctor_id), String.valueOf(referred_doctor_id), String.valueOf(checkup.getMole_id())};
        } else {    //check if referral is allowed to any doctor
            sqlQuery = "SELECT DISTINCT " + table_diagnosis + "." + context.getString(R.string.ssid) +
                    " FROM " + table_checkup + "," + table_diagnosis +
                    " WHERE " + table_diagnosis + "." + context.getString(R.string.doctor_id) + " = ? AND " +
                    table_diagnosis + "." + context.getString(R.string.status_id) + " = -1 AND " +
                    table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                    table_checkup + "." + context.getString(R.string.ssid) + " = " + table_diagnosis + "." + context.getString(R.string.checkup_id);
            // Two placeholders here, doctor and mole id. The status -1 filter is written into the
            // SQL text.
            sqlWhere = new String[]{String.valueOf(doctor_id), String.valueOf(checkup.getMole_id())};
        }

        try {
            sqLiteDatabase = getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(sqlQuery, sqlWhere);
            // An empty result skips this block, so allow keeps its initial true.
            if (cursor.moveToFirst()) {
                if (referred_doctor_id > 0) {
                    allow = true;   //not allowed while any matching diagnosis still has an unanswered child submission
                    do {
                        // Each matching ssid is used as the parent id in the count. The loop keeps
                        // running after a hit, but allow only ever moves from true to false.
                        String diagnosis_id = cursor.getString(0);
                        if (DatabaseUtils.queryNumEntries(sqLiteDatabase, table_diagnosis, context.getString(R.string.parent_diagnosis_id) +
                                " = ? AND " + context.getString(R.string.status_id) + "= -1", new String[]{diagnosis_id}) > 0) {
                            allow = false;
                        }
                    } while (cursor.moveToNext());
                } else {
                    // In the any-doctor case, a single matching row is enough to refuse.
                    allow = false;
                }
            }

            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception while checking referral is allowed at " +
                    "checkReferralAllowed in DiagnosisDatabaseHandler: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return allow;
    }

    /**
     * Builds the display name for a diagnosis's doctor, optionally followed by an account name in
     * parentheses. For a status 4 diagnosis by the current user, the name, doctor id and account
     * come from its latest child row by date. A local doctor record replaces the name when its
     * last_modified is after the diagnosis's or when no account name is known.
     */
    public synchronized String getDoctorName(Diagnosis diagnosis) {
        String name = diagnosis.getDoctor();
        int doctorId = diagnosis.getDoctor_id();
        int accountId = diagnosis.getAccount_id();
        String accountName = diagnosis.getAccount_name();

        //get doctor name using the latest child diagnosis
        if (diagnosis.getStatus_id() == 4 && diagnosis.getDoctor_id() == PageChangeClickListener.Current.getUserId(context)) {
            SQLiteDatabase sqLiteDatabase = null;
            try {
                sqLiteDatabase = getReadableDatabase();
                Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis),
                        new String[]{context.getString(R.string.doctor), context.getString(R.string.doctor_id), context.getString(R.string.account_id), context.getString(R.string.account_name)},
                        context.getString(R.string.parent_diagnosis_id) + " = ?",
                        new String[]{String.valueOf(diagnosis.getSsid())}, null, null, context.getString(R.string.date) + " DESC", String.valueOf(1));

                // With no child row, the values taken from the diagnosis itself are kept.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    doctorId = getInteger(cursor, 1);
                    accountId = getInteger(cursor, 2);
                    accountName = getString(cursor, 3);
                }

                cursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception while getting doctor name using diagnosis at " +
                        "getDoctorName in DiagnosisDatabasehandler: " + e.getMessage(), diagnosis.getSsid(), diagnosis.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS);
            }

            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }

        }

        // The doctor is matched by doctor and account id first, then by doctor id alone.
        DoctorDatabaseHandler doctorDatabaseHandler = new DoctorDatabaseHandler(context);
        Doctor doctor = doctorDatabaseHandler.getDoctor(doctorId, accountId);
        if (doctor == null) {
            doctor = doctorDatabaseHandler.getDoctor(doctorId);
        }

        if (doctor != null && (DateUtil.isDateAfter(doctor.getLast_modified(), diagnosis.getLast_modified()) || UserDatabaseUtil.isMissing(accountName))) {
            name = doctor.getName();
            SubmissionPolicy.setDoctorClinic(context, doctor);

            // The doctor's clinic is preferred as the account name. Otherwise the currently
            // selected clinic's name is used only when its id equals accountId; failing both, the
            // earlier account name stays.
            if (!UserDatabaseUtil.isMissing(doctor.getClinic())) {
                accountName = doctor.getClinic();
            } else {
                Clinic currentClinic = ClinicSelectionFragment.getCurrentClinic(context, PageChangeClickListener.Current.getUserId(context));
                if (currentClinic != null && accountId == currentClinic.getClinicId()) {
                    accountName = currentClinic.getName();
                }
            }
        }

        // Example: name A and account name B give A (B). When the account name is missing, the
        // bare name is returned.
        if (!UserDatabaseUtil.isMissing(accountName)) {
            name = String.format("%s (%s)", name, accountName);
        }

        return name;
    }

    /**
     * Returns all diagnosis types sorted by name ascending, reading id, name and category at
     * positions 0 to 2. On an exception it returns whatever was read before the failure.
     */
    public synchronized List<DiagnosisType> getDiagnosisTypeList() {
        List<DiagnosisType> diagnosisTypeList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;

        try {
            sqLiteDatabase = getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_diagnosis_types), null, null,
                    null, null, null, context.getString(R.string.diagnosis_type_name) + " ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    DiagnosisType diagnosisType = new DiagnosisType();
                    diagnosisType.setId(getInteger(cursor, 0));
                    diagnosisType.setName(cursor.getString(1));
                    diagnosisType.setCategory(getInteger(cursor, 2));
                    diagnosisTypeList.add(diagnosisType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception at getDiagnosisTypeList in DiagnosisDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS);
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        return diagnosisTypeList;
    }

    /**
     * Upserts one diagnosis type. It updates by id when the id is positive, then by name if that
     * changed no rows, and inserts only when both updates hit nothing. Example: id 0 with a name
     * already stored updates that row by name; id 7 with no such row and a new name is inserted.
     */
    public synchronized void addDiagnosisType(DiagnosisType diagnosisType) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.diagnosis_type_id), diagnosisType.getId());
        values.put(context.getString(R.string.diagnosis_type_name), diagnosisType.getName());
        values.put(context.getString(R.string.diagnosis_type_category), diagnosisType.getCategory());

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = getWritableDatabase();

            // -1 marks the id update as not tried, so a non-positive id goes straight to the name
            // match.
            int rowsAffected = -1;
            if (diagnosisType.getId() > 0) {
                rowsAffected = sqLiteDatabase.update(context.getString(R.string.table_diagnosis_types), values, context.getString(R.string.diagnosis_type_id) + " = ?",
                        new String[]{String.valueOf(diagnosisType.getId())});
            }

            // Also runs when the id update matched no row, so a type stored under another id but
            // the same name is overwritten with the new id.
            if (rowsAffected <= 0) {
                rowsAffected = sqLiteDatabase.update(context.getString(R.string.table_diagnosis_types), values, context.getString(R.string.diagnosis_type_name) + " = ?",
                        new String[]{String.valueOf(diagnosisType.getName())});
            }

            // Insert is the last resort, reached only when neither update changed a row.
            if (rowsAffected <= 0) {
                sqLiteDatabase.insert(context.getString(R.string.table_diagnosis_types), null, values);
            }
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception at addDiagnosisType with name " + diagnosisType.getName() + " in DiagnosisDatabaseHandler: " + e.getMessage(), diagnosisType.getId(), "", ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS);
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
    }

    /**
     * True only when the patient has no status -1 diagnoses whose parent_diagnosis_id is 0 or
     * greater. Example: one such row gives a count of 1, so the result is false. An exception or
     * an empty cursor also leaves it false.
     */
    public synchronized boolean canArchivePatient(Patient patient) {
        boolean archive = false;

        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();

            Cursor cursor = sqLiteDatabase.rawQuery(
                    "SELECT COUNT(*) FROM " + context.getString(R.string.table_diagnosis) +
                            " WHERE " + context.getString(R.string.patient_id) + "=? AND " +
                            context.getString(R.string.parent_diagnosis_id) + ">=? AND " +
                            context.getString(R.string.status_id) + "=?",
                    new String[]{String.valueOf(patient.getSsid()), String.valueOf(0), String.valueOf(-1)});

            // COUNT(*) always returns one row, so this branch runs whenever the query succeeds.
            if (cursor.moveToFirst()) {
                int count = getInteger(cursor, 0);
                if (count == 0) {
                    archive = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception while checking if patient can be archived in DiagnosisDatabaseHandler: " + e.getMessage(), patient.getSsid(), "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }

        return archive;
    }

    /**
     * Applies a server response. For each element of the array under the object key, it fills a
     * Diagnosis through setSyncEntity, then stores or deletes it according to its deleted flag.
     * Returns true once the whole array is processed. Returns false for null input or a
     * JSONException, in which case entries before the failing one stay applied.
     */
    public boolean setDiagnosisList(JSONObject jsonObject) {
        boolean result = false;
        if (jsonObject != null) {
            try {
                // getJSONArray throws when the key is absent or not an array. That is caught
                // below, and the result stays false.
                JSONArray jsonArray = jsonObject.getJSONArray(context.getString(R.string.object));
                for (int i = 0; i < jsonArray.length(); i++) {
                    Diagnosis diagnosis = new Diagnosis();
                    JSONObject json = jsonArray.getJSONObject(i);

                    setSyncEntity(json, diagnosis);
                    if (!diagnosis.getIs_deleted()) {
                        // optInt, optBoolean and optString give 0, false and empty text for absent
                        // keys, so missing fields are stored as those defaults.
                        diagnosis.setPatient_id(json.optInt(context.getString(R.string.patient_id)));
                        diagnosis.setCheckup_id(json.optInt(context.getString(R.string.checkup_id)));
                        diagnosis.setParent_diagnosis_id(json.optInt(context.getString(R.string.parent_diagnosis_id)));
                        diagnosis.setDoctor_id(json.optInt(context.getString(R.string.doctor_id)));
                        diagnosis.setReferred_doctor_id(json.optInt(context.getString(R.string.referred_doctor_id)));
                        diagnosis.setStatus_id(json.optInt(context.getString(R.string.status_id)));
                        diagnosis.setInterval(json.optInt(context.getString(R.string.interval)));
                        diagnosis.setIs_on_site(json.optBoolean(context.getString(R.string.is_on_site)));
                        diagnosis.setDoctor(json.optString(context.getString(R.string.doctor)));
                        diagnosis.setNotes(json.optString(context.getString(R.string.notes)));
                        diagnosis.setDate(json.optString(context.getString(R.string.date)));
                        // The follow-up date is read from the custom_date_key entry, not from the
                        // custom_followup_date column name that addDiagnosis writes.
                        diagnosis.setCustomFollowupDate(json.optString(context.getString(R.string.custom_date_key)));
                        diagnosis.setAccount_id(json.optInt(context.getString(R.string.account_id)));
                        diagnosis.setAccount_name(json.optString(context.getString(R.string.account_name)));

                        addDiagnosis(diagnosis);
                    } else {
                        removeDiagnosis(diagnosis);
                    }

                    // Refreshes the notification count after each entry, but only when the context
                    // is a BaseActivity.
                    if (context instanceof BaseActivity) {
                        NavigationMenu.showNotificationCount((BaseActivity) context);
                    }
                }
                result = true;
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException at setDiagnosisList in HomePageActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.DIAGNOSIS, jsonObject.toString(), "");
            }
        }
        return result;
    }
}
