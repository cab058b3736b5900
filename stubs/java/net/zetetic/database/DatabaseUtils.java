// Stand-in for SQLCipher for Android's net.zetetic.database.DatabaseUtils: hands on to android.database.DatabaseUtils
// with the plain SQLite database behind the SQLCipher stand-in.
package net.zetetic.database;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        return queryNumEntries(db, table, null, null);
    }

    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        String where = (selection != null && !selection.isEmpty()) ? " where " + selection : "";
        android.database.Cursor cursor = db.rawQuery("select count(*) from " + table + where, selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
