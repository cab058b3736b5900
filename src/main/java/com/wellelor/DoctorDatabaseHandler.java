/*
 * Stores doctor records in a SQLCipher-encrypted database opened with the key from
 * UserDatabaseUtil, and creates and migrates the template, referral and clinic tables kept in the
 * same file. The data methods call open() to reopen the single db handle when it is null or
 * closed, run one query or write, then close that handle, so no method assumes it is still open
 * from an earlier call. The data methods are synchronized on the handler, which serializes their
 * use of the shared db field. When the signed-in role is DOCTOR, the constructor reuses or
 * registers the handle held by LoginActivity; reset() deletes the file and releases that shared
 * handle.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDatabaseHandler extends SQLiteOpenHelper{
    /**
     * Holds the application context set by the constructor; every table and column name is read
     * from its string resources.
     */
    protected Context context;
    /**
     * Passed to getReferralDoctorList to keep only doctors the current user has referred, most
     * recent first.
     */
    public static final int RECENT_REFERRAL_DOCTORS_REQUEST = -1;
    /**
     * Passed to getReferralDoctorList to keep every listed doctor, referred or not.
     */
    public static final int ALL_REFERRAL_DOCTORS_REQUEST = -2;
    /**
     * Shared handle that each method reopens through open(); it stays null when no key is stored
     * or opening fails, so callers check it after open().
     */
    private SQLiteDatabase db;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions, so each
     * new version needs a matching case there and onCreate must build the newest schema directly.
     */
    private final static int databaseVersion = 13;

    /**
     * Opens the database at construction only when a key is stored; with no key, db stays null
     * until a later open() finds one.
     */
    public DoctorDatabaseHandler(Context context) {
        super(context, context.getString(R.string.database_doctor), null, databaseVersion);
        // Keeps the application context rather than the passed one, so the handler does not retain
        // the caller's Context.
        this.context = context.getApplicationContext();
        try {
            String key = UserDatabaseUtil.getEncryptionKey(context);
            if (key != null) {
                // Other roles get a handle of their own; a doctor reuses the handle already stored
                // in LoginActivity, or opens one and stores it there for later handlers.
                if (LoginActivity.getRole() != User.Role.DOCTOR) {
                    db = this.getWritableDatabase(key);
                } else {
                    if (LoginActivity.getUserDB() != null) db = LoginActivity.getUserDB();
                    else LoginActivity.setUserDB(db = this.getWritableDatabase(key));
                }
            }
        } catch(SQLiteException e) {
            ParseUtils.log(context, e, getClass(), "SQLiteException at DoctorDatabaseHandler constructor: " + e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
            // A wrong key shows up as this message; clearing the stored key and logging out means
            // later constructions find no key and leave db null.
            if(e.getMessage().contains("file is encrypted or is not a database")){
                UserDatabaseUtil.setEncryptionKey(context, null);
                HttpRequest.logout(context);
            }
        }
    }

    /**
     * Reopens only when the handle is missing or closed and a key exists, otherwise db keeps its
     * current value, which may be null; failures are logged rather than thrown, so callers must
     * test db for null afterwards.
     */
    protected void open()
    {
        try {
            String key = UserDatabaseUtil.getEncryptionKey(context);
            if ((db == null || !db.isOpen()) && key != null) db = this.getWritableDatabase(key);
        } catch(SQLiteException e) {
            ParseUtils.log(context, e, getClass(), "SQLiteException at open() in DoctorDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Static, so it never touches a handler's own db field; it deletes the file by name and resets
     * DateUtil's last date.
     */
    public static void reset(Context context)
    {
        context.deleteDatabase(context.getString(R.string.database_doctor));
        DateUtil.resetLastDate(context);
        // Closing and clearing the doctor's shared handle makes the next constructor open a new
        // one on the recreated file instead of reusing the deleted one.
        if(LoginActivity.getRole() == User.Role.DOCTOR && LoginActivity.getUserDB()!=null) {
            LoginActivity.getUserDB().close();
            LoginActivity.setUserDB(null);
        }
    }

    public synchronized void rekey(String key) {
        open();
        SQLiteDatabase rawDB = db;
        rawDB.rawExecSQL(String.format("PRAGMA rekey  = \"%s\";", key));
        db.close();
    }

    /**
     * Runs only when the file is new and must produce the full version-13 schema, because
     * onUpgrade is not called for a database created at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getDoctor reads by position after the shared user columns, from
        // license_id up to account_id, so new doctor columns must be appended here in the order
        // getDoctor reads them.
        String CREATE_TABLE = "CREATE TABLE " + context.getString(R.string.table_doctor) + "("
                + UserDatabaseUtil.getCreateTableString(context)
                + context.getString(R.string.license_id) + " TEXT,"
                + context.getString(R.string.billing_no) + " TEXT,"
                + context.getString(R.string.specialty) + " TEXT,"
                + context.getString(R.string.consent_signature_url) + " TEXT,"
                + context.getString(R.string.total_body) + " TEXT,"
                + context.getString(R.string.total_patients) + " INTEGER,"
                + context.getString(R.string.policy) + " TEXT,"
                + context.getString(R.string.is_skin_cancer) + " TEXT,"
                + context.getString(R.string.is_hair) + " TEXT,"
                + context.getString(R.string.is_general_dermatology) + " TEXT,"
                + context.getString(R.string.has_temp_pw) + " TEXT,"
                + context.getString(R.string.total_body_2) + " TEXT,"
                + context.getString(R.string.selected_clinic_id) + " INTEGER,"
                + context.getString(R.string.always_use_this_clinic) + " TEXT DEFAULT 'false',"
                + context.getString(R.string.account_id) + " INTEGER"
                + ")";
        db.execSQL(CREATE_TABLE);
        // The template, referral and clinic tables share this file and key, so they are created
        // here rather than by their own helpers.
        db.execSQL(TbpTemplateDatabaseHandler.createTable(context));
        db.execSQL(DoctorReferralDatabase.createTable(context));
        db.execSQL(ClinicDatabaseHandler.createClinicTable(context));
    }


    /**
     * Walks up one version at a time: oldVersion is raised before the switch, so case N holds the
     * changes that bring the schema to version N; upgrading from 10 to 13 runs cases 11, 12 and 13
     * in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        while(oldVersion<newVersion) {
            oldVersion++;
            switch(oldVersion) {
                case 2:
                    // ALTER TABLE appends columns at the end, so applying cases 2 to 13 in order
                    // leaves the doctor columns in the same positions onCreate gives them, which
                    // getDoctor's positional reads rely on.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.consent_signature_url) + " TEXT;");
                    break;
                case 3:
                    // The default gives rows that already exist the text 'false', matching how
                    // booleans are stored and compared as text elsewhere in this handler.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.total_body) + " TEXT DEFAULT 'false';");
                    break;
                case 4:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.total_patients) + " INTEGER DEFAULT 0;");
                    break;
                case 5:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.policy) + " TEXT;");
                    break;
                case 6:
                    // Existing doctors get skin cancer enabled and the other two specialties
                    // disabled.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.is_skin_cancer) + " TEXT DEFAULT 'true';");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.is_hair) + " TEXT DEFAULT 'false';");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.is_general_dermatology) + " TEXT DEFAULT 'false';");
                    break;
                case 7:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.has_temp_pw) + " TEXT DEFAULT 'false';");
                    break;
                case 8:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.total_body_2) + " TEXT DEFAULT 'false';");
                    break;
                case 9:
                    db.execSQL(TbpTemplateDatabaseHandler.createTable(context));
                case 10:
                    db.execSQL(DoctorReferralDatabase.createTable(context));
                    break;
                case 11:
                    // Existing doctors start with clinic id 0, the same value setSelectedClinic
                    // leaves untouched.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.selected_clinic_id) + " INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.always_use_this_clinic) + " TEXT DEFAULT 'false';");
                    db.execSQL(ClinicDatabaseHandler.createClinicTable(context));
                    break;
                case 12:
                    // Alters the clinic table that case 11 or onCreate created, so it depends on
                    // running after that step.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_clinic) + " ADD COLUMN " + context.getString(R.string.profile_field_requirements) + " TEXT DEFAULT ''");
                    break;
                case 13:
                    // If adding account_id fails, the error is logged and the upgrade continues,
                    // so the referral table still gets its doctor_b_account_id column below.
                    try {
                        db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor) + " ADD COLUMN " + context.getString(R.string.account_id) + " INTEGER DEFAULT 0;");
                    } catch(Exception e) {
                        ParseUtils.log(context, e, getClass(), "Exception " + e.getMessage(), "", ParseUtils.ActionType.none, "", "");
                    }
                    // New referral rows get account id 0 by default; getReferralDoctorList
                    // compares this value with the doctor's account_id when filtering recent
                    // referrals.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_doctor_referral) + " ADD COLUMN " + context.getString(R.string.doctor_b_account_id) + " INTEGER DEFAULT 0;");
                    break;
            }
        }
    }

    /**
     * Lists non-deleted doctors other than the current user whose account_id is positive, each
     * joined with the current user's referral row for that doctor, if there is one.
     */
    synchronized List<Doctor> getReferralDoctorList(int requestType){
        List<Doctor> referralDoctors = new ArrayList<>();
        open();
        if(db!=null) {
            Cursor cursor = null;
            try {
                // The subquery keeps only referrals made by the current user before the join, so
                // referrals by other doctors never match; doctors never referred still appear,
                // with NULL referral columns.
                String selectQuery = "SELECT " + context.getString(R.string.ssid) + ", " + context.getString(R.string.is_deleted) + ", " +
                        context.getString(R.string.email) + ", " + context.getString(R.string.first_name) + ", " +
                        context.getString(R.string.last_name) + ", " + context.getString(R.string.specialty) + ", " +
                        context.getString(R.string.city) + ", " + context.getString(R.string.province) + ", " +
                        context.getString(R.string.profile_picture) + ", " + context.getString(R.string.last_modified) + ", " +
                        context.getString(R.string.policy) + ", " + context.getString(R.string.account_id) + ", " + context.getString(R.string.doctor_b_account_id) + " " +
                        "FROM " + context.getString(R.string.table_doctor) + " LEFT JOIN (SELECT * " +
                        "FROM " + context.getString(R.string.table_doctor_referral) + " WHERE " + context.getString(R.string.doctor_a_ssid) +
                        " = ?" + ") ON " +
                        context.getString(R.string.doctor_b_ssid) + " = " + context.getString(R.string.ssid) +
                        " WHERE " + context.getString(R.string.is_deleted) + " = ?" + " AND " + context.getString(R.string.ssid) + " != ? AND " + context.getString(R.string.account_id) + " > 0";
                // NULL last_referred_on marks a doctor the current user never referred, so the
                // recent request drops those rows.
                if (requestType == RECENT_REFERRAL_DOCTORS_REQUEST) //return only recently referred doctors
                    selectQuery += " AND " + context.getString(R.string.last_referred_on) + " IS NOT NULL";
                // SQLite sorts NULL as the smallest value, so in DESC order never-referred doctors
                // come after all referred ones.
                selectQuery += " ORDER BY " + context.getString(R.string.last_referred_on) + " DESC";
                // The three placeholders bind, in order, doctor_a_ssid to the current user,
                // is_deleted to the text false, and the excluded ssid to the current user again.
                cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(PageChangeClickListener.Current.getUser(context).ssid), String.valueOf(false), String.valueOf(PageChangeClickListener.Current.getUser(context).ssid)});
                if (cursor.moveToFirst()) {
                    do {
                        Doctor recentDoc = new Doctor();
                        recentDoc.setSsid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                        // is_deleted holds the text true or false, so the flag is rebuilt by
                        // comparing with String.valueOf(true).
                        recentDoc.setIs_deleted(cursor.getString(1).equals(String.valueOf(true)));
                        recentDoc.setEmail(cursor.getString(2));
                        recentDoc.setFirst_name(cursor.getString(3));
                        recentDoc.setLast_name(cursor.getString(4));
                        recentDoc.setSpecialty(cursor.getString(5));
                        recentDoc.setCity(cursor.getString(6));
                        recentDoc.setProvince(cursor.getString(7));
                        recentDoc.setProfile_picture(UserDatabaseUtil.getBlob(cursor, 8));
                        recentDoc.setLast_modified(cursor.getString(9));
                        recentDoc.setPolicy(cursor.getString(10));
                        recentDoc.setAccount_id(UserDatabaseUtil.getInteger(cursor.getString(11)));
                        // A missing or empty picture hands the doctor to
                        // UserDatabaseUtil.setThumbnail, with a flag that is true only for the
                        // final row of the cursor.
                        if (recentDoc.getProfile_picture() == null || recentDoc.getProfile_picture().length == 0) {
                            UserDatabaseUtil.setThumbnail(context, this, recentDoc, cursor.getPosition() == (cursor.getCount() - 1));
                        }
                        int doctor_b_account_id = UserDatabaseUtil.getInteger(cursor.getString(12));
                        // Recent requests also require the referral's doctor_b_account_id to equal
                        // the doctor's account_id; a referral stored for account 5 is dropped once
                        // that doctor's account_id is 7. Any other requestType adds nothing, so it
                        // returns an empty list.
                        if(requestType==ALL_REFERRAL_DOCTORS_REQUEST)
                            referralDoctors.add(recentDoc);
                        else if (requestType==RECENT_REFERRAL_DOCTORS_REQUEST && doctor_b_account_id == recentDoc.getAccount_id())
                            referralDoctors.add(recentDoc);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            }
            catch (IllegalStateException e) {
                if (cursor != null) cursor.close();
                return getReferralDoctorList(requestType);
            }
        }
        return referralDoctors;
    }

    /**
     * Uses the same filters as the referral list without the join: not deleted, not the current
     * user, positive account_id, sorted by first name A to Z.
     */
    public synchronized List<Doctor> getDoctorList() {
        List<Doctor> doctors = new ArrayList<>();
        String[] columns = {context.getString(R.string.ssid), context.getString(R.string.is_deleted),
                context.getString(R.string.email), context.getString(R.string.first_name),
                context.getString(R.string.last_name), context.getString(R.string.specialty),
                context.getString(R.string.city),
                context.getString(R.string.province), context.getString(R.string.profile_picture),
                context.getString(R.string.last_modified), context.getString(R.string.policy), context.getString(R.string.account_id)};
        open();
        if(db!=null){
            Cursor cursor = db.query(context.getString(R.string.table_doctor),
                    columns,
                    context.getString(R.string.is_deleted) + "= ?" + " AND " + context.getString(R.string.ssid) + " != ? AND " + context.getString(R.string.account_id) + " > 0",
                    new String[]{String.valueOf(false), String.valueOf(PageChangeClickListener.Current.getUserId(context))},
                    null,
                    null,
                    context.getString(R.string.first_name) + " ASC",
                    null);

            // Column indexes follow the order of the columns array above, so both must change
            // together.
            if (cursor.moveToFirst()) {
                do {
                    Doctor doc = new Doctor();
                    doc.setSsid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                    doc.setIs_deleted(cursor.getString(1).equals(String.valueOf(true)));
                    doc.setEmail(cursor.getString(2));
                    doc.setFirst_name(cursor.getString(3));
                    doc.setLast_name(cursor.getString(4));
                    doc.setSpecialty(cursor.getString(5));
                    doc.setCity(cursor.getString(6));
                    doc.setProvince(cursor.getString(7));
                    doc.setProfile_picture(UserDatabaseUtil.getBlob(cursor, 8));
                    doc.setLast_modified(cursor.getString(9));
                    doc.setPolicy(cursor.getString(10));
                    doc.setAccount_id(UserDatabaseUtil.getInteger(cursor.getString(11)));
                    if (doc.getProfile_picture() == null || doc.getProfile_picture().length == 0) {
                        UserDatabaseUtil.setThumbnail(context, this, doc, cursor.getPosition() == (cursor.getCount() - 1));
                    }
                    doctors.add(doc);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return doctors;
    }

    /**
     * Passing -1 selects the branch that matches on ssid alone.
     */
    public synchronized boolean addDoctor(Doctor doctor) { return addDoctor(doctor, -1); }
    /**
     * Updates the doctor's row, or inserts one when nothing matched; previous_account_id above 0
     * limits the match to the row still stored under that old account id.
     */
    public synchronized boolean addDoctor(Doctor doctor, int previous_account_id) {
        int result = -1;
        {
            open();
            if (db != null) {
                ContentValues values = new ContentValues();
                // The shared user columns are filled first, then the doctor columns; total_body_2,
                // the clinic columns and, in the ssid-only branch, account_id are left out, so an
                // update keeps their stored values.
                UserDatabaseUtil.setValuesFromUser(context, values, doctor);

                values.put(context.getString(R.string.license_id), doctor.getLicense_id());
                values.put(context.getString(R.string.billing_no), doctor.getBilling_no());
                values.put(context.getString(R.string.specialty), doctor.getSpecialty());
                values.put(context.getString(R.string.consent_signature_url), doctor.getConsent_signature_url());
                values.put(context.getString(R.string.total_body), String.valueOf(doctor.getTotal_body()));
                values.put(context.getString(R.string.total_patients), doctor.getTotal_patients());
                values.put(context.getString(R.string.policy), doctor.getPolicy());
                values.put(context.getString(R.string.is_skin_cancer), String.valueOf(doctor.getIs_skin_cancer()));
                values.put(context.getString(R.string.is_hair), String.valueOf(doctor.getIs_hair()));
                values.put(context.getString(R.string.is_general_dermatology), String.valueOf(doctor.getIs_general_dermatology()));
                values.put(context.getString(R.string.has_temp_pw), String.valueOf(doctor.getHas_temp_pw()));

                // The WHERE matches previous_account_id and the row takes the doctor's own
                // account id. account_id is written only here, so a row inserted through the other
                // branch has a NULL account_id. The "account_id > 0" filters in the list queries
                // skip such rows.
                if(previous_account_id>0) {
                    values.put(context.getString(R.string.account_id), doctor.getAccount_id());
                    // With previous_account_id 3 and a doctor whose account_id is now 8, the row
                    // for that ssid and account 3 is rewritten to account 8.
                    result = db.update(context.getString(R.string.table_doctor),
                            values,
                            context.getString(R.string.ssid) + " = ?" + " AND " + context.getString(R.string.account_id) + " = ?",
                            new String[]{String.valueOf(doctor.getSsid()), String.valueOf(previous_account_id)});
                }
                else result = db.update(context.getString(R.string.table_doctor),
                            values,
                            context.getString(R.string.ssid) + " = ?",
                            new String[]{String.valueOf(doctor.getSsid())});

                // Zero rows updated means no row matched, so the same values are inserted as a new
                // row.
                if (result == 0) {
                    try {
                        db.insert(context.getString(R.string.table_doctor), null, values);
                    } catch (Exception e) {
                        // If the first insert throws, open() is called and the insert is tried
                        // once more; an exception from this second try reaches the caller.
                        open();
                        db.insert(context.getString(R.string.table_doctor), null, values);
                    }
                }
                db.close();
            }
        }
        // true only when no existing row was updated and a new one was inserted
        return result == 0;
    }

    /**
     * Updates every row with the doctor's ssid and returns the number of rows changed, 0 when none
     * matched; unlike addDoctor it never inserts and never writes account_id.
     */
    public synchronized int editDoctor(Doctor doctor) {
        int result = 0;
        open();
        if(db!=null){
            ContentValues values = new ContentValues();
            UserDatabaseUtil.setValuesFromUser(context, values, doctor);

            values.put(context.getString(R.string.license_id), doctor.getLicense_id());
            values.put(context.getString(R.string.billing_no), doctor.getBilling_no());
            values.put(context.getString(R.string.specialty), doctor.getSpecialty());
            values.put(context.getString(R.string.consent_signature_url), doctor.getConsent_signature_url());
            values.put(context.getString(R.string.total_body), String.valueOf(doctor.getTotal_body()));
            values.put(context.getString(R.string.total_patients), doctor.getTotal_patients());
            values.put(context.getString(R.string.policy), doctor.getPolicy());
            values.put(context.getString(R.string.is_skin_cancer), String.valueOf(doctor.getIs_skin_cancer()));
            values.put(context.getString(R.string.is_hair), String.valueOf(doctor.getIs_hair()));
            values.put(context.getString(R.string.is_general_dermatology), String.valueOf(doctor.getIs_general_dermatology()));
            values.put(context.getString(R.string.has_temp_pw), String.valueOf(doctor.getHas_temp_pw()));
            // total_body_2 is written here, which addDoctor leaves out.
            values.put(context.getString(R.string.total_body_2), String.valueOf(doctor.getTotal_body_2()));

            result = db.update(context.getString(R.string.table_doctor),
                    values,
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(doctor.getSsid())});
            db.close();
        }
        return result;
    }

    /**
     * Deletes every row with the doctor's ssid and returns true when at least one was removed,
     * false when none matched or the database could not be opened.
     */
    public synchronized boolean removeDoctor(Doctor doctor) {
        open();
        if(db!=null){
            boolean result = false;

            boolean deleteResult = db.delete(context.getString(R.string.table_doctor),
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(doctor.getSsid())}) > 0;

            if(deleteResult) result = true;

            db.close();
            return result;
        }
        return false;
    }

    /**
     * Passing -1 looks the doctor up by ssid alone.
     */
    public synchronized Doctor getDoctor(int docSsid) { return getDoctor(docSsid, -1); }
    /**
     * Returns null when no row matches; with several matching rows only the first one the cursor
     * returns is read.
     */
    public synchronized Doctor getDoctor(int docSsid, int previous_account_id) {
        Doctor doctor = null;
        open();
        if(db!=null)
        {
            Cursor cursor;
            if(previous_account_id>0){
                cursor = db.query(context.getString(R.string.table_doctor),
                        null,
                        context.getString(R.string.ssid) + " = ?" + " AND " + context.getString(R.string.account_id) + " = ?",
                        new String[]{String.valueOf(docSsid), String.valueOf(previous_account_id)},
                        null,
                        null,
                        null,
                        null);
            }
            else cursor = db.query(context.getString(R.string.table_doctor),
                    null,
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(docSsid)},
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                doctor = new Doctor();
                // setUserFromCursor fills the shared user fields and returns the index of the
                // first doctor column; if it returns k, license_id is read from k and account_id
                // from k+14.
                int j = UserDatabaseUtil.setUserFromCursor(doctor, cursor);
                doctor.setLicense_id(cursor.getString(j++));
                doctor.setBilling_no(cursor.getString(j++));
                doctor.setSpecialty(cursor.getString(j++));
                doctor.setConsent_signature_url(cursor.getString(j++));
                // Booleans are stored as text, so each flag is true only when the column holds
                // exactly true.
                doctor.setTotal_body(cursor.getString(j++).equals("true"));
                doctor.setTotal_patients((UserDatabaseUtil.getInteger(cursor.getString(j++))));
                doctor.setPolicy(cursor.getString(j++));
                doctor.setIs_skin_cancer(cursor.getString(j++).equals("true"));
                doctor.setIs_hair(cursor.getString(j++).equals("true"));
                doctor.setIs_general_dermatology(cursor.getString(j++).equals("true"));
                doctor.setHas_temp_pw(cursor.getString(j++).equals("true"));
                doctor.setTotal_body_2(UserDatabaseUtil.getString(cursor, j++).equals("true"));
                doctor.setSelectedClinicId(cursor.getInt(j++));
                doctor.setAlwaysUseSameClinic(UserDatabaseUtil.getString(cursor, j++).equals("true"));
                doctor.setAccount_id(UserDatabaseUtil.getInteger(cursor.getString(j++)));
            }
            cursor.close();
            db.close();
        }
        return doctor;
    }

    /**
     * Writes the image bytes into profile_picture for the user's ssid; when no row matches,
     * nothing is stored.
     */
    public synchronized void updateThumbnailInDB(User currentUser, byte[] bytes) {
        open();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.profile_picture), bytes);
            db.update(context.getString(R.string.table_doctor),
                    values,
                    context.getString(R.string.ssid) + " = ? ",
                    new String[]{String.valueOf(currentUser.getSsid())});
            db.close();
        }
    }

    /**
     * Logs the permission change, then stores the flag as true or false text on the user's row; no
     * row is created if none matches.
     */
    public synchronized void setTotal_body_2(User currentUser, boolean b) {
        ParseUtils.log(context, "set permission total_body_2 ", ParseUtils.ActionType.update, SyncEntity.Type.DOCTOR, currentUser.getSsid(), currentUser.getUuid());
        open();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.total_body_2), String.valueOf(b));
            db.update(context.getString(R.string.table_doctor),
                    values,
                    context.getString(R.string.ssid) + " = ? ",
                    new String[]{String.valueOf(currentUser.getSsid())});
            db.close();
        }
    }

    /**
     * Requires both ssid and account_id to match, so a row whose account_id is NULL or different
     * yields null.
     */
    public synchronized SubmissionPolicy getPolicy(int doctor_ssid, int account_id)
    {
        SubmissionPolicy resultPolicy = null;
        Cursor c = null;
        open();
        try {
            if (db != null) {
                c = db.query(
                        context.getString(R.string.table_doctor),
                        new String[]{context.getString(R.string.policy)},
                        context.getString(R.string.ssid) + " = ? AND " + context.getString(R.string.account_id) + " = ?",
                        new String[]{String.valueOf(doctor_ssid), String.valueOf(account_id)},
                        null,
                        null,
                        null,
                        null);
                if (c.moveToFirst()) {
                    // When several rows match, the last one holding JSON that parses becomes the
                    // result; NULL policies are skipped.
                    do {
                        String policy = c.getString(0);
                        if (policy != null) {
                            try {
                                JSONObject jObj = new JSONObject(policy);
                                resultPolicy = SubmissionPolicy.getPolicy(context, jObj, 1);
                            } catch (JSONException e) {
                                // Bad JSON is logged with the raw policy text and parsing goes on,
                                // so the method can still return null.
                                ParseUtils.log(context, e, getClass(), "JSONException while creating policy JSON object at getPolicy in DoctorDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER, policy, "");
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
                db.close();
            }
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception at getPolicy in DoctorDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
            if(db!=null) db.close();
        }
        return resultPolicy;
    }

    /**
     * Returns the opened handle without closing it; the next synchronized method of this handler
     * closes the same handle when it finishes, so the caller's use must end before then.
     */
    protected SQLiteDatabase getDatabaseInstance()
    {
        open();
        return db;
    }

    /**
     * Returns true only when the doctor row was updated; the clinic timestamp update below does
     * not affect the result.
     */
    synchronized boolean setSelectedClinic(int ssid, int selectedClinicId, boolean alwaysUse){
        boolean result = false;
        int r = 0;
        open();
        if(db!=null){
            ContentValues values = new ContentValues();
            // A clinic id of 0 leaves the stored selection unchanged while always_use_this_clinic
            // is still written.
            if(selectedClinicId!=0) values.put(context.getString(R.string.selected_clinic_id), selectedClinicId);
            values.put(context.getString(R.string.always_use_this_clinic), String.valueOf(alwaysUse));
            r = db.update(context.getString(R.string.table_doctor),
                    values,
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(ssid)});
            ContentValues v = new ContentValues();
            // Stamps last_login with DateUtil.getDate(0) on the clinic row matching both the
            // clinic id and the doctor's ssid.
            v.put(context.getString(R.string.last_login), DateUtil.getDate(0));
            db.update(context.getString(R.string.table_clinic),
                    v,
                    context.getString(R.string.clinic_id) + " = ? AND " + context.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(selectedClinicId), String.valueOf(ssid)});
            db.close();
        }
        if(r>0) result = true;
        return result;
    }

}
