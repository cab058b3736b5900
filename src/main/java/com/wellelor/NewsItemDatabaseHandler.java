/*
 * Stores news items (the app's notifications) in a local SQLite table and reads, adds, updates and
 * deletes them. Each public data method is synchronized on this handler, opens its own database
 * connection, logs any exception through ParseUtils instead of throwing it, and closes the
 * connection before returning. Table and column names all come from string resources through the
 * held context. getNewsList and addNews use one column-to-field mapping, so a row written by one
 * reads back unchanged through the other. Inserting a row that is new also increments a
 * notification counter in shared preferences.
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

public class NewsItemDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Resolves the database, table and column names and the shared preferences in every method, so
     * it must stay valid for as long as the handler is used.
     */
    private Context context;

    public NewsItemDatabaseHandler(Context context) {
        // Schema version 2 with the default cursor factory; opening a file still at version 1 runs
        // onUpgrade before the first query.
        super(context, context.getString(R.string.database_news), null, 2);
        this.context = context;
    }

    /**
     * Removes the whole database file by its resource name; the next handler that opens a
     * connection rebuilds the table through onCreate.
     */
    public static void reset(Context context) {
        context.deleteDatabase(context.getString(R.string.database_news));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes 0 to 7 that getNewsList reads, because
        // its query selects every column.
        db.execSQL(
                "CREATE TABLE " + context.getString(R.string.table_news) + "("
                        + context.getString(R.string.id) + " INTEGER PRIMARY KEY,"
                        + context.getString(R.string.action) + " TEXT,"
                        + context.getString(R.string.content) + " TEXT,"
                        + context.getString(R.string.date) + " TEXT,"
                        + context.getString(R.string.image) + " BLOB,"
                        + context.getString(R.string.title) + " TEXT,"
                        + context.getString(R.string.type) + " TEXT,"
                        + context.getString(R.string.patient_id) + " INTEGER)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Called before super.onOpen so the connection is switched out of write-ahead logging
        // before this helper reads or writes through it.
        db.disableWriteAheadLogging();
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps one version at a time so each case runs in order; going from 1 to 2 runs only case
        // 2.
        while (oldVersion < newVersion) {
            switch (++oldVersion) {
                case 2:
                    // ALTER TABLE appends the column at the end, so upgraded tables also hold
                    // patient_id at index 7; rows that already existed get -1.
                    db.execSQL(
                            "ALTER TABLE " + context.getString(R.string.table_news) + " ADD COLUMN "
                                    + context.getString(R.string.patient_id) + " INTEGER DEFAULT -1;");
                    break;
            }
        }
    }

    /**
     * Fields are filled from columns as id to itemId, action to title, content to subtitle, date
     * to detail, image to thumbnail, title to label, type to typeName and patient_id to sortOrder.
     * If a read throws, the rows added so far are returned, so the list may be partial or empty.
     */
    public synchronized List<NewsItem> getNewsList() {
        List<NewsItem> newsList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // Sorting is on the date text, so the list is newest first only when the stored
            // strings order lexically the same way as the dates they hold.
            Cursor cursor = db.query(context.getString(R.string.table_news), null, null, null, null, null, context.getString(R.string.date) + " DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    NewsItem newsItem = new NewsItem();
                    // The id is read as text and parsed, so a null or non-numeric id becomes -1.
                    newsItem.setItemId(getInteger(getString(cursor, 0)));
                    newsItem.setTitle(getString(cursor, 1));
                    newsItem.setSubtitle(getString(cursor, 2));
                    newsItem.setDetail(getString(cursor, 3));
                    newsItem.setThumbnail(getBlob(cursor, 4));
                    newsItem.setLabel(getString(cursor, 5));
                    newsItem.setTypeName(getString(cursor, 6));
                    newsItem.setSortOrder(cursor.getInt(7));

                    newsList.add(newsItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "caught exception at getNewsList in NewItemDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
        }
        // Closed outside the try so the connection is released after an exception as well.
        if (db != null) {
            db.close();
        }
        return newsList;
    }

    /**
     * Parses a column value: "42" gives 42, and any text that is not an integer gives -1.
     */
    private int getInteger(String string) {
        try {
            return Integer.parseInt(string);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     *
     * @return true if a notification was added, otherwise false (when it was just updated)
     */
    public synchronized boolean addNews(NewsItem newsItem) {
        // Stays false when the update matched an existing row, when the insert fails, or when any
        // step throws.
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.id), newsItem.getItemId());
            values.put(context.getString(R.string.action), newsItem.getTitle());
            values.put(context.getString(R.string.content), newsItem.getSubtitle());
            values.put(context.getString(R.string.date), newsItem.getDetail());
            values.put(context.getString(R.string.image), newsItem.getThumbnail());
            values.put(context.getString(R.string.title), newsItem.getLabel());
            values.put(context.getString(R.string.type), newsItem.getTypeName());
            values.put(context.getString(R.string.patient_id), newsItem.getSortOrder());
            // Updates first, keyed on the item id; when a row matches, it is overwritten and no
            // insert or counter change follows.
            int rowsAffected = db.update(context.getString(R.string.table_news), values, context.getString(R.string.id) + " = ?", new String[]{String.valueOf(newsItem.getItemId())});
            if (rowsAffected == 0) {
                // insert returns the new row id or -1 on failure; with id as the INTEGER PRIMARY
                // KEY, the row id equals the item id.
                ret = db.insert(context.getString(R.string.table_news), null, values) > 0;
                if (ret) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

                    int notifications = sharedPreferences.getInt(context.getString(R.string.key_notification_count), 0);

                    // Counts only newly inserted rows: a stored count of 3 becomes 4, and a
                    // missing key starts from 0. apply writes the change in the background.
                    sharedPreferences.edit().putInt(context.getString(R.string.key_notification_count), notifications + 1).apply();
                }
            }
        } catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "caught exception at addNews in NewItemDatabaseHandler: " + e.getMessage(), newsItem.getItemId(), "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
        }
        if (db != null) {
            db.close();
        }
        return ret;
    }

    /**
     * Overwrites the row with the same item id using the addNews mapping but never inserts when no
     * row matches. The result is -1 whether or not a row changed.
     */
    public synchronized int editNews(NewsItem newsItem) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.id), newsItem.getItemId());
            values.put(context.getString(R.string.action), newsItem.getTitle());
            values.put(context.getString(R.string.content), newsItem.getSubtitle());
            values.put(context.getString(R.string.date), newsItem.getDetail());
            values.put(context.getString(R.string.image), newsItem.getThumbnail());
            values.put(context.getString(R.string.title), newsItem.getLabel());
            values.put(context.getString(R.string.type), newsItem.getTypeName());
            values.put(context.getString(R.string.patient_id), newsItem.getSortOrder());
            db.update(context.getString(R.string.table_news), values, context.getString(R.string.id) + " = ?", new String[]{String.valueOf(newsItem.getItemId())});
        } catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "caught exception at editNews in NewItemDatabaseHandler: " + e.getMessage(), newsItem.getItemId(), "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
        }
        if (db != null) {
            db.close();
        }
        return -1;
    }

    public synchronized void removeNews(NewsItem newsItem) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Matches on the item id alone, so other fields of the passed item have no effect.
            db.delete(context.getString(R.string.table_news), context.getString(R.string.id) + " = ?", new String[]{String.valueOf(newsItem.getItemId())});
        } catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "caught exception at removeNews in NewItemDatabaseHandler: " + e.getMessage(), newsItem.getItemId(), "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     *
     * @param maxDate reminder news items after maxDate will be removed
     * @param minDate reminder news items before minDate will be removed
     */
    public synchronized void removeReminderNews(String maxDate, String minDate) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Both deletes touch only rows typed as reminder and compare the date text as strings.
            // A row whose date equals maxDate or minDate is kept, since it is neither greater nor
            // smaller.
            db.delete(context.getString(R.string.table_news),
                    context.getString(R.string.type) + " = ?"
                    + " AND " + context.getString(R.string.date) + " > ?",
                    new String[] {NewsItem.ItemType.reminder.name(), maxDate});
            db.delete(context.getString(R.string.table_news),
                    context.getString(R.string.type) + " = ?"
                            + " AND " + context.getString(R.string.date) + " < ?",
                    new String[] {NewsItem.ItemType.reminder.name(), minDate});
        } catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "caught exception at removeNews with maxDate = " + maxDate + " minDate = " + minDate + ", in NewItemDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Looks for any row for this patient's ssid whose title column holds the referred notification
     * text. A row count above zero means pending, and an exception also returns true, so a failed
     * check counts as pending.
     */
    public synchronized boolean hasPendingReferral(Patient patient) {
        try {
            String selection =
                    context.getString(R.string.patient_id) + " = ? AND "
                            + context.getString(R.string.title) + " = ?";
            String[] selectionArgs = {
                    Integer.toString(patient.getSsid()),
                    context.getString(R.string.notification_referred)
            };
            // Opens the connection through a new handler instance rather than this one, and closes
            // it before returning.
            SQLiteDatabase db = new NewsItemDatabaseHandler(context).getWritableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_news), null, selection, selectionArgs, null, null, null);
            boolean pending = cursor.getCount() > 0;
            cursor.close();
            if (db != null) {
                db.close();
            }
            if (pending) return true;
        }
        catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "Exception while checking for pending referral: " + e.getMessage(), patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.delete, SyncEntity.Type.PATIENT);
            return true;
        }
        return false;
    }
    
    /**
     * Deletes every row whose patient_id equals the patient's ssid. A log entry is written only
     * when at least one row went.
     */
    public synchronized void removeNews(Patient patient) {
        SQLiteDatabase db = null;
        try {
            String selection = context.getString(R.string.patient_id) + " = ?";
            String[] selectionArgs = { Integer.toString(patient.getSsid()) };
            db = new NewsItemDatabaseHandler(context).getWritableDatabase();
            int rowsDeleted = db.delete(context.getString(R.string.table_news), selection, selectionArgs);
            if (rowsDeleted > 0) {
                ParseUtils.log(context, rowsDeleted + " notifications deleted for patient.", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER, patient.ssid, patient.getUuid());
            }
        }
        catch (Exception e) {
            ParseUtils.log(context, e, this.getClass(), "Exception while deleting news for patient at removeNews in DiagnosisDatabaseHandler: " + e.getMessage(), patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.delete, SyncEntity.Type.PATIENT);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Turns a null column, or a read that throws, into an empty string so callers never get null.
     */
    private String getString(Cursor cursor, int index) {
        try {
            return cursor.isNull(index) ? "" : cursor.getString(index);
        }
        catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns an empty array instead of null for a missing or unreadable image.
     */
    private byte[] getBlob(Cursor cursor, int index) {
        try {
            return cursor.isNull(index) ? new byte[0] : cursor.getBlob(index);
        }
        catch (Throwable e) {
            return new byte[0];
        }
    }
}
