/*
 * Stores news items in one SQLite table and returns them filtered for the current user. Table and
 * column names come from resource strings read through context.getString. Each instance data
 * method is synchronized and opens its own readable or writable database, runs its statements and
 * closes it again. Errors are caught and passed to AppLogger rather than thrown, so callers get
 * default results such as false or a partial list. addNews also raises a notification counter in
 * shared preferences when it inserts a new row. onCreate builds the current schema, and onUpgrade
 * moves older databases forward one version at a time.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class NewsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Handed to SQLiteOpenHelper: when this is higher than the stored version, the framework calls
     * onUpgrade with both numbers, so each increase needs a matching case in onUpgrade's switch.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Used by every method to resolve table and column names, open shared preferences and give
     * AppLogger a context.
     */
    private Context context;

    public NewsDatabaseHelper(Context context) {
        // The database file name is the same resource string that deleteNewsDatabase passes to
        // deleteDatabase.
        super(context, context.getString(R.string.database_news), null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Gives an empty array instead of null when the cell is SQL NULL or reading it throws.
     */
    private byte[] readBlob(Cursor cursor, int index) {
        byte[] result = new byte[0];
        try {
            if (!cursor.isNull(index)) {
                result = cursor.getBlob(index);
            }
        } catch (Throwable throwable) {
            // Ignore.
        }
        return result;
    }

    /**
     * Falls back to -1 when the text is not an int: "12" gives 12, but "" or "abc" give -1, and
     * null ends in the same catch because Integer.parseInt throws NumberFormatException for it.
     */
    private int parseIntSafe(String string) {
        int result = -1;
        try {
            result = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // Ignore.
        }
        return result;
    }

    /**
     * Same pattern as readBlob: a NULL cell or a read failure gives an empty string, so the
     * setters in getNewsList receive text rather than null from a NULL cell.
     */
    private String readString(Cursor cursor, int index) {
        String result = "";
        try {
            if (!cursor.isNull(index)) {
                result = cursor.getString(index);
            }
        } catch (Throwable throwable) {
            // Ignore.
        }
        return result;
    }

    /**
     * Static, so the whole database file can be removed without a helper instance.
     */
    public static void deleteNewsDatabase(Context context) {
        context.deleteDatabase(context.getString(R.string.database_news));
    }

    /**
     * Works as an upsert keyed on id: it tries an update first and inserts only when no row
     * matched. Only a successful insert returns true and raises the notification count, so
     * updating an existing row returns false.
     */
    public synchronized boolean addNews(NewsItem newsItem) {
        boolean success = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Getters are paired with columns like this: title to action, subtitle to content,
            // detail to date, thumbnail to image, label to title, type name to type and sort order
            // to patient_id. getNewsList reads them back by position in this same order.
            contentValues.put(context.getString(R.string.id), newsItem.getItemId());
            contentValues.put(context.getString(R.string.action), newsItem.getTitle());
            contentValues.put(context.getString(R.string.content), newsItem.getSubtitle());
            contentValues.put(context.getString(R.string.date), newsItem.getDetail());
            contentValues.put(context.getString(R.string.image), newsItem.getThumbnail());
            contentValues.put(context.getString(R.string.title), newsItem.getLabel());
            contentValues.put(context.getString(R.string.type), newsItem.getTypeName());
            contentValues.put(context.getString(R.string.patient_id), newsItem.getSortOrder());

            // Try to update first, then insert.
            int success_code = db.update(
                    context.getString(R.string.table_news),
                    contentValues,
                    context.getString(R.string.id) + " = ?",
                    new String[] {String.valueOf(newsItem.getItemId())}
            );
            // update returns the number of changed rows, so 0 means no row has this id. insert
            // returns the new row id or -1, and since id is the INTEGER PRIMARY KEY the row id
            // equals the item id, so an id of 0 or below also yields false here.
            if (success_code == 0) {
                success = db.insert(context.getString(R.string.table_news), null, contentValues) > 0;
                if (success) {
                    // Increment notification count.
                    SharedPreferences sharedPreferences =
                            context.getSharedPreferences(
                                    context.getString(R.string.shared_preferences),
                                    Context.MODE_PRIVATE
                            );
                    // Read, add one, write back: a stored 4 becomes 5, and a missing key starts at
                    // 0, so the first insert stores 1.
                    int notifications_to_be_shown =
                            sharedPreferences.getInt(
                                    context.getString(R.string.key_notification_count),
                                    0
                            );
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the call does not wait on disk.
                    sharedPreferences.edit().putInt(
                            context.getString(
                                    R.string.key_notification_count
                            ),
                            notifications_to_be_shown + 1
                    ).apply();
                }
            }
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at addNews in NewItemDatabaseHandler: " + e.getMessage(),
                    newsItem.getItemId(),
                    "",
                    AppLogger.ActionType.create,
                    SyncedRecord.EntityType.OTHER
            );
        }
        // Placed after the catch so the database is closed on both the normal and the failing
        // path. db stays null if getWritableDatabase itself threw.
        if (db != null)
            db.close();
        return success;
    }

    /**
     * Writes the same column mapping as addNews but only updates a row that already has this id,
     * and inserts nothing when none matches. It returns -1 on every path, whatever update changed.
     */
    public synchronized int editNews(NewsItem newsItem) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(context.getString(R.string.id), newsItem.getItemId());
            contentValues.put(context.getString(R.string.action), newsItem.getTitle());
            contentValues.put(context.getString(R.string.content), newsItem.getSubtitle());
            contentValues.put(context.getString(R.string.date), newsItem.getDetail());
            contentValues.put(context.getString(R.string.image), newsItem.getThumbnail());
            contentValues.put(context.getString(R.string.title), newsItem.getLabel());
            contentValues.put(context.getString(R.string.type), newsItem.getTypeName());
            contentValues.put(context.getString(R.string.patient_id), newsItem.getSortOrder());

            // Update.
            db.update(
                    context.getString(R.string.table_news),
                    contentValues,
                    context.getString(R.string.id) + " = ?",
                    new String[] {String.valueOf(newsItem.getItemId())}
            );
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at editNews in NewItemDatabaseHandler: " + e.getMessage(),
                    newsItem.getItemId(),
                    "",
                    AppLogger.ActionType.update,
                    SyncedRecord.EntityType.OTHER
            );
        }
        if (db != null)
            db.close();
        return -1;
    }

    public synchronized List<NewsItem> getNewsList() {
        List<NewsItem> newsItems = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // A null projection returns every column in table order. ORDER BY on the TEXT date
            // column sorts by string comparison of the stored detail values, newest-looking
            // strings first.
            Cursor cursor = db.query(
                    context.getString(R.string.table_news),
                    null, null, null, null, null,
                    context.getString(R.string.date) + " DESC", // ORDER BY.
                    null
            );
            if (cursor.moveToFirst()) {
                do {
                    NewsItem newsItem = new NewsItem();
                    // Indexes 0 to 7 follow the column order from onCreate, with patient_id last,
                    // which is also where onUpgrade appends it. id is read as text and parsed, so
                    // an unparsable value becomes -1.
                    newsItem.setItemId(parseIntSafe(readString(cursor, 0)));
                    newsItem.setTitle(readString(cursor, 1));
                    newsItem.setSubtitle(readString(cursor, 2));
                    newsItem.setDetail(readString(cursor, 3));
                    newsItem.setThumbnail(readBlob(cursor, 4));
                    newsItem.setLabel(readString(cursor, 5));
                    newsItem.setTypeName(readString(cursor, 6));
                    // Read with getInt, without the NULL handling the other columns get. Rows that
                    // existed before the version 2 upgrade hold -1 here from the column default.
                    newsItem.setSortOrder(cursor.getInt(7));

                    // Determine whether to include given notification.
                    boolean shouldInclude = false;
                    // Doctors keep every item. Other users keep items whose sort order equals
                    // their user id or is 0: for a user with id 7, items with 7 or 0 are kept and
                    // an item with -1 is dropped.
                    if((LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                            || (newsItem.getSortOrder() == SessionState.getUserId(context))
                            || newsItem.getSortOrder() == 0)
                        shouldInclude = true;
                    if (shouldInclude)
                        newsItems.add(newsItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // A failure part-way through still returns the items gathered so far, so the result
            // can be partial rather than empty.
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at getNewsList in NewItemDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER
            );
        }
        if (db != null)
            db.close();
        return newsItems;
    }

    /**
     * Counts rows whose patient_id equals the patient's ssid and whose title column equals the
     * referred text, and returns true when at least one matches. Any exception also returns true,
     * so a failed check reads the same as a pending referral.
     */
    public synchronized boolean hasPendingReferral(Patient patient){
        try{
            String selection =
                    context.getString(R.string.patient_id) + " = ?" +
                        " AND " + context.getString(R.string.title) + " = ?";

            String[] args = {
                    Integer.toString(patient.getSsid()),
                    context.getString(R.string.notification_referred)
            };

            // Opens the database through a second helper instance rather than this one. Both use
            // the same file name, so they see the same table.
            NewsDatabaseHelper dbHelper = new NewsDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query(
                    context.getString(R.string.table_news),
                    null, //all columns
                    selection,
                    args,
                    null, null, null
            );
            int count = cursor.getCount();
            cursor.close();
            db.close();

            if(count > 0)
                return true;
        }catch(Exception e){
            AppLogger.logWarning(
                    context,
                    e,
                    this.getClass(),
                    "Exception while checking for pending referral: " + e.getMessage(),
                    patient.getId(),
                    patient.getUuid(),
                    AppLogger.ActionType.delete,
                    SyncedRecord.EntityType.PATIENT
            );
            return true;
        }

        return false;
    }

    /**
     * Deletes every row whose patient_id equals the patient's ssid. A success entry with the count
     * is logged only when at least one row was removed, so zero deletions leave no log.
     */
    public synchronized void removeNewsForPatient(Patient patient){
        SQLiteDatabase db = null;
        try{
            String where = context.getString(R.string.patient_id) + " = ?";
            String[] args = {Integer.toString(patient.getSsid())};
            NewsDatabaseHelper dbHelper = new NewsDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            int rowsAffected = db.delete(
                    context.getString(R.string.table_news),
                    where,
                    args
            );
            if (rowsAffected > 0) {
                AppLogger.logSuccess(
                        context,
                        rowsAffected + " notifications deleted for patient.",
                        AppLogger.ActionType.delete,
                        SyncedRecord.EntityType.OTHER,
                        patient.ssid,
                        patient.getUuid()
                );
            }
        } catch(Exception e){
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "Exception while deleting news for patient at removeNews in DiagnosisRepository: " + e.getMessage(),
                    patient.getId(), patient.getUuid(),
                    AppLogger.ActionType.delete,
                    SyncedRecord.EntityType.PATIENT
            );
        }
        if (db != null)
            db.close();
    }

    /**
     * Deletes by item id and reports whether anything went. A caught failure leaves rowsDeleted at
     * 0, so the method returns false.
     */
    public synchronized boolean removeNews(NewsItem newsItem) {
        int rowsDeleted = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            rowsDeleted = db.delete(context.getString(R.string.table_news),
                    context.getString(R.string.id) + " = ?",
                    new String[]{String.valueOf(newsItem.getItemId())});
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at removeNews in NewItemDatabaseHandler: " + e.getMessage(),
                    newsItem.getItemId(),
                    "",
                    AppLogger.ActionType.delete,
                    SyncedRecord.EntityType.OTHER
            );
        }
        if (db != null) db.close();
        return rowsDeleted > 0;
    }

    /**
     * True when a row with this item's id is stored.
     */
    public synchronized boolean containsNews(NewsItem newsItem) {
        // Stays 0 when the query throws, so a failure reports the item as absent.
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_news), null,
                    context.getString(R.string.id) + " = ?",
                    new String[]{String.valueOf(newsItem.getItemId())}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at containsNews in NewsDatabaseHelper: " + e.getMessage(),
                    newsItem.getItemId(),
                    "",
                    AppLogger.ActionType.read,
                    SyncedRecord.EntityType.OTHER
            );
        }
        if (db != null) db.close();
        return count > 0;
    }

    /**
     * Deletes reminder rows whose date text is above maxDateString, then those below
     * minDateString, keeping reminders inside the inclusive range and leaving other types
     * untouched. Both comparisons are on TEXT, so the bounds need the same format as stored dates,
     * one whose string order matches time order.
     */
    public synchronized void removeNewsBetween(String maxDateString, String minDateString) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // No transaction wraps the two deletes, so if the second throws, the first stays
            // applied.
            db.delete(context.getString(R.string.table_news),
                    context.getString(R.string.type) + " = ? AND " + context.getString(R.string.date) + " > ?",
                    new String[]{NewsItem.ItemType.reminder.name(), maxDateString});
            db.delete(
                    context.getString(R.string.table_news),
                    context.getString(R.string.type) + " = ? AND " + context.getString(R.string.date) + " < ?",
                    new String[]{NewsItem.ItemType.reminder.name(), minDateString});
        } catch (Exception e) {
            AppLogger.logWarning(
                    context, e, this.getClass(),
                    "caught exception at removeNews with maxDate = " + maxDateString + " minDate = " + minDateString + ", in NewItemDatabaseHandler: " + e.getMessage(),
                    -1,
                    "",
                    AppLogger.ActionType.delete,
                    SyncedRecord.EntityType.OTHER
            );
        }

        if (db != null) db.close();
    }

    /**
     * Creates the table at the current version, including patient_id, so a fresh install never
     * runs onUpgrade. INTEGER PRIMARY KEY makes id the SQLite row id, which is what addNews's
     * insert result reflects.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create notifications table.
        String CREATE_NEWS_TABLE = "CREATE TABLE "
                + context.getString(R.string.table_news) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.action) + " TEXT,"
                + context.getString(R.string.content) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.image) + " BLOB,"
                + context.getString(R.string.title) + " TEXT,"
                + context.getString(R.string.type)+ " TEXT,"
                + context.getString(R.string.patient_id)+ " INTEGER)";
        db.execSQL(CREATE_NEWS_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Turns write-ahead logging off on each open, before the superclass hook runs, so the
        // database stays in rollback-journal mode.
        db.disableWriteAheadLogging();
        super.onOpen(db);
    }

    /**
     * Runs each version step after oldVersion up to newVersion in turn: going from 1 to 2 runs
     * case 2 once, and a later version 3 needs a case 3 so that 1 to 3 runs both. Rows upgraded
     * this way get patient_id -1, which is never 0, so non-doctors see them only when their user
     * id is -1.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    { for (oldVersion++; oldVersion<=newVersion; oldVersion++)
        switch (oldVersion)
        { case 2:
            db.execSQL("ALTER TABLE "+context.getString(R.string.table_news)+" ADD COLUMN "+context.getString(R.string.patient_id)+" INTEGER DEFAULT -1;");
            break;
        }
    }
}
