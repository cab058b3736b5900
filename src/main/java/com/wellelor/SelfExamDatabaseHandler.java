/*
 * Stores self-exam records in a SQLite table linked to checkups, through one shared instance.
 * createTable gives the schema. getSelfExamList reads a checkup's undeleted rows newest first and
 * rebuilds SelfExam objects by column position. addSelfExam and removeSelfExam pass rows to the
 * inherited add and delete helpers. The column order in createTable and the indices used when
 * reading must stay in step.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class SelfExamDatabaseHandler extends DatabaseHandler {

    /**
     * Shared handler created on the first getInstance call; the synchronized methods below
     * serialise access through it.
     */
    private static SelfExamDatabaseHandler db;

    /**
     * synchronized so two threads cannot each create a handler on first use.
     */
    public static synchronized SelfExamDatabaseHandler getInstance(Context context) {
        if (db == null) {
            db = new SelfExamDatabaseHandler(context);
        }
        return db;
    }

    private SelfExamDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * This column order fixes cursor indices 0 to 16 in getSelfExamList, so adding or moving a
     * column means updating those indices; checkup_id references the ssid column of the checkup
     * table.
     */
    public static String createTable(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_selfexam) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.checkup_id) + " INTEGER," + context.getString(R.string.patient_id) + " INTEGER," + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.is_deleted) + " INTEGER," + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.step1) + " INTEGER," + context.getString(R.string.step2) + " INTEGER," + context.getString(R.string.step3) + " INTEGER,"
                + context.getString(R.string.step4) + " INTEGER," + context.getString(R.string.step5) + " INTEGER," + context.getString(R.string.step6) + " INTEGER,"
                + context.getString(R.string.step7) + " INTEGER," + context.getString(R.string.step8) + " INTEGER," + context.getString(R.string.step9) + " INTEGER,"
                + context.getString(R.string.uuid) + " TEXT," + "FOREIGN KEY(" + context.getString(R.string.checkup_id)
                + ") REFERENCES " + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + "))";
    }


    public synchronized List<SelfExam> getSelfExamList(Checkup checkup) {
        List<SelfExam> selfExamList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // Null columns select every column in table order; is_deleted is stored as text, so it
            // is matched against String.valueOf(false), and rows sort by the date text, newest
            // first.
            Cursor cursor = db.query(context.getString(R.string.table_selfexam), null, context.getString(R.string.checkup_id) + " = ? AND "
                    + context.getString(R.string.is_deleted) + " = ?", new String[]{String.valueOf(checkup.getSsid()),String.valueOf(false)}, null, null, context.getString(R.string.date)+" DESC", null);

            if (cursor.moveToFirst()) {
                do {
                    SelfExam selfExam = new SelfExam();

                    selfExam.setId(getInteger(cursor, 0));
                    selfExam.setSsid(getInteger(cursor, 1));
                    selfExam.setCheckup_id(getInteger(cursor, 2));
                    selfExam.setPatient_id(getInteger(cursor, 3));
                    selfExam.setDate(getString(cursor, 4));
                    // Turns the stored text back into a boolean; a null value throws here, and the
                    // catch below logs it.
                    selfExam.setIs_deleted(getString(cursor, 5).equals("true"));
                    selfExam.setLast_modified(getString(cursor, 6));
                    selfExam.setStep1(getInteger(cursor, 7));
                    selfExam.setStep2(getInteger(cursor, 8));
                    selfExam.setStep3(getInteger(cursor, 9));
                    selfExam.setStep4(getInteger(cursor, 10));
                    selfExam.setStep5(getInteger(cursor, 11));
                    selfExam.setStep6(getInteger(cursor, 12));
                    selfExam.setStep7(getInteger(cursor, 13));
                    selfExam.setStep8(getInteger(cursor, 14));
                    selfExam.setStep9(getInteger(cursor, 15));
                    selfExam.setUuid(getString(cursor, 16));

                    selfExamList.add(selfExam);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "caught exception at getSelfExamList using checkup in SelfExamDatabaseHandler. Exception is: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.CHECKUP);
        }
        // The database is closed after both success and failure.
        if (db != null) {
            db.close();
        }
        return selfExamList;
    }


    /**
     * Locally created records go through here with fromServer set to false.
     */
    public synchronized void addSelfExam(SelfExam selfExam) {
        addSelfExam(selfExam, false);
    }

    public synchronized void addSelfExam(SelfExam selfExam, boolean fromServer) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.ssid), selfExam.getSsid());
        values.put(context.getString(R.string.checkup_id), selfExam.getCheckup_id());
        values.put(context.getString(R.string.patient_id), selfExam.getPatient_id());
        values.put(context.getString(R.string.date), selfExam.getDate());
        // is_deleted is written as the text of the boolean so that the query in getSelfExamList
        // can match it.
        values.put(context.getString(R.string.is_deleted), String.valueOf(selfExam.getIs_deleted()));
        values.put(context.getString(R.string.last_modified), selfExam.getLast_modified());
        values.put(context.getString(R.string.step1), selfExam.getStep1());
        values.put(context.getString(R.string.step2), selfExam.getStep2());
        values.put(context.getString(R.string.step3), selfExam.getStep3());
        values.put(context.getString(R.string.step4), selfExam.getStep4());
        values.put(context.getString(R.string.step5), selfExam.getStep5());
        values.put(context.getString(R.string.step6), selfExam.getStep6());
        values.put(context.getString(R.string.step7), selfExam.getStep7());
        values.put(context.getString(R.string.step8), selfExam.getStep8());
        values.put(context.getString(R.string.step9), selfExam.getStep9());
        // id and uuid are not put into the values; add receives the entity, these values, the
        // fromServer flag and the table name.
        add(selfExam, values, fromServer, context.getString(R.string.table_selfexam));
    }


    /**
     * Deletion is handed to the inherited delete helper together with this table's name.
     */
    public synchronized void removeSelfExam(SelfExam selfExam) {
        delete(selfExam, context.getString(R.string.table_selfexam));

    }
}
