// Stand-in for SQLCipher for Android's SQLiteDatabaseHook: called around keying a database when it is opened.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
