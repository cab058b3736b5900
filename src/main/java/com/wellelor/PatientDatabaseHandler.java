/*
 * Keeps patient records in an SQLCipher-encrypted table: it builds and migrates the schema, and it
 * inserts, updates, reads, deletes, archives and batches rows. All members share the `database`
 * connection. Most methods first call reopenDatabaseIfClosed and then check that the connection is
 * open. In the patient role the connection is shared through LoginActivity and close() leaves it
 * open. In other roles each write may close it and the next call reopens it. Lookups outside the
 * patient role attach the permissions database as database_permissions, join patients to the
 * permission rows of the signed-in user, and then detach it. Removing a patient also deletes that
 * patient's rows in the news and image stores, and archiving or clinic refresh runs on AsyncTask
 * workers that close the handler when done.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.os.AsyncTask;

import com.drmolescope.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.zetetic.database.DatabaseUtils;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Schema version 23 is passed to the helper, and onUpgrade has one step for each version up to it,
 * so adding a column means raising that number, adding a case, and appending the column to
 * onCreate and readPatient in the same position.
 */
public class PatientDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Holds the application context taken in the constructor, so the handler and its background
     * tasks do not keep an Activity alive.
     */
    private Context context;
    /**
     * The encrypted connection used by every method. It stays null when no encryption key is
     * available or opening fails. In the patient role it is the same object LoginActivity holds.
     */
    private SQLiteDatabase database;

    /**
     * The argument is not used. In the patient role all reminders are deleted. removePatient calls
     * this before deleting a row, and updatePatient calls it when the record is flagged deleted.
     */
    private void syncPatient(Patient user) {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            ReminderDatabaseHandler.deleteAllReminders(context);
        }
    }

    /**
     * Deletes the whole patient database file by its resource name and resets the stored last
     * dates, so the next sync starts from scratch. In the patient role it also clears
     * LoginActivity's shared connection, so the next handler opens a fresh one instead of reusing
     * a connection to the deleted file.
     */
    public static void clearDatabase(Context context) {
        context.deleteDatabase(context.getString(R.string.database_patient));
        DateFormatter.resetLastDates(context);

        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            LoginActivity.setDatabase(null);
        }
    }

    /**
     * Opens or shares the encrypted connection at construction. If anything here fails, it falls
     * back to opening the file directly and then to the shared database error handler.
     */
    public PatientDatabaseHandler(Context context) {
        super(context, context.getString(R.string.database_patient), null, 23);
        // Keeps the application context, not the caller's, because the handler and its tasks can
        // outlive the caller.
        this.context = context.getApplicationContext();
        // With no encryption key the constructor returns early and leaves `database` null. Every
        // later method checks for null, and reopenDatabaseIfClosed will also skip opening until a
        // key exists.
        String passcode = StringUtils.getEncryptionKey(context);
        if (passcode == null) {
            return;
        }
        try {
            if (database == null) {
                // The SQLCipher native library has to be loaded before the first encrypted open,
                // so it is loaded here ahead of getWritableDatabase.
                System.loadLibrary("sqlcipher");
                // Non-patient roles get their own helper connection. The patient role reuses
                // LoginActivity's connection if one exists, or opens one and publishes it there,
                // so all patient-role handlers share one connection.
                if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {
                    database = getWritableDatabase();
                } else if (LoginActivity.getDatabase() != null) {
                    database = LoginActivity.getDatabase();
                } else {
                    database = getWritableDatabase();
                    LoginActivity.setDatabase(database);
                }
            }
        } catch (Exception e) {
            try {
                // The first failure is logged before the fallback is tried, so the cause stays
                // visible even if the fallback succeeds.
                AppLogger.logException(context, e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.read, "", "");
                // Fallback open by file path and passcode through the static SQLiteDatabase call.
                // This path does not go through the helper, so onCreate and onUpgrade are not run
                // for it.
                database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(getDatabaseName()).getPath(), passcode, null, null);
            } catch (Exception e2) {
                // If the fallback also fails, the handler itself is passed to the shared database
                // error handler.
                StringUtils.handleDatabaseException(context, e2, this);
            }
        }
    }

    // Create Table
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column order here is a contract: readPatient reads by position, starting after the
        // shared record columns from getCreateTableSql. The order also matches the order in which
        // onUpgrade appends columns, so new and upgraded installs end up with the same layout.
        String CREATE_PATIENT_TABLE = "CREATE TABLE " + context.getString(R.string.table_patient) + "("
                + StringUtils.getCreateTableSql(context)
                + context.getString(R.string.health_no) + " TEXT,"
                + context.getString(R.string.ethnicity) + " INTEGER,"
                + context.getString(R.string.skin_type) + " INTEGER,"
                + context.getString(R.string.cancer_history) + " INTEGER,"
                + context.getString(R.string.family_cancer_history) + " INTEGER,"
                + context.getString(R.string.last_date) + " TEXT,"
                + context.getString(R.string.ethnicity_other) + " TEXT,"
                + context.getString(R.string.consent_signature_url) + " TEXT,"
                + context.getString(R.string.consent_signature) + " BLOB,"
                + context.getString(R.string.total_body) + " TEXT,"
                + context.getString(R.string.last_date_fbi) + " TEXT,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.non_melanoma_cancer_history) + " INTEGER,"
                + context.getString(R.string.last_visited_date) + " TEXT,"
                + context.getString(R.string.has_temp_pw) + " TEXT,"
                + context.getString(R.string.total_body_2) + " TEXT,"
                + context.getString(R.string.is_invited) + " TEXT,"
                + context.getString(R.string.is_user_active) + " TEXT,"
                + context.getString(R.string.last_date_checked_patient) + " TEXT,"
                + context.getString(R.string.insurance_card_front) + " BLOB,"
                + context.getString(R.string.insurance_card_back) + " BLOB,"
                + context.getString(R.string.secondary_card_front) + " BLOB,"
                + context.getString(R.string.secondary_card_back) + " BLOB,"
                + context.getString(R.string.mobile_phone) + " TEXT,"
                + context.getString(R.string.allergies) + " TEXT,"
                + context.getString(R.string.medications) + " TEXT,"
                + context.getString(R.string.pharmacy) + " TEXT,"
                + context.getString(R.string.has_valid_password) + " TEXT DEFAULT '"
                + true + "',"
                + context.getString(R.string.communication_preference) + " TEXT,"
                + context.getString(R.string.government_photo_id_front) + " BLOB,"
                + context.getString(R.string.group_name) + " TEXT,"
                + context.getString(R.string.group_details) + " TEXT,"
                + context.getString(R.string.group_benefit_id) + " TEXT,"
                + context.getString(R.string.discount_percentage) + " INTEGER,"
                + context.getString(R.string.secondary_address) + " TEXT,"
                + context.getString(R.string.dermtech_test_coverage) + " INTEGER,"
                + context.getString(R.string.study_id) + " INTEGER,"
                + context.getString(R.string.subject_id) + " INTEGER"
                + ")";
        // Runs only for a brand-new database file. Existing files reach the same layout through
        // the onUpgrade steps instead.
        database.execSQL(CREATE_PATIENT_TABLE);
    }

    /**
     * Applies every migration step between the two versions in order. Each step adds columns at
     * the end of the table or rewrites existing values.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The counter is raised before the switch, so case n moves the schema from n-1 to n. For
        // example, upgrading from 20 to 23 runs cases 21, 22 and 23 exactly once each, and case 20
        // is skipped because that version is already in place.
        for (int i = oldVersion; i < newVersion; ) {
            i++;
            switch (i) {
                case 2:
                    // The ALTER TABLE steps append columns in the same order onCreate declares
                    // them, which keeps position-based reading in readPatient valid on upgraded
                    // databases.
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.consent_signature_url) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.consent_signature) + " BLOB;");
                    break;
                case 3:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.total_body) + " TEXT DEFAULT 'false';");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.last_date_fbi) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    break;
                case 4:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.non_melanoma_cancer_history) + " INTEGER DEFAULT -1;");
                    break;
                case 5:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.last_visited_date) + " TEXT;");
                    break;
                case 6:
                    // A switch body is one scope in Java, so the variables declared in this case
                    // are reassigned, not redeclared, in case 7.
                    ContentValues values = new ContentValues();
                    values.put(context.getString(R.string.last_date), "2016-11-13T00:00:00Z");

                    // Caps last_date: every row whose stored ISO text sorts after the fixed
                    // timestamp is set to that timestamp. This works as a time comparison only
                    // because both sides use the same ISO text format.
                    String where = context.getString(R.string.last_date) + " > ?";
                    String[] value = new String[]{"2016-11-13T00:00:00Z"};
                    // update returns the number of rows changed, and that count goes into the log
                    // message.
                    int result = database.update(context.getString(R.string.table_patient), values, where, value);
                    AppLogger.logResult(context, "Updated last date diagnosis for " + result + " patients", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, -1, "", "success", AppLogger.Severity.information);
                    break;
                case 7:
                    // Same capping as case 6 with a different fixed timestamp. It reuses the
                    // values, where, value and result variables declared there.
                    values = new ContentValues();
                    values.put(context.getString(R.string.last_date), "2018-08-01T00:00:00Z");

                    where = context.getString(R.string.last_date) + " > ?";
                    value = new String[]{"2018-08-01T00:00:00Z"};
                    result = database.update(context.getString(R.string.table_patient), values, where, value);
                    AppLogger.logResult(context, "Updated last date spot order for " + result + " patients", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, -1, "", "success", AppLogger.Severity.information);
                    break;
                case 8:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.has_temp_pw) + " TEXT DEFAULT 'false';");
                    break;
                case 9:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.total_body_2) + " TEXT DEFAULT 'false';");
                    break;
                case 10:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.is_invited) + " TEXT DEFAULT 'false';");
                    break;
                case 11:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.is_user_active) + " TEXT DEFAULT 'false';");
                    break;
                case 12:
                    // The default is computed once, at upgrade time, and baked into the column
                    // definition as a literal, so existing rows all receive that same timestamp
                    // text.
                    String defaultStartDate = DateFormatter.isoTimestamp(0);
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.last_date_checked_patient) + " TEXT DEFAULT" + " '" + defaultStartDate + "';");
                    break;
                case 13:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.insurance_card_front) + " BLOB;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.insurance_card_back) + " BLOB;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.secondary_card_front) + " BLOB;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.secondary_card_back) + " BLOB;");
                    break;
                case 14:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.mobile_phone) + " TEXT;");
                    break;
                case 15:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.allergies) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.medications) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.pharmacy) + " TEXT;");
                    break;
                case 16:
                    // Existing rows default to 'true' here, the same default onCreate gives this
                    // column.
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.has_valid_password) + " TEXT DEFAULT 'true';");
                    break;
                case 17:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.communication_preference) + " TEXT;");
                    break;
                case 18:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.government_photo_id_front) + " BLOB;");
                    break;
                case 19:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.group_name) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.group_details) + " TEXT;");
                    break;
                case 20:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.group_benefit_id) + " TEXT;");
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.discount_percentage) + " INTEGER DEFAULT 0;");
                    break;
                case 21:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.secondary_address) + " TEXT;");
                    break;
                case 22:
                    database.execSQL("ALTER TABLE " + context.getString(R.string.table_patient) +
                            " ADD COLUMN " + context.getString(R.string.dermtech_test_coverage) + " INTEGER DEFAULT 0;");
                    break;
                case 23:
                    // From this version on, columns are added through the StringUtils.addColumn
                    // helper by resource ids, in the same order as onCreate.
                    StringUtils.addColumn(context, database, R.string.table_patient, R.string.study_id, " INTEGER DEFAULT 0");
                    StringUtils.addColumn(context, database, R.string.table_patient, R.string.subject_id, " INTEGER DEFAULT 0");
                    break;
            }
        }
    }

    /**
     * Deletes a patient row by ssid. Only when that succeeds does it also delete the patient's
     * news and its rows in six image-store tables. Returns true when at least one patient row was
     * deleted, even if clearing the related rows fails afterwards.
     */
    public synchronized boolean removePatient(Patient patient) {
        boolean result = false;
        int ssid;
        try {
            // Every public operation starts by reopening the connection, because close() may have
            // closed it after an earlier call in a non-patient role.
            reopenDatabaseIfClosed();

            // The ssid is read before the connection check. The same value is used for both the
            // patient row and all related-row deletes.
            ssid = patient.getSsid();
            if (database == null || !database.isOpen()) {
                return false;
            }

            // Runs the role-dependent cleanup before the delete, so in the patient role reminders
            // are removed even if the delete then matches no row.
            syncPatient(patient);
            result = database.delete(context.getString(R.string.table_patient), context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(ssid)}) > 0;
            // Related rows are removed only after the patient row is actually gone. A failed or
            // empty patient delete leaves them untouched.
            if (result) {
                try {
                    NewsDatabaseHelper newsDb = new NewsDatabaseHelper(context);
                    newsDb.removeNewsForPatient(patient);

                    // The image store is a plain Android SQLite database separate from this
                    // encrypted one, so its deletes are not part of any transaction with the
                    // patient delete above.
                    android.database.sqlite.SQLiteDatabase imageDb = ImageRepository.getInstance(context).getWritableDatabase();
                    // The per-table delete counts are summed, and the log line below is written
                    // only when the total is above zero.
                    int itemsDeleted = imageDb.delete(context.getString(R.string.table_image), context.getString(R.string.patient_id) + " = ?", new String[]{String.valueOf(ssid)});
                    itemsDeleted += imageDb.delete(context.getString(R.string.table_mole), context.getString(R.string.patient_id) + " = ?",
                            new String[]{String.valueOf(ssid)});
                    itemsDeleted += imageDb.delete(context.getString(R.string.table_checkup), context.getString(R.string.patient_id) + " = ?",
                            new String[]{String.valueOf(ssid)});
                    itemsDeleted += imageDb.delete(context.getString(R.string.table_diagnosis), context.getString(R.string.patient_id) + " = ?",
                            new String[]{String.valueOf(ssid)});
                    itemsDeleted += imageDb.delete(context.getString(R.string.table_selfexam), context.getString(R.string.patient_id) + " = ?",
                            new String[]{String.valueOf(ssid)});
                    itemsDeleted += imageDb.delete(context.getString(R.string.table_body_part_image), context.getString(R.string.patient_id) + " = ?",
                            new String[]{String.valueOf(ssid)});
                    if (itemsDeleted > 0)
                        AppLogger.logResult(context, itemsDeleted + " items deleted for patient", AppLogger.ActionType.delete, SyncedRecord.EntityType.PATIENT, patient.getSsid(), patient.getUuid(), "success", AppLogger.Severity.information);
                } catch (Exception e) {
                    AppLogger.logWarning(context, e, getClass(), "caught exception while removing patient items from database: " + e.getMessage(), patient.getSsid(), patient.getUuid(), AppLogger.ActionType.delete, SyncedRecord.EntityType.PATIENT);
                    // Like the other catch blocks in this class, it records
                    // DateFormatter.isoTimestamp(1) through storePatientDate after logging.
                    DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
                }
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while removing patient from database: " + e.getMessage(), patient.getSsid(), patient.getUuid(), AppLogger.ActionType.delete, SyncedRecord.EntityType.PATIENT);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }

        return result;
    }

    /**
     * Sets one column of the patient row for the session's ssid to "true" or "false" as text.
     * `flag` must be the name of a patient-table column.
     */
    public synchronized void updatePatientFlag(UserProfile session, String flag, boolean value) {
        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            // Booleans are stored as the text "true"/"false", which is the form readPatient
            // compares against.
            values.put(flag, String.valueOf(value));
            database.update(context.getString(R.string.table_patient), values,
                    context.getString(R.string.ssid) + " = ? ", new String[]{String.valueOf(session.getSsid())});
            // Does nothing in the patient role, where the connection is shared. Otherwise the next
            // call on this handler reopens it through reopenDatabaseIfClosed.
            close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while updating patient: " + e.getMessage(), session.getSsid(), session.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }
    }

    /**
     * Sets `column` to `value` in every row whose current value sorts after `value` as text, so it
     * caps that column rather than overwriting all rows. For example, with value "m", rows holding
     * "z" become "m" and rows holding "a" are left alone.
     */
    public synchronized void updateColumnValue(String column, String value) {
        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(column, value);
            // `column` is concatenated into the SQL, so it must be a real column name of the
            // patient table. Only `value` is bound as an argument.
            String where = column + " > ?";
            String[] valueArr = new String[]{value};
            int result = database.update(context.getString(R.string.table_patient), values, where, valueArr);
            // The log message reports how many rows were capped, using the count returned by
            // update.
            AppLogger.logResult(context, String.format("Updated %s to %s for %s patients", column, value, result), AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, -1, "", "success", AppLogger.Severity.information);

            // Closes after the write. In the patient role this does nothing because the connection
            // is shared.
            close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
        }
    }

    /**
     * Stamps last_date_checked_patient with DateFormatter.isoTimestamp(0) for the patient's ssid.
     * Returns the number of rows updated, which is 0 when the connection is missing, nothing
     * matched, or an exception was caught.
     */
    public synchronized int updateLastCheckedDate(Patient patient) {
        int result = 0;

        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return 0;
            }

            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.last_date_checked_patient), DateFormatter.isoTimestamp(0));
            result = database.update(context.getString(R.string.table_patient), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while updating last checked date of a patient in database: " + e.getMessage(), patient.getSsid(), patient.getUuid(), AppLogger.ActionType.update, SyncedRecord.EntityType.DOCTOR);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }

        return result;
    }

    /**
     * Writes the profile picture bytes to the row matching the session's ssid. Unlike
     * updatePatientFlag it does not close the connection afterwards.
     */
    public synchronized void updateProfilePicture(UserProfile session, byte[] value) {
        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.profile_picture), value);
            database.update(context.getString(R.string.table_patient), values,
                    context.getString(R.string.ssid) + " = ? ", new String[]{String.valueOf(session.getSsid())});
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while updating patient profile thumbnail: " + e.getMessage(),
                    session.getSsid(), session.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }
    }

    /**
     * Overrides the helper's close so the shared patient-role connection is never closed by one
     * handler. In other roles it closes only the `database` field, and reopenDatabaseIfClosed
     * opens it again on the next call.
     */
    @Override
    public synchronized void close() {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) return;
        if (database != null && database.isOpen()) database.close();
    }

    /**
     * A normal save: upsertPatient tries an update first and inserts only when no row matches.
     */
    public synchronized boolean addPatient(Patient patient) {
        return upsertPatient(patient, false);
    }

    /**
     * Builds the full column set from the patient. Outside sync it updates by ssid, then by uuid,
     * and inserts only if neither matched. With isForSync it inserts directly. Returns true only
     * when `result` ends at 0, that is, when an insert was attempted. A successful update yields a
     * row count of 1 or more and returns false, and an early exit or caught exception before any
     * update also returns false.
     */
    public synchronized boolean upsertPatient(Patient patient, boolean isForSync) {
        int result = -1;

        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return false;
            }

            ContentValues values = new ContentValues();
            // The shared record columns are filled first by StringUtils.putRecordValues, then the
            // patient-specific columns below.
            StringUtils.putRecordValues(context, values, patient);
            values.put(context.getString(R.string.health_no), patient.getHealthNo());
            values.put(context.getString(R.string.ethnicity), patient.getEthnicity());
            values.put(context.getString(R.string.skin_type), patient.getSkinType());
            values.put(context.getString(R.string.cancer_history), patient.getCancerHistory());
            values.put(context.getString(R.string.family_cancer_history), patient.getFamilyCancerHistory());
            values.put(context.getString(R.string.ethnicity_other), patient.getEthnicityOther());
            values.put(context.getString(R.string.consent_signature_url), patient.getConsentSignatureUrl());

            // The signature is written only when present, so saving a patient without one keeps
            // the signature already stored in the row.
            if (patient.hasConsentSignature()) {
                values.put(context.getString(R.string.consent_signature), patient.getConsentSignature());
            }

            values.put(context.getString(R.string.total_body), String.valueOf(patient.isTotalBody()));
            values.put(context.getString(R.string.last_date_fbi), patient.getLastDateFbi());
            values.put(context.getString(R.string.non_melanoma_cancer_history), patient.getNonMelanomaCancerHistory());
            values.put(context.getString(R.string.last_visited_date), patient.getLastVisitedDate());
            values.put(context.getString(R.string.has_temp_pw), String.valueOf(patient.hasTempPassword()));
            values.put(context.getString(R.string.total_body_2), String.valueOf(patient.isTotalBodyTwo()));
            values.put(context.getString(R.string.is_invited), String.valueOf(patient.isInvited()));
            values.put(context.getString(R.string.is_user_active), String.valueOf(patient.isUserActive()));
            values.put(context.getString(R.string.last_date_checked_patient), patient.getLastCheckedDate());
            // Index 0 holds the insurance card, 1 the secondary card and 2 the government photo
            // ID. The list needs at least three entries or get throws, and the outer catch then
            // ends the save with false.
            ArrayList<ImagePair> images = patient.getDocuments();
            if (images.get(0) != null) {
                values.put(context.getString(R.string.insurance_card_front), images.get(0).getPrimaryImage());
                values.put(context.getString(R.string.insurance_card_back), images.get(0).getSecondaryImage());
            }
            if (images.get(1) != null) {
                values.put(context.getString(R.string.secondary_card_front), images.get(1).getPrimaryImage());
                values.put(context.getString(R.string.secondary_card_back), images.get(1).getSecondaryImage());
            }

            if (images.get(2) != null) {
                values.put(context.getString(R.string.government_photo_id_front), images.get(2).getPrimaryImage());
            }

            // Permissions are stored in PermissionDatabase before the patient row is written, and
            // only when the patient's permission value is above PermissionDatabase.failureCode.
            if (patient.getPermission() > PermissionDatabase.failureCode) {
                PermissionDatabase permissions = PermissionDatabase.getInstance(context);
                permissions.addPermission(patient, SyncedRecord.EntityType.PATIENT);
            }

            // last_date is written only when it is set and is not equal to
            // DateFormatter.isoTimestamp(1). Otherwise an update keeps the stored value, and an
            // insert leaves the column unset.
            if (patient.getLastDate() != null && !patient.getLastDate().equals(DateFormatter.isoTimestamp(1))) {
                values.put(context.getString(R.string.last_date), patient.getLastDate());
            }

            values.put(context.getString(R.string.allergies), patient.getDrugAllergyItemsString());
            values.put(context.getString(R.string.medications), patient.getCurrentMedicationString());
            values.put(context.getString(R.string.pharmacy), patient.getPharmacyString());
            // A blank communication preference is not written, so an update keeps the stored
            // preference instead of clearing it.
            if (!StringUtils.isBlank(patient.getCommunicationPreference()))
                values.put(context.getString(R.string.communication_preference), patient.getCommunicationPreference());

            GroupBenefit group = patient.getGroup();
            // Group columns, including discount and coverage, are written only when the patient
            // has a group. With no group an update leaves the stored group values as they are.
            if (group != null) {
                values.put(context.getString(R.string.group_name), group.getName());
                values.put(context.getString(R.string.group_details), group.getDetails());
                values.put(context.getString(R.string.group_benefit_id), group.getBenefitId());
                values.put(context.getString(R.string.discount_percentage), group.getDiscountPercentage());
                values.put(context.getString(R.string.dermtech_test_coverage), group.getDermtechTestCoverage());
            }
            values.put(context.getString(R.string.secondary_address), patient.getSecondaryAddress());
            values.put(context.getString(R.string.study_id), patient.getStudyId());
            values.put(context.getString(R.string.subject_id), patient.getSubjectId());
            // For sync the uuid is written and `result` is forced to 0, so the code skips the
            // updates and goes straight to the insert below.
            if (isForSync) {
                values.put(context.getString(R.string.uuid), patient.getUuid());
                result = 0;
            } else {
                // The update matches by ssid first. If no row matched and a uuid exists, it tries
                // again by uuid, which covers a row that was stored before its ssid was known.
                result = database.update(context.getString(R.string.table_patient), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
                if (result == 0 && patient.getUuid() != null) {
                    result = database.update(context.getString(R.string.table_patient), values, context.getString(R.string.uuid) + " = ?", new String[]{String.valueOf(patient.getUuid())});
                }
            }

            // Zero rows updated (or the sync path) leads to an insert. The insert's returned row
            // id is not checked, so the method reports true even if the insert did not add a row.
            if (result == 0) {
                database.insert(context.getString(R.string.table_patient), null, values);
                // In the patient role a new row also creates a reminder for that patient.
                if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) Reminder.createReminder(context, patient);
            }


        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while adding a patient in database: " + e.getMessage(), patient.getSsid(), patient.getUuid(), AppLogger.ActionType.create, SyncedRecord.EntityType.DOCTOR);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }
        return result == 0;
    }

    /**
     * When the table holds more rows than the limit_patient_list resource, walks all rows oldest
     * first and removes the ones that may go. Returns the patients it removed, or tried to remove
     * in the pending case. Returns an empty list when the table is under the limit, and any
     * exception ends in the catch with the list built so far.
     */
    public synchronized List<Patient> checkPatientLimit() {
        List<Patient> patients = new ArrayList<>();
        try {
            reopenDatabaseIfClosed();
            int maximum = context.getResources().getInteger(R.integer.limit_patient_list);
            // queryNumEntries counts every row, including rows flagged deleted. No null check
            // comes first, so a missing connection throws here and ends in the catch below.
            long numPatients = DatabaseUtils.queryNumEntries(database, context.getString(R.string.table_patient));
            if (numPatients > maximum) {
                AppLogger.logResult(context, "Total number of patients on device: " + numPatients + " / " + maximum, AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT, -1, "", "none", AppLogger.Severity.information);
                // Rows come back ordered by last checked date, then last_date, then last_modified,
                // all ascending, so the least recently used patients are considered first. Only
                // ssid and uuid are read from each row.
                Cursor cursor = database.query(context.getString(R.string.table_patient), new String[]{context.getString(R.string.ssid), context.getString(R.string.uuid), context.getString(R.string.last_date_checked_patient), "last_date", "last_modified"},
                        null,
                        null,
                        null, null,
                        context.getString(R.string.last_date_checked_patient) + " ASC, "  +
                                context.getString(R.string.last_date) + " ASC, " + context.getString(R.string.last_modified) + " ASC", null);

                List<Patient> eligibleForServerPurge = new ArrayList<>();
                SyncDatabaseHandler store = SyncDatabaseHandler.getInstance(context);
                int clinicId = SessionState.getUserId(context);

                if (cursor.moveToFirst()) {
                    do {
                        Patient patient = new Patient();
                        patient.setSsid(cursor.getInt(0));
                        patient.setUuid(cursor.getString(1));
                        // Patients whose permission for the current user equals
                        // PermissionDatabase.pendingCount are set aside for the server purge
                        // below. Others are removed right away if diagnoses allow archiving and
                        // their data is synced.
                        if (PermissionDatabase.getInstance(context).getPermission(clinicId, patient) == PermissionDatabase.pendingCount) {
                            eligibleForServerPurge.add(patient);
                        } else if (DiagnosisRepository.getInstance(context).canArchivePatient(patient) && store.isPatientDataSynced(context, patient)) {
                            // removePatient is synchronized on the same handler, so calling it
                            // from this synchronized method on the same thread re-enters the lock
                            // without waiting.
                            removePatient(patient);
                            patients.add(patient);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                int limit = context.getResources().getInteger(R.integer.limit_patient_list_server);
                // Only the oldest pending patients beyond limit_patient_list_server are purged.
                // For example, 7 pending and a limit of 5 checks the first 2 in cursor order.
                // Unsynced ones among those are skipped and not replaced by later ones.
                if (eligibleForServerPurge.size() > limit) {
                    for (int i = 0; i < eligibleForServerPurge.size() - limit; i++) {
                        Patient patient = eligibleForServerPurge.get(i);
                        if (store.isPatientDataSynced(context, patient)) {
                            // The patient is added to the returned list before removal, and
                            // removePatient's result is not checked.
                            patients.add(patient);
                            removePatient(patient);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception at checkPatientLimit: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }

        return patients;
    }

    /**
     * Updates the existing row by ssid and never inserts. Returns the number of rows changed, or 0
     * when there is no connection or the update fails twice.
     */
    public synchronized int updatePatient(Patient patient) {
        int result = 0;

        try {
            reopenDatabaseIfClosed();

            if (database == null || !database.isOpen()) {
                return 0;
            }

            // A patient flagged deleted gets the same role-dependent cleanup removePatient runs,
            // yet the row itself is only updated here.
            if (patient.isDeleted()) syncPatient(patient);
            ContentValues values = new ContentValues();
            StringUtils.putRecordValues(context, values, patient);
            values.put(context.getString(R.string.health_no), patient.getHealthNo());
            values.put(context.getString(R.string.ethnicity), patient.getEthnicity());
            values.put(context.getString(R.string.skin_type), patient.getSkinType());
            values.put(context.getString(R.string.cancer_history), patient.getCancerHistory());
            values.put(context.getString(R.string.family_cancer_history), patient.getFamilyCancerHistory());

            // A null last date leaves the stored value unchanged.
            if (patient.getLastDate() != null)
                values.put(context.getString(R.string.last_date), patient.getLastDate());
            values.put(context.getString(R.string.ethnicity_other), patient.getEthnicityOther());
            values.put(context.getString(R.string.consent_signature_url), patient.getConsentSignatureUrl());

            if (patient.hasConsentSignature()) {
                values.put(context.getString(R.string.consent_signature), patient.getConsentSignature());
            }

            values.put(context.getString(R.string.total_body), String.valueOf(patient.isTotalBody()));
            values.put(context.getString(R.string.last_date_fbi), patient.getLastDateFbi());
            values.put(context.getString(R.string.non_melanoma_cancer_history), patient.getNonMelanomaCancerHistory());
            values.put(context.getString(R.string.last_visited_date), patient.getLastVisitedDate());
            values.put(context.getString(R.string.has_temp_pw), String.valueOf(patient.hasTempPassword()));
            values.put(context.getString(R.string.total_body_2), String.valueOf(patient.isTotalBodyTwo()));
            values.put(context.getString(R.string.is_invited), String.valueOf(patient.isInvited()));
            values.put(context.getString(R.string.is_user_active), String.valueOf(patient.isUserActive()));
            values.put(context.getString(R.string.last_date_checked_patient), patient.getLastCheckedDate());

            ArrayList<ImagePair> images = patient.getDocuments();
            if (images.get(0) != null) {
                values.put(context.getString(R.string.insurance_card_front), images.get(0).getPrimaryImage());
                values.put(context.getString(R.string.insurance_card_back), images.get(0).getSecondaryImage());
            }
            if (images.get(1) != null) {
                values.put(context.getString(R.string.secondary_card_front), images.get(1).getPrimaryImage());
                values.put(context.getString(R.string.secondary_card_back), images.get(1).getSecondaryImage());
            }

            if (images.get(2) != null) {
                values.put(context.getString(R.string.government_photo_id_front), images.get(2).getPrimaryImage());
            }

            // This method writes fewer columns than upsertPatient: allergies, medications,
            // pharmacy, communication preference and the group columns keep their stored values.
            values.put(context.getString(R.string.secondary_address), patient.getSecondaryAddress());

            values.put(context.getString(R.string.study_id), patient.getStudyId());
            values.put(context.getString(R.string.subject_id), patient.getSubjectId());

            // If the first update throws, the connection is reopened when closed and the same
            // update runs once more. A second failure goes to the outer catch, and the method
            // returns 0.
            try {
                result = database.update(context.getString(R.string.table_patient), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
            } catch (Exception e) {
                reopenDatabaseIfClosed();
                result = database.update(context.getString(R.string.table_patient), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while editing a patient in database: " + e.getMessage(), patient.getSsid(), patient.getUuid(), AppLogger.ActionType.update, SyncedRecord.EntityType.DOCTOR);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }
        return result;
    }

    /**
     * Looks up by ssid through getPatientByColumn, so the role-dependent permission rules apply.
     */
    public Patient getPatientBySsid(int ssid) {
        return getPatientByColumn(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Resolves a patient to its stored copy by ssid, or by uuid when the ssid lookup is skipped or
     * finds nothing. Returns the argument itself when neither finds a row. An ssid of 0 skips the
     * ssid lookup.
     */
    public Patient findExistingPatient(Patient patient) {
        if (patient == null) return null;

        Patient found = patient.getSsid() != 0 ? getPatientByColumn(context.getString(R.string.ssid), String.valueOf(patient.getSsid())) : null;
        if (found == null && patient.getUuid() != null) {
            found = getPatientByColumn(context.getString(R.string.uuid), patient.getUuid());
        }
        return found != null ? found : patient;
    }

    /**
     * Returns the first non-deleted row where `column` equals `value`, or null. The patient role
     * queries only the patient table. Other roles also require a permission row for the signed-in
     * user. `column` goes into the SQL text, so it must be a patient column name.
     */
    public synchronized Patient getPatientByColumn(String column, String value) {
        Patient patient = null;
        reopenDatabaseIfClosed();

        if (database != null && database.isOpen()) {
            try {
                // In the patient role the device holds that patient's own rows, so no permission
                // join is used. Deleted rows are filtered by the text "false".
                if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                    String where = column + " = ? AND " + context.getString(R.string.is_deleted) + " = ?";
                    String[] args = new String[]{value, String.valueOf(false)};
                    Cursor cursor = database.query(context.getString(R.string.table_patient), null, where, args, null, null, null, String.valueOf(1));
                    if (cursor.moveToFirst()) {
                        patient = readPatient(cursor);
                    }
                    cursor.close();
                } else {
                    // Attaches the permissions database file under the alias database_permissions,
                    // so one query can join both files. This has to be undone by the DETACH below,
                    // or the next ATTACH under the same alias fails.
                    String path = context.getDatabasePath(context.getString(R.string.database)).toString();
                    database.rawExecSQL("ATTACH DATABASE '" + path + "' AS database_permissions KEY \"\"");

                    try {
                        // SELECT * lists the patient table first, so its columns keep the
                        // positions readPatient expects, and the permission columns follow. A row
                        // matches a permission by ssid or by sync uuid, for the PATIENT type, the
                        // current user, and a permission value of 0 or more.
                        String query = "SELECT * FROM " + context.getString(R.string.table_patient) + " patient, database_permissions.table_permissions permission" +
                                " \t WHERE patient." + context.getString(R.string.is_deleted) + " = ? AND patient."
                                + column + " = ? AND ( patient." + context.getString(R.string.ssid) + " = permission.object_id  OR patient.sync_uuid = permission.sync_uuid) "
                                + "AND permission.type = ? AND permission.doctor_id=? AND permission.permission >= 0 LIMIT 1";
                        String[] args = new String[]{String.valueOf(false), value, SyncedRecord.EntityType.PATIENT.name(), String.valueOf(SessionState.getUserId(context))};
                        Cursor cursor = database.rawQuery(query, args);
                        if (cursor.moveToFirst()) {
                            patient = readPatient(cursor);
                            // The permission column is read by name, because its position depends
                            // on how many patient columns come before it.
                            patient.setPermission(cursor.getInt(cursor.getColumnIndexOrThrow(context.getString(R.string.permission))));
                        }
                        cursor.close();
                    } catch (Exception e) {
                        AppLogger.logWarning(context, e, getClass(), "caught exception while setting patient permissions in database using column " + column + " and value " + value + " : " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
                        // An "already in use" error for the attached alias is only logged. Any
                        // other failure also records the patient date.
                        if (!e.getMessage().equals("database database_permissions is already in use")) {
                            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
                        }
                    }

                    // Runs after the inner try whether or not the query failed, so the alias is
                    // freed. If the ATTACH itself threw, control skips this and goes to the outer
                    // catch.
                    database.rawExecSQL("DETACH database_permissions");
                }
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "caught exception while getting patient from database using column " + column + " and value " + value + ". exception message: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
                DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
            }
        }

        // A miss is logged only in the patient role.
        if (patient == null && LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            AppLogger.logInfo(context, "getPatient where " + column + " is " + value + " returned null");
        }

        return patient;
    }

    /**
     * Rebuilds a Patient from one cursor row purely by column position. Each read moves `i`
     * forward by one, so this sequence must match the column order in onCreate and onUpgrade
     * exactly.
     */
    private Patient readPatient(Cursor cursor) {
        Patient patient = new Patient();
        // the shared record columns come first; returns the index of the next column
        int i = StringUtils.readRecordFromCursor(patient, cursor);
        patient.setHealthNo(cursor.getString(i++));
        patient.setEthnicity(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setSkinType(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setCancerHistory(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setFamilyCancerHistory(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setLastDate(cursor.getString(i++));
        patient.setEthnicityOther(cursor.getString(i++));
        patient.setConsentSignatureUrl(cursor.getString(i++));
        patient.setConsentSignature(StringUtils.getBlobOrEmpty(cursor, i++));
        // Boolean columns are stored as text and are true only when the text is exactly "true".
        patient.setTotalBody(cursor.getString(i++).equals("true"));
        patient.setLastDateFbi(cursor.getString(i++));
        patient.setUuid(cursor.getString(i++));
        patient.setNonMelanomaCancerHistory(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setLastVisitedDate(cursor.getString(i++));
        patient.setHasTempPassword(cursor.getString(i++).equals("true"));
        patient.setTotalBodyTwo(cursor.getString(i++).equals("true"));
        patient.setInvited(cursor.getString(i++).equals("true"));
        patient.setUserActive(cursor.getString(i++).equals("true"));
        patient.setLastCheckedDate(cursor.getString(i++));
        // Each card is two consecutive blob columns, front then back. Java evaluates the array
        // elements left to right, so the first i++ reads the front.
        ImagePair insuranceCard = new ImagePair(new byte[][]{StringUtils.getBlobOrEmpty(cursor, i++), StringUtils.getBlobOrEmpty(cursor, i++)});
        ImagePair secondaryCard = new ImagePair(new byte[][]{StringUtils.getBlobOrEmpty(cursor, i++), StringUtils.getBlobOrEmpty(cursor, i++)});
        patient.setInsuranceCard(insuranceCard);
        patient.setSecondaryCard(secondaryCard);

        patient.setMobilePhone(cursor.getString(i++));
        patient.setDrugAllergyItemsString(cursor.getString(i++));
        patient.setCurrentMedicationString(cursor.getString(i++));
        patient.setPharmacyString(cursor.getString(i++));
        patient.setHasValidPassword(cursor.getString(i++).equals("true"));
        patient.setCommunicationPreference(cursor.getString(i++));

        // The government ID has only a front column, so the second image slot is null.
        ImagePair govImage = new ImagePair(new byte[][]{StringUtils.getBlobOrEmpty(cursor, i++), null});
        patient.setGovernmentPhotoId(govImage);
        // Group fields go into locals because secondary_address sits between discount and test
        // coverage in the column order, and createGroup needs all of them together.
        String groupName = cursor.getString(i++);
        String groupDetails = cursor.getString(i++);
        String benefitId = cursor.getString(i++);
        int discountPercentage = StringUtils.parseIntOrDefault(cursor.getString(i++));
        patient.setSecondaryAddress(cursor.getString(i++));
        // The last argument reads the coverage column that follows secondary_address.
        patient.createGroup(groupName, groupDetails, benefitId, discountPercentage, StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setStudyId(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        patient.setSubjectId(StringUtils.parseIntOrDefault(cursor.getString(i++)));
        return patient;
    }

    /**
     * For the pending and success codes, lists patients with that permission value for the
     * selected clinic's account. Any other value lists every patient with permission 0 or more.
     * The numbers are concatenated into the condition, not bound.
     */
    public List<Patient> getPatientsByPermission(int permission) {
        if (permission == PermissionDatabase.pendingCount) {
            return queryPatientList("(permission.permission == " + PermissionDatabase.pendingCount + " AND (permission.account_id == " + ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context)) + "))");
        } else if (permission == PermissionDatabase.successCode) {
            return queryPatientList("(permission.permission == " + PermissionDatabase.successCode + " AND (permission.account_id == " + ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context)) + "))");
        }

        return queryPatientList("permission.permission >= 0");
    }

    /**
     * Lists non-deleted patients joined to the signed-in user's permission rows, newest
     * last_modified first. `where` is inserted into the SQL as written and may refer to the alias
     * `permission`. Failures are logged and return whatever was collected before them.
     */
    public synchronized List<Patient> queryPatientList(String where) {
        List<Patient> patients = new ArrayList<>();
        try {
            PermissionDatabase localPermissions = PermissionDatabase.getInstance(context);
            // A readable handle on the permissions database is opened first and closed on every
            // path through this method.
            SQLiteClosable permissionDb = localPermissions.getReadableDatabase();
            reopenDatabaseIfClosed();
            if (database == null || !database.isOpen()) {
                permissionDb.close();
                return patients;
            }
            try {
                String path = context.getDatabasePath(context.getString(R.string.database)).toString();
                database.rawExecSQL("ATTACH DATABASE '" + path + "' AS database_permissions KEY \"\"");

                try {
                    String query = "SELECT * FROM " + context.getString(R.string.table_patient) + " patient, database_permissions.table_permissions permission" +
                            " \t WHERE patient." + context.getString(R.string.is_deleted) + " = ? AND ( patient." + context.getString(R.string.ssid) + " = permission.object_id  OR patient.sync_uuid = permission.sync_uuid) "
                            + "AND permission.type = ? AND permission.doctor_id=? AND " + where + " ORDER BY " + context.getString(R.string.last_modified) + " DESC";
                    String[] args = new String[]{String.valueOf(false), SyncedRecord.EntityType.PATIENT.name(), String.valueOf(SessionState.getUserId(context))};
                    Cursor cursor = database.rawQuery(query, args);
                    Patient patient;
                    if (cursor.moveToFirst()) {
                        do {
                            patient = readPatient(cursor);
                            patient.setPermission(cursor.getInt(cursor.getColumnIndexOrThrow(context.getString(R.string.permission))));
                            // For a patient with no card URLs but a non-empty profile picture URL,
                            // the picture is saved asynchronously. The last argument is true only
                            // for the final row of the cursor.
                            if ((patient.getCardUrls() == null || patient.getCardUrls().length == 0) && (patient.getProfilePictureUrl() != null && patient.getProfilePictureUrl().length() > 0)) {
                                StringUtils.saveProfileImageAsync(context, this, patient, cursor.getPosition() == cursor.getCount() - 1);
                            }
                            patients.add(patient);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    AppLogger.logWarning(context, e, getClass(), "caught exception while getting patient list: " + e.getMessage(), SessionState.getUser(context).getSsid(), SessionState.getUser(context).getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR);
                    DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
                }
                // Detaches after the inner try so later calls can attach the alias again. A failed
                // ATTACH skips this and goes to the next catch.
                database.rawExecSQL("DETACH database_permissions");
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "caught exception while getting patient list: " + e.getMessage(), SessionState.getUser(context).getSsid(), SessionState.getUser(context).getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR);
                DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
            }
            // The permissions handle is closed whether or not the query succeeded.
            permissionDb.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception while getting database in getPatientList: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }

        return patients;
    }

    /**
     * Splits the ssids of non-deleted patients into lists of at most 10, in cursor order. Rows
     * whose ssid parses to 0 or less are skipped.
     */
    public synchronized List<List<Integer>> getPatientIdBatches() {
        List<List<Integer>> batches = new ArrayList<>();

        try {
            reopenDatabaseIfClosed();

            if (database != null && database.isOpen()) {
                int numBatchItems = 10;
                Cursor cursor = database.query(context.getString(R.string.table_patient), new String[]{context.getString(R.string.ssid)},
                        context.getString(R.string.is_deleted) + "=?", new String[]{String.valueOf(false)}, null, null, null, null);

                // The first batch is added before any row is read, so with no patients the result
                // is one empty list, not an empty outer list.
                batches.add(new ArrayList<Integer>());

                if (cursor.moveToFirst()) {
                    do {
                        int ssid = StringUtils.parseIntOrDefault(cursor.getString(0));
                        if (ssid > 0) {
                            // A new batch starts only when the last one already holds 10. For
                            // example, 23 ssids give batches of 10, 10 and 3.
                            if (batches.get(batches.size() - 1).size() < numBatchItems) {
                                batches.get(batches.size() - 1).add(ssid);
                            } else {
                                List<Integer> batch = new ArrayList<>();
                                batch.add(ssid);
                                batches.add(batch);
                            }
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "caught exception at getPatientListForPermissionsMigration: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
            DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
        }
        // Full batches are counted at 10 each, plus the size of the last one: for 10, 10, 3 that
        // is 2×10 + 3 = 23. If an exception came before the first batch was added, the list is
        // empty and the logged total is -10. The 10 here must match numBatchItems.
        int total = (batches.size() - 1) * 10;
        if (total >= 0) {
            total += batches.get(batches.size() - 1).size();
        }
        AppLogger.logResult(context, "Total patients for migration in PatientDatbaseHandler: " + total, AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
        return batches;
    }

    /**
     * Removes one patient after checks. Returns an empty string on success, or the message for the
     * first failed check: data not synced, a pending referral, or a failed removal.
     */
    public String tryArchivePatient(Patient patient) {
        SyncDatabaseHandler store = SyncDatabaseHandler.getInstance(context);
        if (!store.isPatientDataSynced(context, patient)) {
            AppLogger.logResult(context, context.getString(R.string.error_archive), AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, patient.getSsid(), patient.getUuid(), "failure", AppLogger.Severity.information);
            return context.getString(R.string.error_archive);
        }
        NewsDatabaseHelper newsDb = new NewsDatabaseHelper(context);
        if (newsDb.hasPendingReferral(patient)) {
            AppLogger.logResult(context, context.getString(R.string.error_archive_referral), AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, patient.getSsid(), patient.getUuid(), "failure", AppLogger.Severity.information);
            return context.getString(R.string.error_archive_referral);
        }
        if (!removePatient(patient)) {
            return context.getString(R.string.error_archive);
        }
        return "";
    }

    /**
     * Removes patients whose five activity dates are all before a cutoff six months back, whose
     * diagnoses allow archiving, and whose data is synced. Pending-permission patients go to a
     * separate server purge, which is capped by limit_patient_list_server. Any exception is only
     * logged.
     */
    private synchronized void archivePatientList() {
        try {
            AppLogger.logResult(context, "in PatientDatabaseHandler archiving patients.", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
            DateFormat sdf = DateFormatter.createIsoFormat();
            // The cutoff text is formatted in UTC so it compares as text with the stored ISO
            // timestamps.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            int numRemoved = 0;
            // This subtracts the current hour, minute and second from local time, giving the start
            // of the current local day, and then goes back six months. Milliseconds are kept. The
            // result is formatted in UTC, so at 15:30:20 in UTC+2 the cutoff text is 22:00:00 UTC
            // of the previous day, six months earlier.
            Calendar c = Calendar.getInstance();
            //clear hours, minutes and seconds
            int hours = c.get(Calendar.HOUR_OF_DAY);
            // Each field is read after the previous subtraction, so the minute and second values
            // come from the adjusted calendar.
            c.add(Calendar.HOUR_OF_DAY, -hours);
            int minutes = c.get(Calendar.MINUTE);
            c.add(Calendar.MINUTE, -minutes);
            int seconds = c.get(Calendar.SECOND);
            c.add(Calendar.SECOND, -seconds);
            c.add(Calendar.MONTH, -6);

            String date6MonthsAgo = sdf.format(new Date(c.getTimeInMillis()));

            reopenDatabaseIfClosed();

            if (database != null && database.isOpen()) {
                // Full rows are read because the date checks need every date field, in ascending
                // last-checked order.
                Cursor cursor = database.query(context.getString(R.string.table_patient), null,
                        context.getString(R.string.is_deleted) + "=?", new String[]{String.valueOf(false)}, null, null, context.getString(R.string.last_date_checked_patient) + " ASC", null);

                List<Patient> eligibleForServerPurge = new ArrayList<>();
                SyncDatabaseHandler store = SyncDatabaseHandler.getInstance(context);
                int clinicId = SessionState.getUserId(context);
                if (cursor.moveToFirst()) {
                    do {
                        Patient patient = readPatient(cursor);
                        // Pending-permission patients are set aside without date checks here. In a
                        // do-while, continue goes to the moveToNext condition, so the cursor still
                        // advances.
                        if (PermissionDatabase.getInstance(context).getPermission(clinicId, patient) == PermissionDatabase.pendingCount) {
                            eligibleForServerPurge.add(patient);
                            continue;
                        }
                        // A patient is kept when any one date is on or after the cutoff, including
                        // the latest image date from the image store, or when diagnoses block
                        // archiving, or when its data is not synced.
                        if (DateFormatter.isOnOrAfter(patient.getLastModified(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastVisitedDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastCheckedDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(ImageRepository.getInstance(context).getLastImageDateForPatient(patient), date6MonthsAgo) ||
                                !DiagnosisRepository.getInstance(context).canArchivePatient(patient) || !store.isPatientDataSynced(context, patient)) {
                            continue;
                        }

                        removePatient(patient);
                        numRemoved++;
                    } while (cursor.moveToNext());
                }
                cursor.close();

                int limit = context.getResources().getInteger(R.integer.limit_patient_list_server);
                // Only the oldest pending patients beyond the server limit are considered, in
                // cursor order. These get the same date and sync checks but no diagnosis check.
                if (eligibleForServerPurge.size() > limit) {
                    for (int i = 0; i < eligibleForServerPurge.size() - limit; i++) {
                        Patient patient = eligibleForServerPurge.get(i);
                        if (DateFormatter.isOnOrAfter(patient.getLastModified(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastVisitedDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(patient.getLastCheckedDate(), date6MonthsAgo) ||
                                DateFormatter.isOnOrAfter(ImageRepository.getInstance(context).getLastImageDateForPatient(patient), date6MonthsAgo) ||
                                !store.isPatientDataSynced(context, patient)) {
                            continue;
                        }
                        removePatient(patient);
                        numRemoved++;
                    }
                }
            }

            // Only a run that removed someone sets the toast flag in private shared preferences,
            // logs the count and stamps key_last_date_archive.
            if (numRemoved > 0) {
                SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.shared_preferences), 0);
                settings.edit().putBoolean(context.getString(R.string.key_show_patient_list_toast), true).apply();

                AppLogger.logResult(context, "Archived patients: " + numRemoved, AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "success", AppLogger.Severity.information);
                DateFormatter.storeCurrentDate(context, R.string.key_last_date_archive);
            }
        } catch (Exception e) {
            // Unlike most catch blocks in this class, this one does not record the patient date.
            AppLogger.logWarning(context, e, getClass(), "caught exception while running archivePatientList in PatientDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * An inner, non-static class, so it uses the enclosing handler's connection and context. The
     * archive runs off the main thread and the handler is closed afterwards.
     */
    class ArchivePatientListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is always true. Failures are handled inside archivePatientList.
            archivePatientList();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "caught exception while trying to close db at onPostExecute in ArchivePatientListTask: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
                DateFormatter.storePatientDate(context, DateFormatter.isoTimestamp(1));
            }
        }
    }

    /**
     * After the clinic changes, drops the patient rows of the old clinic and resets the last
     * dates, so the next sync loads the patients of the selected clinic in full.
     */
    class GroupRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Deletes every row, including rows flagged deleted, then resets the last dates. Returns
         * false when there is no connection or the delete fails.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                reopenDatabaseIfClosed();

                if (database == null || !database.isOpen()) {
                    return false;
                }

                // A null where clause deletes all rows, and the returned count is logged.
                int numRemoved = database.delete(context.getString(R.string.table_patient), null, null);
                DateFormatter.resetLastDates(context);
                AppLogger.logResult(context, "Patients removed for clinic refresh: " + numRemoved, AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT, -1, "", "success", AppLogger.Severity.information);
                return true;
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "caught exception in GroupRefreshTask: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes whether or not the refresh succeeded. As elsewhere, this does nothing in the
            // patient role.
            close();
        }
    }

    /**
     * Reopens the connection through the helper only when it is missing or closed and an
     * encryption key exists. The helper runs onCreate or onUpgrade as needed. Failures go to the
     * shared error handler and may leave `database` null or closed, so every caller checks again
     * afterwards.
     */
    private synchronized void reopenDatabaseIfClosed() {
        try {
            String password = StringUtils.getEncryptionKey(context);
            if ((database == null || !database.isOpen()) && password != null) {
                // This path takes a connection from the helper in every role and does not read
                // LoginActivity's shared connection.
                database = getWritableDatabase();
            }
        } catch (Exception e) {
            StringUtils.handleDatabaseException(context, e, this);
        }
    }
}
