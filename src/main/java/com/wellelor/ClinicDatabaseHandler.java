/*
 * Keeps clinic records per service user in a SQLCipher table and fills in missing logo thumbnails.
 * addClinic updates a row keyed by user id and clinic id, or inserts it if none matched.
 * getClinicList and getClinic read rows back into Clinic objects by column position, and
 * removeClinic deletes by clinic id. setLogoThumbnail starts a thread that downloads and encodes
 * the logo, saves it to the Clinic and the table, then refreshes the clinic selection screen on
 * the UI thread. The writing methods retry once after an IllegalStateException, and each method
 * closes the database it obtained before returning.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Inherits getDatabaseInstance and the context field from DoctorDatabaseHandler; every public
 * entry point is synchronized on this handler.
 */
class ClinicDatabaseHandler extends DoctorDatabaseHandler {

    ClinicDatabaseHandler(Context context){
        super(context);
    }

    /**
     * Column order matters: getClinicList and getClinic read columns 0 to 7 by index in exactly
     * this order, and the trailing requirements column is not read here. The composite primary key
     * lets the same clinic id exist once for each user.
     */
    static String createClinicTable(Context context) {
        return  "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_clinic) + "("
                + context.getString(R.string.user_ssid) + " INTEGER,"
                + context.getString(R.string.clinic_id) + " INTEGER,"
                + context.getString(R.string.name) + " TEXT,"
                + context.getString(R.string.is_joined) + " TEXT,"
                + context.getString(R.string.last_login) + " TEXT,"
                + context.getString(R.string.joined_date) + " TEXT,"
                + context.getString(R.string.logo_url) + " TEXT,"
                + context.getString(R.string.logo_thumbnail) + " BLOB,"
                + context.getString(R.string.profile_field_requirements) + " TEXT DEFAULT ''"
                + ", PRIMARY KEY (" + context.getString(R.string.user_ssid) + ", " + context.getString(R.string.clinic_id) + "))";

    }

    // Returns true only when no existing row was updated and the clinic was inserted
    synchronized boolean addClinic(Clinic clinic, int user_ssid) {
        // Starting at -1 makes a failure before the update finishes return false. If the update
        // changes an existing row, rows is 1 and the result is also false. Only a successful
        // insert leaves 0.
        int rows = -1;

        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.user_ssid), user_ssid);
                values.put(context.getString(R.string.clinic_id), clinic.getClinicId());
                values.put(context.getString(R.string.name), clinic.getName());
                values.put(context.getString(R.string.is_joined), String.valueOf(clinic.isIs_joined()));
                values.put(context.getString(R.string.last_login), clinic.getLastLogin());
                values.put(context.getString(R.string.joined_date), clinic.getJoinDate());
                values.put(context.getString(R.string.logo_url), clinic.getLogoUrl());
                // Leaving the thumbnail out when it is empty means an update keeps whatever
                // thumbnail is already stored instead of clearing it.
                if (clinic.getLogoThumbnail() != null && clinic.getLogoThumbnail().length > 0) {
                    values.put(context.getString(R.string.logo_thumbnail), clinic.getLogoThumbnail());
                }
                String whereClause = context.getString(R.string.clinic_id) + " = ? AND "
                        + context.getString(R.string.user_ssid) + " = ?";
                String[] whereArgs = {String.valueOf(clinic.getClinicId()), String.valueOf(user_ssid)};

                try {
                    db = getDatabaseInstance();
                    rows = db.update(context.getString(R.string.table_clinic), values, whereClause, whereArgs);
                } catch (IllegalStateException ex) {
                    db = getDatabaseInstance();
                    rows = db.update(context.getString(R.string.table_clinic), values, whereClause, whereArgs);
                }

                if (rows == 0) {
                    try {
                        // insert returns the new row id, or -1 on failure. Mapping success to 0
                        // makes the final rows == 0 check true, for example update 0 rows, then
                        // insert gives row id 5, so rows becomes 0 and the method returns true.
                        rows = db.insert(context.getString(R.string.table_clinic), null, values) == -1 ? -1 : 0;
                    } catch (IllegalStateException ex) {
                        db = getDatabaseInstance();
                        rows = db.insert(context.getString(R.string.table_clinic), null, values) == -1 ? -1 : 0;
                    }
                }

            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to add clinic " + clinic.getClinicId() + " to database. Exception is: " + e.getMessage());
            }

            // Closes whichever instance was used last, which after a retry is the re-fetched one.
            if (db.isOpen()) {
                db.close();
            }
        }
        return rows == 0;
    }

    /**
     * Matches on clinic_id alone, so the rows for that clinic are removed for every user, not just
     * one.
     */
    synchronized void removeClinic(int clinic_id) {
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                try {
                    db.delete(context.getString(R.string.table_clinic),
                            context.getString(R.string.clinic_id) + " = ?", new String[]{String.valueOf(clinic_id)});
                } catch (IllegalStateException ex) {
                    db = getDatabaseInstance();
                    db.delete(context.getString(R.string.table_clinic),
                            context.getString(R.string.clinic_id) + " = ?", new String[]{String.valueOf(clinic_id)});
                }
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to remove clinic " + clinic_id + " from database. Exception is: " + e.getMessage());
            }
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    synchronized ArrayList<Clinic> getClinicList(int user_ssid){
        ArrayList <Clinic> clinic_list = new ArrayList<>();
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null){
            try {
                String whereClause = context.getString(R.string.user_ssid) + " = ?";
                String[] selectionArgs = {String.valueOf(user_ssid)};
                // Sorting the text column is_joined in descending order puts "true" before
                // "false", because 't' sorts after 'f'. Within each group, last_login is compared
                // as text, newest first when the stored format sorts that way.
                Cursor clinicCursor = db.query(context.getString(R.string.table_clinic), null, whereClause, selectionArgs, null, null,
                        context.getString(R.string.is_joined) + " DESC," + context.getString(R.string.last_login) + " DESC", null);

                if (clinicCursor.moveToFirst()) {
                    do {
                        Clinic clinic = new Clinic();
                        clinic.setUser_ssid(clinicCursor.getInt(0));
                        clinic.setClinicId(clinicCursor.getInt(1));
                        clinic.setName(clinicCursor.getString(2));
                        // The joined flag is rebuilt by comparing the stored text with
                        // String.valueOf(true), which matches how addClinic wrote it.
                        clinic.setIs_joined(clinicCursor.getString(3).equals(String.valueOf(true)));
                        clinic.setLastLogin(clinicCursor.getString(4));
                        clinic.setJoinDate(clinicCursor.getString(5));
                        clinic.setLogoUrl(clinicCursor.getString(6));
                        clinic.setLogoThumbnail(clinicCursor.getBlob(7));

                        clinic_list.add(clinic);
                    } while (clinicCursor.moveToNext());
                }
                clinicCursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while getting clinic list for user " + user_ssid + ". Exception is: " + e.getMessage());
            }
            // An empty list is returned when the database is unavailable or the user has no
            // clinics. After an exception, the list holds the rows read so far.
            db.close();
        }
        return clinic_list;
    }

    /**
     * Returns null when the database is unavailable, no row matches, or the query fails.
     */
    synchronized Clinic getClinic(int user_ssid, int clinic_id) {
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                String whereClause = context.getString(R.string.user_ssid) + " = ? AND "
                        + context.getString(R.string.clinic_id) + " = ?";
                String[] selectionArgs = {String.valueOf(user_ssid), String.valueOf(clinic_id)};
                Cursor cursor = db.query(context.getString(R.string.table_clinic), null, whereClause, selectionArgs, null, null, null, null);

                if (cursor.moveToFirst()) {
                    Clinic clinic = new Clinic();
                    clinic.setUser_ssid(cursor.getInt(0));
                    clinic.setClinicId(cursor.getInt(1));
                    clinic.setName(cursor.getString(2));
                    clinic.setIs_joined(cursor.getString(3).equals(String.valueOf(true)));
                    clinic.setLastLogin(cursor.getString(4));
                    clinic.setJoinDate(cursor.getString(5));
                    clinic.setLogoUrl(cursor.getString(6));
                    clinic.setLogoThumbnail(cursor.getBlob(7));

                    // The cursor and database are closed here because the early return skips the
                    // closing steps below.
                    cursor.close();
                    db.close();
                    return clinic;
                }

                cursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while getting clinic "+ clinic_id + ". Exception is: " + e.getMessage());
            }
            db.close();
        }
        return null;
    }


    /**
     * Writes only the thumbnail column, matched on the clinic id and the user id carried by the
     * Clinic itself. The Clinic must therefore hold its user id, as Clinics read through
     * getClinicList and getClinic do. Returns true when at least one row changed.
     */
    private synchronized boolean updateLogoThumbnailInDB(Context context, Clinic clinic) {
        int rows = 0;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.logo_thumbnail), clinic.getLogoThumbnail());
                try {
                    rows = db.update(context.getString(R.string.table_clinic), values,
                            context.getString(R.string.clinic_id) + " = ? AND " + context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()), String.valueOf(clinic.getUser_ssid())});
                } catch (IllegalStateException ex) {
                    db = getDatabaseInstance();
                    rows = db.update(context.getString(R.string.table_clinic), values,
                            context.getString(R.string.clinic_id) + " = ? AND " + context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()), String.valueOf(clinic.getUser_ssid())});
                }
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to update logo thumbnail for clinic " + clinic.getClinicId() + " from database. Exception is: " + e.getMessage());
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        return rows != 0;
    }

    /**
     * Does nothing if the Clinic already has thumbnail bytes. Otherwise the synchronized lock
     * covers only starting the thread, and the background work takes the lock again inside
     * setThumbnailInBackground.
     */
    synchronized void setLogoThumbnail (final FragmentActivity context, final Clinic clinic){
        byte[] clinicLogoByteArray = clinic.getLogoThumbnail();
        if (clinicLogoByteArray == null || clinicLogoByteArray.length == 0) {
            (new Thread(new Runnable() {
                public void run() {
                    // Runs off the UI thread because it downloads the image; it returns null if
                    // the download failed.
                    final byte[] clinicLogoBytes = setThumbnailInBackground(context, clinic);
                    // Fragment and menu updates must happen on the UI thread. The fragment is
                    // looked up by its tag, so a missing or differently tagged fragment is
                    // skipped. The bytes are passed on even when they are null.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            ClinicSelectionFragment clinicSelectionFragment = (ClinicSelectionFragment) context.getSupportFragmentManager().findFragmentByTag("Clinic Selection Fragment");
                            if (clinicSelectionFragment != null) {
                                clinicSelectionFragment.updateClinicThumbnail(clinic.getClinicId(), clinicLogoBytes);
                            }
                            if (context instanceof BaseActivity) {
                                NavigationMenu.reset((BaseActivity) context);
                            }
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * Downloads the logo at the thumbnail dimension, crops it to a square, encodes it and saves
     * the result both on the Clinic and in the table. When the download yields no bitmap, nothing
     * is stored and null is returned.
     */
    private synchronized byte[] setThumbnailInBackground(Context context, Clinic clinic){
        String logoUrl = clinic.getLogoUrl();
        byte[] logoBytes = null;

        float image_size = context.getResources().getDimension(R.dimen.thumbnail_size);
        Bitmap b = HttpRequest.getImage(context, logoUrl, image_size);
        if (b != null){
            // The cast truncates the pixel size, so a dimension of 64.75 becomes a 64 by 64 crop.
            int imageSizeInt = (int)image_size;
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(b, imageSizeInt, imageSizeInt);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // URLs ending in .png are kept as lossless PNG; all other URLs are re-encoded as JPEG
            // at quality 80.
            if (logoUrl.endsWith(".png")) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } else {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
            // The encoded bytes are already in the stream, so the cropped bitmap's memory can be
            // released before the bytes are stored.
            thumbnail.recycle();
            logoBytes = stream.toByteArray();
            clinic.setLogoThumbnail(logoBytes);
            updateLogoThumbnailInDB(context, clinic);
        }

        return logoBytes;
    }
}
