/*
 * Reads and writes checkup rows and questionnaire rows in the app's SQLite database, taking table
 * and column names from string resources. One shared instance from getInstance serves all callers,
 * and every instance method is synchronized on it, so calls run one at a time. Most methods open
 * the database, run one query or write, log any exception through AppLogger, close the database
 * and return what was gathered, or null, false or zero. Booleans are stored as the text "true" or
 * "false", and deleted checkups stay in the table with is_deleted set, so most queries match
 * is_deleted against the text "false".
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

public class CheckupDatabaseHandler extends DatabaseHandler
{
    /**
     * Set once by getInstance and never replaced afterwards.
     */
    private static CheckupDatabaseHandler instance;

    /**
     * Checkup/followups database handler class for database management
     *
     * @param context context of application
     */
    private CheckupDatabaseHandler(Context context)
    {
        super(context);
    }

    public static String createCheckupTableSql(Context context)
    {
        // Column order here must match the fixed indexes 0 to 9 read by getCheckupsBy and
        // getCheckupBy. Those queries use a null projection and so receive columns in table order,
        // which means inserting a column in the middle would shift every read. The foreign key
        // points at the mole table's ssid column, not its local id.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_checkup) + "(" +
                context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.last_modified) + " TEXT," +
                context.getString(R.string.is_deleted) + " TEXT," +
                context.getString(R.string.date) + " TEXT," +
                context.getString(R.string.is_diagnosis_requested) + " TEXT," +
                context.getString(R.string.mole_id) + " INTEGER," +
                context.getString(R.string.patient_id) + " INTEGER," +
                context.getString(R.string.clinical_image_id) + " INTEGER," +
                context.getString(R.string.uuid) + " TEXT," +
                "FOREIGN KEY(" + context.getString(R.string.mole_id) + ") " +
                "REFERENCES " + context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + ")" +
                ")";
    }

    public static String createQuestionTableSql(Context context)
    {
        // Question rows link to a checkup through checkup_id, which references the checkup's ssid
        // column, and they carry mole_id for lookups by mole.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_question) + "(" +
                context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.question_text) + " TEXT," +
                context.getString(R.string.answer_text) + " TEXT," +
                context.getString(R.string.date) + " TEXT," +
                context.getString(R.string.checkup_id) + " INTEGER," +
                context.getString(R.string.mole_id) + " INTEGER," +
                "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") " +
                "REFERENCES " + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + ")" +
                ")";
    }

    private synchronized List<Checkup> getCheckupsBy(String column, int id)
    {
        List<Checkup> checkupList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // The column name is concatenated into the SQL while the values are bound. is_deleted
            // is matched against String.valueOf(false), the same text that saveCheckup writes.
            String query = column + " = ? AND " + context.getString(R.string.is_deleted) + " = ?";
            // Rows come back with the most recently modified checkup first.
            Cursor cursor = db.query(context.getString(R.string.table_checkup),
                    null,
                    query,
                    new String[]{String.valueOf(id), String.valueOf(false)},
                    null, null, context.getString(R.string.last_modified) + " DESC", null);

            if (cursor.moveToFirst()) {
                do {
                    Checkup checkup = new Checkup();
                    checkup.setId(getIntValue(cursor, 0));
                    checkup.setSsid(getIntValue(cursor, 1));
                    checkup.setLastModified(getStringOrEmpty(cursor, 2));
                    // Boolean columns hold text, so anything other than exactly "true", including
                    // an empty value, reads as false.
                    checkup.setDeleted(getStringOrEmpty(cursor, 3).equals("true"));
                    checkup.setDate(getStringOrEmpty(cursor, 4));
                    checkup.setDiagnosisRequested(getStringOrEmpty(cursor, 5).equals("true"));
                    checkup.setMoleId(getIntValue(cursor, 6));
                    checkup.setPatientId(getIntValue(cursor, 7));
                    checkup.setClinicalImageId(getIntValue(cursor, 8));
                    // The uuid is read directly, so it stays null when the column is NULL.
                    checkup.setUuid(cursor.getString(9));

                    checkupList.add(checkup);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            // On failure the list gathered so far is returned, which may be partial or empty; the
            // database is still closed below.
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception while getCheckupList in CheckupDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) db.close();
        return checkupList;
    }

    /**
     * Get singleton instance of this database handler.
     *
     * @param context context of application
     * @return instance of database handler
     */
    public static synchronized CheckupDatabaseHandler getInstance(Context context)
    {
        // all calls within the app reference the above variable
        if (instance == null) {
            // The first context passed is kept for the handler's lifetime, and contexts passed on
            // later calls are ignored.
            instance = new CheckupDatabaseHandler(context);
        }
        return instance;
    }

    public synchronized void insertCheckup(Checkup checkup)
    {
        // Always saves as a new record by passing update as false.
        saveCheckup(checkup, false);
    }

    public synchronized void saveCheckup(Checkup checkup, boolean update)
    {
        // Only these eight columns are written; the local id and the uuid column are not set in
        // these values.
        ContentValues contentValues = new ContentValues();
        contentValues.put(context.getString(R.string.ssid), checkup.getSsid());
        contentValues.put(context.getString(R.string.last_modified), checkup.getLastModified());
        // String.valueOf turns the booleans into "true" or "false", the exact text the readers
        // compare against.
        contentValues.put(context.getString(R.string.is_deleted), String.valueOf(checkup.isDeleted()));
        contentValues.put(context.getString(R.string.date), checkup.getDate());
        contentValues.put(context.getString(R.string.is_diagnosis_requested), String.valueOf(checkup.isDiagnosisRequested()));
        contentValues.put(context.getString(R.string.mole_id), checkup.getMoleId());
        contentValues.put(context.getString(R.string.patient_id), checkup.getPatientId());
        contentValues.put(context.getString(R.string.clinical_image_id), checkup.getClinicalImageId());

        saveObject(checkup, contentValues, update, context.getString(R.string.table_checkup));
    }

    public synchronized void addQuestionAnswer(String answer, int mole_id)
    {
        // Does nothing when the questionnaire feature is off.
        if (!WelleLorApplication.isQuestionnaireEnabled()) {
            return;
        }
        ContentValues cVal = new ContentValues();
        // The mole id is the upsert key. The update below rewrites every question row that already
        // holds this mole id, and a new row is inserted only when none exists.
        cVal.put(context.getString(R.string.mole_id), mole_id);
        cVal.put(context.getString(R.string.answer_text), answer);
        cVal.put(context.getString(R.string.date), DateFormatter.isoTimestamp(0));

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // attempt to update
            int rowsAffected = db.update(context.getString(R.string.table_question), cVal,
                    context.getString(R.string.mole_id) + " = ?",
                    new String[]{String.valueOf(mole_id)});
            // if not updated, create
            if (rowsAffected <= 0) {
                db.insert(context.getString(R.string.table_question), null, cVal);
            }
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at addQuestionAnswer in CheckupDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION);
        }
        if (db != null) db.close();
    }

    public synchronized void saveQuestionRecord(Question record)
    {
        ContentValues values = new ContentValues();
        // The question's slots hold the record: index = ssid, page = checkup id, answer = question
        // text, selected value = answer text, hint = date.
        values.put(context.getString(R.string.ssid), record.getIndex());
        values.put(context.getString(R.string.checkup_id), record.getPage());
        values.put(context.getString(R.string.question_text), record.getAnswer());
        values.put(context.getString(R.string.answer_text), record.getSelectedValue());
        values.put(context.getString(R.string.date), record.getHint());

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Upsert keyed on ssid: the row whose ssid equals the record's index is overwritten,
            // otherwise a new row is inserted. mole_id is not set here, so a newly inserted row
            // has no mole id and is not found by getLatestQuestionAnswer, while an updated row
            // keeps its existing mole id.
            int rowsAffected = db.update(context.getString(R.string.table_question), values,
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(record.getIndex())});
            if (rowsAffected <= 0) {
                db.insert(context.getString(R.string.table_question), null, values);
            }
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at addQuestionAnswer in CheckupDatabaseHandler: " + e.getMessage(),
                    record.getIndex(), "", AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION);
        }
        if (db != null) db.close();
    }

    public synchronized boolean hasCheckupImages(int checkupID, boolean processed)
    {
        // A checkup counts as having images when DiagnosisRepository finds a last diagnosis for
        // this checkup id with the given processed flag.
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(context);
        return diagnosisRepository.getLastDiagnosis(context.getString(R.string.checkup_id), checkupID, processed) != null;
    }

    public synchronized boolean checkupHasImage(int checkupID)
    {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Counts the non-deleted rows in the image table that belong to the checkup. Any count
            // above zero means true, and any exception yields false.
            long numRows = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image),
                    context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(checkupID), String.valueOf(false)});
            if (numRows > 0) {
                return true;
            }
            return false;

        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at checkupHasImage in CheckupImageDatabaseHandler:  " + e.getMessage(),
                    checkupID, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        return false;
    }

    /**
     * Return whether the specified checkup has a non-deleted image of the given type.
     *
     * @param checkupID internal local ID
     * @param imageType image type
     * @return true if such an image exists
     */
    public synchronized boolean checkupHasMicroImage(int checkupID, int imageType)
    {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // Same count as checkupHasImage with an extra image_type match; for example, an
            // imageType of 1 counts only rows whose image_type is 1.
            long numRows = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image),
                    context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.image_type) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(checkupID), String.valueOf(imageType), String.valueOf(false)});
            if (numRows > 0) {
                return true;
            }
            return false;

        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at checkupHasMicroImage (checkup) in CheckupImageDatabaseHandler:  " + e.getMessage(),
                    checkupID, "", AppLogger.ActionType.delete, SyncedRecord.EntityType.CHECKUP);
        }
        return false;
    }

    public synchronized Checkup getCheckup(int ssid)
    {
        // Unlike getCheckupsBy, this lookup does not filter out deleted checkups.
        return getCheckupBy(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    public synchronized Checkup findCheckup(Checkup checkup)
    {
        if (checkup == null) {
            return null;
        }
        // The ssid is tried first. The uuid is tried only when that finds nothing and the checkup
        // has a uuid, so a checkup whose ssid matches no row can still be found.
        Checkup queryCheckup = getCheckupBy(context.getString(R.string.ssid), String.valueOf(checkup.getSsid()));
        if (queryCheckup == null && checkup.getUuid() != null) {
            queryCheckup = getCheckupBy(context.getString(R.string.uuid), checkup.getUuid());
        }
        return queryCheckup;
    }

    public synchronized Checkup getCheckupBy(String column, String colValue)
    {
        Checkup checkup = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // column is placed into the SQL as written, so it must be a real column name; only the
            // value is bound. No is_deleted filter applies, and at most one row is returned with
            // no ordering.
            String selection = column + " = ?";
            Cursor cursor = db.query(context.getString(R.string.table_checkup),
                    null,
                    selection,
                    new String[]{colValue},
                    null, null,
                    null, String.valueOf(1));
            if (cursor.moveToFirst()) {
                checkup = new Checkup();
                checkup.setId(getIntValue(cursor, 0));
                checkup.setSsid(getIntValue(cursor, 1));
                checkup.setLastModified(getStringOrEmpty(cursor, 2));
                checkup.setDeleted(getStringOrEmpty(cursor, 3).equals("true"));
                checkup.setDate(getStringOrEmpty(cursor, 4));
                checkup.setDiagnosisRequested(getStringOrEmpty(cursor, 5).equals("true"));
                checkup.setMoleId(getIntValue(cursor, 6));
                checkup.setPatientId(getIntValue(cursor, 7));
                checkup.setClinicalImageId(getIntValue(cursor, 8));
                checkup.setUuid(cursor.getString(9));
            }
            cursor.close();

        } catch (Exception e) {
            // Logging depends on the column: a uuid lookup logs the value as text, and an ssid
            // lookup parses it to an int id. Failures on other columns are not logged.
            if (column.equals(context.getString(R.string.uuid))) {
                AppLogger.logWarning(
                        context, e, getClass(),
                        "Exception at getCheckup in CheckupDatabaseHandler: " + e.getMessage(),
                        -1, colValue, AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            } else if (column.equals(context.getString(R.string.ssid))) {
                AppLogger.logWarning(
                        context, e, getClass(),
                        "Exception at getCheckup in CheckupDatabaseHandler: " + e.getMessage(),
                        Integer.valueOf(colValue), "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            }
        }
        if (db != null) db.close();
        return checkup;
    }

    public synchronized List<Checkup> getCheckupsForMole(Mole mole)
    {
        // Returns the mole's non-deleted checkups, matched on the mole's ssid, with the most
        // recently modified first.
        return getCheckupsBy(context.getString(R.string.mole_id), mole.getSsid());
    }

    /**
     * Return position of first snap taken within this visit.
     *
     * @param checkup Checkup
     * @return index position
     */
    public synchronized int getFirstImagePosition(Checkup checkup)
    {
        // Walks the mole's non-deleted checkups from newest date to oldest and adds up each one's
        // non-deleted micro-image count until it reaches the given checkup, whose own images are
        // not counted. For example, newer checkups with 2 and 3 micro images followed by the
        // target give 5. If the target is never reached, the total covers all of the mole's
        // checkups.
        int index = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String[] projection = new String[]{context.getString(R.string.ssid)};
            String selection = context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?";
            String[] selectionArgs = {String.valueOf(checkup.getMoleId()), String.valueOf(false)};
            String sortOrder = context.getString(R.string.date) + " DESC";
            // Uses the inherited checkupTable name, and only the ssid column is fetched.
            Cursor cursor = db.query(checkupTable, projection, selection,
                    selectionArgs, null, null, sortOrder, null);

            while (cursor.moveToNext()) {
                int checkupID = cursor.getInt(0);
                if (checkup.getSsid() == checkupID) {
                    break;
                }
                // The micro-image type is written into the SQL as its ordinal, so the count
                // depends on the enum's declaration order.
                String countQuery =
                        context.getString(R.string.checkup_id) + " = ?" +
                                " AND " + context.getString(R.string.is_deleted) + " = ?" +
                                " AND " + context.getString(R.string.image_type) + " = " + SnapItem.ImageType.MICROIMAGE.ordinal();
                index += DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image), countQuery,
                        new String[]{String.valueOf(checkupID), String.valueOf(false)});
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at getFirstImagePosition in CheckupDatabasehandler: " + e.getMessage(),
                    checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) {
            db.close();
        }
        return index;
    }

    public synchronized Checkup getLastCheckup(int mole_ssid)
    {
        // Passing -1 drops the image join and the date limit, so the result is the mole's most
        // recently modified non-deleted checkup.
        return queryLastCheckup(mole_ssid, -1, null);
    }

    public synchronized Checkup queryLastCheckup(int mole_ssid, int image_type, String visit_date)
    {
        // When nothing matches, the result is null.
        int checkup_ssid = 0;
        // found separates a real match from the default 0, so a checkup whose ssid is 0 is still
        // returned.
        boolean found = false;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            String query;
            // With an image type, the image table is joined through the WHERE clause on checkup_id
            // equal to the checkup's ssid, so only checkups that have an image of that type
            // qualify.
            query = "SELECT " + checkupTable + "." + context.getString(R.string.ssid) +
                    " FROM " + checkupTable + (image_type >= 0 ? "," + imageTable : "") +
                    " WHERE " + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " +
                    checkupTable + "." + context.getString(R.string.is_deleted) + " = ?";

            //only query visits having specified image_type
            if (image_type >= 0) {
                query += " AND " + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);
                //add image type to query
                query += " AND " + context.getString(R.string.image_type) + " = ?";

                //limit query for scan date less than visit date
                if (visit_date != null) {
                    // The date limit is a text comparison and applies only when an image type is
                    // given; when image_type is below zero, visit_date is ignored.
                    query += " AND " + checkupTable + "." + context.getString(R.string.date) + " <= ?";
                }
            }

            query += " ORDER BY " + checkupTable + "." + context.getString(R.string.last_modified) + " DESC" + " LIMIT 1";

            Cursor cursor;

            // The argument array must match, in order, the placeholders added above: mole ssid,
            // "false", then image type and visit date when those were appended.
            if (image_type >= 0 && visit_date != null) {
                cursor = db.rawQuery(query,
                        new String[]{String.valueOf(mole_ssid), String.valueOf(false), String.valueOf(image_type), visit_date});
            } else if (image_type >= 0 && visit_date == null) {
                cursor = db.rawQuery(query, new String[]{String.valueOf(mole_ssid), String.valueOf(false), String.valueOf(image_type)});
            } else {
                cursor = db.rawQuery(query, new String[]{String.valueOf(mole_ssid), String.valueOf(false)});
            }

            if (cursor.moveToFirst()) {
                checkup_ssid = getIntValue(cursor, 0);
                found = true;
            }
            cursor.close();

        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception while getLastCheckup in CheckupDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) db.close();
        // The full row is loaded by a second call through getCheckup by ssid, after this
        // connection has closed.
        return found ? this.getCheckup(checkup_ssid) : null;
    }

    public synchronized String getLatestQuestionAnswer(int mole_id)
    {
        if (!WelleLorApplication.isQuestionnaireEnabled()) {
            return null;
        }
        String answer = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // Takes only the question row with the newest date for the mole.
            Cursor cursor = db.query(context.getString(R.string.table_question),
                    new String[]{context.getString(R.string.answer_text), context.getString(R.string.date)},
                    context.getString(R.string.mole_id) + " = ?",
                    new String[]{String.valueOf(mole_id)},
                    null, null, context.getString(R.string.date) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                String dateStr = getStringOrEmpty(cursor, 1);
                // The answer is returned only when ActivityNavigator.isOlderThanLimit is true for
                // the row's date; otherwise, and when no row exists, null is returned.
                if (ActivityNavigator.isOlderThanLimit(dateStr)) {
                    answer = getStringOrEmpty(cursor, 0);
                }
            }
            cursor.close();

        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, getClass(),
                    "Exception at getQuestionsList in CheckupDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) db.close();
        return answer;
    }

    public synchronized void deleteCheckup(Checkup checkup)
    {
        // Removal is handed to the inherited deleteObject together with the checkup table name.
        deleteObject(checkup, context.getString(R.string.table_checkup));
    }
}
