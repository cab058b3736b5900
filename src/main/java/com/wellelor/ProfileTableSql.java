package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Referral rows between two doctors, at most one row for each ordered pair of doctor ids. A row
 * is held in an ItemStatus: index is doctor A's ssid, count doctor B's ssid, label the date of
 * the last referral, enabled the office-visit flag and total doctor B's account id.
 */
public class ProfileTableSql extends DoctorDatabase {
    ProfileTableSql(Context context){super(context);}
    /**
     * Column names come from string resources, so renaming a resource renames the column. IF NOT
     * EXISTS lets this run on every open. The composite primary key keeps the (a, b) pair unique.
     */
    public static String getCreateTableSql(Context context){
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
     * Update first, then insert, so a pair never gets a second row. Returns true only when no row
     * matched and an insert was issued. Returns false when an existing row was updated or no
     * database is available.
     */
    public synchronized boolean addReferral(ItemStatus referral){
        boolean added = true;
        int result = -1;
        SQLiteDatabase database = getOpenDatabase();
        if(database != null){
            ContentValues values = new ContentValues();
            values.put(appContext.getString(R.string.doctor_a_ssid),referral.getIndex());
            values.put(appContext.getString(R.string.doctor_b_ssid), referral.getCount());
            values.put(appContext.getString(R.string.last_referred_on), referral.getLabel());
            // Stored as the text "true" or "false". getLastReferrals reads any other text as
            // false.
            values.put(appContext.getString(R.string.is_office_visit), String.valueOf(referral.isEnabled()));
            values.put(appContext.getString(R.string.doctor_b_account_id),String.valueOf(referral.getTotal()));
            result = database.update(appContext.getString(R.string.table_doctor_referral), values, appContext.getString(R.string.doctor_a_ssid) + " = ? AND "+appContext.getString(R.string.doctor_b_ssid)+" = ?", new String[]{String.valueOf(referral.getIndex()), String.valueOf(referral.getCount())});
            // Zero rows updated means the pair is new.
            if (result == 0)
                database.insert(appContext.getString(R.string.table_doctor_referral), null, values);
        }
        if(result!=0)added=false;
        return added;
    }

    /**
     * Returns an empty list when no database is available or the pair has no row. The pair is the
     * primary key, so at most one row comes back. The DESC ordering on last_referred_on compares
     * text.
     */
    synchronized List<ItemStatus> getLastReferrals(int doctorASsid,int doctorBSsid){
        List<ItemStatus> referrals = new ArrayList<>();
        String[] array = new String[]{appContext.getString(R.string.doctor_a_ssid),appContext.getString(R.string.doctor_b_ssid),
                appContext.getString(R.string.last_referred_on), appContext.getString(R.string.is_office_visit),appContext.getString(R.string.doctor_b_account_id)};

        SQLiteDatabase database = getOpenDatabase();
        if(database!=null){
            Cursor cursor = database.query(
                    appContext.getString(R.string.table_doctor_referral),  // The table to query
                    array,            // The array of columns to return (pass null to get all)
                    appContext.getString(R.string.doctor_a_ssid) + " = ? AND "+appContext.getString(R.string.doctor_b_ssid)+" = ?",              // The columns for the WHERE clause
                    new String[]  {String.valueOf(doctorASsid),String.valueOf(doctorBSsid)} ,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    appContext.getString(R.string.last_referred_on) + " DESC",
                    null);

            if (cursor.moveToFirst()) {
                do {
                    ItemStatus referral = new ItemStatus();
                    referral.setIndex(StringUtils.parseIntOrDefault(cursor.getString(0)));
                    referral.setCount(StringUtils.parseIntOrDefault(cursor.getString(1)));
                    referral.setLabel(cursor.getString(2));
                    referral.setEnabled(cursor.getString(3).equals(String.valueOf(true)));
                    referral.setTotal(StringUtils.parseIntOrDefault(cursor.getString(4)));
                    referrals.add(referral);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return referrals;
    }
}
