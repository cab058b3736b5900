/*
 * Stores body-part images and the mole markers placed on them in two SQLite tables, on top of the
 * DatabaseHandler base class. All access goes through one shared instance from getInstance, and
 * every instance method is synchronized on it. Each read opens a readable database, binds the
 * patient or record id and the text "false" for is_deleted, maps cursor columns by position, then
 * closes the database. On an exception it logs through AppLogger and returns 0, null or an empty
 * list. Writes fill ContentValues, encrypting image bytes, and hand them to saveObject or
 * deleteObject of the base class with the table name.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names and table names all come from string resources, so a changed resource renames the
 * SQL identifier everywhere in this class at once.
 */
public class BodyPartDatabase extends DatabaseHandler {

    /**
     * Created on the first getInstance call; the context given to later calls is ignored.
     */
    private static BodyPartDatabase instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private BodyPartDatabase(Context context) {
        super(context);
    }

    /**
     * The column order here is the order getImageByField relies on when it reads with SELECT of
     * all columns: 0 ssid, 1 last_modified, 2 is_deleted, 3 date, 4 patient_id, 5 body_site, 6
     * facing, 7 body_side, 8 specs, 9 image, 10 thumbnail, 11 fullsize, 12 uuid, 13 bodyPartGroup,
     * 14 image_thumb. Inserting a column anywhere but the end shifts those indices.
     */
    public static String imageTableSql(Context context){

        // IF NOT EXISTS makes the statement harmless to rerun, but it also leaves an existing
        // table unchanged, so new columns added here do not reach a table that already exists.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_image) + "(" +
        context.getString(R.string.ssid) + " INTEGER PRIMARY KEY," +
        context.getString(R.string.last_modified) + " TEXT," +
        context.getString(R.string.is_deleted) + " TEXT," +
        context.getString(R.string.date) + " TEXT," +
        context.getString(R.string.patient_id) + " INTEGER," +
        context.getString(R.string.body_site) + " INTEGER," +
        context.getString(R.string.facing) + " INTEGER," +
        context.getString(R.string.body_side) + " INTEGER," +
        context.getString(R.string.specs) + " TEXT," +
        context.getString(R.string.image) + " TEXT," +
        context.getString(R.string.thumbnail) + " BLOB," +
        context.getString(R.string.fullsize) + " BLOB," +
        context.getString(R.string.uuid) + " TEXT," +
        context.getString(R.string.bodyPartGroup) + " INTEGER," +
        context.getString(R.string.image_thumb) + " TEXT)";

    }

    /**
     * The mole table's order gives the positions getMoleBySsid and queryMoles read: 0 ssid, 1
     * last_modified, 2 is_deleted, 3 date, 4 bodypart_image_id, 5 mole_id, 6 x, 7 y, 8 uuid.
     */
    public static String moleTableSql(Context context){

        // Both foreign keys point at the ssid primary key of the mole table and of the image
        // table, so a marker row links one image to one mole.
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_mole) + "(" +
        context.getString(R.string.ssid) + " INTEGER PRIMARY KEY," +
        context.getString(R.string.last_modified) + " TEXT," +
        context.getString(R.string.is_deleted) + " TEXT," +
        context.getString(R.string.date) + " TEXT," +
        context.getString(R.string.bodypart_image_id) + " INTEGER," +
        context.getString(R.string.mole_id) + " INTEGER," +
        context.getString(R.string.x) + " FLOAT," +
        context.getString(R.string.y) + " FLOAT," +
        context.getString(R.string.uuid) + " TEXT," +
        "FOREIGN KEY(" + context.getString(R.string.mole_id) + ") REFERENCES " + context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + ")," +
        "FOREIGN KEY(" + context.getString(R.string.bodypart_image_id) + ") REFERENCES " + context.getString(R.string.table_body_part_image) + "(" + context.getString(R.string.ssid) + "))";

   }

    /**
     * Static synchronized locks on the class, so two threads making the first call at once still
     * create a single instance.
     */
    public synchronized static BodyPartDatabase getInstance(Context context){
        if(instance == null){
            instance = new BodyPartDatabase(context);
        }

        return instance;
    }

    /**
     * Same as saveImage with ignoreLastModified set to false.
     */
    public synchronized boolean insertImage(BodyPartImage image) {
        return saveImage(image, false);
    }

    /**
     * Builds one ContentValues row from the image's getters and hands it to saveObject, whose
     * boolean result is returned unchanged.
     */
    public synchronized boolean saveImage(BodyPartImage image, boolean ignoreLastModified) {
        boolean succ = false;
        ContentValues v = new ContentValues();
        v.put(context.getString(R.string.ssid), image.getSsid());
        v.put(context.getString(R.string.last_modified), image.getLastModified());
		// Stored as the text "true" or "false"; readers compare with "true" and queries select
		// rows equal to "false".
		v.put(context.getString(R.string.is_deleted), String.valueOf(image.isDeleted()));
        // The caption goes into the date column, and the image lists sort by that column
        // descending, so list order follows this text.
        v.put(context.getString(R.string.date), image.getCaption());
        // getIndex is what fills patient_id, the column every count and list query filters on.
        v.put(context.getString(R.string.patient_id), image.getIndex());
        v.put(context.getString(R.string.body_site), image.getBodySite());
        v.put(context.getString(R.string.facing), image.getFacing());
        v.put(context.getString(R.string.body_side), image.getLaterality());
        // A blank storage path is left out of the values entirely rather than written as a blank
        // string.
        if (!StringUtils.isBlank(image.getStoragePath())) {
            v.put(context.getString(R.string.specs), image.getStoragePath());
        }
        v.put(context.getString(R.string.image), image.getTitle());
        // Written into image_thumb and read back by setLabel in the image readers.
        v.put(context.getString(R.string.image_thumb), image.getDisplayLabel());
        // The thumbnail column always receives the encrypted image data; getDecryptedBlob reverses
        // it on read.
        v.put(context.getString(R.string.thumbnail), encrypt(image.getImageData()));

        // Annotation bytes are written only when there is at least one byte; null or empty arrays
        // leave the fullsize key out.
        if (image.getAnnotationData() != null && image.getAnnotationData().length > 0) {
            v.put(context.getString(R.string.fullsize), encrypt(image.getAnnotationData()));
        }

        v.put(context.getString(R.string.bodyPartGroup), image.getBodyPartGroupId());

        // Table choice and last-modified handling are passed through; the write itself happens in
        // saveObject.
        succ = saveObject(image, v, ignoreLastModified, context.getString(R.string.table_body_part_image));

        return succ;
    }

    /**
     * Same as saveMole with ignoreLastModified set to false.
     */
    public synchronized boolean insertMole(BodypartMole mole) {
        return saveMole(mole, false);
    }

    /**
     * Fills one row for the mole table and returns saveObject's result for it.
     */
    public synchronized boolean saveMole(BodypartMole mole, boolean ignoreLastModified) {
        boolean succ = false;
        ContentValues v = new ContentValues();

        v.put(context.getString(R.string.ssid), mole.getSsid());
        v.put(context.getString(R.string.last_modified), mole.getLastModified());
		v.put(context.getString(R.string.is_deleted), String.valueOf(mole.isDeleted()));
        v.put(context.getString(R.string.date), mole.getDate());
        v.put(context.getString(R.string.bodypart_image_id), mole.getImageId());
        v.put(context.getString(R.string.mole_id), mole.getMoleId());

        // Only a positive x is written; 0 or a negative value leaves the key out of the row.
        if (mole.getX() > 0) {
            v.put(context.getString(R.string.x), mole.getX());
        }

        // Same rule as x: y is written only when greater than 0.
        if (mole.getY() > 0) {
            v.put(context.getString(R.string.y), mole.getY());
        }

        succ = saveObject(mole, v, ignoreLastModified, context.getString(R.string.table_body_part_mole));
        return succ;
    }

    /**
     * Counts a patient's non-deleted images, optionally narrowed to one body site, facing and
     * laterality, where -1 means no filter.
     */
    public synchronized long countImages(int patientId, int bodySite, int facing, int laterality) {
        long cnt = 0;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // The trailing space after the second placeholder lets the narrowing clause be
            // appended directly.
            String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false)};

            // As soon as any one of the three differs from -1, all three are matched exactly. For
            // bodySite -1, facing 2, laterality -1 the arguments become patientId, "false", "-1",
            // "2", "-1", so body_site and body_side must then equal -1 in the row.
            if (bodySite != -1 || facing != -1 || laterality != -1) {
                selection += " AND " + context.getString(R.string.body_site) + " = ? AND " +
                    context.getString(R.string.facing) + " = ? AND " +
                    context.getString(R.string.body_side) + " = ?";

                // Argument order must follow the placeholders: body_site, then facing, then
                // body_side.
                selectionArgs = new String[]{String.valueOf(patientId),
                    String.valueOf(false),
                    String.valueOf(bodySite),
                    String.valueOf(facing),
                    String.valueOf(laterality)};

            }

            // Returns the number of rows in the image table that match the selection and its bound
            // arguments.
            cnt = DatabaseUtils.queryNumEntries(db,
                context.getString(R.string.table_body_part_image),
                selection,
                selectionArgs);

        } catch (Exception e) {
            // The count stays 0 here, so a caller sees the same value for a failure as for no
            // matching images.
            AppLogger.logWarning(context, e, this.getClass(),
                "Exception at getCount (body_part_image table) in BodyMapDatabaseHandler: " + e.getMessage(), patientId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        // Placed after the catch so the database is closed whether or not the query threw.
        if(null != db) db.close();

        return cnt;

    }

    /**
     * Counts a patient's non-deleted images that belong to a group, chosen by the group's
     * body-part mappings or, when it has none, by its id. The selection built here is the same one
     * getImageListByGroups uses.
     */
    public synchronized long countImagesByFilter(int patientId, ImagingBodySite group){
        long cnt = 0;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // Ends with a space, which is why the appended clauses below start with "AND" without
            // a leading space.
            String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";

            String[] selectionArgs;

            // Each mapping is read as facing at index 0, body side at index 1 and body site at
            // index 2; only these three entries are used.
            ArrayList<int[]> bpm = group.getBodyPartMappings();

            // No mappings and an id of 0 or less adds no filter, so every non-deleted image of the
            // patient is counted.
            if (bpm.size() == 0 && group.getId() <= 0) {
                selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false)};
            } else if (bpm.size() == 0) {
                selection += "AND " + context.getString(R.string.bodyPartGroup) + " = ?";
                selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false), String.valueOf(group.getId())};
            } else if (bpm.size() == 1) {
                int[] mapping = bpm.get(0);
                // A single mapping is matched with three plain equalities and five bound
                // arguments.
                selection += "AND " + context.getString(R.string.facing) + " = ? AND " +
                    context.getString(R.string.body_side) + " = ? AND " +
                    context.getString(R.string.body_site) + " = ?";

                selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false),
                    String.valueOf(mapping[0]),
                    String.valueOf(mapping[1]),
                    String.valueOf(mapping[2])};

            } else {
                // Two or more mappings become an OR of parenthesized triples inside one outer
                // parenthesis.
                selection += "AND (";

                // Two fixed arguments plus three per mapping; for 3 mappings that is 2 + 9 = 11
                // slots.
                selectionArgs = new String[2 + bpm.size() * 3];
                selectionArgs[0] = String.valueOf(patientId);
                selectionArgs[1] = String.valueOf(false);

                for (int i = 0; i < bpm.size(); i++) {
                    int[] mapping = bpm.get(i);
                    selection += "(" + context.getString(R.string.facing) + " = ? AND " +
                        context.getString(R.string.body_side) + " = ? AND " +
                        context.getString(R.string.body_site) + " = ?)";

                    // Mapping i fills slots 3i+2, 3i+3 and 3i+4: mapping 0 uses 2, 3, 4 and
                    // mapping 1 uses 5, 6, 7, matching the placeholder order.
                    selectionArgs[3 * i + 2] = String.valueOf(mapping[0]);
                    selectionArgs[3 * i + 3] = String.valueOf(mapping[1]);
                    selectionArgs[3 * i + 4] = String.valueOf(mapping[2]);

                    // The outer parenthesis is closed only after the last triple; every earlier
                    // triple is followed by OR.
                    if (i < bpm.size() - 1) {
                        selection += " OR ";
                    } else {
                        selection += ")";
                    }
                }


            }

            // Same counting call as countImages, with the group selection instead.
            cnt = DatabaseUtils.queryNumEntries(db,
                context.getString(R.string.table_body_part_image),
                selection,
                selectionArgs);

        } catch (Exception e){
            AppLogger.logWarning(context, e, this.getClass(), "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                patientId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if(null != db) db.close();

        return cnt;
    }

    /**
     * Looks up one image by its ssid, returning null when no row matches or the read fails.
     */
    public synchronized BodyPartImage getImageBySsid(int ssid) {
        return getImageByField(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Resolves an incoming image to the stored row, trying ssid first and uuid second.
     */
    public synchronized BodyPartImage findExistingImage(BodyPartImage image) {
        if (image == null) {
            return null;
        }
        BodyPartImage existingImage = this.getImageByField(context.getString(R.string.ssid), String.valueOf(image.getSsid()));
        // The uuid lookup runs only when the ssid found nothing and the image carries a uuid.
        if (existingImage == null && image.getUuid() != null) {
            existingImage = this.getImageByField(context.getString(R.string.uuid), image.getUuid());
        }
        // Returns the argument itself when nothing is stored, so the result is null only for a
        // null argument.
        return existingImage == null ? image : existingImage;
    }

    /**
     * Reads the first image row whose given column equals the value. The column name is placed
     * into the SQL text, while the value is bound as an argument.
     */
    public synchronized BodyPartImage getImageByField(String field, String value) {
        BodyPartImage image = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // A null column list selects every column in table order, which the index-based reads
            // below rely on, and the limit "1" keeps only the first match.
            Cursor c = db.query(context.getString(R.string.table_body_part_image),
                null,
                field + " = ?",
                new String[] { value },
                null,
                null,
                null,
                String.valueOf(1));

            // The inner finally closes the cursor even if building the image throws, before the
            // outer catch logs.
            try {
            if (c.moveToFirst()) {
                image = new BodyPartImage();
                image.setSsid(getIntValue(c, 0));
                image.setLastModified(getStringOrEmpty(c, 1));
                // Only the exact text "true" counts as deleted; anything else, including an empty
                // value, reads as not deleted.
                image.setDeleted(getStringOrEmpty(c, 2).equals("true"));
                image.setCaption(getStringOrEmpty(c, 3));
                image.setIndex(getIntValue(c, 4));
                image.setBodySite(getIntValue(c, 5));
                image.setFacing(getIntValue(c, 6));
                image.setLaterality(getIntValue(c, 7));
                image.setStoragePath(getStringOrEmpty(c, 8));
                image.setTitle(getStringOrEmpty(c, 9));
                image.setImageData(getDecryptedBlob(c, 10));
                image.setAnnotationData(getDecryptedBlob(c, 11));
                // Index 12 is uuid and 14 is the label from image_thumb; both are read with plain
                // getString.
                image.setUuid(c.getString(12));
                image.setBodyPartGroupId(getIntValue(c, 13));
                image.setLabel(c.getString(14));
            }
            } finally {
                c.close();
            }

        } catch (Exception e) {
            // The log call picks an id or a uuid argument by comparing the column name with the
            // ssid column name.
            if (field.equals(context.getString(R.string.ssid))) {
                AppLogger.logWarning(context, e, this.getClass(), "Exception at getImage in BodyPartImageHandler using ssid: " + e.getMessage(),
                    Integer.parseInt(value), "", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
            } else {
                AppLogger.logWarning(context, e, this.getClass(), "Exception at getImage in BodyPartImageHandler using uuid: " + e.getMessage(),
                    -1, value, AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
            }
        }
        if(null != db) db.close();

        return image;
    }

    /**
     * Lists a patient's non-deleted images with the same -1 filter rule as countImages, newest
     * caption text first, and schedules thumbnails for rows without image data.
     */
    public synchronized List<BodyPartImage> getImageList(int patientId, int bodySite, int facing, int laterality) {
        String[] columnsToReturn = new String[]{
			context.getString(R.string.ssid),
			context.getString(R.string.last_modified),
			context.getString(R.string.is_deleted),
			context.getString(R.string.date),
			context.getString(R.string.patient_id),
			context.getString(R.string.body_site),
			context.getString(R.string.facing),
			context.getString(R.string.body_side),
			context.getString(R.string.specs),
			context.getString(R.string.image),
			context.getString(R.string.thumbnail),
			context.getString(R.string.uuid),
            context.getString(R.string.image_thumb)
        };

        // The 5 is only the list's starting capacity, not a limit on results.
        List<BodyPartImage> menuList = new ArrayList<BodyPartImage>(5);
        SQLiteDatabase db = null;


        try {
            db = getReadableDatabase();

            String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false)};


            // Same rule as countImages: any value other than -1 among the three turns on exact
            // matching of all three.
            if (bodySite != -1 || facing != -1 || laterality != -1) {
                selection += " AND " + context.getString(R.string.body_site) + " = ? AND " +
                    context.getString(R.string.facing) + " = ? AND " +
                    context.getString(R.string.body_side) + " = ?";

                selectionArgs = new String[]{String.valueOf(patientId),
                    String.valueOf(false),
                    String.valueOf(bodySite),
                    String.valueOf(facing),
                    String.valueOf(laterality)};

            }


            // Sorting by the date column orders by the caption text written there by saveImage, as
            // text.
            Cursor c = db.query(context.getString(R.string.table_body_part_image),
                columnsToReturn,
                selection,
                selectionArgs,
                null,
                null,
                context.getString(R.string.date) + " DESC",
                null);

            // The finally closes the cursor even if a row fails to map.
            try {
            if (c.moveToFirst()) {
                do {
                    BodyPartImage image = new BodyPartImage();
                    // These indices follow columnsToReturn, not the table: 10 is thumbnail, 11
                    // uuid, 12 image_thumb. The fullsize and bodyPartGroup columns are not read
                    // here, so annotation data and bodyPartGroupId stay unset on listed images.
                    image.setSsid(getIntValue(c, 0));
                    image.setLastModified(getStringOrEmpty(c, 1));
                    image.setDeleted(getStringOrEmpty(c, 2).equals("true"));
                    image.setCaption(getStringOrEmpty(c, 3));
                    image.setIndex(getIntValue(c, 4));
                    image.setBodySite(getIntValue(c, 5));
                    image.setFacing(getIntValue(c, 6));
                    image.setLaterality(getIntValue(c, 7));
                    image.setStoragePath(getStringOrEmpty(c, 8));
                    image.setTitle(getStringOrEmpty(c, 9));
                    image.setImageData(getDecryptedBlob(c, 10));
                    image.setUuid(c.getString(11));
                    image.setLabel(c.getString(12));

                    // An image whose decrypted thumbnail is null or empty is still added to the
                    // list, and a thumbnail is scheduled for it.
                    if (image.getImageData() == null || image.getImageData().length == 0) {
                        // True only for the cursor's final row: with 3 rows the positions are 0, 1
                        // and 2, and only position 2 equals 3 - 1.
                        boolean last = c.getPosition() == (c.getCount()-1);
                        scheduleThumbnail(image, last);
                    }

                    menuList.add(image);
                } while (c.moveToNext());
            }
            } finally {
                c.close();
            }

        } catch (Exception e) {
            AppLogger.logWarning(context, e, this.getClass(), "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                patientId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if(null != db) db.close();

        return menuList;

    }

    /**
     * Chooses between the site-based list and the group-based list.
     */
    public synchronized List<BodyPartImage> getImageListFiltered (int patientId, boolean byGroup, ImagingBodySite group, int bodySite, int facing, int laterality){
        // The group is used only when byGroup is true and a group is given; otherwise the site
        // values decide, and when the group is used they are ignored.
        if(!byGroup || group == null) {
            return getImageList(patientId, bodySite, facing, laterality);
        }
        else {
            return getImageListByGroups(patientId, group);
        }
    }

    /**
     * Lists a patient's non-deleted images for a group, with the same four selection cases as
     * countImagesByFilter, and also fills bodyPartGroupId.
     */
    public synchronized List<BodyPartImage> getImageListByGroups (int patientId, ImagingBodySite group){
        // Unlike getImageList, this projection includes bodyPartGroup, which moves uuid to index
        // 11, the group to 12 and image_thumb to 13.
        String[] columnsToReturn = new String[]{
                context.getString(R.string.ssid),
                context.getString(R.string.last_modified),
                context.getString(R.string.is_deleted),
                context.getString(R.string.date),
                context.getString(R.string.patient_id),
                context.getString(R.string.body_site),
                context.getString(R.string.facing),
                context.getString(R.string.body_side),
                context.getString(R.string.specs),
                context.getString(R.string.image),
                context.getString(R.string.thumbnail),
                context.getString(R.string.uuid),
                context.getString(R.string.bodyPartGroup),
                context.getString(R.string.image_thumb)
        };

        List<BodyPartImage> menuList = new ArrayList<BodyPartImage>(5);
        SQLiteDatabase db = null;


        try {
            db = getReadableDatabase();

            String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";

            String[] selectionArgs;

            // A null group throws here inside the try, so the call is logged and an empty list is
            // returned.
            ArrayList<int[]> bpm = group.getBodyPartMappings();

            // The four cases below match countImagesByFilter, so the list and the count for the
            // same group select the same rows.
            if(bpm.size() == 0 && group.getId() <= 0) {
                selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false)};
            }
            else if(bpm.size() == 0) {
                selection += "AND " + context.getString(R.string.bodyPartGroup) + " = ?";
                selectionArgs = new String[]{String.valueOf(patientId), String.valueOf(false), String.valueOf(group.getId())};
            }
            else if(bpm.size() == 1) {
                int[] mapping = bpm.get(0);
                selection += "AND " + context.getString(R.string.facing) + " = ? AND " +
                        context.getString(R.string.body_side) + " = ? AND " +
                        context.getString(R.string.body_site) + " = ?";

                selectionArgs = new String[] {String.valueOf(patientId), String.valueOf(false),
                String.valueOf(mapping[0]),
                String.valueOf(mapping[1]),
                String.valueOf(mapping[2])};

            }
            else {
                selection += "AND (";

                selectionArgs = new String[2 + bpm.size() * 3];
                selectionArgs[0] = String.valueOf(patientId);
                selectionArgs[1] = String.valueOf(false);

                for(int i = 0; i<bpm.size(); i++) {
                    int[] mapping = bpm.get(i);
                    selection += "(" + context.getString(R.string.facing) + " = ? AND " +
                            context.getString(R.string.body_side) + " = ? AND " +
                            context.getString(R.string.body_site) + " = ?)";

                    selectionArgs[3 * i + 2] = String.valueOf(mapping[0]);
                    selectionArgs[3 * i + 3] = String.valueOf(mapping[1]);
                    selectionArgs[3 * i + 4] = String.valueOf(mapping[2]);

                    if(i < bpm.size() - 1) {
                        selection += " OR ";
                    }
                    else {
                        selection += ")";
                    }
                }


            }


            // Sorted by the caption text in the date column, newest first, as in getImageList.
            Cursor c = db.query(context.getString(R.string.table_body_part_image),
                    columnsToReturn,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    context.getString(R.string.date) + " DESC",
                    null);

            // Each row is mapped by projection position, not by table position.
            if (c.moveToFirst()) {
                do {
                    BodyPartImage image = new BodyPartImage();
                    image.setSsid(getIntValue(c, 0));
                    image.setLastModified(getStringOrEmpty(c, 1));
                    image.setDeleted(getStringOrEmpty(c, 2).equals("true"));
                    image.setCaption(getStringOrEmpty(c, 3));
                    image.setIndex(getIntValue(c, 4));
                    image.setBodySite(getIntValue(c, 5));
                    image.setFacing(getIntValue(c, 6));
                    image.setLaterality(getIntValue(c, 7));
                    image.setStoragePath(getStringOrEmpty(c, 8));
                    image.setTitle(getStringOrEmpty(c, 9));
                    image.setImageData(getDecryptedBlob(c, 10));
                    image.setUuid(c.getString(11));
                    // Read from the projection's index 12, which is the bodyPartGroup column.
                    image.setBodyPartGroupId(getIntValue(c, 12));
                    image.setLabel(c.getString(13));


                    if (image.getImageData() == null || image.getImageData().length == 0) {
                        boolean last = c.getPosition() == (c.getCount()-1);
                        scheduleThumbnail(image, last);
                    }

                    menuList.add(image);
                } while (c.moveToNext());
            }
            // The cursor is closed after the loop; the database is closed after the catch below.
            c.close();

        } catch (Exception e) {
            AppLogger.logWarning(context, e, this.getClass(), "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                    patientId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if(null != db) db.close();

        return menuList;

    }

    /**
     * Looks up one mole marker by ssid; unlike queryMoles, it does not filter on is_deleted, so a
     * deleted marker is returned as well.
     */
    public synchronized BodypartMole getMoleBySsid(int ssid) {
        BodypartMole mole = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            String selection = context.getString(R.string.ssid) + " = ?";
            String[] selectionArgs = new String[] {String.valueOf(ssid)};

            // All columns in table order, which is what the reads at positions 0 to 8 expect.
            Cursor c = db.query(context.getString(R.string.table_body_part_mole),
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null);

            // Only the first matching row is mapped; a missing row leaves the result null.
            if (c.moveToFirst()) {
                mole = new BodypartMole();
                mole.setSsid(getIntValue(c, 0));
                mole.setLastModified(getStringOrEmpty(c, 1));
                mole.setDeleted(getStringOrEmpty(c, 2).equals("true"));
                mole.setDate(getStringOrEmpty(c, 3));
                mole.setImageId(getIntValue(c, 4));
                mole.setMoleId(getIntValue(c, 5));
                mole.setX(getFloatValue(c, 6));
                mole.setY(getFloatValue(c, 7));
                mole.setUuid(c.getString(8));
            }
            c.close();

        } catch (Exception e) {
            AppLogger.logWarning(context, e, this.getClass(), "Exception at getMole in BodyPartDatabaseHandler: " + e.getMessage(),
                ssid, "", AppLogger.ActionType.read, SyncedRecord.EntityType.BODY_PART_MOLE);
        }
        if(null != db) db.close();

        return mole;
    }

    /**
     * Returns the image's non-deleted markers, selected by the image's ssid in bodypart_image_id.
     */
    public synchronized List<BodypartMole> getMolesForImage(BodyPartImage image) {
        String selection = context.getString(R.string.bodypart_image_id) + " = ?";
        return queryMoles(selection, image.getSsid());
    }

    /**
     * Returns the mole's non-deleted markers, selected by the mole's ssid in mole_id.
     */
    public synchronized List<BodypartMole> getMolesForMole(Mole mole) {
        String selection = context.getString(R.string.mole_id) + " = ?";
        return queryMoles(selection, mole.getSsid());
    }

    /**
     * Runs a marker query from a one-placeholder clause and an id, always adding the not-deleted
     * condition.
     */
    private synchronized List<BodypartMole> queryMoles(String whereField, int id) {
        List<BodypartMole> moleList = new ArrayList<BodypartMole>(5);

        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // The clause's own placeholder comes first, so for an image with ssid 42 the arguments
            // are "42" and "false".
            String selection = whereField + " AND " + context.getString(R.string.is_deleted) + " = ?";
            String[] args = new String[] {String.valueOf(id), String.valueOf(false) };
            // Newest first by last_modified, compared as text since the column is TEXT.
            Cursor c = db.query(context.getString(R.string.table_body_part_mole), null, selection, args, null, null, context.getString(R.string.last_modified) + " DESC", null);

            // Rows are mapped by table position, the same mapping as getMoleBySsid.
            if (c.moveToFirst()) {
                do {
                    BodypartMole mole = new BodypartMole();
                    mole.setSsid(getIntValue(c, 0));
                    mole.setLastModified(getStringOrEmpty(c, 1));
                    mole.setDeleted(getStringOrEmpty(c, 2).equals("true"));
                    mole.setDate(getStringOrEmpty(c, 3));
                    mole.setImageId(getIntValue(c, 4));
                    mole.setMoleId(getIntValue(c, 5));
                    mole.setX(getFloatValue(c, 6));
                    mole.setY(getFloatValue(c, 7));
                    mole.setUuid(c.getString(8));

                    moleList.add(mole);
                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception e) {
            // whereField holds the whole "column = ?" clause
            SyncedRecord.EntityType type = whereField.equals(context.getString(R.string.bodypart_image_id) + " = ?") ? SyncedRecord.EntityType.IMAGE : SyncedRecord.EntityType.MOLE;
            AppLogger.logWarning(context, e, this.getClass(), "Exception at getMoleList (getting lesions) in BodyPartDatabaseHandler using image or mole id: " +
                e.getMessage(), id, "", AppLogger.ActionType.read, type);
        }
        if(null != db) db.close();

        return moleList;
    }

    /**
     * Hands the image and its table name to deleteObject and returns its result.
     */
    public synchronized boolean deleteImage(BodyPartImage image) {
        return deleteObject(image, context.getString(R.string.table_body_part_image));
    }

    /**
     * Hands the marker and its table name to deleteObject and returns its result.
     */
    public synchronized boolean deleteMole(BodypartMole mole) {
        return deleteObject(mole, context.getString(R.string.table_body_part_mole));
    }
}
