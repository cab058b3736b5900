/*
 * Caches one TBP template string per user ssid in a SQLCipher table whose table and column names
 * come from string resources. createTable supplies the DDL. addTbpTemplate writes the row as an
 * update-or-insert and getTbpTemplate reads it back. Each of these two opens the database through
 * the parent handler and closes it before returning.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import com.drmolescope.R;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 *  simple database for storing Cached TBP template
 */

class TbpTemplateDatabaseHandler extends DoctorDatabaseHandler {

    TbpTemplateDatabaseHandler(Context context) {
        super(context);
    }

    static String createTable(Context context){
        // ssid is the primary key, so each user has at most one row; the template column comes
        // second, which getTbpTemplate relies on.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_tbp_template) + "(" + context.getString(R.string.user_ssid) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.tbp_template) + " TEXT)";

    }

    /**
     * stores a template for user with given ssid
     */

    synchronized boolean addTbpTemplate(int ssid, String template) {

        int result = -1;
        open();

        SQLiteDatabase db = getDatabaseInstance();

        if(db != null) {

            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.user_ssid), ssid);
            values.put(context.getString(R.string.tbp_template), template);
            // Update first: a result of 0 means no row exists yet for this ssid, so an insert
            // follows.
            result = db.update(context.getString(R.string.table_tbp_template), values, context.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(ssid)});

            if(result == 0)
                result = db.insert(context.getString(R.string.table_tbp_template), null, values) != -1 ? 1 : 0;

            db.close();
        }

        // False when the database was unavailable or the insert failed.
        return result > 0;
    }

    /**
     *returns the cached template for user with given ssid
     */

    synchronized String getTbpTemplate(int ssid) {

        String result = null;
        open();

        SQLiteDatabase db = getDatabaseInstance();

        if(db != null) {

            Cursor cursor = db.query(context.getString(R.string.table_tbp_template), null, context.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(ssid)}, null, null, null, null);

            if (cursor.moveToFirst())
                result = cursor.getString(1);

            cursor.close();
            db.close();
        }

        // Null when no row exists or no database instance could be obtained.
        return result;
    }

}
