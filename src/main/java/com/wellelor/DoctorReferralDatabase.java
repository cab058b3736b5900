/*
 * Persists doctor-to-doctor referrals in a SQLCipher table keyed by the pair of doctor a and
 * doctor b ssids, with the table and column names taken from string resources. createTable only
 * builds the CREATE statement. The synchronized addReferral and getLastReferrals each get the
 * database from getDatabaseInstance and skip all work when it is null. The two must agree on
 * column order and on storing the office-visit flag as text.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DoctorReferralDatabase extends DoctorDatabaseHandler {
    DoctorReferralDatabase(Context context){super(context);}
    /**
     * Returns the DDL without running it, and IF NOT EXISTS lets it be executed on every open. The
     * composite primary key gives each (doctor a, doctor b) pair at most one row, which
     * addReferral relies on when it updates before inserting.
     */
    public static String createTable(Context context){
        String DATABASE_Table =
                "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_doctor_referral) + " ("+context.getString(R.string.doctor_a_ssid)
                        +" INTEGER, "+context.getString(R.string.doctor_b_ssid)
                        +" INTEGER, "+context.getString(R.string.last_referred_on)
                        +" TEXT, "+context.getString(R.string.is_office_visit)
                        +" TEXT, "+context.getString(R.string.doctor_b_account_id)
                        +" INTEGER, PRIMARY KEY(" +context.getString(R.string.doctor_a_ssid) + ", "+context.getString(R.string.doctor_b_ssid)+")"
                        + ")";
        return DATABASE_Table;

    }

    /**
     * Upserts by update-then-insert: the row for the ssid pair is updated, and an insert is issued
     * only when no row matched. Returns true only in that insert case. An update of an existing
     * row, or a null database (result stays -1), gives false.
     */
    public synchronized boolean addReferral(Referral referral){
        boolean added = true;
        int result = -1;
        SQLiteDatabase database = getDatabaseInstance();
        if(database != null){
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.doctor_a_ssid),referral.getDoctor_a_ssid());
            values.put(context.getString(R.string.doctor_b_ssid), referral.getDoctor_b_ssid());
            values.put(context.getString(R.string.last_referred_on), referral.getLast_referred_on());
            // The boolean is stored as the text "true" or "false", matching the string comparison
            // in getLastReferrals.
            values.put(context.getString(R.string.is_office_visit), String.valueOf(referral.getIs_office_visit()));
            values.put(context.getString(R.string.doctor_b_account_id),String.valueOf(referral.getDoctor_b_account_id()));
            result = database.update(context.getString(R.string.table_doctor_referral), values, context.getString(R.string.doctor_a_ssid) + " = ? AND "+context.getString(R.string.doctor_b_ssid)+" = ?", new String[]{String.valueOf(referral.getDoctor_a_ssid()), String.valueOf(referral.getDoctor_b_ssid())});
            if (result == 0)
                database.insert(context.getString(R.string.table_doctor_referral), null, values);
        }
        // Example: if the update changes 1 row, result is 1, so false. If it changes 0 rows, the
        // insert runs and result stays 0, so true. The insert's own return value does not affect
        // the result.
        if(result!=0)added=false;
        return added;
    }

    /**
     * Returns rows for the exact pair, newest last_referred_on first. Because the pair is the
     * primary key, the list holds zero or one referral, and it is empty when the database is null.
     */
    synchronized List<Referral> getLastReferrals(int doctorASsid,int doctorBSsid){
        List<Referral> referrals = new ArrayList<>();
        String[] array = new String[]{context.getString(R.string.doctor_a_ssid),context.getString(R.string.doctor_b_ssid),
                context.getString(R.string.last_referred_on), context.getString(R.string.is_office_visit),context.getString(R.string.doctor_b_account_id)};

        SQLiteDatabase database = getDatabaseInstance();
        if(database!=null){
            Cursor cursor = database.query(
                    context.getString(R.string.table_doctor_referral),  // The table to query
                    array,            // The array of columns to return (pass null to get all)
                    context.getString(R.string.doctor_a_ssid) + " = ? AND "+context.getString(R.string.doctor_b_ssid)+" = ?",              // The columns for the WHERE clause
                    new String[]  {String.valueOf(doctorASsid),String.valueOf(doctorBSsid)} ,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    context.getString(R.string.last_referred_on) + " DESC",
                    null);

            if (cursor.moveToFirst()) {
                do {
                    Referral referral = new Referral();
                    // Indexes 0 to 4 follow the order of the column array above, so the two must
                    // change together.
                    referral.setDoctor_a_ssid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                    referral.setDoctor_b_ssid(UserDatabaseUtil.getInteger(cursor.getString(1)));
                    referral.setLast_referred_on(cursor.getString(2));
                    // Reads back the text written by addReferral, and any value other than "true"
                    // becomes false.
                    referral.setIs_office_visit(cursor.getString(3).equals(String.valueOf(true)));
                    referral.setDoctor_b_account_id(UserDatabaseUtil.getInteger(cursor.getString(4)));
                    referrals.add(referral);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return referrals;
    }
}
