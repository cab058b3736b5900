/*
 * Keeps one template text per doctor, keyed by the doctor's id, in a table whose table and column
 * names all come from string resources. createTableSql gives the schema, getTemplate reads a row
 * back, and saveTemplate writes one by an update and then, if needed, an insert. Both access
 * methods are synchronized, call ensureOpen before getOpenDatabase, and close the database before
 * returning.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drmolescope.R;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

class TemplateDatabase extends DoctorDatabase {

    TemplateDatabase(Context context) {
        super(context);
    }

    static String createTableSql(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_tbp_template) + "(" +
                context.getString(R.string.user_ssid) + " INTEGER PRIMARY KEY," +
                context.getString(R.string.tbp_template) + " TEXT)";
    }

    synchronized String getTemplate(int doctorSsid) {
        String out = null;
        ensureOpen();

        SQLiteDatabase database = getOpenDatabase();
        if (database != null) {
            Cursor cursor = database.query(appContext.getString(R.string.table_tbp_template),
                    null,
                    appContext.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(doctorSsid)},
                    null,
                    null,
                    null,
                    null);
            // Null columns return every column, so with the table as created by createTableSql
            // index 1 is the template text after the id; when no row matches, the result stays
            // null.
            if (cursor.moveToFirst()) {
                out = cursor.getString(1);
            }
            cursor.close();
            database.close();
        }
        return out;
    }

    // Returns true when the template was stored, by an update or by an insert
    synchronized boolean saveTemplate(int doctorSsid, String templateJson) {
        // Stays -1 when no database is available, so the method then returns false.
        int updateCount = -1;
        ensureOpen();

        SQLiteDatabase database = getOpenDatabase();
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put(appContext.getString(R.string.user_ssid),
                    doctorSsid);
            values.put(appContext.getString(R.string.tbp_template), templateJson);
            updateCount = database.update(appContext.getString(R.string.table_tbp_template),
                    values,
                    appContext.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(doctorSsid)});
            // No row matched the id, so one is inserted; the insert's -1 failure result maps to 0
            // and any row id maps to 1.
            if (updateCount == 0) {
                updateCount = database.insert(
                        appContext.getString(R.string.table_tbp_template),
                        null,
                        values) != -1 ? 1 : 0;
            }
            database.close();
        }
        return updateCount > 0;
    }

}
