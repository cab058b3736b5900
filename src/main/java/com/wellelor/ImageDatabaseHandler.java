/*
 * Keeps image records in a local SQLite table behind one shared handler: a lazily created
 * singleton whose synchronized methods build the table, write rows and read images back by mole,
 * checkup, patient, ssid, uuid or local id. Images are tied to a mole mostly through the checkup
 * table, so the mole queries join checkup rows, and for clinical images they also match a
 * checkup's clinical image id. Blob columns go through encrypt on the way in, and the two recrypt
 * methods read and then rewrite the blobs of three image tables. The query methods open their own
 * database handle and close it before returning. On failure they log through ParseUtils and return
 * an empty, null or default result rather than throwing.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The inherited helpers (add, delete, encrypt, getBlob, getInteger, getString, getFloat,
 * setThumbnail) and the table_image and table_checkup name fields are used unqualified throughout
 * this class.
 */
public class ImageDatabaseHandler extends DatabaseHandler {

    /**
     * Stays null until the first getInstance call. After that, every caller shares this one
     * handler.
     */
    private static ImageDatabaseHandler db;

    /**
     * Making this static method synchronized stops two threads from both seeing null and building
     * two handlers. Only the context from the first call reaches the constructor; contexts passed
     * on later calls are ignored.
     */
    public static synchronized ImageDatabaseHandler getInstance(Context context) {

        if (db == null)
            db = new ImageDatabaseHandler(context);

        return db;
    }


    private ImageDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * The column order here defines the physical order that getImage(String, String) relies on,
     * because it reads with a null projection by index (0 id … 16 annotation, 17 thumbnail, 18
     * last_modified, 19 has_parent, 20 fullsize, 21 uuid, 22 is_cropped_from_tbp). Inserting or
     * moving a column shifts every index after it.
     */
    public static String createTable(Context context) {
        // Both foreign keys point at the ssid column of the checkup and mole tables, not at their
        // local id. Image rows therefore carry server-side keys in checkup_id and mole_id.
        String CREATE_TABLE = "CREATE TABLE " +
                context.getString(R.string.table_image) + "(" +
                context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.checkup_id) + " INTEGER," +
                context.getString(R.string.mole_id) + " INTEGER," +
                context.getString(R.string.patient_id) + " INTEGER," +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.comment) + " TEXT," +
                context.getString(R.string.date) + " TEXT," +
                context.getString(R.string.image) + " TEXT," +
                context.getString(R.string.image_type) + " INTEGER," +
                context.getString(R.string.annotation_image) + " TEXT," +
                context.getString(R.string.is_deleted) + " INTEGER," +
                context.getString(R.string.diameter) + " FLOAT," +
                context.getString(R.string.pixel_size) + " FLOAT," +
                context.getString(R.string.specs) + " TEXT," +
                context.getString(R.string.zoom_ratio) + " FLOAT," +
                context.getString(R.string.downsampling_ratio) + " FLOAT," +
                context.getString(R.string.annotation) + " BLOB," +
                context.getString(R.string.thumbnail) + " BLOB," +
                context.getString(R.string.last_modified) + " TEXT," +
                context.getString(R.string.has_parent) + " INTEGER," +
                context.getString(R.string.fullsize) + " BLOB," +
                context.getString(R.string.uuid) + " TEXT," +
                context.getString(R.string.is_cropped_from_tbp) + " TEXT," +
                context.getString(R.string.image_vector) + " TEXT," +
                context.getString(R.string.image_vector_version) + " INTEGER," +
                "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES " +
                context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + ")," +
                "FOREIGN KEY(" + context.getString(R.string.mole_id) + ") REFERENCES " +
                context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + ")" +
                ")";

        return CREATE_TABLE;
    }

    /**
     * Clears the thumbnail, fullsize and annotation blobs of every image row in one update, while
     * leaving the rest of each row in place.
     */
    public static synchronized void reset(Context context) {

        // The lock falls back to the class object while no instance exists. The update below still
        // goes through db, so it depends on getInstance having run first.
        synchronized (db != null ? db : ImageDatabaseHandler.class) {
            SQLiteDatabase sqLiteDatabase = null;
            try {
                sqLiteDatabase = db.getWritableDatabase();

                ContentValues cv = new ContentValues();
                // The blobs are overwritten with zero-length arrays instead of null. Readers such
                // as getImageList treat a length of 0 the same as a missing thumbnail.
                cv.put(context.getString(R.string.thumbnail), new byte[0]);
                cv.put(context.getString(R.string.fullsize), new byte[0]);
                cv.put(context.getString(R.string.annotation), new byte[0]);

                // Passing null as both the where clause and its arguments makes the update apply
                // to all rows in the table.
                sqLiteDatabase.update(context.getString(R.string.table_image), cv, null, null);
            } catch (Exception e) {
                String message = e.getMessage();
                ParseUtils.log(context, e, ImageDatabaseHandler.class,
                        "caught exception at reset function in ImageDatabaseHandler: " + message,
                        -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
            }

            // The close sits outside the try so that the handle is released even when the update
            // threw and was logged.
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }
    }

    /**
     * A null wound returns null, not an empty list, so callers must tell the two apart. The
     * default image type is MICROIMAGE.
     */
    public synchronized List<Image> getImageList(Wound wound) {
        return (wound != null ? getImageList(context.getString(R.string.mole_id), wound.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal(), null): null);
    }

    public synchronized List<Image> getImageList(Wound wound, int image_type) {

        return (wound != null ? getImageList(context.getString(R.string.mole_id), wound.getSsid(), image_type, null): null);
    }

    /**
     * Filters on the image's own checkup_id column, so this takes the direct-query branch below
     * rather than the join.
     */
    public synchronized List<Image> getImageList(Checkup checkup) {
        return (checkup != null ? getImageList(context.getString(R.string.checkup_id), checkup.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal(), null): null);
    }

    public synchronized List<Image> getImageListClinical(Checkup checkup) {
        return (checkup != null ? getImageList(context.getString(R.string.checkup_id), checkup.getSsid(), GalleryImage.Type.CLINICAL.ordinal(), null): null);
    }

    /**
     * Passing -1 matches neither MICROIMAGE nor CLINICAL, so on the checkup path the image_type
     * condition is dropped and images of every type come back.
     */
    public synchronized List<Image> getImageListAll(Checkup checkup) {
        return (checkup != null ? getImageList(context.getString(R.string.checkup_id), checkup.getSsid(), -1, null): null);
    }

    /**
     * The limit goes through as a string and becomes the LIMIT clause. For example, limit 5
     * returns the five most recent rows by date.
     */
    public synchronized List<Image> getImageListAll(Checkup checkup, int limit) {
        return (checkup != null ? getImageList(context.getString(R.string.checkup_id), checkup.getSsid(), -1, String.valueOf(limit)): null);
    }

    public synchronized List<Image> getImageListLimit(Checkup checkup, int image_type, int limit) {
        return (checkup != null ? getImageList(context.getString(R.string.checkup_id), checkup.getSsid(), image_type, String.valueOf(limit)): null);
    }

    public synchronized List<Image> getImageListClinical(int mole_id) {
        return getImageList(context.getString(R.string.mole_id), mole_id, GalleryImage.Type.CLINICAL.ordinal(), null);
    }

    /**
     * Filters by the image's patient_id column with type MICROIMAGE. This uses the direct query,
     * and a failure on this path is not logged in the catch below.
     */
    public synchronized List<Image> getImageListSmartSnap(int patient_id) {
        return getImageList(context.getString(R.string.patient_id), patient_id, GalleryImage.Type.MICROIMAGE.ordinal(), null);
    }

    /**
     * Every list lookup funnels through here. The mole_id column selects a join through the
     * checkup table; any other column queries the image table directly. Rows always come newest
     * first by image date, and this method never returns null.
     */
    private synchronized List<Image> getImageList(String column, int id, int image_type, String limit) {

        // The order of this projection must match the indexes used by setImage(Cursor). For
        // example, thumbnail is index 16 here, while it is 17 in the full table order.
        String[] selectColumns = {context.getString(R.string.id),
                context.getString(R.string.checkup_id),
                context.getString(R.string.mole_id),
                context.getString(R.string.patient_id),
                context.getString(R.string.ssid),
                context.getString(R.string.comment),
                context.getString(R.string.date),
                context.getString(R.string.image),
                context.getString(R.string.image_type),
                context.getString(R.string.annotation_image),
                context.getString(R.string.is_deleted),
                context.getString(R.string.diameter),
                context.getString(R.string.pixel_size),
                context.getString(R.string.specs),
                context.getString(R.string.zoom_ratio),
                context.getString(R.string.downsampling_ratio),
                context.getString(R.string.thumbnail),
                context.getString(R.string.last_modified),
                context.getString(R.string.uuid),
                context.getString(R.string.is_cropped_from_tbp),
                context.getString(R.string.image_vector),
                context.getString(R.string.image_vector_version)};

        List<Image> imageList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;

        try {

            sqLiteDatabase = this.getReadableDatabase();
            // Images are tied to a mole through their checkup, so the mole path joins tables
            // instead of testing the image's own mole_id column.
            if (!column.equals(context.getString(R.string.mole_id))) {

                // Only the two known type ordinals add an image_type condition. Any other value,
                // such as -1, returns all types.
                if (image_type != GalleryImage.Type.MICROIMAGE.ordinal() && image_type != GalleryImage.Type.CLINICAL.ordinal()) {

                    // is_deleted is stored as the text of a boolean (see addImage), so it is
                    // compared against String.valueOf(false), which is the string false.
                    cursor = sqLiteDatabase.query(
                            context.getString(R.string.table_image),
                            selectColumns,
                            column + " = ? AND " +
                                    context.getString(R.string.is_deleted) + " = ?",
                            new String[]{String.valueOf(id), String.valueOf(false)},
                            null,
                            null,
                            context.getString(R.string.date) + " DESC",
                            limit);
                } else {
                    cursor = sqLiteDatabase.query(
                            context.getString(R.string.table_image),
                            selectColumns,
                            column + " = ? AND " +
                                    context.getString(R.string.is_deleted) + " = ? AND " +
                                    context.getString(R.string.image_type) + " = ?",
                            new String[]{String.valueOf(id), String.valueOf(false), String.valueOf(image_type)},
                            null,
                            null,
                            context.getString(R.string.date) + " DESC",
                            limit);
                }
            } else {

                // Prefixes each projected column with the image table name to avoid clashes with
                // checkup columns of the same name. For example, {id, ssid} becomes "T.id,T.ssid,"
                // before the trailing comma is cut.
                String selectColumn = "";
                for (int i = 0; i < selectColumns.length; i++) {
                    String s = selectColumns[i];
                    selectColumn += table_image + "." + s + ",";
                }
                // Drops the single trailing comma left by the loop. An empty projection would make
                // this throw, but selectColumns is never empty.
                selectColumn = selectColumn.substring(0, selectColumn.length() - 1);

                String tables = table_checkup + "," +
                        table_image;

                // The opening parenthesis stays unclosed on purpose; the query string below closes
                // it. This keeps the optional OR grouped, so it does not bind looser than the AND
                // conditions.
                String joinClause = "(" + table_image + "." + context.getString(R.string.checkup_id) + "=" +
                        table_checkup + "." + context.getString(R.string.ssid);
                // For clinical images, a checkup can also point at the image through its
                // clinical_image_id. Such images match the mole even when their own checkup_id
                // leads elsewhere.
                if (image_type == GalleryImage.Type.CLINICAL.ordinal())
                    joinClause += " OR " + table_checkup + "." + context.getString(R.string.clinical_image_id) + "=" +
                            table_image + "." + context.getString(R.string.ssid);

                // DISTINCT collapses duplicates that appear when one image row matches several
                // checkup rows, for example through checkup_id in one checkup and
                // clinical_image_id in another. It works because only image columns are selected.
                String query = "SELECT DISTINCT " + selectColumn + " FROM " + tables + " WHERE " + joinClause + ") AND " +
                        table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                        table_image + "." + context.getString(R.string.is_deleted) + " = ? AND " +
                        context.getString(R.string.image_type) + " = ?" + " ORDER BY " +
                        table_image + "." + context.getString(R.string.date) + " DESC";

                if (limit != null)
                    query += " LIMIT " + limit;

                // The three placeholders bind in order to the mole id, the string false, and the
                // image type ordinal.
                cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(id), String.valueOf(false), String.valueOf(image_type)});

            }
            // Rows without a stored thumbnail get one through setThumbnail. Rows that already have
            // one are used as stored.
            if (cursor.moveToFirst()) {
                boolean mainThread;
                do {
                    Image image = setImage(cursor);
                    if (image.getThumbnail() == null || image.getThumbnail().length == 0) {
                        // The flag is true only on the cursor's last row. For example, with 3 rows
                        // at positions 0, 1 and 2 and a count of 3, only position 2 passes true.
                        mainThread = cursor.getPosition() == cursor.getCount() - 1;
                        setThumbnail(image, mainThread);
                    }
                    imageList.add(image);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {

            // On an exception, the images gathered so far are still returned, so a failure part
            // way through gives a shorter list rather than null.
            if (cursor != null)
                cursor.close();

            // The entity type logged follows the filter column. Failures on the patient_id path
            // fall through both branches and go unlogged.
            if (column.equals(context.getString(R.string.mole_id))) {
                ParseUtils.log(context, e, getClass(),
                        "caught exception at getImageList using mole_id in ImageDatabaseHandler: "
                                + e.getMessage(), id, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
            } else if (column.equals(context.getString(R.string.checkup_id))) {
                ParseUtils.log(context, e, getClass(),
                        "caught exception at getImageList using checkup_id in ImageDatabaseHandler: "
                                + e.getMessage(), id, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
            }
        }
        if (sqLiteDatabase != null)
            sqLiteDatabase.close();
        return imageList;
    }

    /**
     * Returns the newest non-deleted image of one type for a mole, ordered by image date, filling
     * only ssid, date, thumbnail and image. With no match it returns a blank Image, not null.
     * Unlike getImageList, clinical images are matched through checkup_id only.
     */
    public synchronized Image getLastImage(int mole_id, int image_type) {
        Image image = new Image();
        SQLiteDatabase sqLiteDatabase = null;
        try {

            sqLiteDatabase = this.getReadableDatabase();
            String selectColumn = table_image + "." + context.getString(R.string.ssid) + ", " +
                    table_image + "." + context.getString(R.string.date) + ", " +
                    table_image + "." + context.getString(R.string.thumbnail) + ", " +
                    table_image + "." + context.getString(R.string.image);
            String tables = table_checkup + "," +
                    table_image;
            String joinClause = "(" + table_image + "." + context.getString(R.string.checkup_id) + "=" +
                    table_checkup + "." + context.getString(R.string.ssid);

            String query = "SELECT " + selectColumn + " FROM " + tables + " WHERE " + joinClause + ") AND " +
                    table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                    table_image + "." + context.getString(R.string.is_deleted) + " = ? AND " +
                    table_image + "." + context.getString(R.string.image_type) + " = ?" + " ORDER BY " +
                    table_image + "." + context.getString(R.string.date) + " DESC LIMIT 1";

            Cursor cursor = sqLiteDatabase.rawQuery(query,
                    new String[]{String.valueOf(mole_id), String.valueOf(false), String.valueOf(image_type)});

            // The indexes follow the four-column projection above: ssid, date, thumbnail, then
            // image.
            if (cursor.moveToFirst()) {
                image.setSsid(getInteger(cursor, 0));
                image.setDate(getString(cursor, 1));
                image.setThumbnail(getBlob(cursor, 2));
                image.setImage(getString(cursor, 3));
            }
            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception at getLastImage using mole_id in ImageDatabaseHandler: "
                            + e.getMessage(), mole_id, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
        }
        if (sqLiteDatabase != null)
            sqLiteDatabase.close();
        return image;
    }

    /**
     * Maps a row from getImageList's projection to an Image, so each index here is tied to that
     * array's order. It does not read the annotation or fullsize blobs, which are left unset.
     */
    private Image setImage(Cursor cursor) {
        Image image = new Image();

        image.setId(getInteger(cursor, 0));
        image.setCheckup_id(getInteger(cursor, 1));
        image.setMole_id(getInteger(cursor, 2));
        image.setPatient_id(getInteger(cursor, 3));
        image.setSsid(getInteger(cursor, 4));
        image.setComment(getString(cursor, 5));
        image.setDate(getString(cursor, 6));
        image.setImage(getString(cursor, 7));
        // The stored integer is used as an index into the enum's values, so reordering the
        // GalleryImage.Type constants would change the meaning of existing rows.
        image.setImage_type(GalleryImage.Type.values()[getInteger(cursor, 8)]);
        image.setAnnotation_image(getString(cursor, 9));
        // A stored value counts as deleted only when it equals the string true. Any other text,
        // including false, becomes false.
        image.setIs_deleted(getString(cursor, 10).equals("true"));
        image.setDiameter(getFloat(cursor, 11));
        image.setPixel_size(getFloat(cursor, 12));
        image.setSpecs(getString(cursor, 13));
        image.setZoom_ratio(getFloat(cursor, 14));
        image.setDownsampling_ratio(getFloat(cursor, 15));
        image.setThumbnail(getBlob(cursor, 16));
        image.setLast_modified(getString(cursor, 17));
        image.setUuid(cursor.getString(18));
        image.setIs_cropped_from_tbp(cursor.getString(19).equals("true"));
        image.setSerializedImageVector(cursor.getString(20));
        image.setImageVectorVersion(cursor.getInt(21));
        return image;
    }

    /**
     * Inserts or updates without asking for the local key back, so an existing positive id is kept
     * in the values.
     */
    public synchronized boolean addImage(Image image) {
        return addImage(image, false);
    }

    public synchronized boolean addImage(Image image, boolean returnLocalKey) {

        // For a deleted image, the mole id is resolved through image.getMole_id(context) before
        // saving. The reminder update below also uses the mole of deleted images.
        if (image.getIs_deleted())
            image.setMole_id(image.getMole_id(context));

        boolean add;
        ContentValues cv = new ContentValues();

        // A positive id is written only when the caller does not want a fresh local key back. With
        // returnLocalKey true, the id column is left out of the values.
        if (!returnLocalKey && image.getId() > 0)
            cv.put(context.getString(R.string.id), image.getId());

        cv.put(context.getString(R.string.checkup_id), image.getCheckup_id());
        cv.put(context.getString(R.string.mole_id), image.getMole_id());
        cv.put(context.getString(R.string.patient_id), image.getPatient_id());
        cv.put(context.getString(R.string.ssid), image.getSsid());
        cv.put(context.getString(R.string.comment), image.getComment());
        cv.put(context.getString(R.string.date), image.getDate());
        cv.put(context.getString(R.string.image), image.getImage());
        cv.put(context.getString(R.string.image_type), image.getImage_type().ordinal());
        cv.put(context.getString(R.string.annotation_image), image.getAnnotation_image());
        // Booleans are stored as the text true or false, which is the form every read in this
        // class compares against.
        cv.put(context.getString(R.string.is_deleted), String.valueOf(image.getIs_deleted()));
        cv.put(context.getString(R.string.diameter), image.getDiameter());
        cv.put(context.getString(R.string.pixel_size), image.getPixel_size());
        cv.put(context.getString(R.string.specs), image.getSpecs());
        cv.put(context.getString(R.string.zoom_ratio), image.getZoom_ratio());
        cv.put(context.getString(R.string.downsampling_ratio), image.getDownsampling_ratio());
        // The annotation is always put through encrypt. Thumbnail and fullsize are added only when
        // non-empty, so a null or zero-length array is never sent for those two columns.
        cv.put(context.getString(R.string.annotation), encrypt(image.getAnnotation()));
        cv.put(context.getString(R.string.last_modified), image.getLast_modified());
        cv.put(context.getString(R.string.is_cropped_from_tbp), String.valueOf(image.getIs_cropped_from_tbp()));
        cv.put(context.getString(R.string.image_vector), image.getSerializedImageVector());
        cv.put(context.getString(R.string.image_vector_version), image.getImageVectorVersion());

        if (image.getThumbnail() != null && image.getThumbnail().length > 0)
            cv.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
        if (image.getFullsize() != null && image.getFullsize().length > 0)
            cv.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));


        // The actual write and its success flag come from the inherited add, given the same image,
        // the values, the returnLocalKey flag and the image table name.
        add = add(image, cv, returnLocalKey, context.getString(R.string.table_image));

        // Only microimages touch reminders, and only when the write succeeded or the image is
        // marked deleted.
        if (image.getImage_type() == GalleryImage.Type.MICROIMAGE && (add || image.getIs_deleted()))
            updateReminder(image);

        return add;
    }

    /**
     * The reminder is updated before the row is deleted, while the image still exists.
     */
    public synchronized boolean removeImage(Image image) {
        updateReminder(image);
        boolean delete = delete(image, context.getString(R.string.table_image));

        return delete;
    }

    public synchronized Image getImage(int ssid) {
        return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Lookups are tried in order: by ssid when it is non-zero, then by uuid when it is set, and
     * finally by local id when it is positive. For example, ssid 0 with uuid null and id 12 goes
     * straight to the id lookup.
     */
    public synchronized Image getImage(Image image) {
        if (image == null)
            return null;

        Image lImage = image.getSsid() != 0 ? getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid())) : null;
        if (lImage == null && image.getUuid() != null)
            lImage = getImage(context.getString(R.string.uuid), image.getUuid());

        // The fallback to the local id is logged each time it happens, with the image's ssid and
        // uuid.
        if (lImage == null && image.getId() > 0) {
            ParseUtils.log(context, "in getImage function in ImageDatabaseHandler, getting image using id",
                    ParseUtils.ActionType.read, SyncEntity.Type.IMAGE, image.getSsid(), image.getUuid());

            return getImage(context.getString(R.string.id), String.valueOf(image.getId()));
        }

        return lImage;
    }

    /**
     * The column name is concatenated into the where clause, so only a column name should be
     * passed. The value is bound as an argument. At most one row is read, and null is returned
     * when none matches.
     */
    public synchronized Image getImage(String column, String selection) {
        Image image = null;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor;
        try {
            sqLiteDatabase = this.getReadableDatabase();
            // A null projection returns every column in table order, so the indexes below follow
            // createTable, not getImageList's projection.
            cursor = sqLiteDatabase.query(context.getString(R.string.table_image),
                    null,
                    column + " = ?",
                    new String[]{selection},
                    null,
                    null,
                    null,
                    String.valueOf(1));
            if (cursor.moveToFirst()) {

                image = new Image();

                image.setId(getInteger(cursor, 0));
                image.setCheckup_id(getInteger(cursor, 1));
                image.setMole_id(getInteger(cursor, 2));
                image.setPatient_id(getInteger(cursor, 3));
                image.setSsid(getInteger(cursor, 4));
                image.setComment(getString(cursor, 5));
                image.setDate(getString(cursor, 6));
                image.setImage(getString(cursor, 7));
                image.setImage_type(GalleryImage.Type.values()[getInteger(cursor, 8)]);
                image.setAnnotation_image(getString(cursor, 9));
                image.setIs_deleted(getString(cursor, 10).equals("true"));
                image.setDiameter(getFloat(cursor, 11));
                image.setPixel_size(getFloat(cursor, 12));
                image.setSpecs(getString(cursor, 13));
                image.setZoom_ratio(getFloat(cursor, 14));
                image.setDownsampling_ratio(getFloat(cursor, 15));
                // Index 16 is annotation in full table order. This is why the indexes here differ
                // from setImage(Cursor), where 16 is thumbnail.
                image.setAnnotation(getBlob(cursor, 16));
                image.setThumbnail(getBlob(cursor, 17));
                image.setLast_modified(getString(cursor, 18));
                // Index 19 (has_parent) is skipped, and the image vector columns after index 22
                // are not read.
                image.setFullsize(getBlob(cursor, 20));
                image.setUuid(cursor.getString(21));
                image.setIs_cropped_from_tbp(getString(cursor, 22).equals("true"));

            }
            cursor.close();
        } catch (Exception e) {

            ParseUtils.log(context, e, getClass(),
                    "caught exception in getImage using the column " +
                            column +
                            " and selection " + selection + " in ImageDatabaseHandler. " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();
        return image;
    }

    /**
     * Finds the mole through the checkup that holds the image, not through the image's own mole_id
     * column. It returns 0 when no non-deleted image row matches or when the query fails.
     */
    public synchronized int getMoleId(Image image) {

        int mole_id = 0;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor;
        try {
            sqLiteDatabase = this.getReadableDatabase();
            String columns = table_checkup + "." + context.getString(R.string.mole_id);

            String tables = table_checkup + "," +
                    table_image;

            String joinClause = "(" + table_image + "." + context.getString(R.string.checkup_id) + "=" +
                    table_checkup + "." + context.getString(R.string.ssid);
            // Clinical images may also be linked by a checkup's clinical_image_id, so that path is
            // added to the join, as in getImageList.
            if (image.getImage_type() == GalleryImage.Type.CLINICAL)
                joinClause += " OR " + table_checkup + "." + context.getString(R.string.clinical_image_id) + "=" +
                        table_image + "." + context.getString(R.string.ssid);

            String query = "SELECT " + columns + " FROM " + tables + " WHERE " +
                    joinClause + ") AND " +
                    table_image + "." + context.getString(R.string.ssid) + " = ? AND " +
                    table_image + "." + context.getString(R.string.is_deleted) + " = ?" +
                    " LIMIT 1";

            cursor = sqLiteDatabase.rawQuery(query,
                    new String[]{String.valueOf(image.getSsid()), String.valueOf(false)});

            if (cursor.moveToFirst())
                mole_id = getInteger(cursor, 0);

            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception in getMoleID in ImageDatabaseHandler: " +
                            e.getMessage(), image.getSsid(), image.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();

        return mole_id;
    }

    /**
     * Reschedules the mole's reminder whenever its images change. This only happens for a patient
     * login, and only when Reminder.isDeleted() is false.
     */
    private void updateReminder(Image image) {


        if (LoginActivity.getRole() == User.Role.PATIENT && !Reminder.isDeleted()) {

            ReminderDatabaseHandler reminderDatabaseHandler = new ReminderDatabaseHandler(context);
            // Looks up the reminder with reminderType 1 for the image's mole, resolved through
            // image.getMole_id(context).
            Reminder reminder = reminderDatabaseHandler.getReminder(context.getString(R.string.reminderType) + " = ? AND " +
                            context.getString(R.string.mole_id) + " = ?",
                    new String[]{String.valueOf(1), String.valueOf(image.getMole_id(context))});
            // Only an existing, active reminder has its fire date recomputed (with -1 as the third
            // argument) and is saved back through addReminder.
            if (reminder != null && reminder.isActive()) {
                reminder.setFireDate(Reminder.getFireDate(context, reminder, -1));
                reminderDatabaseHandler.addReminder(reminder);
            }
        }
    }

    /**
     * This is the read half of a two-step pass. It collects the blobs of every non-deleted row
     * from the image, body part image and gallery tables into one list, and the caller passes that
     * list to recrypt(List). The newPassword argument is not read in this method.
     */
    public synchronized List<GalleryImage> recrypt(String newPassword) {
        List<GalleryImage> galleryImages = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;
        try {

            sqLiteDatabase = this.getWritableDatabase();

            String[] selectColumns = {context.getString(R.string.ssid),
                    context.getString(R.string.thumbnail),
                    context.getString(R.string.annotation),
                    context.getString(R.string.fullsize)};

            // Image rows also carry an annotation blob. The body part and gallery tables below are
            // read without one.
            Cursor cursor = sqLiteDatabase.query(context.getString(R.string.table_image),
                    selectColumns,
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {

                    Image image = new Image();

                    image.setSsid(getInteger(cursor, 0));
                    image.setThumbnail(getBlob(cursor, 1));
                    image.setAnnotation(getBlob(cursor, 2));
                    image.setFullsize(getBlob(cursor, 3));

                    // Each table's rows go into the list as its own type: Image, BodyPartImage, or
                    // plain GalleryImage. recrypt(List) later chooses the table from that runtime
                    // type.
                    galleryImages.add(image);
                } while (cursor.moveToNext());
            }
            cursor.close();

            selectColumns = new String[]{context.getString(R.string.ssid),
                    context.getString(R.string.thumbnail),
                    context.getString(R.string.fullsize)};

            cursor = sqLiteDatabase.query(context.getString(R.string.table_body_part_image),
                    selectColumns,
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    BodyPartImage bodyPartImage = new BodyPartImage();

                    bodyPartImage.setSsid(getInteger(cursor, 0));
                    bodyPartImage.setThumbnail(getBlob(cursor, 1));
                    bodyPartImage.setFullsize(getBlob(cursor, 2));

                    galleryImages.add(bodyPartImage);
                } while (cursor.moveToNext());
            }
            cursor.close();

            selectColumns = new String[]{context.getString(R.string.ssid),
                    context.getString(R.string.thumbnail),
                    context.getString(R.string.fullsize)};

            cursor = sqLiteDatabase.query(context.getString(R.string.table_gallery),
                    selectColumns,
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    GalleryImage galleryImage = new GalleryImage();

                    galleryImage.setSsid(getInteger(cursor, 0));
                    galleryImage.setThumbnail(getBlob(cursor, 1));
                    galleryImage.setFullsize(getBlob(cursor, 2));

                    galleryImages.add(galleryImage);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // An exception stops collection part way, so the returned list, and therefore the
            // rewrite, can cover only some rows.
            ParseUtils.log(context, e, getClass(),
                    "caught exception at recrypt(newPassword) in ImageDatabaseHandler. " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();


        return galleryImages;
    }

    /**
     * Writes each blob back through encrypt, matching rows by ssid. There is no transaction, so an
     * exception part way through leaves earlier rows rewritten and later ones untouched.
     */
    public synchronized void recrypt(List<GalleryImage> galleryImages) {

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = this.getWritableDatabase();

            for (GalleryImage galleryImage : galleryImages) {
                ContentValues cv = new ContentValues();

                cv.put(context.getString(R.string.thumbnail), encrypt(galleryImage.getThumbnail()));
                cv.put(context.getString(R.string.fullsize), encrypt(galleryImage.getFullsize()));
                String table;

                // Image is tested before BodyPartImage, and anything else goes to the gallery
                // table. Only Image rows get their annotation rewritten.
                if (galleryImage instanceof Image) {
                    table = context.getString(R.string.table_image);
                    cv.put(context.getString(R.string.annotation), encrypt(((Image) galleryImage).getAnnotation()));
                } else if (galleryImage instanceof BodyPartImage) {
                    table = context.getString(R.string.table_body_part_image);
                } else {
                    table = context.getString(R.string.table_gallery);
                }

                // Matching is by ssid alone within the chosen table. A row with ssid 0 would match
                // every row in that table that also has ssid 0.
                sqLiteDatabase.update(table, cv,
                        context.getString(R.string.ssid) + " = ?",
                        new String[]{String.valueOf(galleryImage.getSsid())});


            }

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception at recrypt(List<GalleryImage> images) in ImageDatabaseHandler. " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();

    }

    /**
     * Fills an Image from a JSON object in place, using the opt* defaults of org.json for missing
     * keys: 0 for ints, an empty string for strings, and false for booleans.
     */
    public void setImage(JSONObject jsonValue, Image image, boolean mainThread) {

        image.setCheckup_id(jsonValue.optInt(context.getString(R.string.checkup_id)));
        image.setMole_id(jsonValue.optInt(context.getString(R.string.mole_id)));
        image.setImage(jsonValue.optString(context.getString(R.string.image)));
        // setThumbnail is called once the image value from the JSON has been set on the object,
        // passing the caller's mainThread flag straight through.
        setThumbnail(image, mainThread);
        image.setAnnotation_image(jsonValue.optString(context.getString(R.string.annotation_image)));
        // Any annotation already on the object is cleared, because the JSON carries none.
        image.setAnnotation(null);
        // A JSON null comment becomes an empty string rather than the text that optString would
        // give for a null value.
        image.setComment(jsonValue.isNull(context.getString(R.string.comment)) ? ""
                : jsonValue.optString(context.getString(R.string.comment)));
        // The numeric fields are read as strings and converted by the inherited getFloat(String).
        image.setDiameter(getFloat(jsonValue.optString(context.getString(R.string.diameter))));
        image.setPixel_size(getFloat(jsonValue.optString(context.getString(R.string.pixel_size))));
        image.setSpecs(jsonValue.optString(context.getString(R.string.specs)));
        image.setZoom_ratio(getFloat(jsonValue.optString(context.getString(R.string.zoom_ratio))));
        image.setDate(jsonValue.optString(context.getString(R.string.date)));
        image.setIs_cropped_from_tbp(jsonValue.optBoolean(context.getString(R.string.is_cropped_from_tbp)));
    }

    /**
     * getLastImageData never returns null, so getDate is always safe here. When no image exists,
     * the date of DateUtil.getDate(0) is returned instead of null.
     */
    public synchronized String getLastImageDate(int mole_id) {
        String date = getLastImageData(SyncEntity.Type.MOLE, mole_id, GalleryImage.Type.MICROIMAGE.ordinal()).getDate();

        if (date != null)
            return date;
        else
            return DateUtil.getDate(0);

    }

    /**
     * Returns only the thumbnail of the newest matching image. It is null when none exists.
     */
    public synchronized byte[] getLastImage(SyncEntity.Type type, int id, int imageType) {
        return getLastImageData(type, id, imageType).getThumbnail();
    }

    /**
     * Returns the newest non-deleted image of one type for a mole, or for a checkup when the type
     * is anything other than MOLE. It fills ssid, thumbnail, image and date. An id of 0 returns a
     * blank Image without querying.
     */
    public synchronized Image getLastImageData(SyncEntity.Type type, int id, int imageType) {

        Image image = new Image();
        if (id == 0)
            return image;

        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor;
        try {
            sqLiteDatabase = this.getReadableDatabase();

            if (type == SyncEntity.Type.MOLE) {

                String selectColumn = table_image + "." + context.getString(R.string.ssid) + ", " +
                        table_image + "." + context.getString(R.string.thumbnail) + ", " +
                        table_image + "." + context.getString(R.string.image) + ", " +
                        table_image + "." + context.getString(R.string.date);

                String tables = table_checkup + "," +
                        table_image;
                String joinClause = "(" + table_image + "." + context.getString(R.string.checkup_id) + "=" +
                        table_checkup + "." + context.getString(R.string.ssid);

                // For clinical images, the checkup's clinical_image_id link is added to the join,
                // as in getImageList.
                if (imageType == GalleryImage.Type.CLINICAL.ordinal())
                    joinClause += " OR " + table_checkup + "." + context.getString(R.string.clinical_image_id) + "=" +
                            table_image + "." + context.getString(R.string.ssid);

                // The mole path orders by the checkup's date, not the image's. The newest checkup
                // wins even when an older checkup holds a later image.
                String query = "SELECT " + selectColumn + " FROM " + tables + " WHERE " + joinClause + ") AND " +
                        table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                        table_image + "." + context.getString(R.string.is_deleted) + " = ? AND " +
                        context.getString(R.string.image_type) + " = ?" + " ORDER BY " +
                        table_checkup + "." + context.getString(R.string.date) + " DESC LIMIT 1";

                cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(id),
                        String.valueOf(false),
                        String.valueOf(imageType)});
            } else {

                // Any non-MOLE type queries the image table directly by checkup_id, ordered by
                // image date.
                String[] selectColumns = {context.getString(R.string.ssid),
                        context.getString(R.string.thumbnail),
                        context.getString(R.string.image),
                        context.getString(R.string.date)};

                cursor = sqLiteDatabase.query(table_image,
                        selectColumns,
                        context.getString(R.string.checkup_id) + " = ? AND " +
                                context.getString(R.string.is_deleted) + " = ? AND " +
                                context.getString(R.string.image_type) + " = ?",
                        new String[]{String.valueOf(id), String.valueOf(false), String.valueOf(imageType)},
                        null,
                        null,
                        context.getString(R.string.date) + " DESC",
                        String.valueOf(1));
            }

            if (cursor.moveToFirst()) {
                image.setSsid(getInteger(cursor, 0));
                image.setThumbnail(getBlob(cursor, 1));
                image.setImage(getString(cursor, 2));
                image.setDate(getString(cursor, 3));

                // A missing or empty stored thumbnail is generated through setThumbnail with the
                // flag true.
                if (image.getThumbnail() == null || image.getThumbnail().length == 0)
                    setThumbnail(image, true);

            }
            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception at getLastImageData for image Type " + imageType +
                            " in ImageDatabaseHandler: "
                            + e.getMessage(), id, "", ParseUtils.ActionType.none, type);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();
        return image;
    }

    /**
     * Decodes the newest thumbnail into a Bitmap. It returns null when there is no thumbnail or
     * when it cannot be decoded.
     */
    public synchronized Bitmap getLastImageBitmap(SyncEntity.Type type, int id, int imagetype) {
        byte[] image = getLastImage(type, id, imagetype);
        Bitmap b = createBitmap(imagetype, image);
        return b;
    }

    /**
     * Decodes image bytes into a bitmap. For microimages it also turns light pixels fully
     * transparent. Null or empty input returns null without decoding.
     */
    public Bitmap createBitmap(int imageType, byte[] image) {

        Bitmap bitmap = null;
        if (image != null && image.length > 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable bitmap is requested because setPixels below throws on an immutable one.
            // The isMutable check guards the case where decoding did not honour the option.
            options.inMutable = true;
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);


            // The pixel buffer holds width times height ints. For example, a 100 by 80 thumbnail
            // uses 8000 ints.
            if (imageType == GalleryImage.Type.MICROIMAGE.ordinal() && bitmap != null && bitmap.isMutable()) {
                bitmap.setHasAlpha(true);
                int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
                bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                // near-white pixels become transparent
                for (int j = 0; j < bitmap.getHeight() * bitmap.getWidth(); j++) {
                    // All three channels must exceed 223 for a pixel to be cleared, and the value
                    // 0 is fully transparent. For example, 0xFFE0E0E0 (224 in each channel) is
                    // cleared, while 0xFFDFFFFF (red 223) is kept.
                    if (Color.red(allpixels[j]) > 223 &&
                            Color.green(allpixels[j]) > 223 &&
                            Color.blue(allpixels[j]) > 223)
                        allpixels[j] = 0;
                }
                bitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }
        return bitmap;
    }

    /**
     * Counts non-deleted images of one type for a mole, joining through checkup_id only. Unlike
     * the list queries, it does not add the clinical_image_id link.
     */
    public synchronized int getCountImages(int mole_id, GalleryImage.Type imageType) {

        // The result stays -1 when the query fails, so a caller can tell a failure apart from a
        // real count of 0.
        int count = -1;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor;
        try {
            sqLiteDatabase = this.getReadableDatabase();

            String tables = table_checkup + "," +
                    table_image;

            String query = "SELECT COUNT(*) FROM " + tables + " WHERE " +
                    "(" + table_image + "." + context.getString(R.string.checkup_id) + "=" +
                    table_checkup + "." + context.getString(R.string.ssid) + ") AND " +
                    table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
                    table_image + "." + context.getString(R.string.is_deleted) + " = ? AND " +
                    context.getString(R.string.image_type) + " = ?";

            cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(mole_id), String.valueOf(false), String.valueOf(imageType.ordinal())});

            if (cursor.moveToFirst())
                count = getInteger(cursor, 0);

            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception at getCountImages(moleId, imageType) using imageType " + imageType +
                            " in ImageDatabaseHandler: " +
                            e.getMessage(), mole_id, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();

        return count;
    }


    /**
     * Copies each checkup's clinical image link onto the image row itself by setting that image's
     * checkup_id to the checkup's ssid. It logs the number of clinical images before the run and
     * the number migrated after it.
     */
    public synchronized void migrationClinicalImages() {

        SQLiteDatabase sqLiteDatabase = null;
        try {

            // This count is only logged. It does not limit or drive the update loop below.
            long rows = DatabaseUtils.queryNumEntries(this.getReadableDatabase(),
                    context.getString(R.string.table_image),
                    context.getString(R.string.image_type) + " = ? AND " +
                            context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(GalleryImage.Type.CLINICAL.ordinal()),
                            String.valueOf(false)});

            ParseUtils.log(context, "migrating clinical images. total clinical images: " + rows, ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, -1, "-1");

        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception while migrating clinical images at migrationClinicalImages in ImageDatabaseHandler: "
                            + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
        }

        // Holds the ssids of the images already updated. The first checkup in cursor order claims
        // an image, and later checkups naming the same image are skipped.
        List<Integer> ssids = new ArrayList<>();

        try {

            sqLiteDatabase = this.getReadableDatabase();

            String selectColumn = context.getString(R.string.clinical_image_id) + "," +
                    context.getString(R.string.ssid);

            // The comma-joined column string is split back into a two-element projection:
            // clinical_image_id at index 0 and ssid at index 1.
            Cursor cursor = sqLiteDatabase.query(table_checkup,
                    selectColumn.split(","),
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null,
                    null,
                    null,
                    null);


            if (cursor.moveToFirst()) {
                do {
                    int clinical_image_id = cursor.getInt(0);
                    int checkup_id = cursor.getInt(1);

                    // A null clinical_image_id comes back as 0 from getInt and is skipped with the
                    // non-positive ids.
                    if (clinical_image_id <= 0 || ssids.contains(clinical_image_id))
                        continue;

                    ContentValues cv = new ContentValues();

                    cv.put(context.getString(R.string.checkup_id), checkup_id);

                    // An update that touches no row is logged as a warning, and the image is not
                    // added to ssids, so a later checkup naming the same id will try again.
                    if (sqLiteDatabase.update(context.getString(R.string.table_image), cv,
                            context.getString(R.string.ssid) + " = ?",
                            new String[]{String.valueOf(clinical_image_id)}) > 0) {
                        ssids.add(clinical_image_id);
                    } else {
                        ParseUtils.log(context, "in function migrationClinicalImages in ImageDatabaseHandler, while migrating clinical images, not updated clinical image with id: " +
                                clinical_image_id + " and checkup id: " + checkup_id, "", "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, ParseUtils.Level.warning, "none", false);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            ParseUtils.log(context, e, ImageDatabaseHandler.class,
                    "caught exception at migrationClinicalImages in ImageDatabaseHandler: "
                            + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();

        ParseUtils.log(context, "in function migrationClinicalImages in ImageDatabaseHandler, total images migrated: " + ssids.size(), ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, -1, "-1");
    }

    /**
     * Recovers a checkup id for a clinical image. It returns -1 straight away when the image has
     * no ssid.
     */
    public synchronized int getCheckup_id(Image image) {

        int checkup_id = -1;
        if (image.getSsid() == 0)
            return checkup_id;

        SQLiteDatabase sqLiteDatabase = null;
        try {
            // This information log is written on every call that gets past the ssid check, before
            // the query runs.
            ParseUtils.log(context,
                    "in function getCheckup_id in ImageDatabaseHandler, clinical image has no checkup id",
                    ParseUtils.ActionType.read, SyncEntity.Type.IMAGE, image.getSsid(), image.getUuid(), "none", ParseUtils.Level.information);

            sqLiteDatabase = this.getReadableDatabase();
            // Finds checkups whose clinical_image_id is this image's ssid and that hold at least
            // one non-deleted image, newest checkup first. It selects that image's checkup_id,
            // which equals the checkup's ssid through the join.
            String query = "SELECT DISTINCT " + table_image + "." + context.getString(R.string.checkup_id) +
                    " FROM " + table_checkup + "," + table_image + " WHERE " +
                    table_checkup + "." + context.getString(R.string.clinical_image_id) + " = ? AND " +
                    table_checkup + "." + context.getString(R.string.ssid) + " = " +
                    table_image + "." + context.getString(R.string.checkup_id) + " AND " +
                    table_image + "." + context.getString(R.string.is_deleted) + " = ? ORDER BY " +
                    table_checkup + "." + context.getString(R.string.date) + " DESC";

            Cursor cursor = sqLiteDatabase.rawQuery(query,
                    new String[]{String.valueOf(image.getSsid()), String.valueOf(false)});

            if (cursor.moveToFirst()) {

                checkup_id = cursor.getInt(0);

                ContentValues cv = new ContentValues();
                cv.put(context.getString(R.string.checkup_id), checkup_id);
                ParseUtils.log(context,
                        "in function getCheckup_id in ImageDatabaseHandler, clinical image " + image.getId() + " checkup_id " + checkup_id,
                        ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, image.getSsid(), image.getUuid(), "none", ParseUtils.Level.information);

                // The found id is written onto the image row only when CheckupDatabaseHandler can
                // load that checkup. Otherwise the id is still returned, but nothing is stored.
                if (CheckupDatabaseHandler.getInstance(context).getCheckup(checkup_id) != null) {
                    ParseUtils.log(context,
                            "in function getCheckup_id in ImageDatabaseHandler, update checkup_id " + checkup_id + " where clinical_image_id=" + image.getSsid(),
                            ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, image.getSsid(), image.getUuid(), "none", ParseUtils.Level.information);

                    sqLiteDatabase.update(context.getString(R.string.table_image), cv,
                            context.getString(R.string.ssid) + " = ?",
                            new String[]{String.valueOf(image.getSsid())});
                }
            }

            cursor.close();
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(),
                    "caught exception at getCheckup_id in ImageDatabaseHandler: " + e.getMessage(),
                    image.getSsid(), image.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
        }

        if (sqLiteDatabase != null)
            sqLiteDatabase.close();

        // Prefers a positive id from the query, then the image's own positive checkup_id, and
        // otherwise returns what the query left. For example, with no matching row and a stored
        // checkup_id of 7, this returns 7. With neither, it returns -1.
        return (checkup_id > 0 ? checkup_id : (image.getCheckup_id() > 0 ? image.getCheckup_id() : checkup_id));
    }

}
