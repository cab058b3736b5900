/*
 * Persists clinic records per user in an encrypted SQLCipher table and reads them back as
 * PrescriptionSettings objects. Each method opens a handle with getOpenDatabase. Write methods
 * retry once with a fresh handle when they hit IllegalStateException. Other exceptions are logged
 * rather than thrown. All methods are synchronized on the DAO instance, so calls through one
 * instance never interleave. fetchLogoThumbnail starts a background download for a clinic without
 * a stored logo. The download compresses the image and writes it through updateLogoThumbnail, then
 * the clinic dialog and drawer are refreshed on the UI thread.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Clinic rows are keyed by (user_ssid, clinic_id). Clinic data travels in PrescriptionSettings fields.
 * patientId maps to the user, givenName to name, emailVerified to is_joined, email to last_login,
 * phone to joined_date and familyName to logo_url. photo maps to logo_thumbnail and
 * preferencesJson to profile_field_requirements.
 */
class ClinicDao extends DoctorDatabase {

    ClinicDao(Context context)
    {
        super(context);
    }

    /**
     * Column order matters: getClinic and getClinicsForUser use a null projection and read rows by
     * position 0 to 8, so a new column has to go at the end. The composite key lets the same
     * clinic appear once per user.
     */
    static String createTableStatement(Context context)
    {
        return "CREATE TABLE IF NOT EXISTS " +
                context.getString(R.string.table_clinic) + "(" +
                context.getString(R.string.user_ssid) + " INTEGER," +
                context.getString(R.string.clinic_id) + " INTEGER," +
                context.getString(R.string.name) + " TEXT," +
                context.getString(R.string.is_joined) + " TEXT," +
                context.getString(R.string.last_login) + " TEXT," +
                context.getString(R.string.joined_date) + " TEXT," +
                context.getString(R.string.logo_url) + " TEXT," +
                context.getString(R.string.logo_thumbnail) + " BLOB," +
                context.getString(R.string.profile_field_requirements) + " TEXT DEFAULT ''," +
                " PRIMARY KEY (" + context.getString(R.string.user_ssid) + ", " + context.getString(R.string.clinic_id) + ")" +
                ")";
    }

    /**
     * Downloads the logo at the URL kept in familyName, passing the thumbnail dimension. The image
     * is re-encoded as PNG at quality 100 when the URL ends in ".png" (case-sensitive), otherwise
     * as JPEG at quality 80. The bytes go onto the clinic and into its row; null is returned when
     * the download yields no bitmap.
     */
    private synchronized byte[] generateLogoThumbnail(Context context, PrescriptionSettings clinic) {
        String logoUrl = clinic.getFamilyName();
        Bitmap logoThumbnail = HttpRequest.downloadBitmap(context, logoUrl, context.getResources().getDimension(R.dimen.thumbnail_size), R.string.type_clinic_logo, clinic.getClinicId());

        if (logoThumbnail != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (logoUrl.endsWith(".png")) {
                logoThumbnail.compress(Bitmap.CompressFormat.PNG, 100, baos);
            } else {
                logoThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            }

            // The bitmap is recycled once its bytes are in the stream and must not be drawn
            // afterwards.
            logoThumbnail.recycle();
            byte[] thumbBytes = baos.toByteArray();
            clinic.setPhoto(thumbBytes);

            // Add logo thumbnail to database
            updateLogoThumbnail(context, clinic);
            return thumbBytes;
        }

        return null;
    }

    /**
     * Writes only the logo_thumbnail column of the row keyed by the clinic id and by
     * clinic.getPatientId() as the user. Returns true when at least one row changed, and false
     * when the database is unavailable, no row matched or an exception was logged.
     */
    private synchronized boolean updateLogoThumbnail(Context context, PrescriptionSettings clinic){
        SQLiteDatabase db = getOpenDatabase();
        int result = 0;
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.logo_thumbnail), clinic.getPhoto());
                try {
                    result = db.update(context.getString(R.string.table_clinic), values,
                            context.getString(R.string.clinic_id) + " = ? AND " +
                                    context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()), String.valueOf(clinic.getPatientId())});
                } catch (IllegalStateException e) {
                    // A second IllegalStateException from the fresh handle is not retried; it
                    // falls to the outer catch and yields false.
                    db = getOpenDatabase();
                    result = db.update(context.getString(R.string.table_clinic), values,
                            context.getString(R.string.clinic_id) + " = ? AND " +
                                    context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()), String.valueOf(clinic.getPatientId())});
                }
            } catch (Exception e) {
                AppLogger.logInfo(context, "Caught exception while trying to update logo thumbnail for clinic " + clinic.getClinicId() + " from database. Exception is: " + e.getMessage());
                result = 0;
            }
            if(db.isOpen()) {
                db.close();
            }
        }

        return result != 0;
    }

    /**
     * An upsert keyed by the given userId rather than clinic.getPatientId(): the update runs
     * first, and an insert follows only when no row matched.
     */
    synchronized boolean saveClinic(PrescriptionSettings clinic, int userId) {
        SQLiteDatabase db = getOpenDatabase();
        int result = -1;
        if (db != null) {
            try
            {
                ContentValues values = new ContentValues();
                values.put(appContext.getString(R.string.user_ssid), userId);
                values.put(appContext.getString(R.string.clinic_id), clinic.getClinicId());
                values.put(appContext.getString(R.string.name), clinic.getGivenName());
                values.put(appContext.getString(R.string.is_joined), String.valueOf(clinic.isEmailVerified()));
                values.put(appContext.getString(R.string.last_login), clinic.getEmail());
                values.put(appContext.getString(R.string.joined_date), clinic.getPhone());
                values.put(appContext.getString(R.string.logo_url), clinic.getFamilyName());
                // A null or empty photo is left out of the values, so updating a clinic does not
                // wipe a thumbnail already stored for it.
                if (clinic.getPhoto() != null && clinic.getPhoto().length > 0) {
                    values.put(appContext.getString(R.string.logo_thumbnail), clinic.getPhoto());
                }
                values.put(appContext.getString(R.string.profile_field_requirements), clinic.getPreferencesJson());
                String whereClause = appContext.getString(R.string.clinic_id) + " = ? AND " + appContext.getString(R.string.user_ssid) + " = ?";
                String[] whereArgs = new String[]{ String.valueOf(clinic.getClinicId()), String.valueOf(userId) };
                try {
                    db = getOpenDatabase();
                    result = db.update(appContext.getString(R.string.table_clinic), values, whereClause,
                            whereArgs);
                } catch (IllegalStateException e) {
                    db = getOpenDatabase();
                    result = db.update(appContext.getString(R.string.table_clinic), values, whereClause,
                            whereArgs);
                }
                // update returns the number of rows changed, so 0 means the (clinic, user) pair is
                // new, and the same values, key columns included, are inserted.
                if (result == 0) {
                    try {
                        db.insert(appContext.getString(R.string.table_clinic), null, values);
                    } catch (IllegalStateException e) {
                        db = getOpenDatabase();
                        db.insert(appContext.getString(R.string.table_clinic), null, values);
                    }
                }
            } catch (Exception e) {
                AppLogger.logInfo(appContext, "Caught exception while trying to add clinic " + clinic.getClinicId() + " to database. Exception is: " + e.getMessage());
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return result == 0;
    }

    /**
     * Returns the single row for the (user, clinic) key, or null when it is absent, the database
     * is unavailable or reading fails.
     */
    synchronized PrescriptionSettings getClinic(int userId, int clinicId){
        SQLiteDatabase db = getOpenDatabase();
        if (db != null) {
            try {
                String[] columns = null;
                String whereClause = appContext.getString(R.string.user_ssid) + " = ? AND " + appContext.getString(R.string.clinic_id) + " = ?";
                String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(clinicId)};
                String groupBy = null;
                String having = null;
                String orderBy = null;
                Cursor cursor = db.query(appContext.getString(R.string.table_clinic), columns, whereClause, whereArgs, groupBy, having, orderBy, null);


                if (cursor.moveToFirst()) {
                    PrescriptionSettings result = new PrescriptionSettings();
                    result.setPatientId(cursor.getInt(0));
                    result.setClinicId(cursor.getInt(1));
                    result.setGivenName(cursor.getString(2));
                    // is_joined holds the text written by String.valueOf(boolean), so only the
                    // exact string "true" maps back to true; a NULL in that column throws, and the
                    // method returns null after logging.
                    result.setEmailVerified(cursor.getString(3).equals(String.valueOf(true)));
                    result.setEmail(cursor.getString(4));
                    result.setPhone(cursor.getString(5));
                    result.setFamilyName(cursor.getString(6));
                    result.setPhoto(cursor.getBlob(7));
                    result.setPreferencesJson(cursor.getString(8));

                    // The found path closes the cursor and handle itself and returns, so the close
                    // after the catch runs only on the not-found and failure paths.
                    cursor.close();
                    db.close();
                    return result;
                } else {
                    cursor.close();
                }
            } catch (Exception e) {
                AppLogger.logInfo(appContext, "Caught exception while getting clinic " + clinicId + ". Exception is: " + e.getMessage());
            }
            db.close();
        }
        return null;
    }

    /**
     * Lists every clinic stored for the user, joined ones first: is_joined is text, and "true"
     * sorts above "false" in DESC order, with ties broken by last_login descending as text.
     * Returns an empty list, never null, when nothing matches; a failure mid-loop keeps the rows
     * read so far.
     */
    synchronized ArrayList<PrescriptionSettings> getClinicsForUser(int userId){
        ArrayList<PrescriptionSettings> clinicList = new ArrayList<>();
        SQLiteDatabase db = getOpenDatabase();
        if (db != null) {
            try {
                String[] columns = null;
                String whereClause = appContext.getString(R.string.user_ssid) + " = ?";
                String[] whereArgs = new String[]{String.valueOf(userId)};
                String groupBy = null;
                String having = null;
                String orderBy = appContext.getString(R.string.is_joined) + " DESC," +
                        appContext.getString(R.string.last_login) + " DESC";
                Cursor cursor = db.query(appContext.getString(R.string.table_clinic), columns, whereClause, whereArgs, groupBy, having, orderBy, null);

                if (cursor.moveToFirst()) {
                    do {
                        PrescriptionSettings result = new PrescriptionSettings();
                        result.setPatientId(cursor.getInt(0));
                        result.setClinicId(cursor.getInt(1));
                        result.setGivenName(cursor.getString(2));
                        result.setEmailVerified(cursor.getString(3).equals(String.valueOf(true)));
                        result.setEmail(cursor.getString(4));
                        result.setPhone(cursor.getString(5));
                        result.setFamilyName(cursor.getString(6));
                        result.setPhoto(cursor.getBlob(7));
                        result.setPreferencesJson(cursor.getString(8));

                        clinicList.add(result);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logInfo(appContext, "Caught exception while getting clinic list for user " + userId +". Exception is: " + e.getMessage());
            }
            db.close();
        }
        return clinicList;
    }

    /**
     * Deletes by clinic_id alone, so the clinic is removed for every user who has it, not just
     * one.
     */
    synchronized void deleteClinic(int clinicId){
        SQLiteDatabase db = getOpenDatabase();
        if (db != null) {
            try {
                try {
                    String whereClause = appContext.getString(R.string.clinic_id) + " = ?";
                    String[] whereArgs = new String[]{String.valueOf(clinicId)};
                    db.delete(appContext.getString(R.string.table_clinic), whereClause, whereArgs);
                } catch (IllegalStateException e) {
                    db = getOpenDatabase();
                    String whereClause = appContext.getString(R.string.clinic_id) + " = ?";
                    String[] whereArgs = new String[]{String.valueOf(clinicId)};
                    db.delete(appContext.getString(R.string.table_clinic), whereClause, whereArgs);
                }
            } catch (Exception e) {
                AppLogger.logInfo(appContext, "Caught exception while trying to remove clinic " + clinicId + " from database. Exception is: " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing when the clinic already carries a thumbnail. Otherwise the download runs on a
     * new thread, since generateLogoThumbnail blocks on the network, and its result, possibly
     * null, is posted to the UI thread.
     */
    synchronized void fetchLogoThumbnail(FragmentActivity activity, PrescriptionSettings clinic){
        byte[] logoUrl = clinic.getPhoto();
        if (logoUrl == null || logoUrl.length == 0 ) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    byte[] logoThumbnail = generateLogoThumbnail(activity, clinic);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is looked up by the tag "Clinic Selection Fragment",
                            // which has to match the tag it was shown with; if it is not showing,
                            // only the drawer is rebuilt.
                            ClinicSelectionDialog clinicSelectionDialog = (ClinicSelectionDialog) activity.getSupportFragmentManager().findFragmentByTag("Clinic Selection Fragment");
                            if (clinicSelectionDialog != null) {
                                clinicSelectionDialog.updateClinicImage(clinic.getClinicId(), logoThumbnail);
                            }
                            if (activity instanceof BaseActivity) {
                                MenuHandler.rebuildDrawer((BaseActivity) activity);
                                if(WelleLorApplication.isSkinApp()){
                                    ((BaseActivity) activity).onSyncComplete();
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
