/*
 * Stores and reads body-part photos and the mole markers placed on them in two SQLite tables,
 * taking every table and column name from string resources. One shared handler comes from
 * getInstance, and every instance method is synchronized, so calls through it run one at a time.
 * Readers open the readable database, run a query with "?" placeholders, copy each row into a
 * BodyPartImage or BodyPartMole by column index, then close the database. On any exception they
 * log through ParseUtils and return an empty or partial list, zero or null. Writes and removals
 * hand ContentValues or the entity, plus the table name, to the inherited add and delete.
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

public class BodyPartDatabaseHandler extends DatabaseHandler {

    /**
     * Lazily created shared handler, built from the Context of the first getInstance call; later
     * calls return it without using their argument.
     */
    private static BodyPartDatabaseHandler db;

    // Singleton pattern
    public synchronized static BodyPartDatabaseHandler getInstance(Context context){
        // The class-level lock of this synchronized static method keeps two first callers from
        // both seeing null and building separate handlers.
        if (db == null)
            db = new BodyPartDatabaseHandler(context);

        return db;
    }

    private BodyPartDatabaseHandler(Context context){
        super(context);
    }

    /**
     * Returns the DDL for the image table; IF NOT EXISTS makes running it against an existing
     * table a no-op. The column order here fixes the indexes used by getImage, which queries every
     * column: ssid 0 up to thumbnail 10, then fullsize 11 and uuid 12.
     */
    public static String createTableBodyPartImage(Context context){
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_image) + "("
                + context.getString(R.string.ssid) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.is_deleted) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.patient_id) + " INTEGER,"
                + context.getString(R.string.body_site) + " INTEGER,"
                + context.getString(R.string.facing) + " INTEGER,"
                + context.getString(R.string.body_side) + " INTEGER,"
                + context.getString(R.string.specs) + " TEXT,"
                + context.getString(R.string.image) + " TEXT,"
                + context.getString(R.string.thumbnail) + " BLOB,"
                + context.getString(R.string.fullsize) + " BLOB,"
                + context.getString(R.string.uuid) + " TEXT)";
    }

    /**
     * Column order ssid 0, last_modified 1, is_deleted 2, date 3, image id 4, mole id 5, x 6, y 7,
     * uuid 8 is what getMoleList and getMole read back with their all-columns queries. The foreign
     * keys point mole_id at the mole table's ssid and the image id at the image table's ssid.
     */
    public static String createTableBodyPartMole(Context context){
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_mole) + "("
                + context.getString(R.string.ssid) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.is_deleted) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.bodypart_image_id) + " INTEGER,"
                + context.getString(R.string.mole_id) + " INTEGER,"
                + context.getString(R.string.x) + " FLOAT,"
                + context.getString(R.string.y) + " FLOAT,"
                + context.getString(R.string.uuid) + " TEXT,"
                + "FOREIGN KEY(" + context.getString(R.string.mole_id) + ") REFERENCES " + context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + "),"
                + "FOREIGN KEY(" + context.getString(R.string.bodypart_image_id) + ") REFERENCES " + context.getString(R.string.table_body_part_image) + "(" + context.getString(R.string.ssid) + "))";
    }

    /**
     * Returns one patient's non-deleted images, newest date first, optionally narrowed to a single
     * body site, facing and side.
     */
    public synchronized List<BodyPartImage> getImageList(int patientID, int body_site, int facing, int body_side) {
        // Fullsize is left out of this projection, so uuid sits at index 11 here instead of 12 as
        // in getImage, and the listed images carry no full-size bytes.
        String[] col = {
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
                context.getString(R.string.uuid)

        };

        List<BodyPartImage> ret = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            String patient = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            // String.valueOf(false) is the text "false", the same form addImage stores, so rows
            // whose flag reads "true" are skipped.
            String[] patientarg = new String[]{String.valueOf(patientID), String.valueOf(false)};

            // The three position tests are added together: if any one argument differs from -1,
            // all three are compared. For example, site 4 with facing -1 and side -1 binds five
            // arguments and matches only rows whose facing and side are stored as -1. With all
            // three at -1, only the patient and deleted tests apply.
            if (body_site != -1 || facing != -1 || body_side != -1) {
                patient = patient + " AND " + context.getString(R.string.body_site) + " = ? AND " + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ?";
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false), String.valueOf(body_site), String.valueOf(facing), String.valueOf(body_side)};
            }
            // The date column is TEXT, so this descending order compares the stored strings.
            Cursor cursor = database.query(context.getString(R.string.table_body_part_image),
                    col,
                    patient,
                    patientarg,
                    null,
                    null,
                    context.getString(R.string.date) + " " + "DESC",
                    null);
            // moveToFirst returns false on an empty result, which leaves ret empty.
            if (cursor.moveToFirst()) {
                do {
                    BodyPartImage mole = new BodyPartImage();
                    mole.setSsid(getInteger(cursor, 0));
                    mole.setLast_modified(getString(cursor, 1));
                    // The flag is stored as text; any value other than "true" reads as not
                    // deleted.
                    mole.setIs_deleted(getString(cursor, 2).equals("true"));
                    mole.setDate(getString(cursor, 3));
                    mole.setPatient_id(getInteger(cursor, 4));
                    mole.setBody_site(getInteger(cursor, 5));
                    mole.setFacing(getInteger(cursor, 6));
                    mole.setBody_side(getInteger(cursor, 7));
                    mole.setSpecs(getString(cursor, 8));
                    mole.setImage(getString(cursor, 9));
                    mole.setThumbnail(getBlob(cursor, 10));
                    mole.setUuid(cursor.getString(11));
                    // When the stored thumbnail is missing or empty, setThumbnail receives the
                    // image and a flag that is true only for the cursor's last row, where the
                    // position equals the count minus one.
                    if (mole.getThumbnail() == null || mole.getThumbnail().length == 0)
                        setThumbnail(mole, cursor.getPosition() == cursor.getCount() - 1);
                    ret.add(mole);

                } while (cursor.moveToNext());

                }
            cursor.close();
        } catch (Exception e){
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                    patientID,
                    "",
                    ParseUtils.ActionType.read,
                    SyncEntity.Type.PATIENT);
        }
        // database is still null when getReadableDatabase threw, hence the check before closing.
        if(database != null) {
            database.close();
        }
        return ret;
    }

    /**
     * Like getImageList, but takes a list of positions, each int[] read as facing at 0, body_side
     * at 1 and body_site at 2; an empty list keeps every non-deleted image of the patient.
     */
    public synchronized List<BodyPartImage> getImageListTBP(int patientID, ArrayList<int[]> list) {
        String[] col = {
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
                context.getString(R.string.uuid)

        };

        List<BodyPartImage> ret = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            String patient = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            String[] patientarg;
            if(list.size() == 0)
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false)};
            else if(list.size() == 1){
                int[] ia = list.get(0);
                // The base clause ends with a space, so appending "AND " without a leading space
                // still gives valid SQL.
                patient = patient + "AND " + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ? AND " + context.getString(R.string.body_site) + " = ?";
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false), String.valueOf(ia[0]), String.valueOf(ia[1]), String.valueOf(ia[2])};
            }
            else{
                // With two triples the clause becomes base AND ((facing = ? AND body_side = ? AND
                // body_site = ?) OR (...)), and the array has 2*3+2 = 8 slots: patient and "false"
                // at 0 and 1, the first triple at 2 to 4, the second at 5 to 7.
                patient = patient + "AND (";
                patientarg = new String[list.size()*3+2];
                patientarg[0] = String.valueOf(patientID);
                patientarg[1] = String.valueOf(false);
                for(int i = 0; i < list.size(); i++){
                    int[] ia = list.get(i);
                    patient = patient + "(" + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ? AND " + context.getString(R.string.body_site) + " = ?)";
                    patientarg[i*3+2] = String.valueOf(ia[0]);
                    patientarg[i*3+3] = String.valueOf(ia[1]);
                    patientarg[i*3+4] = String.valueOf(ia[2]);
                    // Every triple but the last is followed by OR; the last closes the group with
                    // ")", which balances the "(" opened before the loop.
                    if(i < list.size() - 1)
                        patient = patient + " OR ";
                    else
                        patient = patient + ")";
                }
            }

            // Same projection, ordering and row mapping as getImageList, so fullsize is not loaded
            // and uuid is read at index 11.
            Cursor cursor = database.query(context.getString(R.string.table_body_part_image),
                    col,
                    patient,
                    patientarg,
                    null,
                    null,
                    context.getString(R.string.date) + " " + "DESC",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    BodyPartImage mole = new BodyPartImage();
                    mole.setSsid(getInteger(cursor, 0));
                    mole.setLast_modified(getString(cursor, 1));
                    mole.setIs_deleted(getString(cursor, 2).equals("true"));
                    mole.setDate(getString(cursor, 3));
                    mole.setPatient_id(getInteger(cursor, 4));
                    mole.setBody_site(getInteger(cursor, 5));
                    mole.setFacing(getInteger(cursor, 6));
                    mole.setBody_side(getInteger(cursor, 7));
                    mole.setSpecs(getString(cursor, 8));
                    mole.setImage(getString(cursor, 9));
                    mole.setThumbnail(getBlob(cursor, 10));
                    mole.setUuid(cursor.getString(11));
                    if (mole.getThumbnail() == null || mole.getThumbnail().length == 0)
                        setThumbnail(mole, cursor.getPosition() == cursor.getCount() - 1);
                    ret.add(mole);

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e){
            // Failures are logged against the patient id, and whatever rows were gathered before
            // the error are still returned.
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                    patientID,
                    "",
                    ParseUtils.ActionType.read,
                    SyncEntity.Type.PATIENT);
        }
        if(database != null) {
            database.close();
        }
        return ret;
    }

    /**
     * Markers placed on one image, matched on the image id column with the image's ssid.
     */
    public synchronized List<BodyPartMole> getMoleList(BodyPartImage image){
        return getMoleList(context.getString(R.string.bodypart_image_id) + " = ?", image.getSsid());
    }

    /**
     * Markers linked to a Wound, matched on the mole id column with the wound's ssid.
     */
    public synchronized List<BodyPartMole> getMoleList(Wound wound){
        return getMoleList(context.getString(R.string.mole_id) + " = ?", wound.getSsid());
    }

    /**
     * key must be one "column = ?" fragment, because id is bound as the first argument and the
     * deleted test is appended after it. The null projection returns every column in table order,
     * which the index reads below rely on; results come newest last_modified first.
     */
    private synchronized List<BodyPartMole> getMoleList(String key, int id) {
        List<BodyPartMole> ret = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query(context.getString(R.string.table_body_part_mole),
                    null,
                    key + " AND " + context.getString(R.string.is_deleted) + " = ?",
                    new String[]{String.valueOf(id), String.valueOf(false)},
                    null,
                    null,
                    context.getString(R.string.last_modified) + " " + "DESC",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    BodyPartMole mole = new BodyPartMole();
                    mole.setSsid(getInteger(cursor, 0));
                    mole.setLast_modified(getString(cursor, 1));
                    mole.setIs_deleted(getString(cursor, 2).equals("true"));
                    mole.setDate(getString(cursor, 3));
                    mole.setImage_id(getInteger(cursor, 4));
                    mole.setMole_id(getInteger(cursor, 5));
                    mole.setX(getFloat(cursor, 6));
                    mole.setY(getFloat(cursor, 7));
                    mole.setUuid(cursor.getString(8));
                    ret.add(mole);

                } while (cursor.moveToNext());
               }
            cursor.close();
        } catch (Exception e){
            // The log type comes from comparing key with the image-id fragment: image lookups log
            // as IMAGE, any other key as MOLE.
            SyncEntity.Type type = (key.equals(context.getString(R.string.bodypart_image_id) + " = ?")) ? SyncEntity.Type.IMAGE : SyncEntity.Type.MOLE;
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Exception at getMoleList (getting lesions) in BodyPartDatabaseHandler using image or mole id: " + e.getMessage(),
                    id,
                    "",
                    ParseUtils.ActionType.read,
                    type);
        }
        if(database != null) {
            database.close();
        }
        return ret;
    }

    /**
     * Same as addImage(image, false).
     */
    public synchronized boolean addImage(BodyPartImage image){
        return addImage(image, false);
    }

    /**
     * Builds the column values for one image row and returns the result of the inherited add,
     * which receives the image, these values, the ignore flag and the image table name.
     */
    public synchronized boolean addImage(BodyPartImage image, boolean ignore) {
        ContentValues values = new ContentValues();

        values.put(context.getString(R.string.ssid), image.getSsid());
        values.put(context.getString(R.string.last_modified), image.getLast_modified());
        // Stored as "true" or "false", the form every query and row parser in this class expects.
        values.put(context.getString(R.string.is_deleted), String.valueOf(image.getIs_deleted()));
        values.put(context.getString(R.string.date), image.getDate());
        values.put(context.getString(R.string.patient_id), image.getPatient_id());
        values.put(context.getString(R.string.body_site), image.getBody_site());
        values.put(context.getString(R.string.facing), image.getFacing());
        values.put(context.getString(R.string.body_side), image.getBody_side());
        values.put(context.getString(R.string.specs), image.getSpecs());
        values.put(context.getString(R.string.image), image.getImage());
        // The thumbnail passes through encrypt before storage; readers get it back through
        // getBlob.
        values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
        // Full-size bytes are written only when present and non-empty; otherwise the fullsize
        // column is absent from the values.
        if (image.getFullsize() != null && image.getFullsize().length > 0)
            values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));
        return add(image, values, ignore, context.getString(R.string.table_body_part_image));
    }

    public synchronized boolean addMole(BodyPartMole mole){
        return addMole(mole, false);
    }

    /**
     * Builds the values for one marker row and returns the result of the inherited add for the
     * mole table, passing the ignore flag through.
     */
    public synchronized boolean addMole(BodyPartMole mole, boolean ignore) {
        ContentValues values = new ContentValues();

        values.put(context.getString(R.string.ssid), mole.getSsid());
        values.put(context.getString(R.string.last_modified), mole.getLast_modified());
        values.put(context.getString(R.string.is_deleted), String.valueOf(mole.getIs_deleted()));
        values.put(context.getString(R.string.date), mole.getDate());
        values.put(context.getString(R.string.bodypart_image_id), mole.getImage_id());
        values.put(context.getString(R.string.mole_id), mole.getMole_id());
        // Coordinates of zero or below are left out of the values, so that row's x or y is not set
        // from the marker; x 0.0 with y 0.35 writes only y.
        if(mole.getX() > 0)
            values.put(context.getString(R.string.x), mole.getX());
        if(mole.getY() > 0)
            values.put(context.getString(R.string.y), mole.getY());

        return add(mole, values, ignore, context.getString(R.string.table_body_part_mole));
    }

    /**
     * Hands the image and the image table name to the inherited delete and returns its result.
     */
    public synchronized boolean removeImage(BodyPartImage image) {
        return delete(image, context.getString(R.string.table_body_part_image));
    }

    /**
     * Same as removeImage, but against the mole table.
     */
    public synchronized boolean removeMole(BodyPartMole mole) {
        return delete(mole, context.getString(R.string.table_body_part_mole));
    }

    public synchronized BodyPartImage getImage(int ssid) {
        // Lookup by ssid through the column-based getImage; returns null when no row matches.
        return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Tries the row with the same ssid first, then the same uuid when the image has one. If
     * neither matches, it returns the passed image itself, so a non-null argument never yields
     * null, while a null argument returns null.
     */
    public synchronized BodyPartImage getImage(BodyPartImage image){
        if(image == null)
            return null;
        BodyPartImage result = getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid()));
        if(result == null && image.getUuid() != null)
            result = getImage(context.getString(R.string.uuid), image.getUuid());
        return (result != null) ? result : image;
    }

    /**
     * type is a column name placed into the WHERE text, with id bound as its value; the limit of 1
     * returns at most the first matching row.
     */
    public synchronized BodyPartImage getImage(String type, String id) {
        BodyPartImage mole = null;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            // The null projection reads all thirteen columns, so fullsize is at index 11 and uuid
            // at 12 here.
            Cursor cursor = database.query(context.getString(R.string.table_body_part_image),
                    null,
                    type + " = ?",
                    new String[]{id},
                    null,
                    null,
                    null,
                    String.valueOf(1));
            // The inner finally closes the cursor even when a row read throws, before the outer
            // catch logs.
            try {
            if (cursor.moveToFirst()) {
                mole = new BodyPartImage();
                mole.setSsid(getInteger(cursor, 0));
                mole.setLast_modified(getString(cursor, 1));
                mole.setIs_deleted(getString(cursor, 2).equals("true"));
                mole.setDate(getString(cursor, 3));
                mole.setPatient_id(getInteger(cursor, 4));
                mole.setBody_site(getInteger(cursor, 5));
                mole.setFacing(getInteger(cursor, 6));
                mole.setBody_side(getInteger(cursor, 7));
                mole.setSpecs(getString(cursor, 8));
                mole.setImage(getString(cursor, 9));
                mole.setThumbnail(getBlob(cursor, 10));
                mole.setFullsize(getBlob(cursor, 11));
                mole.setUuid(cursor.getString(12));
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Logging picks the id form: ssid lookups parse id back to an int, and any other
            // column logs -1 with the raw id as text.
            if(type.equals(context.getString(R.string.ssid)))
                ParseUtils.log(context,
                        e,
                        getClass(),
                        "Exception at getImage in BodyPartImageHandler using ssid: " + e.getMessage(),
                        Integer.parseInt(id),
                        "",
                        ParseUtils.ActionType.read,
                        SyncEntity.Type.IMAGE);
            else
                ParseUtils.log(context,
                        e,
                        getClass(),
                        "Exception at getImage in BodyPartImageHandler using uuid: " + e.getMessage(),
                        -1,
                        id,
                        ParseUtils.ActionType.read,
                        SyncEntity.Type.IMAGE);
        }
        if(database != null) database.close();
        return mole;
    }

    /**
     * Fetches one marker by ssid with all columns, reading only the first row; returns null when
     * nothing matches or a read fails.
     */
    public synchronized BodyPartMole getMole(int ssid) {
        BodyPartMole mole = null;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query(context.getString(R.string.table_body_part_mole),
                    null,
                    context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(ssid)},
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                mole = new BodyPartMole();
                mole.setSsid(getInteger(cursor, 0));
                mole.setLast_modified(getString(cursor, 1));
                mole.setIs_deleted(getString(cursor, 2).equals("true"));
                mole.setDate(getString(cursor, 3));
                mole.setImage_id(getInteger(cursor, 4));
                mole.setMole_id(getInteger(cursor, 5));
                mole.setX(getFloat(cursor, 6));
                mole.setY(getFloat(cursor, 7));
                mole.setUuid(cursor.getString(8));

            }
            cursor.close();
        }catch (Exception e) {
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Exception at getMole in BodyPartDatabaseHandler: " + e.getMessage(),
                    ssid,
                    "",
                    ParseUtils.ActionType.read,
                    SyncEntity.Type.BODY_PART_MOLE);
        }
        if(database != null) {
            database.close();
        }
        return mole;
    }

    /**
     * Counts the rows getImageList would return for the same arguments, using
     * DatabaseUtils.queryNumEntries, which runs a COUNT query without loading rows; returns 0 on
     * failure.
     */
    public synchronized long getCount(int patientID, int body_site, int facing, int body_side) {
        long ret = 0l;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            String patient = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            String[] patientarg = new String[]{String.valueOf(patientID), String.valueOf(false)};

            // Same all-or-nothing position filter as getImageList: any argument other than -1
            // turns on all three comparisons.
            if (body_site != -1 || facing != -1 || body_side != -1) {
                patient = patient + " AND " + context.getString(R.string.body_site) + " = ? AND " + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ?";
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false), String.valueOf(body_site), String.valueOf(facing), String.valueOf(body_side)};
            }
            ret = DatabaseUtils.queryNumEntries(database, context.getString(R.string.table_body_part_image),  patient, patientarg);

        } catch (Exception e){
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Exception at getCount (body_part_image table) in BodyMapDatabaseHandler: " + e.getMessage(),
                    patientID,
                    "",
                    ParseUtils.ActionType.read,
                    SyncEntity.Type.PATIENT);
        }
        if(database != null) {
            database.close();
        }
        return ret;
    }

    /**
     * Counts the rows getImageListTBP would return for the same patient and triple list, building
     * the same clause and argument layout; returns 0 if anything throws.
     */
    public synchronized long getCountTBP(int patientID, ArrayList<int[]> list) {
        long ret = 0l;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            String patient = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? ";
            String[] patientarg;
            if(list.size() == 0)
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false)};
            else if(list.size() == 1){
                int[] ia = list.get(0);
                patient = patient + "AND " + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ? AND " + context.getString(R.string.body_site) + " = ?";
                patientarg = new String[]{String.valueOf(patientID), String.valueOf(false), String.valueOf(ia[0]), String.valueOf(ia[1]), String.valueOf(ia[2])};
            }
            else{
                // For three triples the array has 3*3+2 = 11 slots, triple i filling 3i+2 through
                // 3i+4, so the third triple fills slots 8, 9 and 10.
                patient = patient + "AND (";
                patientarg = new String[list.size()*3+2];
                patientarg[0] = String.valueOf(patientID);
                patientarg[1] = String.valueOf(false);
                for(int i = 0; i < list.size(); i++){
                    int[] ia = list.get(i);
                    patient = patient + "(" + context.getString(R.string.facing) + " = ? AND " + context.getString(R.string.body_side) + " = ? AND " + context.getString(R.string.body_site) + " = ?)";
                    patientarg[i*3+2] = String.valueOf(ia[0]);
                    patientarg[i*3+3] = String.valueOf(ia[1]);
                    patientarg[i*3+4] = String.valueOf(ia[2]);
                    if(i < list.size() - 1)
                        patient = patient + " OR ";
                    else
                        patient = patient + ")";
                }
            }

            ret = DatabaseUtils.queryNumEntries(database, context.getString(R.string.table_body_part_image), patient, patientarg);

        } catch (Exception e) {
            ParseUtils.log(context,
                    e,
                    getClass(),
                    "Caught Exception at getImageList for patient in BodyPartDatabaseHandler: " + e.getMessage(),
                    patientID,
                    "",
                    ParseUtils.ActionType.read,
                    SyncEntity.Type.PATIENT);
        }
        if(database != null) {
            database.close();
        }
        return ret;
    }
}
