/*
 * Stores gallery images in a SQLite table whose table and column names come from string resources,
 * and copies rows between that table and the image and body-part image tables with INSERT ...
 * SELECT statements built in move. getInstance hands out one shared instance. Reads map cursor
 * columns to GalleryImage fields by position, so those positions must follow the column order of
 * createTable. migrateTable depends on move recording its outcome in a per-thread flag, which it
 * reads on the same thread. MigrationForImagesTask runs the clinical-image migration and then
 * migrateTable off the UI thread, and afterwards tells the login screen to redirect.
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

public class GalleryDatabaseHandler extends DatabaseHandler {

    /**
     * Lazily created shared instance; only getInstance writes it.
     */
    private static GalleryDatabaseHandler db;

    /**
     * Set by move at its start and again on failure, per thread, so migrateTable sees the outcome
     * of the move it just called on the same thread and not one running elsewhere. It stays null
     * on a thread until move runs there.
     */
    private final ThreadLocal<Boolean> moveFailed = new ThreadLocal<>();

    /**
     * Synchronized so two threads calling at once cannot each build an instance; the context
     * passed on later calls is ignored once the instance exists.
     */
    public static synchronized GalleryDatabaseHandler getInstance(Context context) {
        if (db == null)
            db = new GalleryDatabaseHandler(context);

        return db;
    }

    private GalleryDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * Returns the CREATE TABLE statement for the gallery table. getImage(String, String) reads
     * columns by index, so the column order here fixes those indices: ssid is 0, last_modified 1,
     * and so on up to sent_by_user_id at 16. IF NOT EXISTS leaves an existing table as it is on
     * repeated runs.
     */
    public static String createTable(Context context) {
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
                context.getString(R.string.sent_by_user_id) + " INTEGER" +
                ")";
    }

    /**
     * Copies top-level microimages from the image table into the gallery table,
     * assigns all gallery images to the current user and removes the copied
     * microimages from the image table.
     */
    public void migrateTable() {
        // sent_by_user_id is not copied; the update below fills it for every gallery row instead.
        String[] fields = {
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
                context.getString(R.string.patient_id),
        };

        // Selects image-table rows whose has_parent is 0 and whose image_type is the MICROIMAGE
        // ordinal, which is also 0 because it is the first Type constant, so both bound args are
        // the string 0.
        move(fields, context.getString(R.string.table_gallery), context.getString(R.string.table_image)
                , context.getString(R.string.has_parent) + " = ? AND " + context.getString(R.string.image_type) + " = ?"
                , new String[]{String.valueOf(0), String.valueOf(GalleryImage.Type.MICROIMAGE.ordinal())});

        SQLiteDatabase sqldb = null;
        try {
            sqldb = getReadableDatabase();

            // No where clause is passed, so every row in the gallery table gets the current user's
            // id, including rows that were there before the copy.
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.sent_by_user_id)
                    , PageChangeClickListener.Current.getUserId(context)
            );

            int count = sqldb.update(context.getString(R.string.table_gallery), values
                    , null, null
            );
            ParseUtils.log(context, String.format(Locale.US, "updated %d images"
                    , count)
                    , ParseUtils.ActionType.update, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

            // Read after move on the same thread. When the copy failed, the exception jumps to the
            // catch below, so the delete is skipped and the source microimages remain.
            if (Boolean.TRUE.equals(moveFailed.get()))
                throw new IllegalStateException("copy into gallery table failed, source rows kept");
            // Uses the same selection as the copy above, so only rows of the kind just copied are
            // removed.
            count = sqldb.delete(table_image
                    , context.getString(R.string.has_parent) + " = ? AND " + context.getString(R.string.image_type) + " = ?"
                    , new String[]{String.valueOf(0), String.valueOf(GalleryImage.Type.MICROIMAGE.ordinal())}
            );
            ParseUtils.log(context, String.format(Locale.US, "deleted %d images from table %s"
                    , count, table_image)
                    , ParseUtils.ActionType.delete, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

        } catch (Exception mainException) {
            // Any failure here, including the one thrown for a failed copy, is logged and
            // swallowed; the caller gets no signal.
            ParseUtils.log(context, mainException, getClass()
                    , "Exception caught at migrateTable in GalleryImageDatabaseHandler: " + mainException.getMessage()
                    , -1, "", ParseUtils.ActionType.update, SyncEntity.Type.GALLERY_IMAGE);
        }

        // Closed outside the try so the database is closed whether or not the update or delete
        // succeeded.
        if (sqldb != null)
            sqldb.close();
    }

    /**
     * Copies the gallery row whose ssid or uuid matches the given image into the image table; the
     * gallery row itself stays. The column names are the same in both tables, and ssid is in the
     * list, so the image-table row gets the same ssid value.
     */
    public void assignMoleImage(GalleryImage galleryImage) {
        String[] fields = {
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
                context.getString(R.string.diameter),
        };

        String whereClause = context.getString(R.string.ssid) + " = ? OR " + context.getString(R.string.uuid) + " = ?";
        String ssid = String.valueOf(galleryImage.getSsid());
        String uuid = galleryImage.getUuid();

        move(fields, context.getString(R.string.table_image), context.getString(R.string.table_gallery)
                , whereClause, new String[]{ssid, uuid});
    }

    /**
     * Copies the matching gallery row into the body-part image table and leaves the gallery row in
     * place. Unlike assignMoleImage, ssid is not in the column list, so the new row does not take
     * the gallery row's ssid.
     */
    public void assignBodyPartImage(BodyPartImage bodyPartImage) {
        String[] fields = {
                context.getString(R.string.is_deleted),
                context.getString(R.string.uuid),
                context.getString(R.string.specs),
                context.getString(R.string.date),
                context.getString(R.string.image),
                context.getString(R.string.thumbnail),
                context.getString(R.string.fullsize),
                context.getString(R.string.patient_id),
        };

        String whereClause = context.getString(R.string.ssid) + " = ? OR " + context.getString(R.string.uuid) + " = ?";
        String ssid = String.valueOf(bodyPartImage.getSsid());
        String uuid = bodyPartImage.getUuid();

        move(fields, context.getString(R.string.table_body_part_image)
                , context.getString(R.string.table_gallery)
                , whereClause
                , new String[]{ssid, uuid}
        );
    }

    /**
     * Copies the given columns of all rows of fromTable matching whereClause into toTable.
     */
    public void move(String[] fields, String toTable, String fromTable, String whereClause, String[] argums) {
        // Builds a space-separated list of the bound values for the log line only. A null argums
        // array makes this loop throw before anything is moved.
        String arg = "";
        for (String s : argums)
            arg += s + " ";

        ParseUtils.log(context, "moving image " + arg + " from " + fromTable + " to " + toTable
                , ParseUtils.ActionType.update, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

        String fields_joined = "";

        for (String s : fields)
            fields_joined = fields_joined + s + ",";

        // Drops the trailing comma, so fields {a, b} give "a,b," and then "a,b". fields must not
        // be empty, because an empty string makes substring(0, -1) throw.
        fields_joined = fields_joined.substring(0, fields_joined.length() - 1);

        // Table names, column names and whereClause are spliced into the SQL text; only the values
        // in argums are bound, and argums needs one entry per ? in whereClause, in order. Example:
        // INSERT INTO t(a,b) SELECT a,b FROM f WHERE ssid = ? OR uuid = ?.
        String query = "INSERT INTO " + toTable
                + "(" + fields_joined + ")"
                + " SELECT " + fields_joined
                + " FROM " + fromTable
                + " WHERE " + whereClause;

        SQLiteDatabase db = null;
        try {
            // Reset first so that a failure left over from an earlier call on this thread does not
            // carry over.
            moveFailed.set(false);
            db = getReadableDatabase();

            db.execSQL(query, argums);
        } catch (Exception moveException) {
            // Recorded for migrateTable. The exception itself is only logged, so a caller that
            // does not read the flag cannot tell that the copy failed.
            moveFailed.set(true);
            ParseUtils.log(context, moveException, getClass()
                    , "Exception moving images from " + fromTable + " to " + toTable + ": " + moveException.getMessage()
                    , -1, "", ParseUtils.ActionType.update, SyncEntity.Type.GALLERY_IMAGE);
        }

        if (db != null)
            db.close();
    }

    /**
     * Returns the current user's non-deleted gallery images, newest date first, limited to one
     * Type ordinal when byType is true. Only a subset of columns is read, so comment, specs, the
     * ratios and the full-size blob stay unset on the returned objects. On failure it returns the
     * list built so far, which is empty if the database could not be opened.
     */
    public synchronized List<GalleryImage> getImageList(boolean byType, int type) {
        String[] fields = {
                context.getString(R.string.ssid),
                context.getString(R.string.uuid),
                context.getString(R.string.date),
                context.getString(R.string.image_type),
                context.getString(R.string.image),
                context.getString(R.string.thumbnail),
                context.getString(R.string.patient_id),
                context.getString(R.string.sent_by_user_id),
        };

        List<GalleryImage> imageList = new ArrayList<>();

        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
        } catch (Exception GetReadDbException) {
            ParseUtils.log(context, GetReadDbException, getClass()
                    , "Exception at getImageList for current user in GalleryImageDatabaseHandler: " + GetReadDbException.getMessage()
                    , -1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
            // Returns before the query block, so there is no database to close on this path.
            return imageList;
        }

        try {
            Cursor cursor;

            if (byType) {
                String typeStr = String.valueOf(type);

                String table = context.getString(R.string.table_gallery);
                String whereClause = context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.sent_by_user_id) + " = ? AND " + context.getString(R.string.image_type) + " = ?";
                // addImage stores is_deleted as the text "false" or "true", so the match uses
                // String.valueOf(false).
                String[] whereArgs = new String[]{String.valueOf(false), String.valueOf(PageChangeClickListener.Current.getUserId(context)), typeStr};
                String orderBy = context.getString(R.string.date) + " DESC";
                String limit = null;

                cursor = db.query(table, fields, whereClause, whereArgs, null, null, orderBy, limit);
            } else {
                cursor = db.query(context.getString(R.string.table_gallery)
                        , fields, context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.sent_by_user_id) + " = ?"
                        , new String[]{String.valueOf(false), String.valueOf(PageChangeClickListener.Current.getUserId(context))}
                        , null, null, context.getString(R.string.date) + " DESC", null);
            }

            // Cursor indices follow the order of the fields array above, not the table's column
            // order.
            if (cursor.moveToFirst()) {
                do {
                    GalleryImage image = new GalleryImage();
                    image.setSsid(getInteger(cursor, 0));
                    image.setUuid(cursor.getString(1));
                    image.setDate(getString(cursor, 2));
                    // The stored integer is a Type ordinal. A value outside 0 to 11 throws here,
                    // ends the loop and leaves only the images read so far.
                    image.setImage_type(GalleryImage.Type.values()[getInteger(cursor, 3)]);
                    image.setImage(getString(cursor, 4));
                    image.setThumbnail(getBlob(cursor, 5));
                    image.setPatient_id(getInteger(cursor, 6));
                    image.setSent_by_user_id(getInteger(cursor, 7));

                    // For a row without a stored thumbnail, setThumbnail gets true only for the
                    // cursor's last row; with three rows, that is the row at position 2.
                    if (image.getThumbnail() == null || image.getThumbnail().length == 0) {
                        setThumbnail(image, (cursor.getPosition() == (cursor.getCount() - 1)));
                    }
                    imageList.add(image);
                }
                while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass()
                    , "Exception at getImageList for current user in GalleryImageDatabaseHandler: " + e.getMessage()
                    , -1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
        }
        if (db != null)
            db.close();

        return imageList;
    }

    public synchronized boolean addImage(GalleryImage image) {
        return addImage(image, false);
    }

    /**
     * Builds the full row from the image and passes it to add, together with hasParent and the
     * gallery table name; the result is whatever add returns. is_deleted is stored as "true" or
     * "false" text and image_type as its ordinal, and getImage reads both back in those forms.
     */
    public synchronized boolean addImage(GalleryImage image, boolean hasParent) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.ssid), image.getSsid());
        values.put(context.getString(R.string.last_modified), image.getLast_modified());
        values.put(context.getString(R.string.is_deleted), String.valueOf(image.getIs_deleted()));
        values.put(context.getString(R.string.uuid), image.getUuid());
        values.put(context.getString(R.string.comment), image.getComment());
        values.put(context.getString(R.string.specs), image.getSpecs());
        values.put(context.getString(R.string.date), image.getDate());
        values.put(context.getString(R.string.image), image.getImage());
        values.put(context.getString(R.string.downsampling_ratio), image.getDownsampling_ratio());
        values.put(context.getString(R.string.zoom_ratio), image.getZoom_ratio());
        values.put(context.getString(R.string.pixel_size), image.getPixel_size());
        values.put(context.getString(R.string.diameter), image.getDiameter());
        values.put(context.getString(R.string.image_type), image.getImage_type().ordinal());
        values.put(context.getString(R.string.patient_id), image.getPatient_id());
        values.put(context.getString(R.string.sent_by_user_id), image.getSent_by_user_id());

        // Image bytes are encrypted before storage. A null or empty array leaves that column out
        // of the values entirely.
        if (image.getThumbnail() != null && image.getThumbnail().length > 0)
            values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));

        if (image.getFullsize() != null && image.getFullsize().length > 0)
            values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));

        return add(image, values, hasParent, context.getString(R.string.table_gallery));
    }

    public synchronized boolean removeImage(GalleryImage image) {
        return delete(image, context.getString(R.string.table_gallery));
    }

    /**
     * Looks up by ssid only.
     */
    public synchronized GalleryImage getImage(int ssid) {
        return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Tries ssid first, and falls back to uuid only when no ssid match exists and the image has a
     * uuid; null input gives null.
     */
    public synchronized GalleryImage getImage(GalleryImage image) {
        if (image == null)
            return null;

        GalleryImage img = getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid()));

        if (img == null && image.getUuid() != null)
            img = getImage(context.getString(R.string.uuid), image.getUuid());

        return img;
    }

    /**
     * Returns the first gallery row where field equals value, or null when none matches or the
     * query fails. field is spliced into the SQL text, so it must be a column name; value is
     * bound.
     */
    public synchronized GalleryImage getImage(String field, String value) {
        GalleryImage image = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // A null column list selects all columns, so the indices below depend on the column
            // order in createTable.
            Cursor cursor = db.query(context.getString(R.string.table_gallery)
                    , null, field + " = ?", new String[]{value}, null, null, null, String.valueOf(1));

            if (cursor.moveToFirst()) {
                image = new GalleryImage();
                image.setSsid(getInteger(cursor, 0));
                image.setLast_modified(getString(cursor, 1));
                // Compares the text with "true", matching how addImage writes is_deleted. A null
                // stored value makes equals throw, and the method then returns null.
                image.setIs_deleted(getString(cursor, 2).equals(String.valueOf(true)));
                image.setUuid(cursor.getString(3));
                image.setComment(getString(cursor, 4));
                image.setSpecs(getString(cursor, 5));
                image.setDate(getString(cursor, 6));
                image.setImage(getString(cursor, 7));
                image.setDownsampling_ratio(getFloat(cursor, 8));
                image.setZoom_ratio(getFloat(cursor, 9));
                image.setPixel_size(getFloat(cursor, 10));
                image.setDiameter(getFloat(cursor, 11));
                image.setImage_type(GalleryImage.Type.values()[getInteger(cursor, 12)]);
                image.setThumbnail(getBlob(cursor, 13));
                image.setFullsize(getBlob(cursor, 14));
                image.setPatient_id(getInteger(cursor, 15));
                image.setSent_by_user_id(getInteger(cursor, 16));
            }
            cursor.close();
        } catch (Exception e) {
            // For ssid lookups, value is parsed as an int for the log entry. Failed lookups on any
            // field other than ssid or uuid are not logged.
            if (field.equals(context.getString(R.string.ssid)))
                ParseUtils.log(context, e, getClass()
                        , "Exception caught while getting image from database using ssid: " + e.getMessage()
                        , Integer.parseInt(value), "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
            else if (field.equals(context.getString(R.string.uuid)))
                ParseUtils.log(context, e, getClass()
                        , "Exception caught while getting image from database using uuid: " + e.getMessage()
                        , -1, value, ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
        }
        if (db != null) {
            db.close();
        }

        return image;
    }

    /**
     * An inner, not static, class, so doInBackground can call migrateTable on the enclosing
     * handler. Inside this class its context field shadows the handler's own context, so logging
     * here uses the LoginActivity.
     */
    class MigrationForImagesTask extends AsyncTask<Void, Void, Boolean> {
        private LoginActivity context;

        public MigrationForImagesTask(LoginActivity context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each migration step has its own try, so a failure in the clinical-image step still
            // lets migrateTable run.
            try {
                ParseUtils.log(context, "Started migration for clinical images in MigrationForImagesTask"
                        , ParseUtils.ActionType.none, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

                ImageDatabaseHandler.getInstance(context).migrationClinicalImages();

            } catch (Exception e) {
                ParseUtils.log(context, e, getClass()
                        , "Exception caught while migrating clinical images in MigrationForImagesTask: " + e.getMessage()
                        , -1, "", ParseUtils.ActionType.none, SyncEntity.Type.GALLERY_IMAGE);
            }

            try {
                ParseUtils.log(context, "Started migration for quick snap images in MigrationForImagesTask"
                        , ParseUtils.ActionType.none, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

                migrateTable();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass()
                        , "Exception caught while migrating quick snap images in MigrationForImagesTask: " + e.getMessage()
                        , -1, "", ParseUtils.ActionType.none, SyncEntity.Type.GALLERY_IMAGE);
            }

            // Always true; failures are only logged and do not change the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            ParseUtils.log(context, "Finished migration for images in MigrationForImagesTask"
                    , ParseUtils.ActionType.none, SyncEntity.Type.GALLERY_IMAGE, -1, "-1");

            // onPostExecute runs on the UI thread after doInBackground, so redirect happens only
            // once both migration steps have finished or failed.
            context.redirect();
            // Cleared so the finished task no longer holds the activity.
            context = null;
        }
    }
}
