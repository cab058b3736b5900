/*
 * Stores doctor profiles in an encrypted SQLite database and reads them back. It also creates and
 * upgrades the template, profile and clinic tables in the same file. The constructor opens the
 * database with the app's encryption key; for the doctor role it reuses the handle held by
 * LoginActivity. Most query and update methods follow the same cycle: call ensureOpen, run the
 * statement, then close the database. The next call then reopens it through ensureOpen. Rows are
 * saved with an update-then-insert upsert, and stored booleans are the strings "true" and "false".
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDatabase extends SQLiteOpenHelper {

    /**
     * Holds the handle shared by all methods. Most operations close it when they finish, so
     * callers must go through ensureOpen or getOpenDatabase, not use it directly. For the doctor
     * role it can be the same object LoginActivity holds.
     */
    protected SQLiteDatabase database;
    /**
     * Application context, kept so that every table and column name can be read from string
     * resources long after construction.
     */
    protected Context appContext;
    /**
     * Set while getDoctorList retries after an IllegalStateException, so the retry happens at most
     * once per call. The finally block clears it again.
     */
    private boolean retryingDoctorList;

    /** Creates a new database for storing doctoruser info.
     */

    public DoctorDatabase(Context context) {
        // Version 16 must match the highest case in onUpgrade. Raising it without a matching case
        // leaves the schema unchanged for existing installs.
        super(context, context.getString(R.string.database_doctor), null, 16);
        this.appContext = context.getApplicationContext();
        String dbKey = StringUtils.getEncryptionKey(context);
        // if we have password and no db loaded currently...
        if (dbKey != null &&  database == null) {
            try {
                // The SQLCipher native library has to be loaded before any database call on this
                // helper can open an encrypted file.
                System.loadLibrary("sqlcipher");
                // doctors share one open database through LoginActivity, other roles open their own
                if (LoginActivity.getUserRole() != UserProfile.UserRole.DOCTOR) {
                    database = getWritableDatabase();
                }
                else if (LoginActivity.getDatabase() != null){
                    database = LoginActivity.getDatabase();
                }
                else {
                    database = getWritableDatabase();
                    LoginActivity.setDatabase(database);
                }
            }
            catch (Exception e) {
                // on any failure, open the database file directly
                try{
                    AppLogger.logException(context, e, this.getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.read, "", "");
                    // Uses the key directly with the full file path under the app's database
                    // directory, bypassing the helper. onCreate and onUpgrade are not run on this
                    // path.
                    database = SQLiteDatabase.openOrCreateDatabase(
                            // passing a full file path here (created under data directory)
                            context.getDatabasePath(this.getDatabaseName()).getPath(), dbKey, null, null);
                }catch (Exception ex){
                    // If the direct open also fails, the error is handed to StringUtils; database
                    // may remain null here, which later methods check for.
                    StringUtils.handleDatabaseException(context, ex, this);
                }
            }
        }
    }

    /**
     * Removes the doctor database file and resets the stored last dates. For a doctor session, it
     * also closes the shared LoginActivity handle and sets it to null. The next DoctorDatabase
     * constructed for a doctor will then open a fresh handle and publish it again.
     */
    public static void deleteDoctorDatabase(Context context) {
        context.deleteDatabase(context.getString(R.string.database_doctor));
        DateFormatter.resetLastDates(context);
        if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR && LoginActivity.getDatabase() != null) {
            // for doctors the shared LoginActivity database is this one, so close and release it
            LoginActivity.getDatabase().close();
            LoginActivity.setDatabase(null);
        }
    }

    /** Add a record for this user if there isn't one.
     */
    public synchronized boolean saveDoctor(Doctor doctor) {
        // Passing -1 selects the branch that matches on ssid alone and writes no account columns.
        return upsertDoctor(doctor, -1);
    }

    /**
     * Updates the doctor row first and inserts only when the update touched zero rows. It returns
     * true when that insert path was taken and false when an existing row was updated or the
     * database was unavailable. With accountId <= 0 the row is matched by ssid only. With a
     * positive accountId the match also requires account_id, and account_id and accountuser_id are
     * written. Example: ssid 42 and accountId 7 update where ssid=42 and account_id=7; if none
     * exists, a row with account_id 7 is inserted.
     */
    public synchronized boolean upsertDoctor(Doctor doctor, int accountId)  {
        int i = -1;

        ensureOpen();
        if (database != null && database.isOpen()) {
            try {
                ContentValues values = new ContentValues();
                // first save what is common to all roles
                StringUtils.putRecordValues(appContext, values, doctor);
                // then put values specific to doctor
                values.put(appContext.getString(R.string.license_id), doctor.getLicenseId());
                values.put(appContext.getString(R.string.billing_no), doctor.getBillingNo());
                values.put(appContext.getString(R.string.specialty), doctor.getSpecialty());
                values.put(appContext.getString(R.string.consent_signature_url), doctor.getConsentSignatureUrl());
                // Booleans are stored as the text "true" or "false", matching the equals("true")
                // checks in queryDoctor.
                values.put(appContext.getString(R.string.total_body), String.valueOf(doctor.isTotalBody()));
                values.put(appContext.getString(R.string.total_patients), doctor.getTotalPatients());
                values.put(appContext.getString(R.string.policy), doctor.getPolicy());
                values.put(appContext.getString(R.string.is_skin_cancer), String.valueOf(doctor.isSkinCancer()));
                values.put(appContext.getString(R.string.is_hair), String.valueOf(doctor.isHair()));
                values.put(appContext.getString(R.string.is_general_dermatology), String.valueOf(doctor.isGeneralDermatology()));
                values.put(appContext.getString(R.string.has_temp_pw), String.valueOf(doctor.hasTempPassword()));
                // The signature blob is written only when present, so an update without one keeps
                // whatever signature is already stored.
                if (doctor.hasConsentSignature()) {
                    values.put(appContext.getString(R.string.consent_signature), doctor.getConsentSignature());
                }
                // Zero or negative account ids mean no account scoping, so a doctor row under any
                // account with this ssid is updated.
                if (accountId <= 0) {
                    i = database.update(appContext.getString(R.string.table_doctor), values, appContext.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(doctor.getSsid())});
                }
                else {
                    values.put(appContext.getString(R.string.accountuser_id), doctor.getAccountUserId());
                    values.put(appContext.getString(R.string.account_id), accountId);
                    i = database.update(appContext.getString(R.string.table_doctor), values, appContext.getString(R.string.ssid) + " = ? AND " + appContext.getString(R.string.account_id) + " = ?", new String[]{String.valueOf(doctor.getSsid()), String.valueOf(accountId)});
                }
                // if update didn't touch any records because user wasn't there before, now call insert
                if (i == 0) {
                    try {
                        database.insert(appContext.getString(R.string.table_doctor), null, values);
                    }catch (Exception e){
                        // If the insert throws (for example because the handle was closed), the
                        // database is reopened and the insert is tried once more. A second failure
                        // propagates to the outer catch and is only logged.
                        ensureOpen();
                        database.insert(appContext.getString(R.string.table_doctor), null, values);
                    }

                }
                // Closed after the write; the next caller reopens through ensureOpen.
                database.close();
            }
            catch (Exception e) {
                AppLogger.logInfo(appContext, e.getMessage());
            }
            // i stays -1 if an exception was thrown before the update, so that case returns false.
            return i == 0;
        }
        return false;
    }

    /**
     * For subclasses and helpers that need a raw handle; the result can still be null or closed if
     * opening failed, and the caller is responsible for closing it.
     */
    protected SQLiteDatabase getOpenDatabase() {
        ensureOpen();
        return database;
    }

    public synchronized Doctor getDoctor(int id) {
        // -1 means the lookup is by ssid only, returning the first matching row across all
        // accounts.
        return queryDoctor(id, -1);
    }

    /**
     * Returns null when no row matches or the database could not be opened. A positive accountId
     * restricts the match to that account. Otherwise the first row with the ssid is used.
     */
    public synchronized Doctor queryDoctor(int id, int accountId) {
        Doctor doctor = null;

        ensureOpen();
        if (database != null) {
            Cursor cursor;
            if (accountId > 0) {
                cursor = database.query(appContext.getString(R.string.table_doctor),
                        null, appContext.getString(R.string.ssid) + " = ? AND " + appContext.getString(R.string.account_id) + " = ?",
                        new String[] {
                                String.valueOf(id), String.valueOf(accountId)
                        }, null, null, null, null);
            }
            else {
                // query table, all columns, with column ssid matching this SSID
                cursor = database.query(
                        appContext.getString(R.string.table_doctor),// table
                        null,
                        appContext.getString(R.string.ssid) + " = ?", // selection
                        new String[] { String.valueOf(id) },
                        null, null, null, null);
            }

            // Only the first row is read, even if the ssid appears under several accounts.
            if (cursor.moveToFirst()) {
                doctor = new Doctor();
                // Reads the columns common to all user types in table order and returns the index
                // of the first doctor-specific column. Everything below reads by position, so it
                // depends on that order.
                int i = StringUtils.readRecordFromCursor((UserProfile) doctor, cursor);
                //then read doctor specific stuff in the end
                doctor.setLicenseId(cursor.getString(i++));
                doctor.setBillingNo(cursor.getString(i++));
                doctor.setSpecialty(cursor.getString(i++));
                doctor.setConsentSignatureUrl(cursor.getString(i++));
                doctor.setTotalBody(cursor.getString(i++).equals("true"));
                doctor.setTotalPatients(StringUtils.parseIntOrDefault(cursor.getString(i++)));
                doctor.setPolicy(cursor.getString(i++));
                doctor.setSkinCancer(cursor.getString(i++).equals("true"));
                doctor.setHair(cursor.getString(i++).equals("true"));
                doctor.setGeneralDermatology(cursor.getString(i++).equals("true"));
                doctor.setHasTempPassword(cursor.getString(i++).equals("true"));
                doctor.setTotalBodyTwo(StringUtils.getStringOrEmpty(cursor, i++).equals("true"));
                // selected_clinic_id is an INTEGER column, so it is read with getInt rather than
                // parsed from text.
                doctor.setSelectedClinicId(cursor.getInt(i++));
                doctor.setAlwaysUseSameClinic(StringUtils.getStringOrEmpty(cursor, i++).equals("true"));
                // ACCOUNT ID
                doctor.setAccountId(StringUtils.parseIntOrDefault(cursor.getString(i++)));
                // MOBILE PHONE
                doctor.setMobilePhone(cursor.getString(i++));
                // ACCOUNT USER ID
                doctor.setAccountUserId(StringUtils.parseIntOrDefault(cursor.getString(i++)));
                // CONSENT SIGNATURE
                doctor.setConsentSignature(StringUtils.getBlobOrEmpty(cursor, i));
            }
            // Both the cursor and the database are closed after reading, so the next call reopens
            // via ensureOpen.
            cursor.close();
            database.close();
        }
        return doctor;
    }

    /** Get the given doctor's submission policy
     */
    public synchronized CaseSubmission getPolicy(int doctorId, int accountId) {
        // Returns null if no row matches, the stored policy is null, or its JSON cannot be parsed.
        // Lookup requires both the doctor ssid and the account id.
        CaseSubmission policy = null;
        ensureOpen();
        try {
            if (database != null) {
                // Only the policy column is selected, so it is at index 0 in the cursor.
                Cursor cursor = database.query(
                        appContext.getString(R.string.table_doctor),
                        new String[]{appContext.getString(R.string.policy)},
                        appContext.getString(R.string.ssid) + " = ? AND " + appContext.getString(R.string.account_id) + " = ?",
                        new String[]{String.valueOf(doctorId), String.valueOf(accountId)},
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    // Every matching row is parsed in turn, and each successful parse replaces the
                    // previous one. The result is therefore the last row with valid policy JSON.
                    do {
                        String policyJson = cursor.getString(0);
                        if (policyJson != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(policyJson);
                                policy = CaseSubmission.parsePolicy(appContext, jsonObject, 1);
                            } catch (JSONException e) {
                                // A malformed policy is logged with its raw JSON and skipped; the
                                // loop continues with the next row.
                                AppLogger.logFailure(appContext, e, this.getClass(), "JSONException while creating policy JSON object at getPolicy in DoctorDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER, policyJson, "");
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                database.close();
            }
        }
        catch (Exception e) {
            // Any other failure is logged as a warning and the database is closed before returning
            // whatever policy was parsed so far.
            AppLogger.logWarning(appContext, e, getClass(), "Exception at getPolicy in DoctorDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
            if (database != null) {
                database.close();
            }
        }
        return policy;
    }

    /**
     * Builds the doctor list used for referrals. It selects non-deleted doctors with a positive
     * account_id, excluding the current user. Each doctor is left-joined to the current user's
     * referral rows, where doctor_a is the current user and doctor_b is the listed doctor, and
     * results are sorted by last referral, newest first. Only the values -1 and -2 of specialtyId
     * add rows. -2 returns all such doctors; -1 returns only those already referred under the same
     * account.
     */
    synchronized List<Doctor> getDoctorList(int specialtyId) {
        List<Doctor> doctorList = new ArrayList<>();

        ensureOpen();
        if (database != null) {
            Cursor cursor = null;
            try {
                // build select statement in parts
                String columns = appContext.getString(R.string.ssid) + ", "
                        + appContext.getString(R.string.is_deleted) + ", "
                        + appContext.getString(R.string.email) + ", "
                        + appContext.getString(R.string.first_name) + ", "
                        + appContext.getString(R.string.last_name) + ", "
                        + appContext.getString(R.string.specialty) + ", "
                        + appContext.getString(R.string.city) + ", "
                        + appContext.getString(R.string.province) + ", "
                        + appContext.getString(R.string.profile_picture) + ", "
                        + appContext.getString(R.string.last_modified) + ", "
                        + appContext.getString(R.string.policy) + ", "
                        + appContext.getString(R.string.account_id) + ", "
                        + appContext.getString(R.string.doctor_b_account_id) + ", "
                        + appContext.getString(R.string.accountuser_id);
                // The statement is assembled by hand because it needs a join against a filtered
                // subquery of the referral table.
                String selectClause = "SELECT " + columns + " FROM ";
                String sql = selectClause + appContext.getString(R.string.table_doctor) +
                        " LEFT JOIN (SELECT * FROM " +
                        appContext.getString(R.string.table_doctor_referral) +
                        " WHERE " +
                        appContext.getString(R.string.doctor_a_ssid) +
                        " = ?) ON " +
                        appContext.getString(R.string.doctor_b_ssid) +
                        " = " + appContext.getString(R.string.ssid) +
                        " WHERE " + appContext.getString(R.string.is_deleted) +
                        " = ? AND " + appContext.getString(R.string.ssid) +
                        " != ? AND " + appContext.getString(R.string.account_id) + " > 0";
                // For -1 the SQL already drops doctors that were never referred, before the
                // account check in the loop is applied.
                if (specialtyId == -1) {
                    sql += " AND " + appContext.getString(R.string.last_referred_on) + " IS NOT NULL";
                }
                sql += " ORDER BY " + appContext.getString(R.string.last_referred_on) + " DESC";
                // Bind order follows the placeholders: the current user's id for doctor_a_ssid,
                // the text "false" for is_deleted, then the current user's id again for the ssid
                // exclusion.
                cursor = database.rawQuery(sql,
                        new String[]{
                                String.valueOf(SessionState.getUserId(appContext)),
                                String.valueOf(false),
                                String.valueOf(SessionState.getUserId(appContext))
                        });
                // add each record to list
                if (cursor.moveToFirst()) {
                    do {
                        Doctor user = new Doctor();
                        // SSID in column 0
                        user.setSsid(StringUtils.parseIntOrDefault(cursor.getString(0)));
                        // is_deleted is stored as a string
                        user.setDeleted(cursor.getString(1).equals(String.valueOf(true)));
                        user.setEmail(cursor.getString(2));
                        user.setFirstName(cursor.getString(3));
                        user.setLastName(cursor.getString(4));
                        user.setSpecialty(cursor.getString(5));
                        user.setCity(cursor.getString(6));
                        user.setProvince(cursor.getString(7));
                        user.setProfilePicture(StringUtils.getBlobOrEmpty(cursor, 8));
                        user.setLastModified(cursor.getString(9));
                        user.setPolicy(cursor.getString(10));
                        // ACCOUNT ID
                        user.setAccountId(StringUtils.parseIntOrDefault(cursor.getString(11)));
                        // fetch the profile picture when none is stored
                        if (user.getProfilePicture() == null || user.getProfilePicture().length == 0){
                            StringUtils.saveProfileImageAsync(appContext, this, user, cursor.getPosition() == cursor.getCount() - 1);
                        }
                        // referral table data
                        // account id of doctor B in the referral table
                        int doctorAccountId = StringUtils.parseIntOrDefault(cursor.getString(12));
                        // account user id
                        user.setAccountUserId(StringUtils.parseIntOrDefault(cursor.getString(13)));
                        // skip doctors that have an ssid but no account user id
                        boolean shouldSkipIfNotPartOfClinic = user.getSsid() != 0 && (user.getAccountUserId() == 0);
                        if (specialtyId == -2 && !shouldSkipIfNotPartOfClinic) {
                            doctorList.add(user);
                        } else if (specialtyId == -1 && (doctorAccountId == user.getAccountId() && !shouldSkipIfNotPartOfClinic)) {
                            doctorList.add(user);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                database.close();
            } catch (IllegalStateException e) {
                // The cursor is closed before retrying so the recursive call does not leave it
                // open.
                if (cursor != null) {
                    cursor.close();
                }
                // retry the query once
                if (!retryingDoctorList) {
                    retryingDoctorList = true;
                    try {
                        return getDoctorList(specialtyId);
                    } finally {
                        retryingDoctorList = false;
                    }
                }
                // On the non-retried failure path any partially built list is discarded, so
                // callers get an empty list rather than a partial one.
                doctorList.clear();
                AppLogger.logWarning(appContext, e, this.getClass(), "IllegalStateException at getDoctorList in DoctorDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR);
            }
        }
        return doctorList;
    }

    /** Open writeable database if we don't have one
     */
    protected void ensureOpen() {
        try {
            String passwd = StringUtils.getEncryptionKey(appContext);
            if ((database == null || !database.isOpen()) && passwd != null) {
                database = getWritableDatabase();
            }

        } catch (Exception e) {
            AppLogger.logWarning(appContext, e, this.getClass(), "SQLiteException at open() in DoctorDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Deletes rows with ssid 0 whose account_id equals the given clinicId, then logs whether any
     * row was removed. Doctor rows with a real ssid under that account are kept.
     */
    public synchronized void removeDoctorsForAccount(int clinicId) {

        try {
            ensureOpen();
            if (database != null) {
                boolean result = database.delete(appContext.getString(R.string.table_doctor),
                        String.format("%s = 0 AND %s = ?",
                        appContext.getString(R.string.ssid), appContext.getString(R.string.account_id)),
                        new String[]{String.valueOf(clinicId)}) > 0;
                AppLogger.logInfo(appContext, String.format("Removed clinic id %s: %s", clinicId, result));
            }

        } catch (Exception e){
            AppLogger.logWarning(appContext, e, this.getClass(), "Exception : " + e.getMessage(), -1, "", AppLogger.ActionType.delete, SyncedRecord.EntityType.DOCTOR);
        }
        // The close runs after the try block so it happens whether the delete succeeded or threw.
        if (database != null){
            database.close();
        }

    }

    /**
     * columnRes is a string resource id naming the column to match. Every doctor row whose column
     * equals id is deleted. Returns true if at least one row was removed; false when nothing
     * matched, the database is unavailable, or an error occurred.
     */
    public synchronized boolean deleteByColumn(int id, int columnRes) {
        boolean result = false;
        try {
            ensureOpen();
            if (database == null)
                return false;
            result = database.delete(appContext.getString(R.string.table_doctor), String.format("%s = ?", appContext.getString(columnRes)), new String[]{String.valueOf(id)}) > 0;
            AppLogger.logInfo(appContext, String.format("Removed %s %s: %s", appContext.getString(columnRes), id, result));
        } catch (Exception e){
            AppLogger.logWarning(appContext, e, this.getClass(), "Exception : " + e.getMessage(), -1, "", AppLogger.ActionType.delete, SyncedRecord.EntityType.DOCTOR);

        }
        // Closing sits outside the try so a failed delete still releases the handle.
        if (database != null){
            database.close();
        }
        return result;
    }

    /**
     * Creates the doctor table with the common user columns first, then the doctor columns in the
     * order queryDoctor reads them.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // create TABLE doctor()
        database.execSQL("CREATE TABLE " + appContext.getString(R.string.table_doctor) + "("
                + StringUtils.getCreateTableSql(appContext)
                + appContext.getString(R.string.license_id) + " TEXT,"
                + appContext.getString(R.string.billing_no) + " TEXT,"
                + appContext.getString(R.string.specialty) + " TEXT,"
                + appContext.getString(R.string.consent_signature_url) + " TEXT,"
                + appContext.getString(R.string.total_body) + " TEXT,"
                + appContext.getString(R.string.total_patients) + " INTEGER,"
                + appContext.getString(R.string.policy) + " TEXT,"
                + appContext.getString(R.string.is_skin_cancer) + " TEXT,"
                + appContext.getString(R.string.is_hair) + " TEXT,"
                + appContext.getString(R.string.is_general_dermatology) + " TEXT,"
                + appContext.getString(R.string.has_temp_pw) + " TEXT,"
                + appContext.getString(R.string.total_body_2) + " TEXT,"
                + appContext.getString(R.string.selected_clinic_id) + " INTEGER,"
                + appContext.getString(R.string.always_use_this_clinic) + " TEXT DEFAULT 'false',"
                + appContext.getString(R.string.account_id) + " INTEGER,"
                + appContext.getString(R.string.mobile_phone) + " TEXT,"
                + appContext.getString(R.string.accountuser_id) + " INTEGER,"
                + appContext.getString(R.string.consent_signature) + " BLOB)");
        // The template, profile and clinic tables are created in this same database file.
        database.execSQL(TemplateDatabase.createTableSql(appContext));
        database.execSQL(ProfileTableSql.getCreateTableSql(appContext));

        database.execSQL(ClinicDao.createTableStatement(appContext));
    }

    /**
     * Applies schema changes one version at a time: oldVersion is incremented before the switch,
     * so an upgrade from 12 to 16 runs cases 13, 14, 15 and 16 in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        while (oldVersion < newVersion) {
            // The case number is the version being reached; each case makes that version's
            // changes.
            switch (++oldVersion) {
                case 2:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.consent_signature_url)
                            + " TEXT;");
                    break;
                case 3:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.total_body)
                            + " TEXT DEFAULT 'false';");
                    break;
                case 4:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.total_patients)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 5:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.policy)
                            + " TEXT;");
                    break;
                case 6:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.is_skin_cancer)
                            + " TEXT DEFAULT 'true';");
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.is_hair)
                            + " TEXT DEFAULT 'false';");
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.is_general_dermatology)
                            + " TEXT DEFAULT 'false';");
                    break;
                case 7:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.has_temp_pw)
                            + " TEXT DEFAULT 'false';");
                    break;
                case 8:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.total_body_2)
                            + " TEXT DEFAULT 'false';");
                    break;
                case 9:
                    database.execSQL(TemplateDatabase.createTableSql(appContext));
                case 10:
                    database.execSQL(ProfileTableSql.getCreateTableSql(appContext));
                    break;
                case 11:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.selected_clinic_id)
                            + " INTEGER DEFAULT 0;");
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.always_use_this_clinic)
                            + " TEXT DEFAULT 'false';");
                    database.execSQL(ClinicDao.createTableStatement(appContext));
                    break;
                case 12:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_clinic) + " ADD COLUMN "
                            + appContext.getString(R.string.profile_field_requirements) + " TEXT DEFAULT ''");
                    break;
                case 13:
                    // A failure adding account_id is logged and does not stop this step; the
                    // referral table still gets its doctor_b_account_id column.
                    try {
                        database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                                + " ADD COLUMN " + appContext.getString(R.string.account_id)
                                + " INTEGER DEFAULT 0;");
                    } catch (Exception e) {
                        AppLogger.logException(appContext, e, this.getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
                    }
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor_referral)
                            + " ADD COLUMN " + appContext.getString(R.string.doctor_b_account_id)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 14:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor) + " ADD COLUMN "
                            + appContext.getString(R.string.mobile_phone) + " TEXT DEFAULT ''");
                    break;
                case 15:
                    database.execSQL("ALTER TABLE " + appContext.getString(R.string.table_doctor)
                            + " ADD COLUMN " + appContext.getString(R.string.accountuser_id)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 16:
                    // Version 16 appends the consent signature blob column through a helper rather
                    // than a raw ALTER statement.
                    StringUtils.addColumn(appContext, database, R.string.table_doctor, R.string.consent_signature, "BLOB");
            }
        }
    }

    /**
     * Stores the doctor's chosen clinic and the always-use flag, then stamps that clinic's
     * last_login for this user. Returns true when the doctor row was updated.
     */
    synchronized boolean updateSelectedClinic(int SSID, int clinicId, boolean alwaysUseSelected) {
        SQLiteDatabase db;
        ensureOpen();
        db = database;
        int i = 0;
        if (db != null) {
            ContentValues values = new ContentValues();
            // A clinicId of 0 leaves the stored selection unchanged, so the call then only changes
            // the always-use flag.
            if (clinicId != 0) {
                values.put(appContext.getString(R.string.selected_clinic_id), clinicId);
            }
            values.put(appContext.getString(R.string.always_use_this_clinic), String.valueOf(alwaysUseSelected));
            i = database.update(appContext.getString(R.string.table_doctor), values, appContext.getString(R.string.ssid) + " = ?",
                    new String[] {String.valueOf(SSID)});
            ContentValues clinicValues = new ContentValues();
            // The timestamp comes from DateFormatter.isoTimestamp(0) and is written only to the
            // clinic row matching both clinicId and this user's ssid.
            clinicValues.put(appContext.getString(R.string.last_login), DateFormatter.isoTimestamp(0));
            database.update(appContext.getString(R.string.table_clinic), clinicValues,
                    appContext.getString(R.string.clinic_id) + " = ? AND " + appContext.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(clinicId), String.valueOf(SSID)});
            database.close();
        }
        return i > 0;
    }
    /**
     * Writes the total_body_2 flag as "true" or "false" for the given user's ssid. The success log
     * entry is written before the update runs, even if the database cannot be opened.
     */
    public synchronized void setPermission(UserProfile doctor, boolean totalBody2) {
        AppLogger.logSuccess(appContext, "set permission total_body_2 ",
                AppLogger.ActionType.update, SyncedRecord.EntityType.DOCTOR,
                doctor.getSsid(), doctor.getUuid());
        ensureOpen();
        if (database != null) {
            ContentValues updateValues = new ContentValues();
            updateValues.put(appContext.getString(R.string.total_body_2), String.valueOf(totalBody2));
            database.update(appContext.getString(R.string.table_doctor), updateValues,
                    appContext.getString(R.string.ssid) + " = ? ",
                    new String[]{String.valueOf(doctor.getSsid())});
            database.close();
        }
    }

    /**
     * Replaces the stored profile picture blob for the user's ssid; the asynchronous picture fetch
     * in getDoctorList passes this helper, which a download could use to store its result here.
     * Errors are logged, not thrown.
     */
    public synchronized void updateProfileThumbnail(UserProfile user, byte[] newImg){
        try {
            ensureOpen();
            if (database != null) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(appContext.getString(R.string.profile_picture), newImg);
                database.update(appContext.getString(R.string.table_doctor), updateValues,
                        appContext.getString(R.string.ssid) + " = ? ",
                        new String[]{String.valueOf(user.getSsid())});
                database.close();
            }

        } catch (Exception e){
            AppLogger.logWarning(appContext, e, this.getClass(),
                    "caught exception while updating profile thumbnail: " + e.getMessage(),
                    user.getSsid(), user.getUuid(),
                    AppLogger.ActionType.update, SyncedRecord.EntityType.DOCTOR);
        }
        // Closes the handle when an exception skipped the close inside the try; the isOpen check
        // avoids closing twice on the success path.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }
}
