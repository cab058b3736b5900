/*
 * Keeps mole images in one SQLite table behind a lazily created singleton built on
 * DatabaseHandler, and turns rows into Answer objects and back. Most mole queries reach images
 * through the checkup table by joining the image checkup_id to the checkup ssid, and clinical
 * queries also accept a checkup whose clinical_image_id names the image. The deletion flag is
 * stored as the text true or false, and queries that skip deleted rows bind the text false. Blob
 * columns are written through encrypt and read through getDecryptedBlob, and a pair of methods
 * rewrites blobs across the image, body part and gallery tables. Most database methods log
 * failures through AppLogger instead of throwing, and return an empty, null or sentinel result.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton repository over the image table. Every public instance method that touches the
 * database is synchronized on the single instance, so calls from different threads run one at a
 * time.
 */
public class ImageRepository extends DatabaseHandler {

    /**
     * Set only by getInstance and read directly by resetImages, so it stays null until the first
     * getInstance call.
     */
    private static ImageRepository instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private ImageRepository(Context context) {
        super(context);
    }

    /**
     * The first caller's context builds the instance, and later calls return that instance and
     * ignore their own context argument. The class lock makes two concurrent first calls create
     * only one instance.
     */
    public static synchronized ImageRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ImageRepository(context);
        }
        return instance;
    }

    /**
     * Static, so it can run before any instance exists. Column names come from string resources,
     * and the order here fixes the cursor indexes that getImageByColumn reads when it selects all
     * columns: id is 0, ssid 4, annotation 16, thumbnail 17, fullsize 20, uuid 21 and image_thumb
     * 25. Adding a column anywhere but the end shifts those indexes. Both foreign keys point at
     * the ssid column of the checkup and mole tables, not at their local ids.
     */
    public static String getCreateTableQuery(Context context) {
        return "CREATE TABLE " + context.getString(R.string.table_image) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.checkup_id) + " INTEGER,"
                + context.getString(R.string.mole_id) + " INTEGER,"
                + context.getString(R.string.patient_id) + " INTEGER,"
                + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.comment) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.image) + " TEXT,"
                + context.getString(R.string.image_type) + " INTEGER,"
                + context.getString(R.string.annotation_image) + " TEXT,"
                + context.getString(R.string.is_deleted) + " INTEGER,"
                + context.getString(R.string.diameter) + " FLOAT,"
                + context.getString(R.string.pixel_size) + " FLOAT,"
                + context.getString(R.string.specs) + " TEXT,"
                + context.getString(R.string.zoom_ratio) + " FLOAT,"
                + context.getString(R.string.downsampling_ratio) + " FLOAT,"
                + context.getString(R.string.annotation) + " BLOB,"
                + context.getString(R.string.thumbnail) + " BLOB,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.has_parent) + " INTEGER,"
                + context.getString(R.string.fullsize) + " BLOB,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.is_cropped_from_tbp) + " TEXT,"
                + context.getString(R.string.image_vector) + " TEXT,"
                + context.getString(R.string.image_vector_version) + " INTEGER,"
                + context.getString(R.string.image_thumb) + " TEXT,"
                + "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES " + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + "),"
                + "FOREIGN KEY(" + context.getString(R.string.mole_id) + ") REFERENCES " + context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + ")"
                + ")";
    }

    /**
     * Projection for list reads, and readImage reads it by position: index 16 is thumbnail, 17
     * last_modified and 22 image_thumb. The annotation, has_parent and fullsize columns are not in
     * it, so readImage sets no annotation or full-size bytes.
     */
    private String[] getAllColumns() {
        return new String[]{
                context.getString(R.string.id),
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
                context.getString(R.string.image_vector_version),
                context.getString(R.string.image_thumb)

        };
    }

    /**
     * Uses the static instance, so getInstance must have run first. Otherwise the call throws,
     * the catch logs it and nothing is changed.
     */
    public synchronized static void resetImages(Context context) {
        // The static synchronized modifier already holds the class lock. The block adds the
        // instance lock when an instance exists, which is the monitor the synchronized instance
        // methods use, so a reset cannot interleave with their reads and writes.
        synchronized (instance != null ? instance : ImageRepository.class) {
            SQLiteDatabase db = null;
            try {
                db = instance.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Empty arrays, not nulls, are written to the three blob columns.
                values.put(context.getString(R.string.thumbnail), new byte[0]);
                values.put(context.getString(R.string.fullsize), new byte[0]);
                values.put(context.getString(R.string.annotation), new byte[0]);

                // A null where clause updates every row, deleted ones included, and every other
                // column keeps its value.
                db.update(context.getString(R.string.table_image), values, null, null);
            } catch (Exception e) {
                String message = e.getMessage();
                AppLogger.logWarning(context, e,
                        ImageRepository.class,
                        "caught exception at reset function in ImageRepository: " + message,
                        -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
            }

            // The close sits after the catch so the database is closed on both the success path
            // and the logged-failure path.
            if (db != null) {
                db.close();
            }
        }
    }

    // Column indexes follow the order of getAllColumns()
    private Answer readImage(Cursor cursor) {

        // Setter names differ from column names, and the pairs mirror saveImage. For example,
        // comment goes to name, date to caption, image to title, annotation_image to file path,
        // diameter to panY and downsampling_ratio to panX, so a value saved through saveImage
        // comes back in the same field.
        Answer res = new Answer();

        res.setSessionId(getIntValue(cursor, 0));
        res.setSpotId(getIntValue(cursor, 1));
        res.setImageId(getIntValue(cursor, 2));
        res.setIndex(getIntValue(cursor, 3));
        res.setSsid(getIntValue(cursor, 4));
        res.setName(getStringOrEmpty(cursor, 5));
        res.setCaption(getStringOrEmpty(cursor, 6));
        res.setTitle(getStringOrEmpty(cursor, 7));
        // The column holds an enum ordinal, so reordering the ImageType constants changes the type
        // of every stored row. A value outside the enum's range throws, and the caller's catch
        // then stops the read, keeping only the rows already added.
        res.setType(SnapItem.ImageType.values()[getIntValue(cursor, 8)]);
        res.setFilePath(getStringOrEmpty(cursor, 9));
        // saveImage stores the flag with String.valueOf, so only the exact text true reads as
        // deleted.
        res.setDeleted(getStringOrEmpty(cursor, 10).equals("true"));
        res.setPanY(getFloatValue(cursor, 11));
        res.setScale(getFloatValue(cursor, 12));
        res.setStoragePath(getStringOrEmpty(cursor, 13));
        res.setRotation(getFloatValue(cursor, 14));
        res.setPanX(getFloatValue(cursor, 15));
        // In getAllColumns this position is the thumbnail column. getImageByColumn reads the same
        // column at index 17 because it selects every table column.
        res.setImageData(getDecryptedBlob(cursor, 16));
        res.setLastModified(getStringOrEmpty(cursor, 17));
        res.setUuid(getStringOrEmpty(cursor, 18));
        // The is_cropped_from_tbp column carries the sent flag as text, written by saveImage with
        // String.valueOf.
        res.setSent(getStringOrEmpty(cursor, 19).equals("true"));
        // image_vector holds the JSON that saveImage produced with coordinatesToJson, and the next
        // column, image_vector_version, holds the site id.
        res.setCoordinatesFromJson(getStringOrEmpty(cursor, 20));
        res.setSiteId(getIntValue(cursor, 21));
        // Read with the raw cursor.getString, which on a SQLite cursor returns null for a NULL
        // column instead of an empty string.
        res.setLabel(cursor.getString(22));

        return res;
    }

    /**
     * Acts only for a patient user when Reminder.areRemindersEnabled() is false. For any other
     * role, or with reminders enabled, it does nothing.
     */
    private void updateReminderForImage(Answer answer) {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT && !Reminder.areRemindersEnabled()) {
            ReminderDatabaseHandler reminderHandler = new ReminderDatabaseHandler(context);
            // The reminder is matched on its reminderType column equal to 1 and its mole_id column
            // equal to answer.resolveImageId(context), both bound as text arguments.
            Reminder reminder = reminderHandler.getReminder(context.getString(R.string.reminderType) + " = ? AND " + context.getString(R.string.mole_id) + " = ?", new String[]{String.valueOf(1), String.valueOf(answer.resolveImageId(context))});
            // Only a reminder already marked sent gets a new fire date from computeNextFireDate,
            // and addReminder writes it back through the reminder handler.
            if (reminder != null && reminder.isSent()) {
                reminder.setFireDate(Reminder.computeNextFireDate(context, reminder, -1));
                reminderHandler.addReminder(reminder);
            }
        }
    }

    /**
     * Shared loader behind the list getters. column picks the path: the mole_id path joins through
     * the checkup table, and any other column is matched directly on the image table. selection is
     * the id to match, imageTypeToLoad is a type ordinal or -1 for all types, and limit is an SQL
     * LIMIT value or null for none. Rows come newest image date first. A failure returns the rows
     * read so far, so the result is never null.
     */
    private synchronized List<Answer> getImageList(String column, int selection, int imageTypeToLoad, String limit) {
        String[] selectedColumns = getAllColumns();

        List<Answer> list = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor;
            // The comparison is against the resource string, so callers must pass
            // context.getString(R.string.mole_id) itself to reach the join path.
            if (column.equals(context.getString(R.string.mole_id))) {
                // Images reach a mole through their checkup; clinical images may also be referenced by the checkup itself
                String tempColumn = "";
                // Each projected column is prefixed with the image table name because both joined
                // tables have columns such as ssid and date. The trailing comma is then cut off.
                for (String aColumn : selectedColumns) {
                    tempColumn += imageTable + "." + aColumn + ",";
                }
                tempColumn = tempColumn.substring(0, tempColumn.length() - 1);
                // The opening parenthesis is closed during the WHERE assembly below. This keeps
                // the optional OR branch grouped, so the mole and deletion filters apply to both
                // branches.
                String tempSelection = "(" + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);
                String tempType = "";
                // Only MICROIMAGE and CLINICAL add a type filter. -1, or any other value, leaves
                // the filter out and loads every type.
                if (imageTypeToLoad == SnapItem.ImageType.MICROIMAGE.ordinal() || imageTypeToLoad == SnapItem.ImageType.CLINICAL.ordinal()) {
                    tempType = " AND " + context.getString(R.string.image_type) + " = ? ";
                }
                // For CLINICAL, an image also counts when a checkup names it in clinical_image_id,
                // even if the image's own checkup_id points elsewhere.
                if (imageTypeToLoad == SnapItem.ImageType.CLINICAL.ordinal()) {
                    tempSelection += " OR " + checkupTable + "." + context.getString(R.string.clinical_image_id) + "=" + imageTable + "." + context.getString(R.string.ssid);
                }

                // DISTINCT collapses an image row that the join yields more than once. For
                // example, a row can match once through its checkup_id and again through another
                // checkup of the same mole that names it as its clinical image.
                String sqlQuery = "SELECT DISTINCT " + tempColumn +
                        " FROM " + checkupTable + "," + imageTable +
                        " WHERE " + tempSelection + ") AND " + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? " + tempType
                        + " ORDER BY " + imageTable + "." + context.getString(R.string.date) + " DESC";

                // limit is appended as raw text, so it must be a plain number, such as the
                // String.valueOf of an int that the public callers pass.
                if (limit != null) {
                    sqlQuery += " LIMIT " + limit;
                }
                // The arguments must match the placeholders in order: the mole id, the text false,
                // and then the type ordinal only when the type filter was added.
                if (tempType.isEmpty()) {
                    cursor = db.rawQuery(sqlQuery, new String[] {String.valueOf(selection), String.valueOf(false)});
                }
                else {
                    cursor = db.rawQuery(sqlQuery, new String[] {String.valueOf(selection), String.valueOf(false), String.valueOf(imageTypeToLoad)});
                }
            } else {
                // Here isMicro is also true for CLINICAL. It only decides whether the image_type
                // placeholder and its argument are added.
                boolean isMicro = imageTypeToLoad == SnapItem.ImageType.MICROIMAGE.ordinal() || imageTypeToLoad == SnapItem.ImageType.CLINICAL.ordinal();
                cursor = db.query(context.getString(R.string.table_image),
                        selectedColumns,
                        column + " = ? AND " + context.getString(R.string.is_deleted) + " = ?" + (isMicro ? " AND " + context.getString(R.string.image_type) + " = ?" : ""),
                        isMicro ? new String[] {String.valueOf(selection), String.valueOf(false), String.valueOf(imageTypeToLoad)}
                                : new String[] {String.valueOf(selection), String.valueOf(false)},
                        null, null,
                        context.getString(R.string.date) + " DESC",
                        limit);
            }

            if (cursor.moveToFirst()) {
                do {
                    Answer snapItem = readImage(cursor);
                    // Rows whose thumbnail is null or empty go to scheduleThumbnail, and the
                    // second argument is true only for the cursor's last row. With 5 rows,
                    // positions 0 to 3 pass false and position 4 passes true.
                    if (snapItem.getImageData() == null || snapItem.getImageData().length == 0) {
                        scheduleThumbnail(snapItem, cursor.getPosition() == cursor.getCount() - 1);
                    }
                    list.add(snapItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // Failures are logged against the mole or checkup entity. For any other column, the
            // exception is swallowed without a log entry.
            if (column.equals(context.getString(R.string.mole_id))) {
                AppLogger.logWarning(context, e,
                        getClass(),
                        "caught exception at getImageList using mole_id in ImageRepository: " + e.getMessage(),
                        selection, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
            } else if (column.equals(context.getString(R.string.checkup_id))) {
                AppLogger.logWarning(context, e,
                        getClass(),
                        "caught exception at getImageList using checkup_id in ImageRepository: " + e.getMessage(),
                        selection, "", AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            }
        }

        if (db != null) {
            db.close();
        }

        return list;
    }

    /**
     * Any image type, newest first, capped at maxcount rows, with images reaching the mole through
     * its checkups.
     */
    public synchronized List<Answer> getImagesByMoleIdWithLimit(int moleId, int maxcount) {
        return getImageList(context.getString(R.string.mole_id), moleId, -1, String.valueOf(maxcount));
    }

    /**
     * Finds the newest image of one type for a mole, by image date, joined only through checkup_id
     * with no clinical_image_id branch. imageType is always bound, so -1 matches no row here,
     * unlike in getImageList. With no match, the result is a fresh Answer with none of these
     * fields set.
     */
    public synchronized Answer getLastImageByMoleId(int moleId, int imageType) {
        Answer answer = new Answer();
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            // The five projected columns are read by position below: ssid, date into caption,
            // thumbnail into image data, image into title, and then last_modified.
            String projection = imageTable + "." + context.getString(R.string.ssid) + ", " + imageTable + "." + context.getString(R.string.date) + ", " + imageTable + "." + context.getString(R.string.thumbnail) + ", " + imageTable + "." + context.getString(R.string.image) + "," + imageTable + "." + context.getString(R.string.last_modified);
            String selection = "(" + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);

            Cursor cursor = db.rawQuery("SELECT " + projection +
                            " FROM " + checkupTable + "," + imageTable +
                            " WHERE " + selection + ") AND " + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? AND " + imageTable + "." + context.getString(R.string.image_type) + " = ? " +
                            "ORDER BY " + imageTable + "." + context.getString(R.string.date) + " DESC " +
                            "LIMIT 1",
                    new String[]{String.valueOf(moleId), String.valueOf(false), String.valueOf(imageType)});
            if (cursor.moveToFirst()) {
                answer.setSsid(getIntValue(cursor, 0));
                answer.setCaption(getStringOrEmpty(cursor, 1));
                answer.setImageData(getDecryptedBlob(cursor, 2));
                answer.setTitle(getStringOrEmpty(cursor, 3));
                answer.setLastModified(getStringOrEmpty(cursor, 4));
            }

            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at getLastImage using mole_id in ImageRepository: " + e.getMessage(),
                    moleId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
        }

        if (db != null) {
            db.close();
        }

        return answer;
    }

    /**
     * Delegates with createNew false, so a positive session id is written into the id column.
     */
    public synchronized boolean insertImage(Answer image) {
        return saveImage(image, false);
    }

    /**
     * createNew true leaves the local id out of values, while false with a positive session id
     * writes it. saveObject receives both the values and the flag and does the write. For a
     * MICROIMAGE, the reminder refresh runs after a successful save, and also after a failed save
     * of a deleted image.
     */
    public synchronized boolean saveImage(Answer answer, boolean createNew) {
        if (answer.isDeleted()) {
            // A deleted image gets its mole_id column refreshed from getMoleIdForImage before it is
            // written.
            answer.setImageId(getMoleIdForImage(answer));
        }

        ContentValues values = new ContentValues();
        // A zero or negative session id is never written, which leaves the id to the table's
        // AUTOINCREMENT when the row is inserted.
        if (!createNew && answer.getSessionId() > 0) {
            values.put(context.getString(R.string.id), answer.getSessionId());
        }
        values.put(context.getString(R.string.checkup_id), answer.getSpotId());
        values.put(context.getString(R.string.mole_id), answer.getImageId());
        values.put(context.getString(R.string.patient_id), answer.getIndex());
        values.put(context.getString(R.string.ssid), answer.getSsid());
        values.put(context.getString(R.string.comment), answer.getName());
        values.put(context.getString(R.string.date), answer.getCaption());
        values.put(context.getString(R.string.image), answer.getTitle());
        // The image_thumb column receives getDisplayLabel, and the readers fill it back in with
        // setLabel.
        values.put(context.getString(R.string.image_thumb), answer.getDisplayLabel());
        // Stored as the enum ordinal, which readImage and getImageByColumn turn back into a type
        // with ImageType.values().
        values.put(context.getString(R.string.image_type), answer.getType().ordinal());
        values.put(context.getString(R.string.annotation_image), answer.getFilePath());
        // Stored as the text true or false even though the column is declared INTEGER. Every query
        // in this class that filters deletion binds the text false to match it.
        values.put(context.getString(R.string.is_deleted), String.valueOf(answer.isDeleted()));
        values.put(context.getString(R.string.diameter), answer.getPanY());
        values.put(context.getString(R.string.pixel_size), answer.getScale());
        values.put(context.getString(R.string.specs), answer.getStoragePath());
        values.put(context.getString(R.string.zoom_ratio), answer.getRotation());
        values.put(context.getString(R.string.downsampling_ratio), answer.getPanX());
        // The annotation column is always included, whatever getImageBytes holds.
        values.put(context.getString(R.string.annotation), encrypt(answer.getImageBytes()));
        values.put(context.getString(R.string.last_modified), answer.getLastModified());
        values.put(context.getString(R.string.is_cropped_from_tbp), String.valueOf(answer.isSent()));
        values.put(context.getString(R.string.image_vector), answer.coordinatesToJson());
        values.put(context.getString(R.string.image_vector_version), answer.getSiteId());
        // Thumbnail and full-size bytes are added only when non-empty, so a null or empty array
        // leaves its key out of values entirely.
        if (answer.getImageData() != null && answer.getImageData().length > 0) {
            values.put(context.getString(R.string.thumbnail), encrypt(answer.getImageData()));
        }
        if (answer.getAnnotationData() != null && answer.getAnnotationData().length > 0) {
            values.put(context.getString(R.string.fullsize), encrypt(answer.getAnnotationData()));
        }

        boolean success = saveObject(answer, values, createNew, context.getString(R.string.table_image));
        if (answer.getType() == SnapItem.ImageType.MICROIMAGE && (success || answer.isDeleted())) {
            updateReminderForImage(answer);
        }
        return success;
    }

    /**
     * Finds the newest non-deleted image of a mole whose comment contains the given text. Only the
     * ssid is read, and with no match the returned Answer is new with its ssid unset.
     */
    public synchronized Answer findImageIdByComment(int moleId, String comment) {
        Answer result = new Answer();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // The join is LEFT OUTER, but the WHERE test on the checkup mole_id fails for NULL, so
            // images without a matching checkup never match. The %% in the format becomes a
            // literal percent sign, so comment abc is bound as %abc%. A % or _ inside comment acts
            // as a LIKE wildcard.
            Cursor cursor = db.query(String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s", imageTable, checkupTable, checkupTable, context.getString(R.string.ssid), imageTable, context.getString(R.string.checkup_id)),
                    new String[]{String.format("%s.%s", imageTable, context.getString(R.string.ssid))},
                    TextUtils.join(" AND ", new String[]{
                            String.format("%s.%s = ?", checkupTable, context.getString(R.string.mole_id)),
                            String.format("%s.%s LIKE ?", imageTable, context.getString(R.string.comment)),
                            String.format("%s.%s = ?", imageTable, context.getString(R.string.is_deleted))
                    }),
                    new String[]{String.valueOf(moleId), String.format("%%%s%%", comment), String.valueOf(false)},
                    null, null, String.format("%s.%s DESC", imageTable, context.getString(R.string.date)), String.valueOf(1)
            );

            if (cursor.moveToFirst()) {
                result.setSsid(getIntValue(cursor, 0));
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "Exception: " + e.getMessage(),
                    moleId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
        }

        if (db != null) {
            db.close();
        }
        return result;
    }

    /**
     * Returns null for null or empty data. inMutable asks BitmapFactory for a mutable bitmap, and
     * a MICROIMAGE ordinal also passes the decoded bitmap through BitmapUtils.cropToCircle. Other
     * types come back as decoded.
     */
    public Bitmap decodeBitmap(int imageType, byte[] data) {
        Bitmap image = null;
        if (data != null && data.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            image = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if (imageType == SnapItem.ImageType.MICROIMAGE.ordinal()) {
                image = BitmapUtils.cropToCircle(image);
            }
        }

        return image;
    }

    /**
     * Returns the thumbnail bytes of the newest matching image found by getLastImageData. An
     * entity id of 0 gives whatever a new Answer holds.
     */
    public synchronized byte[] getImageBytes(SyncedRecord.EntityType type, int entityId, int imageType) {
        return getLastImageData(type, entityId, imageType).getImageData();
    }

    /**
     * Combines getImageBytes with decodeBitmap, so MICROIMAGE thumbnails come back cropped to a
     * circle.
     */
    public synchronized Bitmap getImageBitmap(SyncedRecord.EntityType type, int entityId, int imageType) {
        byte[] bitmapData = getImageBytes(type, entityId, imageType);
        return decodeBitmap(imageType, bitmapData);
    }

    /**
     * Works out the checkup a clinical image belongs to and stores it in the image's checkup_id.
     * An ssid of 0 skips everything and returns -1. Otherwise, when the lookup gives no positive
     * id, a positive getSpotId() is returned instead, and -1 when that is not positive either.
     */
    public synchronized int updateCheckupIdForClinicalImage(Answer clinicalImage) {
        int checkupId = -1;
        if (clinicalImage.getSsid() != 0) {
            SQLiteDatabase db = null;

            try {
                AppLogger.logResult(context, "in function getCheckup_id in ImageRepository, clinical image has no checkup id",
                        AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE, clinicalImage.getSsid(), clinicalImage.getUuid(), "none", AppLogger.Severity.information);

                db = getReadableDatabase();
                // Looks for checkups whose clinical_image_id is this image's ssid and that have at
                // least one non-deleted image pointing at them, then takes the newest by checkup
                // date. Example: checkups 7 and 9 both name image 42, and 9 is newer and holds a
                // live image, so checkupId becomes 9.
                String sqlQuery = "SELECT DISTINCT " + imageTable + "." + context.getString(R.string.checkup_id) +
                        " FROM " + checkupTable + "," + imageTable +
                        " WHERE " + checkupTable + "." + context.getString(R.string.clinical_image_id) + " = ? AND " + checkupTable + "." + context.getString(R.string.ssid) + " = " +
                        imageTable + "." + context.getString(R.string.checkup_id) + " AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? ORDER BY " + checkupTable + "." + context.getString(R.string.date) + " DESC";
                Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(clinicalImage.getSsid()), String.valueOf(false)});

                if (cursor.moveToFirst()) {
                    checkupId = cursor.getInt(0);
                    ContentValues values = new ContentValues();
                    values.put(context.getString(R.string.checkup_id), checkupId);
                    AppLogger.logResult(context, "in function getCheckup_id in ImageRepository, clinical image " + clinicalImage.getSessionId() + " checkup_id " + checkupId,
                            AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, clinicalImage.getSsid(), clinicalImage.getUuid(), "none", AppLogger.Severity.information);

                    // The update runs only when CheckupDatabaseHandler finds the checkup.
                    // Otherwise checkupId is still returned, but the row is left as it was.
                    if (CheckupDatabaseHandler.getInstance(context).getCheckup(checkupId) != null) {
                        AppLogger.logResult(context, "in function getCheckup_id in ImageRepository, update checkup_id " + checkupId + " where clinical_image_id=" + clinicalImage.getSsid(),
                                AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, clinicalImage.getSsid(), clinicalImage.getUuid(), "none", AppLogger.Severity.information);

                        // The update targets this image by ssid, the same value bound in the query
                        // above.
                        db.update(context.getString(R.string.table_image), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(clinicalImage.getSsid())});
                    }
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e,
                        getClass(),
                        "caught exception at getCheckup_id in ImageRepository: " + e.getMessage(),
                        clinicalImage.getSsid(), clinicalImage.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
            }
            // Closed before the fallback check so the early return cannot leave the database open.
            if (db != null) db.close();

            // Example: no matching checkup leaves checkupId at -1, so a spot id of 5 is returned,
            // and it is not written to the row.
            if (checkupId <= 0 && clinicalImage.getSpotId() > 0) {
                return clinicalImage.getSpotId();
            }
        }
        return checkupId;
    }

    /**
     * Finds the newest non-deleted image of one type for an entity. MOLE goes through the checkup
     * join, and every other entity type is matched against the image's checkup_id. An id of 0
     * returns a new Answer without querying. The fields read are ssid, thumbnail into image data,
     * image into title, and date into caption.
     */
    public synchronized Answer getLastImageData(SyncedRecord.EntityType entityType, int entityId, int imageType) {
        Answer res = new Answer();
        if (entityId == 0) return res;

        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();

            Cursor cursor;
            // The mole path orders by checkup date, not image date, so the image of the newest
            // checkup wins even when an older checkup holds a later-dated image. CLINICAL also
            // accepts images named by a checkup's clinical_image_id.
            if (entityType == SyncedRecord.EntityType.MOLE) {
                String tempColumns = imageTable + "." + context.getString(R.string.ssid) + ", " + imageTable + "." + context.getString(R.string.thumbnail) + ", " + imageTable + "." + context.getString(R.string.image) + ", " + imageTable + "." + context.getString(R.string.date);
                String tempSelection = "(" + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);
                if (imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
                    tempSelection += " OR " + checkupTable + "." + context.getString(R.string.clinical_image_id) + "=" + imageTable + "." + context.getString(R.string.ssid);
                }
                String sqlQuery = "SELECT " + tempColumns +
                        " FROM " + checkupTable + "," + imageTable +
                        " WHERE " + tempSelection + ") AND " + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.image_type) + " = ? ORDER BY " + checkupTable + "." + context.getString(R.string.date) + " DESC LIMIT 1";

                // The type is always bound, so -1 selects nothing here.
                cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(entityId), String.valueOf(false), String.valueOf(imageType)});
            } else {
                // Any entity type other than MOLE lands here, with entityId compared to checkup_id
                // and rows ordered by image date.
                cursor = db.query(imageTable, new String[]{
                                context.getString(R.string.ssid),
                                context.getString(R.string.thumbnail),
                                context.getString(R.string.image),
                                context.getString(R.string.date)},
                        context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.image_type) + " = ?",
                        new String[]{String.valueOf(entityId), String.valueOf(false), String.valueOf(imageType)}, null, null, context.getString(R.string.date) + " DESC", String.valueOf("1"));
            }

            if (cursor.moveToFirst()) {
                res.setSsid(getIntValue(cursor, 0));
                res.setImageData(getDecryptedBlob(cursor, 1));
                res.setTitle(getStringOrEmpty(cursor, 2));
                res.setCaption(getStringOrEmpty(cursor, 3));

                // An empty thumbnail triggers scheduleThumbnail with true, the same flag
                // getImageList gives its last row.
                if (res.getImageData() == null || res.getImageData().length == 0) {
                    scheduleThumbnail(res, true);
                }
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at getLastImageData for image Type " + imageType + " in ImageRepository: " + e.getMessage(),
                    entityId, "", AppLogger.ActionType.none, entityType);
        }

        if (db != null) {
            db.close();
        }

        return res;
    }

    /**
     * Returns the date of the newest micro image, using the checkup-date ordering of
     * getLastImageData. Only a null caption falls back to DateFormatter.isoTimestamp(0).
     */
    public synchronized String getLastImageDate(int moleId) {
        Answer micro = getLastImageData(SyncedRecord.EntityType.MOLE, moleId, SnapItem.ImageType.MICROIMAGE.ordinal());
        String date = micro.getCaption();
        if (date != null) {
            return date;
        }
        return DateFormatter.isoTimestamp(0);
    }

    /**
     * Counts joined rows for a mole and type through checkup_id only, without the
     * clinical_image_id branch. Returns 0 when nothing matches, because COUNT still yields a row,
     * and -1 only when the query throws.
     */
    public synchronized int countImagesByType(int moleId, SnapItem.ImageType type) {
        int count = -1;

        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            String tempSelection = "(" + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);
            Cursor cursor = db.rawQuery("SELECT DISTINCT COUNT(table_image.ssid)" +
                            " FROM " + checkupTable + "," + imageTable +
                            " WHERE " + tempSelection + ") AND " + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.image_type) + " = ?",
                    new String[]{String.valueOf(moleId), String.valueOf(false), String.valueOf(type.ordinal())});

            if (cursor.moveToFirst()) {
                count = getIntValue(cursor, 0);
            }

            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at getCountImages(moleId, imageType) using imageType " + type + " in ImageRepository: " + e.getMessage(),
                    moleId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
        }

        if (db != null) {
            db.close();
        }

        return count;
    }

    /**
     * latest false returns getLastImageDate, the newest micro image ordered by checkup date.
     * latest true looks at every image type and orders by the image's own date. Both fall back to
     * DateFormatter.isoTimestamp(0) for a null caption.
     */
    public synchronized String getImageDate(int moleId, boolean latest) {

        String date;
        if (!latest) {
            date = getLastImageDate(moleId);
        }
        else {
            SnapItem snapItem = new Answer();
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();

                // The join links each image to its checkup by checkup_id, and the checkup mole_id
                // test drops images that have no checkup. LIMIT 1 keeps only the newest date.
                Cursor cursor = db.query(String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s", imageTable, checkupTable, checkupTable, context.getString(R.string.ssid), imageTable, context.getString(R.string.checkup_id)),
                        new String[]{String.format("%s.%s", imageTable, context.getString(R.string.date))},
                        TextUtils.join(" AND ", new String[]{
                                String.format("%s.%s = ?", checkupTable, context.getString(R.string.mole_id)),
                                String.format("%s.%s = ?", imageTable, context.getString(R.string.is_deleted))
                        }),
                        new String[]{String.valueOf(moleId), String.valueOf(false)},
                        null, null, String.format("%s.%s DESC", imageTable, context.getString(R.string.date)), String.valueOf(1)
                );

                if (cursor.moveToFirst()) {
                    snapItem.setCaption(getStringOrEmpty(cursor, 0));
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e,
                        getClass(),
                        "Exception: " + e.getMessage(),
                        moleId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
            }
            if (db != null) {
                db.close();
            }
            AppLogger.logInfo(context,"Date from image db: " + snapItem.getCaption());
            date = snapItem.getCaption() != null ? snapItem.getCaption() : DateFormatter.isoTimestamp(0);
        }
        return date;
    }

    /**
     * Newest date among the patient's non-deleted images, found through their checkups. Null when
     * the patient has no image or the query fails.
     */
    public synchronized String getLastImageDateForPatient(Patient patient) {
        String date = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // The patient is matched through the checkup's patient_id, not the image table's own
            // patient_id column, so an image whose checkup is missing is not found.
            Cursor cursor = db.query(String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s", imageTable, checkupTable, checkupTable, context.getString(R.string.ssid), imageTable, context.getString(R.string.checkup_id)),
                    new String[]{String.format("%s.%s", imageTable, context.getString(R.string.date))},
                    TextUtils.join(" AND ", new String[]{
                            String.format("%s.%s = ?", checkupTable, context.getString(R.string.patient_id)),
                            String.format("%s.%s = ?", imageTable, context.getString(R.string.is_deleted))
                    }),
                    new String[]{String.valueOf(patient.getSsid()), String.valueOf(false)},
                    null, null, String.format("%s.%s DESC", imageTable, context.getString(R.string.date)), String.valueOf(1)
            );

            if (cursor.moveToFirst()) {
                date = getStringOrEmpty(cursor, 0);
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "Exception at getLastImageDateForPatient: " + e.getMessage(),
                    patient.getSsid(), patient.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if (db != null) {
            db.close();
        }
        return date;
    }

    /**
     * Null gives 0. Otherwise the CLINICAL and MICROIMAGE counts from countImagesByType are added,
     * so 3 clinical and 5 micro images give 8.
     */
    public synchronized int countAllImages(MoleBase mole) {
        if (mole == null) return 0;

        return countImagesByType(mole.getId(), SnapItem.ImageType.CLINICAL) + countImagesByType(mole.getId(), SnapItem.ImageType.MICROIMAGE);
    }

    /**
     * Finds the mole id for an image from its ssid, through its checkup and, for CLINICAL, also
     * through a checkup that names it as its clinical image. Returns 0 when no non-deleted row
     * matches or the query fails, and saveImage stores that result for deleted images.
     */
    public synchronized int getMoleIdForImage(Answer image) {
        int moleId = 0;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();

            String selection = "SELECT " + checkupTable + "." + context.getString(R.string.mole_id) + " FROM " + checkupTable + "," + imageTable + " WHERE " + "(" + imageTable + "." + context.getString(R.string.checkup_id) + "=" + checkupTable + "." + context.getString(R.string.ssid);
            if (image.getType() == SnapItem.ImageType.CLINICAL) {
                selection += " OR " + checkupTable + "." + context.getString(R.string.clinical_image_id) + "=" + imageTable + "." + context.getString(R.string.ssid);
            }
            selection += ") AND " + imageTable + "." + context.getString(R.string.ssid) + " = ? AND " + imageTable + "." + context.getString(R.string.is_deleted) + " = ? LIMIT 1";

            Cursor cursor = db.rawQuery(selection, new String[]{String.valueOf(image.getSsid()), String.valueOf(false)});

            if (cursor.moveToFirst()) {
                moleId = getIntValue(cursor, 0);
            }

            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception in getMoleID in ImageRepository: " + e.getMessage(),
                    image.getSsid(), image.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
        }

        if (db != null) {
            db.close();
        }

        return moleId;
    }

    /**
     * Runs in two steps. First a count of non-deleted clinical images is logged. Then each
     * non-deleted checkup with a positive clinical_image_id writes its own ssid into that image's
     * checkup_id. A failure in the count step is logged, and the migration still runs.
     */
    public synchronized void migrateClinicalImages() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image), context.getString(R.string.image_type) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(SnapItem.ImageType.CLINICAL.ordinal()), String.valueOf(false)});
            AppLogger.logSuccess(context, "migrating clinical images. total clinical images: " + count,
                    AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, -1, "-1");
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception while migrating clinical images at migrationClinicalImages in ImageRepository: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
        }

        List<Integer> migratedImages = new ArrayList<>();
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            Cursor cursor = db.query(checkupTable,
                    new String[]{context.getString(R.string.clinical_image_id), context.getString(R.string.ssid)},
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    int clinicalImageId = cursor.getInt(0);
                    int checkupId = cursor.getInt(1);
                    // migratedImages keeps the ids already updated, so an image named by several
                    // checkups takes the checkup_id of the first one the cursor returns. The query
                    // has no ORDER BY, so SQLite decides which checkup comes first. An update that
                    // touches no row is logged but not recorded, so a later checkup naming the
                    // same id tries again.
                    if (clinicalImageId > 0 && !migratedImages.contains(clinicalImageId)) {
                        ContentValues values = new ContentValues();
                        values.put(context.getString(R.string.checkup_id), checkupId);
                        if (db.update(context.getString(R.string.table_image), values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(clinicalImageId)}) > 0) {
                            migratedImages.add(clinicalImageId);
                        } else {
                            AppLogger.logRequestWithFlag(context, "in function migrationClinicalImages in ImageRepository, while migrating clinical images, not updated clinical image with id: " + clinicalImageId + " and checkup id: " + checkupId,
                                    "", "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, AppLogger.Severity.warning, "none", false);
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    ImageRepository.class,
                    "caught exception at migrationClinicalImages in ImageRepository: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
        }

        if (db != null) {
            db.close();
        }

        // The total counts distinct image ids updated, not checkups visited: checkups 3 and 4 both
        // naming image 10 count as 1.
        AppLogger.logSuccess(context, "in function migrationClinicalImages in ImageRepository, total images migrated: " + migratedImages.size(),
                AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, -1, "-1");
    }

    /**
     * Counts non-deleted images whose checkup_id equals checkup.getId(), through
     * DatabaseUtils.queryNumEntries. A failure is logged and returns 0.
     */
    public synchronized long countImagesByCheckup(Checkup checkup) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            return DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image),
                    context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(checkup.getId()), String.valueOf(false)});
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "Exception in getCountImages: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
            return 0;
        }
    }

    /**
     * Loads every non-deleted row with blob columns from three tables, reading the blobs through
     * getDecryptedBlob. The concrete class of each item records its table: Answer for the image
     * table, BodyPartImage for body part images and plain SnapItem for the gallery. recryptImages
     * relies on exactly that to choose where to write. On failure, the items read so far are
     * returned.
     */
    public synchronized List<SnapItem> getAllImagesForRecrypt(String newPassword) {
        List<SnapItem> images = new ArrayList<>();

        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            Cursor c = db.query(context.getString(R.string.table_image),
                    new String[]{
                            context.getString(R.string.ssid),
                            context.getString(R.string.thumbnail),
                            context.getString(R.string.annotation),
                            context.getString(R.string.fullsize)},
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    Answer image = new Answer();
                    image.setSsid(getIntValue(c, 0));
                    // Image-table blobs go into three fields: thumbnail into image data,
                    // annotation into image bytes and fullsize into annotation data. These are the
                    // same fields recryptImages writes back to those columns.
                    image.setImageData(getDecryptedBlob(c, 1));
                    image.setImageBytes(getDecryptedBlob(c, 2));
                    image.setAnnotationData(getDecryptedBlob(c, 3));
                    images.add(image);
                } while (c.moveToNext());
            }
            c.close();

            c = db.query(context.getString(R.string.table_body_part_image),
                    new String[]{
                            context.getString(R.string.ssid),
                            context.getString(R.string.thumbnail),
                            context.getString(R.string.fullsize)},
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    // Body part and gallery rows are read without an annotation column, so only
                    // thumbnail and fullsize are carried.
                    BodyPartImage image = new BodyPartImage();
                    image.setSsid(getIntValue(c, 0));
                    image.setImageData(getDecryptedBlob(c, 1));
                    image.setAnnotationData(getDecryptedBlob(c, 2));
                    images.add(image);
                } while (c.moveToNext());
            }
            c.close();

            c = db.query(context.getString(R.string.table_gallery),
                    new String[]{
                            context.getString(R.string.ssid),
                            context.getString(R.string.thumbnail),
                            context.getString(R.string.fullsize)},
                    context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(false)},
                    null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    SnapItem image = new SnapItem();
                    image.setSsid(getIntValue(c, 0));
                    image.setImageData(getDecryptedBlob(c, 1));
                    image.setAnnotationData(getDecryptedBlob(c, 2));
                    images.add(image);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at recrypt(newPassword) in ImageRepository. " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
        }

        if (db != null) {
            db.close();
        }

        return images;
    }

    /**
     * Writes each item's blobs back through encrypt, into the table chosen by its class and the
     * row matched by its ssid. No transaction wraps the loop, so if one update throws, the rows
     * before it keep their new values and the rest are not written.
     */
    public synchronized void recryptImages(List<SnapItem> imageList) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            for (SnapItem image : imageList) {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.thumbnail), encrypt(image.getImageData()));
                values.put(context.getString(R.string.fullsize), encrypt(image.getAnnotationData()));

                String tableName;
                // Answer is tested first and is the only case that adds the annotation column.
                // BodyPartImage goes to its own table, and any other SnapItem goes to the gallery
                // table.
                if (image instanceof Answer) {
                    tableName = context.getString(R.string.table_image);
                    values.put(context.getString(R.string.annotation), encrypt(((Answer) image).getImageBytes()));
                } else if (image instanceof BodyPartImage) {
                    tableName = context.getString(R.string.table_body_part_image);
                } else {
                    tableName = context.getString(R.string.table_gallery);
                }

                db.update(tableName, values, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(image.getSsid())});
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at recrypt(List<GalleryImage> images) in ImageRepository. " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Refreshes the reminder first, for any image type, then hands the image to deleteObject for
     * the image table. The return value is deleteObject's.
     */
    public synchronized boolean saveImageWithReminder(Answer answer) {
        updateReminderForImage(answer);
        return deleteObject(answer, context.getString(R.string.table_image));
    }

    /**
     * Looks the image up by its ssid column. Returns null when nothing matches or the query fails.
     */
    public synchronized Answer getImageById(int imageId) {
        return getImageByColumn(context.getString(R.string.ssid), String.valueOf(imageId));
    }

    /**
     * Copies fields from JSON onto an existing image, and fields not named here keep their values.
     * A missing key gives optInt 0 and optString an empty string.
     */
    public void fillImageFromJson(JSONObject data, Answer image, boolean shouldLoadThumbnails) {
        image.setSpotId(data.optInt(context.getString(R.string.checkup_id)));
        image.setImageId(data.optInt(context.getString(R.string.mole_id)));
        image.setTitle(data.optString(context.getString(R.string.image)));
        image.setLabel(data.optString(context.getString(R.string.image_thumb)));
        scheduleThumbnail(image, shouldLoadThumbnails);
        image.setFilePath(data.optString(context.getString(R.string.annotation_image)));
        // Annotation bytes are always cleared, whatever the image held before.
        image.setImageBytes(null);
        // isNull is checked because optString turns a JSON null into the text null. Such a comment
        // becomes an empty name instead.
        image.setName(data.isNull(context.getString(R.string.comment)) ? "" : data.optString(context.getString(R.string.comment)));
        // The numbers are read as strings and parsed by parseFloatOrDefault, so a missing key
        // passes it an empty string.
        image.setPanY(parseFloatOrDefault(data.optString(context.getString(R.string.diameter))));
        image.setScale(parseFloatOrDefault(data.optString(context.getString(R.string.pixel_size))));
        image.setStoragePath(data.optString(context.getString(R.string.specs)));
        image.setRotation(parseFloatOrDefault(data.optString(context.getString(R.string.zoom_ratio))));
        image.setCaption(data.optString(context.getString(R.string.date)));
        // optBoolean gives false when the key is missing.
        image.setSent(data.optBoolean(context.getString(R.string.is_cropped_from_tbp)));
    }

    /**
     * Lookup order is ssid when non-zero, then uuid when present, then local id when positive. The first hit
     * wins. When nothing is stored, the given image itself is returned, so the result is null only
     * for a null argument.
     */
    public synchronized Answer findExistingImage(Answer image) {
        if (image == null) return null;

        Answer savedImage = image.getSsid() != 0 ? getImageByColumn(context.getString(R.string.ssid), String.valueOf(image.getSsid())) : null;

        // Only null is checked, so an empty uuid still runs a lookup.
        if (savedImage == null && image.getUuid() != null)
            savedImage = getImageByColumn(context.getString(R.string.uuid), image.getUuid());

        // The local id is tried last and only when it is positive, and this is the only branch
        // that logs.
        if (savedImage == null && image.getSessionId() > 0) {
            AppLogger.logSuccess(context, "in getImage function in ImageRepository, getting image using id", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE, image.getSsid(), image.getUuid());
            savedImage = getImageByColumn(context.getString(R.string.id), String.valueOf(image.getSessionId()));
        }

        if (savedImage != null) return savedImage;
        return image;
    }

    // Reads all table columns, so indexes follow the table definition order
    public synchronized Answer getImageByColumn(String column, String selection) {
        SQLiteDatabase db = null;
        Answer answer = null;
        try {
            db = getReadableDatabase();
            // column is concatenated into the SQL, so it must be a real column name, such as the
            // resource strings callers pass; only the value is bound. A null projection returns
            // every column in table order, and LIMIT 1 keeps the first match. The result is null
            // when nothing matches or the query fails.
            Cursor cursor = db.query(context.getString(R.string.table_image), null, column + " = ?", new String[]{selection}, null, null, null, String.valueOf(1));

            if (cursor.moveToFirst()) {
                answer = new Answer();
                answer.setSessionId(getIntValue(cursor, 0));
                answer.setSpotId(getIntValue(cursor, 1));
                answer.setImageId(getIntValue(cursor, 2));
                answer.setIndex(getIntValue(cursor, 3));
                answer.setSsid(getIntValue(cursor, 4));
                answer.setName(getStringOrEmpty(cursor, 5));
                answer.setCaption(getStringOrEmpty(cursor, 6));
                answer.setTitle(getStringOrEmpty(cursor, 7));
                answer.setType(SnapItem.ImageType.values()[getIntValue(cursor, 8)]);
                answer.setFilePath(getStringOrEmpty(cursor, 9));
                answer.setDeleted(getStringOrEmpty(cursor, 10).equals("true"));
                answer.setPanY(getFloatValue(cursor, 11));
                answer.setScale(getFloatValue(cursor, 12));
                answer.setStoragePath(getStringOrEmpty(cursor, 13));
                answer.setRotation(getFloatValue(cursor, 14));
                answer.setPanX(getFloatValue(cursor, 15));
                // In table order, index 16 is annotation, 17 thumbnail and 20 fullsize. They fill
                // image bytes, image data and annotation data, matching what saveImage encrypts
                // into each column.
                answer.setImageBytes(getDecryptedBlob(cursor, 16));
                answer.setImageData(getDecryptedBlob(cursor, 17));
                answer.setLastModified(getStringOrEmpty(cursor, 18));
                answer.setAnnotationData(getDecryptedBlob(cursor, 20));
                // uuid and image_thumb at index 25 use cursor.getString, so NULL stays null. Index
                // 22 is is_cropped_from_tbp, the sent flag.
                answer.setUuid(cursor.getString(21));
                answer.setSent(getStringOrEmpty(cursor, 22).equals("true"));
                answer.setLabel(cursor.getString(25));
            }

            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception in getImage using the column " + column + " and selection " + selection + " in ImageRepository. " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
        }
        if (db != null) {
            db.close();
        }

        return answer;
    }

    /**
     * A null checkup gives null rather than an empty list. Otherwise micro images are matched
     * directly on the image table's checkup_id.
     */
    public synchronized List<Answer> getMicroImagesForCheckup(Checkup checkup) {
        List<Answer> result = null;
        if (checkup != null) {
            result = getImageList(context.getString(R.string.checkup_id), checkup.getId(), SnapItem.ImageType.MICROIMAGE.ordinal(), null);
        }
        return result;
    }

    /**
     * Micro images reached through the mole's checkups, newest first. A null mole gives null.
     */
    public synchronized List<Answer> getMicroImagesForMole(Mole mole) {
        List<Answer> result = null;
        if (mole != null) {
            result = getImageList(context.getString(R.string.mole_id), mole.getId(), SnapItem.ImageType.MICROIMAGE.ordinal(), null);
        }
        return result;
    }

    /**
     * imageType -1 loads every type, and CLINICAL adds the clinical_image_id branch.
     */
    public synchronized List<Answer> getImagesForMoleByType(Mole mole, int imageType) {
        List<Answer> result = null;
        if (mole != null) {
            result = getImageList(context.getString(R.string.mole_id), mole.getId(), imageType, null);
        }
        return result;
    }

    /**
     * Keeps the images whose last-modified date is on or after dateFilter according to
     * DateFormatter.isOnOrAfter, preserving the newest-first order. A null or empty filter returns
     * the unfiltered list.
     */
    public synchronized List<Answer> getImagesForMoleFilteredByDate(Mole mole, String dateFilter) {
        List<Answer> images = getAllImagesForMole(mole);
        if (dateFilter != null && !dateFilter.equals("")) {
            List<Answer> filteredList = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                if (DateFormatter.isOnOrAfter(images.get(i).getLastModified(), dateFilter)) {
                    filteredList.add(images.get(i));
                }
            }
            images = filteredList;
        }
        return images;
    }

    /**
     * Every type for a checkup, with no limit. A null checkup gives null.
     */
    public synchronized List<Answer> getAllImagesForCheckup(Checkup checkup) {
        List<Answer> result = null;
        if (checkup != null) {
            result = getImageList(context.getString(R.string.checkup_id), checkup.getId(), -1, null);
        }
        return result;
    }

    /**
     * Every type, newest first, at most limit rows.
     */
    public synchronized List<Answer> getImagesForCheckupWithLimit(Checkup checkup, int limit) {
        List<Answer> result = null;
        if (checkup != null) {
            result = getImageList(context.getString(R.string.checkup_id), checkup.getId(), -1, String.valueOf(limit));
        }
        return result;
    }

    /**
     * Same as getImagesForMoleByType with -1, so every type through the checkup join.
     */
    public synchronized List<Answer> getAllImagesForMole(Mole mole) {
        List<Answer> result = null;
        if (mole != null) {
            result = getImagesForMoleByType(mole, -1);
        }
        return result;
    }

    /**
     * Takes an id instead of a Mole, so there is no null guard, and the result is never null.
     */
    public synchronized List<Answer> getClinicalImagesForMole(int moleId) {
        return getImageList(context.getString(R.string.mole_id), moleId, SnapItem.ImageType.CLINICAL.ordinal(), null);
    }

    public synchronized List<Answer> getClinicalImagesForCheckup(Checkup checkup) {
        List<Answer> result = null;
        if (checkup != null) {
            result = getImageList(context.getString(R.string.checkup_id), checkup.getId(), SnapItem.ImageType.CLINICAL.ordinal(), null);
        }
        return result;
    }

    /**
     * Unlike the getImageList mole path, this matches the image table's own mole_id column without
     * going through checkups. It orders by last_modified instead of by image date.
     */
    public synchronized List<Answer> getImagesForMoleOrdered(Mole mole) {
        List<Answer> list = new ArrayList<>();
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();

            Cursor cursor = db.query(context.getString(R.string.table_image),
                    getAllColumns(),
                    context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(mole.getId()), String.valueOf(false)},
                    null, null, context.getString(R.string.last_modified) + " DESC", null);

            if (cursor.moveToFirst()) {
                do {
                    Answer snapItem = readImage(cursor);
                    if (snapItem.getImageData() == null || snapItem.getImageData().length == 0) {
                        scheduleThumbnail(snapItem, cursor.getPosition() == cursor.getCount() - 1);
                    }
                    list.add(snapItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e,
                    getClass(),
                    "caught exception at getImageList using mole_id in ImageRepository: " + e.getMessage(),
                    mole.getId(), "", AppLogger.ActionType.read, SyncedRecord.EntityType.MOLE);
        }

        if (db != null) {
            db.close();
        }

        return list;
    }

    /**
     * Only MICROIMAGE or CLINICAL filter the type, and other values, -1 included, load every type.
     * maxCount becomes the LIMIT.
     */
    public synchronized List<Answer> getImagesForCheckupByType(Checkup checkup, int imageType, int maxCount) {
        List<Answer> result = null;
        if (checkup != null) {
            result = getImageList(context.getString(R.string.checkup_id), checkup.getId(), imageType, String.valueOf(maxCount));
        }
        return result;
    }
}
