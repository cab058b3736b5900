/*
 * Stores image records in the gallery table of the app's SQLite database through one shared
 * instance, turning each SnapItem into a row and back by a fixed column mapping. Writes go through
 * saveImage, which encrypts the two blob columns and hands the row to the inherited saveObject.
 * Reads look up a single row by ssid or uuid, or list the current user's undeleted rows ordered by
 * the date column descending. moveRows copies rows between tables with one INSERT ... SELECT and
 * records in lastMoveFailed whether that statement threw; migrateTable reads the flag right after
 * its own copy to decide whether to delete the source rows. The inner task runs the clinical-image
 * migration and then migrateTable off the main thread before opening the home screen.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryImageDatabaseHandler extends DatabaseHandler {
    /**
     * Created lazily by getInstance and kept for the life of the process, together with the
     * context of the first caller.
     */
    private static GalleryImageDatabaseHandler instance;
    /**
     * Written by moveRows once its INSERT has been attempted: true when it threw, false when it
     * ran. It is volatile so a reader on another thread sees the latest write.
     */
    private volatile boolean lastMoveFailed;

    private GalleryImageDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * Column order here fixes the cursor indexes 0 to 17 that getImageByColumn reads with a null
     * projection, so a column added or moved here must be matched there. IF NOT EXISTS makes a
     * repeated call harmless when the table is already present.
     */
    public static String buildCreateTableQuery(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_gallery) + "(" +
                context.getString(R.string.ssid) + " INTEGER PRIMARY KEY," +
                context.getString(R.string.last_modified) + " TEXT," +
                context.getString(R.string.is_deleted) + " TEXT," +
                context.getString(R.string.uuid) + " TEXT," +
                context.getString(R.string.comment) + " TEXT," +
                context.getString(R.string.specs) + " TEXT," +
                context.getString(R.string.date) + " TEXT," +
                context.getString(R.string.image) + " TEXT," +
                context.getString(R.string.downsampling_ratio) + " FLOAT," +
                context.getString(R.string.zoom_ratio) + " FLOAT," +
                context.getString(R.string.pixel_size) + " FLOAT," +
                context.getString(R.string.diameter) + " FLOAT," +
                context.getString(R.string.image_type) + " INTEGER," +
                context.getString(R.string.thumbnail) + " BLOB," +
                context.getString(R.string.fullsize) + " BLOB," +
                context.getString(R.string.patient_id) + " INTEGER," +
                context.getString(R.string.sent_by_user_id) + " INTEGER," +
                context.getString(R.string.image_thumb) + " TEXT)";
    }

    /**
     * Synchronized so two threads can't each create an instance; the context from the first call
     * is the one kept, and contexts passed later are ignored.
     */
    public static synchronized GalleryImageDatabaseHandler getInstance(
            Context context) {

        if (instance == null) {

            instance = new GalleryImageDatabaseHandler(context);
        }
        return instance;

    }

    /**
     * Plain save that passes updateExisting as false to saveImage.
     */
    public synchronized boolean save(SnapItem image) {
        return saveImage(image, false);
    }

    /**
     * Columns are filled from properties under a fixed mapping that getImageByColumn reverses, for
     * example pan X in downsampling_ratio, rotation in zoom_ratio, scale in pixel_size, pan Y in
     * diameter, index in patient_id and version in sent_by_user_id.
     */
    public synchronized boolean saveImage(SnapItem image,
                                          boolean updateExisting) {
        ContentValues imageValues = new ContentValues();
        imageValues.put(context.getString(R.string.ssid), image.getSsid());
        imageValues.put(context.getString(R.string.last_modified), image.getLastModified());
        // Stored as the text "true" or "false"; the reads and the list query compare against
        // exactly those strings.
        imageValues.put(context.getString(R.string.is_deleted), String.valueOf(image.isDeleted()));
        imageValues.put(context.getString(R.string.uuid), image.getUuid());
        imageValues.put(context.getString(R.string.comment), image.getName());
        imageValues.put(context.getString(R.string.specs), image.getStoragePath());
        imageValues.put(context.getString(R.string.date), image.getCaption());
        imageValues.put(context.getString(R.string.image), image.getTitle()); // image name
        imageValues.put(context.getString(R.string.image_thumb), image.getDisplayLabel());
        imageValues.put(context.getString(R.string.downsampling_ratio), image.getPanX());
        imageValues.put(context.getString(R.string.zoom_ratio), image.getRotation());
        imageValues.put(context.getString(R.string.pixel_size), image.getScale());
        imageValues.put(context.getString(R.string.diameter), image.getPanY());
        // Stored as the enum ordinal, so reordering the SnapItem.ImageType constants would make
        // stored rows read back as a different type.
        imageValues.put(context.getString(R.string.image_type), image.getType().ordinal());
        imageValues.put(context.getString(R.string.patient_id), image.getIndex());
        imageValues.put(context.getString(R.string.sent_by_user_id), image.getVersion());
        // A null or zero-length blob is left out of the values entirely rather than stored empty,
        // and anything present is encrypted first so getDecryptedBlob can reverse it on read.
        if(image.getImageData()!=null &&image.getImageData().length>0) {
            imageValues.put(context.getString(R.string.thumbnail), encrypt(image.getImageData()));
        }
        if (image.getAnnotationData() != null &&image.getAnnotationData().length>0) {
            imageValues.put(context.getString(R.string.fullsize), encrypt(image.getAnnotationData()));
        }

        // The values, the flag and the gallery table name go to the inherited saveObject, whose
        // boolean becomes this method's result.
        return saveObject( image, imageValues, updateExisting, context.getString(R.string.table_gallery));
    }

    /**
     * moveRows only inserts, so matching rows are copied and stay in the source. Here the gallery
     * table is the source and the image table the destination, matched by ssid or uuid. Only the
     * listed columns are carried over, so the remaining destination columns get their SQL
     * defaults.
     */
    public void moveImageToGallery(SnapItem image) {
        String[] columns = new String[] {
                context.getString(R.string.ssid),
                context.getString(R.string.is_deleted),
                context.getString(R.string.uuid),
                context.getString(R.string.specs),
                context.getString(R.string.date),
                context.getString(R.string.image),
                context.getString(R.string.image_type),
                context.getString(R.string.thumbnail),
                context.getString(R.string.fullsize),
                context.getString(R.string.comment),
                context.getString(R.string.downsampling_ratio),
                context.getString(R.string.zoom_ratio),
                context.getString(R.string.pixel_size),
                context.getString(R.string.diameter)
        };

        // The two ? placeholders bind in order: the ssid as text first, then the uuid.
        moveRows(columns,
                context.getString(R.string.table_image),
                context.getString(R.string.table_gallery),
                context.getString(R.string.ssid) + " = ?" + " OR " + context.getString(R.string.uuid) + " = ?",
                new String[]{String.valueOf(image.getSsid()), image.getUuid()});
    }

    /**
     * The number is passed as text because the bound selection arguments are strings.
     */
    public synchronized SnapItem getImageBySsid(int ssid) {
        return getImageByColumn(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Tries ssid first, but only when it is non-zero, and falls back to uuid when that found
     * nothing and a uuid is set. For example, ssid 0 with uuid "a" runs one uuid query; ssid 7
     * with no matching row and uuid "a" runs both; ssid 0 with a null uuid returns null.
     */
    public synchronized SnapItem findImage(SnapItem imageItem) {
        if (imageItem == null) {
            return null;
        }

        SnapItem match = imageItem.getSsid() != 0 ? getImageByColumn(context.getString(R.string.ssid), String.valueOf(imageItem.getSsid())) : null;
        if (match == null && imageItem.getUuid() != null) {
            match = getImageByColumn(context.getString(R.string.uuid), imageItem.getUuid());
        }

        return match;
    }

    /**
     * Returns the first row whose column equals value, or null when none matches or any step
     * throws. Only ssid and uuid lookups log a warning on failure; a lookup on any other column
     * fails without logging.
     */
    public synchronized SnapItem getImageByColumn(String column, String value) {
        SnapItem image = null;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            // A null projection returns every column in table order, which the numeric indexes
            // below depend on; the limit of 1 keeps only the first match.
            Cursor cursor = db.query(context.getString(R.string.table_gallery), null,
                    column + " = ?",
                    new String[]{value}, null, null, null,
                    String.valueOf(1));
            try {
            if (cursor.moveToFirst()) {
                image = new SnapItem();
                image.setSsid(getIntValue(cursor, 0));
                image.setLastModified(getStringOrEmpty(cursor, 1));
                // Only the exact text "true" counts as deleted; an empty value reads as not
                // deleted.
                image.setDeleted(getStringOrEmpty(cursor,2).equals(String.valueOf(true)));
                image.setUuid(cursor.getString(3));
                image.setName(getStringOrEmpty(cursor,4));
                image.setStoragePath(getStringOrEmpty(cursor,5));
                image.setCaption(getStringOrEmpty(cursor,6));
                image.setTitle(getStringOrEmpty(cursor,7));
                image.setPanX(getFloatValue(cursor, 8));
                image.setRotation(getFloatValue(cursor, 9));
                image.setScale(getFloatValue(cursor, 10));
                image.setPanY(getFloatValue(cursor, 11));
                // An ordinal outside the enum throws here, and the catch below turns that into a
                // null result.
                image.setType(SnapItem.ImageType.values()[getIntValue(cursor,12)]);
                image.setImageData(getDecryptedBlob(cursor, 13));
                image.setAnnotationData(getDecryptedBlob(cursor, 14));
                image.setIndex(getIntValue(cursor, 15));
                image.setVersion(getIntValue(cursor, 16));
                image.setLabel(cursor.getString(17)); // thumbnail
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (column.equals(context.getString(R.string.ssid))) {
                // For an ssid lookup, the value is parsed back to an int so the log entry carries
                // the numeric id; for uuid, the id is -1 and the uuid goes in the text field.
                AppLogger.logWarning(context, e, this.getClass(), "Exception caught while getting image from database using ssid: " + e.getMessage(),
                        Integer.parseInt(value), "", AppLogger.ActionType.read, SyncedRecord.EntityType.GALLERY_IMAGE);
            } else if(column.equals(context.getString(R.string.uuid))) {
                AppLogger.logWarning(context, e, this.getClass(), "Exception caught while getting image from database using uuid: " + e.getMessage(),
                        -1, value, AppLogger.ActionType.read, SyncedRecord.EntityType.GALLERY_IMAGE);
            }
        }
        // Closed after the try so it runs on both the success and the failure path.
        if (db != null) {
            db.close();
        }
        return image;
    }

    /**
     * Lists the current user's rows whose is_deleted text is "false", ordered by the date column
     * descending as text. When getAllImages is true, the query is also narrowed to imageType; when
     * false, imageType is ignored. Only nine columns are fetched, so the returned items leave the
     * other properties unset.
     */
    public synchronized List<SnapItem> getImageList(boolean getAllImages, int imageType) {

        String[] columns = new String[]
                {
                        context.getString(R.string.ssid),
                        context.getString(R.string.uuid),
                        context.getString(R.string.date),
                        context.getString(R.string.image_type),
                        context.getString(R.string.image),
                        context.getString(R.string.thumbnail),
                        context.getString(R.string.patient_id),
                        context.getString(R.string.sent_by_user_id),
                        context.getString(R.string.image_thumb)
                };

        List<SnapItem> images = new ArrayList<>();
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            Cursor cursor = null;
            if (!getAllImages) {
                cursor = db.query(context.getString(R.string.table_gallery), columns,
                        context.getString(R.string.is_deleted) + " = ?" + " AND " +
                                context.getString(R.string.sent_by_user_id) + " = ?",
                        new String[]{String.valueOf(false), String.valueOf(SessionState.getUserId(context))}, null, null,
                        context.getString(R.string.date) + " DESC", null);
            } else {
                String smType = String.valueOf(imageType);

                cursor = db.query(context.getString(R.string.table_gallery), columns,
                        context.getString(R.string.is_deleted) + " = ?" + " AND " +
                                context.getString(R.string.sent_by_user_id) + " = ?" + " AND " +
                                context.getString(R.string.image_type) + " = ?",
                        new String[]{String.valueOf(false), String.valueOf(SessionState.getUserId(context)), smType}, null, null,
                        context.getString(R.string.date) + " DESC", null);
            }

            // moveToFirst is false for an empty result, so the do/while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    SnapItem image = new SnapItem();
                    image.setSsid(getIntValue(cursor,0));
                    image.setUuid(cursor.getString(1));
                    image.setCaption(getStringOrEmpty(cursor,2));
                    // Same ordinal mapping as the save path; an out-of-range value throws into the
                    // catch below.
                    image.setType(SnapItem.ImageType.values()[getIntValue(cursor,3)]);
                    image.setTitle(getStringOrEmpty(cursor,4));
                    image.setImageData(getDecryptedBlob(cursor, 5));
                    image.setIndex(getIntValue(cursor, 6));
                    image.setVersion(getIntValue(cursor,7));
                    image.setLabel(cursor.getString(8));

                    // Items without a thumbnail are still returned, but are first passed to
                    // scheduleThumbnail with a flag that is true only for the last row. With 3
                    // rows, positions 0, 1 and 2 against a count of 3 give false, false, true.
                    if(image.getImageData() == null || image.getImageData().length == 0) {
                        scheduleThumbnail(image, (cursor.getPosition() == (cursor.getCount() -1)));
                        images.add(image);
                    } else {
                        images.add(image);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, this.getClass(), "Exception at getImageList for current user in GalleryImageDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.GALLERY_IMAGE);
        }
        if (db != null) {
            db.close();

        }
        return images;


    }

    /**
     * Copies image-table rows with has_parent 0 and the MICROIMAGE type into the gallery table,
     * then stamps every gallery row with the current user id, then deletes the source rows only if
     * the copy did not throw. Checking the flag before deleting keeps rows that never reached the
     * gallery from being lost.
     */
    public void migrateTable() {
        String[] columns = new String[] {
                context.getString(R.string.ssid),
                context.getString(R.string.last_modified),
                context.getString(R.string.is_deleted),
                context.getString(R.string.uuid),
                context.getString(R.string.comment),
                context.getString(R.string.specs),
                context.getString(R.string.date),
                context.getString(R.string.image),
                context.getString(R.string.downsampling_ratio),
                context.getString(R.string.zoom_ratio),
                context.getString(R.string.pixel_size),
                context.getString(R.string.diameter),
                context.getString(R.string.image_type),
                context.getString(R.string.thumbnail),
                context.getString(R.string.fullsize),
                context.getString(R.string.patient_id)
        };

        // moveRows takes the destination before the source, so the gallery table is the
        // destination here. sent_by_user_id is not among the copied columns, which is why the
        // update below fills it.
        moveRows(columns,
                context.getString(R.string.table_gallery),
                context.getString(R.string.table_image),
                context.getString(R.string.has_parent) + " = ?" + " AND " + context.getString(R.string.image_type) + " = ?",
                new String[]{String.valueOf(0), String.valueOf(SnapItem.ImageType.MICROIMAGE.ordinal())});
        // Captured at once, since any later moveRows call would overwrite the flag.
        boolean copyFailed = lastMoveFailed;

        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.sent_by_user_id), SessionState.getUserId(context));
            // With no where clause, every gallery row, including rows that were already there,
            // gets the current user's id.
            int numImages = db.update(context.getString(R.string.table_gallery), values, null, null);
            AppLogger.logSuccess(context, String.format(Locale.US, "updated %d images", numImages), AppLogger.ActionType.update, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");

            if (!copyFailed) {
            // Uses the same selection and arguments as the copy, applied to the inherited
            // imageTable.
            numImages = db.delete(imageTable, context.getString(R.string.has_parent) + " = ?" + " AND " + context.getString(R.string.image_type) + " = ?",
                    new String[]{String.valueOf(0), String.valueOf(SnapItem.ImageType.MICROIMAGE.ordinal())});
            AppLogger.logSuccess(context, String.format(Locale.US, "deleted %d images from table %s", numImages, imageTable), AppLogger.ActionType.delete, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, this.getClass(), "Exception caught at migrateTable in GalleryImageDatabaseHandler: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.GALLERY_IMAGE);
        }

        if (db != null ) {
            db.close();

        }
    }

    /**
     * Runs one INSERT INTO destination (columns) SELECT columns FROM source WHERE selection, so
     * rows are copied and the source is left as it is. The selection's ? placeholders are bound
     * from args in order.
     */
    public void moveRows(String[] columns, String destTableName, String sourceTableName, String selectionStatement, String[] args) {
        // The arguments are joined with a trailing space and used only for the log message.
        String argsString = "";
        int numArgs = args.length;
        for (int i = 0; i < numArgs; i++) {
            argsString += args[i] + " ";
        }
        AppLogger.logSuccess(context, "moving image " + argsString + " from " + sourceTableName + " to " + destTableName, AppLogger.ActionType.update, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");
        String columnString = "";
        int numColumns = columns.length;
        // Builds a comma list and then trims the last comma: {a, b} gives "a,b," and then "a,b".
        // An empty array makes substring(0, -1) throw before the try, so the flag is not updated
        // in that case.
        for (int i = 0; i < numColumns; i++) columnString += columns[i] + ",";
        columnString = columnString.substring(0, columnString.length() - 1);
        String strInsert = "INSERT INTO " + destTableName + "(" + columnString + ")" +
                " SELECT " + columnString +
                " FROM " + sourceTableName + " WHERE " + selectionStatement;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            db.execSQL(strInsert, args);
            // Cleared on success so a failure from an earlier call doesn't block migrateTable's
            // delete.
            lastMoveFailed = false;
        } catch (Exception e) {
            lastMoveFailed = true;
            AppLogger.logWarning(context, e, this.getClass(), "Exception moving images from " + sourceTableName + " to " + destTableName + ": " + e.getMessage(),
                    - 1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.GALLERY_IMAGE);
        }

        if (db != null) db.close();
    }

    public synchronized boolean deleteImage(SnapItem imageItem) {
        return deleteObject(imageItem, context.getString(R.string.table_gallery));
    }

    /**
     * An inner class rather than a static one, so it can call migrateTable on the enclosing
     * handler.
     */
    class MigrationForImagesTask extends AsyncTask<Void, Void, Boolean> {
        private LoginActivity activity;

        public MigrationForImagesTask(LoginActivity activity) {
            this.activity = activity;
        }

        /**
         * The two steps sit in separate try blocks, so a failure in the clinical-image migration
         * still lets migrateTable run. The result is always true, and failures show up only in the
         * log.
         */
        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                AppLogger.logSuccess(activity, "Started migration for clinical images in MigrationForImagesTask", AppLogger.ActionType.none, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");
                ImageRepository imageDatabaseHandler = ImageRepository.getInstance(activity);
                imageDatabaseHandler.migrateClinicalImages();
            } catch (Exception e) {
                AppLogger.logWarning(activity, e, this.getClass(), "Exception caught while migrating clinical images in MigrationForImagesTask: " + e.getMessage(),
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.GALLERY_IMAGE);
            }

            try {
                AppLogger.logSuccess(activity, "Started migration for quick snap images in MigrationForImagesTask", AppLogger.ActionType.none, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");
                migrateTable();
            } catch (Exception e) {
                AppLogger.logWarning(activity, e, this.getClass(), "Exception caught while migrating quick snap images in MigrationForImagesTask: " + e.getMessage(),
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.GALLERY_IMAGE);
            }
            return true;
        }

        /**
         * Runs on the main thread after the background work; clears the activity reference after
         * launching home so the finished task no longer holds it.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            AppLogger.logSuccess(activity, "Finished migration for images in MigrationForImagesTask", AppLogger.ActionType.none, SyncedRecord.EntityType.GALLERY_IMAGE, -1, "-1");
            activity.launchHome();
            activity = null;
        }
    }
}
