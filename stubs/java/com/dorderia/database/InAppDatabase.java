// Stand-in for the Dorderia marketing SDK's InAppDatabase: the local SQLite table mkto_inapp of in-app messages.
package com.dorderia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InAppDatabase extends SQLiteOpenHelper {

    private static InAppDatabase instance;

    public SQLiteDatabase database;
    private final Context context;

    private InAppDatabase(Context context) {
        super(context, "mkto_inapp.db", null, 1);
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized InAppDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InAppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mkto_inapp (campaignId TEXT PRIMARY KEY, inapp_msg TEXT, mkto_inapp_start_at TEXT,"
                + " mkto_inapp_trigger_event TEXT, mkto_is_enable INTEGER DEFAULT 1, mkto_inapp_endtime TEXT,"
                + " mkto_is_paused INTEGER DEFAULT 0, mkto_inapp_frequency TEXT, mkto_is_done INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    /** The campaign's message is done: it is not shown again. */
    public synchronized void markAsDone(String campaignId) {
        open();
        ContentValues values = new ContentValues();
        values.put("mkto_is_done", 1);
        database.update("mkto_inapp", values, "campaignId=?", new String[]{campaignId});
        close();
    }
}
