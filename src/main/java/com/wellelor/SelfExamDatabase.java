/*
 * Stores self-exam records in one SQLite table; each record links to a checkup and a patient and
 * holds nine step values. createTableSql gives the schema and getInstance returns one shared
 * handler. saveRecord turns a record into column values for the inherited saveObject,
 * getSelfExamList reads back a checkup's non-deleted records, and delete hands a record to the
 * inherited deleteObject. The instance methods are synchronized on that single instance, so calls
 * from different threads run one at a time.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class SelfExamDatabase extends DatabaseHandler
{
    private static SelfExamDatabase instance = null;

    /**
     * Column order matters: getSelfExamList reads by position, id at 0 through step9 at 15. A
     * column added or moved before uuid shifts every read after it.
     */
    public static String createTableSql(Context context)
    {
        // checkup_id references the checkup table's ssid column, not its id.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_selfexam) + "(" +
                context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.checkup_id) + " INTEGER," +
                context.getString(R.string.patient_id) + " INTEGER," +
                context.getString(R.string.date) + " TEXT," +
                context.getString(R.string.is_deleted) + " INTEGER," +
                context.getString(R.string.last_modified) + " TEXT," +
                context.getString(R.string.step1) + " INTEGER," +
                context.getString(R.string.step2) + " INTEGER," +
                context.getString(R.string.step3) + " INTEGER," +
                context.getString(R.string.step4) + " INTEGER," +
                context.getString(R.string.step5) + " INTEGER," +
                context.getString(R.string.step6) + " INTEGER," +
                context.getString(R.string.step7) + " INTEGER," +
                context.getString(R.string.step8) + " INTEGER," +
                context.getString(R.string.step9) + " INTEGER," +
                context.getString(R.string.uuid) + " TEXT," +
                "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES " +
                context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid)+"))";
    }

    private SelfExamDatabase(Context context)
    {
        super(context);
    }

    /**
     * Created on the first call with that call's context; contexts passed later are ignored.
     */
    public static synchronized SelfExamDatabase getInstance (Context context)
    {
        if (instance == null)
        {
            instance = new SelfExamDatabase(context);
        }
        return instance;
    }

    public synchronized void save(SelfExamRecord self)
    {
        // Same as saveRecord with sync set to false.
        saveRecord(self, false);
    }
    
    public synchronized void saveRecord(SelfExamRecord self, boolean sync)
    {
        // The values hold ssid through step9 only; id and uuid are not put here.
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.ssid), self.getSsid());
        values.put(context.getString(R.string.checkup_id), self.getCheckupId());
        values.put(context.getString(R.string.patient_id), self.getPatientId());
        values.put(context.getString(R.string.date), self.getDate());
        // is_deleted is stored as the text true or false, not 0 or 1. getSelfExamList both filters
        // and parses it as that text.
        values.put(context.getString(R.string.is_deleted), String.valueOf(self.isDeleted()));
        values.put(context.getString(R.string.last_modified), self.getLastModified());
        values.put(context.getString(R.string.step1), self.getStep1());
        values.put(context.getString(R.string.step2), self.getStep2());
        values.put(context.getString(R.string.step3), self.getStep3());
        values.put(context.getString(R.string.step4), self.getStep4());
        values.put(context.getString(R.string.step5), self.getStep5());
        values.put(context.getString(R.string.step6), self.getStep6());
        values.put(context.getString(R.string.step7), self.getStep7());
        values.put(context.getString(R.string.step8), self.getStep8());
        values.put(context.getString(R.string.step9), self.getStep9());

        saveObject(self, values, sync, context.getString(R.string.table_selfexam));
    }

    public synchronized List<SelfExamRecord> getSelfExamList(Checkup checkup)
    {
        List<SelfExamRecord> selfExamRecords = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // Rows are sorted by the date text descending, so the order is newest first only if
            // the dates sort correctly as strings.
            Cursor cursor = db.query(context.getString(R.string.table_selfexam), null,
                    context.getString(R.string.checkup_id) + " = ? AND " +
                            context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(checkup.getSsid()), String.valueOf(false)}, null, null,
                    context.getString(R.string.date) + " DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    SelfExamRecord selfExam = new SelfExamRecord();
                    // Indexes follow the CREATE TABLE order; uuid at 16 is not read.
                    selfExam.setId(getIntValue(cursor, 0));
                    selfExam.setSsid(getIntValue(cursor, 1));
                    selfExam.setCheckupId(getIntValue(cursor, 2));
                    selfExam.setPatientId(getIntValue(cursor, 3));
                    selfExam.setDate(getStringOrEmpty(cursor, 4));
                    // Any value other than the text true, including an empty or null column, reads
                    // as not deleted.
                    selfExam.setDeleted(getStringOrEmpty(cursor, 5).equals("true"));
                    selfExam.setLastModified(getStringOrEmpty(cursor, 6));
                    selfExam.setStep1(getIntValue(cursor, 7));
                    selfExam.setStep2(getIntValue(cursor, 8));
                    selfExam.setStep3(getIntValue(cursor, 9));
                    selfExam.setStep4(getIntValue(cursor, 10));
                    selfExam.setStep5(getIntValue(cursor, 11));
                    selfExam.setStep6(getIntValue(cursor, 12));
                    selfExam.setStep7(getIntValue(cursor, 13));
                    selfExam.setStep8(getIntValue(cursor, 14));
                    selfExam.setStep9(getIntValue(cursor, 15));
                    selfExamRecords.add(selfExam);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // On any failure the warning names the checkup, and the records read before the
            // failure are still returned. With no rows the result is an empty list, never null.
            AppLogger.logWarning(context, e, getClass(), "caught exception at getSelfExamList using checkup in SelfExamDatabaseHandler. Exception is: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.none, SyncedRecord.EntityType.CHECKUP);
        }
        // The database is closed on both the normal and the exception path.
        if (db != null)
            db.close();
        return selfExamRecords;
    }

    public synchronized void delete(SelfExamRecord object)
    {
        deleteObject(object, context.getString(R.string.table_selfexam));
    }
}
