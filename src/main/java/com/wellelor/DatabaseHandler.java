/*
 * Central SQLite helper for the app's local store: it builds and migrates the schema, and gives
 * subclasses shared helpers for saving, deleting and reading synced records. Saves and deletes
 * match rows by ssid, and saveObject falls back to uuid and then, for Answer records, to the
 * session id before it inserts. Cursor helpers turn SQL NULL or unreadable columns into sentinel
 * values, and blob columns are AES-encrypted on write and decrypted on read with a key from
 * StringUtils. Thumbnails are downloaded in the background, stored encrypted in the database that
 * owns the item, and announced by a throttled ACTION_SYNC broadcast. Each method that reads or
 * writes rows opens a database and closes it before returning.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide helper that other code reaches through getInstance; the protected constructor lets
 * subclasses reuse the helpers below.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance; the context of the first caller fixes the instance for the
     * rest of the process.
     */
    private static DatabaseHandler instance;

    /**
     * Always the application context, set in the constructor, so the process-wide instance holds
     * no shorter-lived context.
     */
    protected Context context;

    /**
     * Table names are resolved once from string resources; getLastModified reads these five in
     * this order.
     */
    protected String moleTable;
    protected String checkupTable;
    protected String imageTable;
    protected String diagnosisTable;
    protected String bodyPartImageTable;

    /**
     * Time in ms of the last thumbnail broadcast. It is read and written only inside the
     * synchronized updateThumbnailInDB, which uses it to allow at most one broadcast per 3000 ms.
     */
    private long lastBroadcastTime = 0;

    protected DatabaseHandler(Context context) {
        // The database file name comes from resources and the schema version is 36. A device on a
        // lower version runs onUpgrade step by step up to 36, while a new install gets onCreate.
        super(context.getApplicationContext(), context.getString(R.string.database),
              null, 36);
        AppLogger.logInfo(context, "database instance");
        this.context = context.getApplicationContext();
        this.moleTable = context.getString(R.string.table_mole);
        this.checkupTable = context.getString(R.string.table_checkup);
        this.imageTable = context.getString(R.string.table_image);
        this.diagnosisTable = context.getString(R.string.table_diagnosis);
        this.bodyPartImageTable = context.getString(R.string.table_body_part_image);
    }

    /**
     * Only delegates to generateThumbnail; scheduleThumbnail calls it from a background task.
     */
    private void makeThumbnail(final SnapItem snapItem, final boolean forceSync) {
        generateThumbnail(snapItem, forceSync);
    }

    private void generateThumbnail(final SnapItem snapItem, final boolean forceSync) {
        // The download URL is the application base URL followed by the item's display label, and
        // its suffix later picks the encoding.
        String imageUrl = WelleLorApplication.baseUrl + snapItem.getDisplayLabel();
        float thumbnailSize = context.getResources().getDimension(R.dimen.thumbnail_size);
        // Downloads the image scaled near the thumbnail dimension. A null result, meaning the
        // download failed, leaves both the item and the database untouched.
        Bitmap original = HttpRequest.downloadBitmapWithSize(context, imageUrl, thumbnailSize,
                                                             snapItem.getTypeName(),
                                                             snapItem.getSsid(), R.string.image_size_thumb);
        if (original == null) {
            return;
        }
        int size = (int) thumbnailSize;
        // extractThumbnail crops the centre into a square of size by size pixels. For example, a
        // dimension of 120.7 px becomes 120x120 after the int cast.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(original, size, size);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG for URLs ending in .png, where the encoder ignores the quality value; JPEG at
        // quality 80 for everything else.
        if (imageUrl.endsWith(".png")) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }
        // The scaled bitmap is recycled once its bytes are in the stream, so it must not be used
        // after this line.
        thumbnail.recycle();
        byte[] bytes = stream.toByteArray();
        // The item keeps the plain bytes in memory, while the database column gets the encrypted
        // copy. Because imageData is now non-empty, scheduleThumbnail will not queue this item
        // again.
        snapItem.setImageData(bytes);
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.thumbnail), encrypt(bytes));
        updateThumbnailInDB(snapItem, values, forceSync);
    }

    /**
     * Writes the thumbnail into the database that owns the item, each through its own helper
     * singleton. Answer rows go to the image table, BodyPartImage rows to the body-part image
     * table, and any other item to the gallery table.
     */
    private synchronized void updateThumbnailInDB(SnapItem snapItem, ContentValues values, boolean requestSync) {
        SQLiteDatabase database = null;
        int rowsAffected = -1;
        try {
            String tableName;
            if (snapItem instanceof Answer) {
                database = ImageRepository.getInstance(context).getWritableDatabase();
                tableName = context.getString(R.string.table_image);
            } else if (snapItem instanceof BodyPartImage) {
                database = BodyPartDatabase.getInstance(context).getWritableDatabase();
                tableName = context.getString(R.string.table_body_part_image);
            } else {
                database = GalleryImageDatabaseHandler.getInstance(context).getWritableDatabase();
                tableName = context.getString(R.string.table_gallery);
            }
            String ssidColumn = context.getString(R.string.ssid);
            String thumbColumn = context.getString(R.string.thumbnail);
            // Only rows for this ssid whose thumbnail is still NULL or empty are updated. An
            // existing thumbnail is never overwritten, and a repeated call affects zero rows and
            // sends no broadcast.
            String whereClause = ssidColumn + " = ? AND(" + thumbColumn + " IS NULL OR LENGTH(" + thumbColumn + ") = 0)";
            String[] whereArgs = {String.valueOf(snapItem.getSsid())};
            rowsAffected = database.update(tableName, values, whereClause, whereArgs);
        } catch (Exception e) {
            // A failure is logged under the gallery image entity type whatever the item is, and
            // rowsAffected stays -1, so no broadcast follows.
            AppLogger.logWarning(context, e, getClass(),
                                 "Exception at updateThumbnailInDB for gallery image in DatabaseHandler: "
                                 + e.getMessage(),
                                 snapItem.getSsid(), snapItem.getUuid(), AppLogger.ActionType.update,
                                 SyncedRecord.EntityType.GALLERY_IMAGE);
        }
        if (database != null) {
            // The database is closed whether or not the update succeeded.
            database.close();
        }
        if (rowsAffected > 0) {
            long now = System.currentTimeMillis();
            // Unless requestSync is set, a broadcast goes out only if more than 3000 ms have
            // passed since the last one. With the last send at 10,000 and now at 12,500 the gap is
            // 2,500 and nothing is sent; at 13,001 a broadcast goes out. Math.abs also lets a
            // clock that moved back by more than 3000 ms trigger a send.
            if (requestSync || (Math.abs(now - lastBroadcastTime) > 3000)) {
                lastBroadcastTime = now;
                Intent intent = new Intent("com.wellelor.ACTION_SYNC");
                // The boolean thumbnail extra marks this sync request as caused by a new
                // thumbnail.
                intent.putExtra(context.getString(R.string.thumbnail), true);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs one ALTER TABLE ADD COLUMN built from resource names. Any failure, such as a column
     * that already exists, is logged and swallowed so the upgrade carries on.
     */
    private void addColumn(SQLiteDatabase database, int tableNameId, int columnNameId, String columnType) {
        try {
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                                       context.getString(tableNameId),
                                       context.getString(columnNameId), columnType);
            AppLogger.logInfo(context, String.format("SQL: %s", sql));
            database.execSQL(sql);
        } catch (Exception e) {
            AppLogger.logException(context, e, getClass(),
                                   "Exception " + e.getMessage(), "", AppLogger.ActionType.none,
                                   "", "");
        }
    }

    /**
     * Shared AES step for encrypt and decrypt. Null or empty input is returned unchanged without
     * loading the key, and any cipher failure, such as a wrong key or corrupt data, returns an
     * empty array instead of throwing.
     */
    private byte[] cipher(byte[] inputBytes, int cipherMode) {
        if (inputBytes != null && inputBytes.length > 0) {
            try {
                // The key bytes are fetched on every call. Their length must be 16, 24 or 32 bytes
                // for AES, or init throws and the result is empty.
                byte[] keyBytes = StringUtils.getEncryptionKeyBytes(context);
                Cipher aesCipher = Cipher.getInstance("AES");
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                aesCipher.init(cipherMode, keySpec);
                inputBytes = aesCipher.doFinal(inputBytes);
            } catch (Exception e) {
                e.printStackTrace();
                inputBytes = new byte[0];
            }
        }
        return inputBytes;
    }

    /**
     * Synchronized so that concurrent first calls create just one instance; any context passed
     * after that is ignored.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandler(context);
        }
        return instance;
    }

    /**
     * Returns the column's string, or an empty string when the column is SQL NULL or reading it
     * throws, for example on a bad index.
     */
    protected synchronized String getStringOrEmpty(Cursor cursor, int columnIndex) {
        String value = "";
        try {
            if (!cursor.isNull(columnIndex)) {
                value = cursor.getString(columnIndex);
            }
        } catch (Throwable ex) {
        }
        return value;
    }

    /**
     * Looks up the id column of the newest row with the given uuid in the entity's table. Moles
     * are ordered by last_modified and every other table by date. An entity type with no case here
     * returns -1 without opening the database.
     */
    public synchronized int getUpdatedId(SyncedRecord.EntityType entityType, String syncUuid,
                                         String idColumnName) {
        String orderByColumn = context.getString(R.string.date);
        String tableName = null;
        switch (entityType) {
            case MOLE:
                tableName = context.getString(R.string.table_mole);
                orderByColumn = context.getString(R.string.last_modified);
                break;
            case CHECKUP:
                tableName = context.getString(R.string.table_checkup);
                break;
            case IMAGE:
                tableName = context.getString(R.string.table_image);
                break;
            case BODY_PART_IMAGE:
                tableName = context.getString(R.string.table_body_part_image);
                break;
            case DIAGNOSIS:
                tableName = context.getString(R.string.table_diagnosis);
                break;
            case SELF_EXAM:
                tableName = context.getString(R.string.table_selfexam);
                break;
            case GALLERY_IMAGE:
                tableName = context.getString(R.string.table_gallery);
                break;
            case BODY_PART_MOLE:
                tableName = context.getString(R.string.table_body_part_mole);
                break;
        }
        int recordId = -1;
        if (tableName != null) {
            SQLiteDatabase database = null;
            try {
                database = this.getReadableDatabase();
                String uuidColumn = context.getString(R.string.uuid);
                String selection = uuidColumn + " = ?";
                String[] selectionArgs = {syncUuid};
                Cursor cursor =
                        database.query(tableName, new String[]{idColumnName}, selection,
                                       selectionArgs, null, null,
                                       orderByColumn + " DESC", String.valueOf(1));
                // Returns -1 when no row matches.
                recordId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
                cursor.close();
            } catch (Exception e) {
                // On failure the error is logged and recordId stays -1.
                AppLogger.logWarning(context, e, getClass(),
                                     "Exception at getUpdatedId for sync_entity in DatabaseHandler: "
                                     + e.getMessage(),
                                     -1, syncUuid, AppLogger.ActionType.read, entityType);
            }
            if (database != null) {
                database.close();
            }
        }
        return recordId;
    }

    /**
     * Copies the common sync fields from a server JSON object onto the record. optInt, optString
     * and optBoolean give 0, an empty string and false for missing keys, so these fields are
     * overwritten even when the key is absent.
     */
    protected void applySyncFields(JSONObject jsonObject, SyncedRecord record) {
        record.setSsid(jsonObject.optInt(context.getString(R.string.ssid)));
        record.setLastModified(jsonObject.optString(context.getString(R.string.last_modified)));
        record.setDeleted(jsonObject.optBoolean(context.getString(R.string.is_deleted)));
        String uuid = jsonObject.optString(context.getString(R.string.uuid));
        // A missing, empty or literal "null" uuid leaves the record's current uuid in place.
        if (uuid != null && !uuid.equals("") && !uuid.equals("null")) {
            record.setUuid(uuid);
        }
    }

    /**
     * Thumbnail work is queued only while the item has no image bytes. The force flag reaches
     * updateThumbnailInDB as requestSync, which skips the broadcast throttle.
     */
    protected void scheduleThumbnail(SnapItem snapItem, boolean force) {
        byte[] imageData = snapItem.getImageData();
        if (imageData == null || imageData.length == 0) {
            ThemeHelper.runInBackground(context, () -> makeThumbnail(snapItem, force));
        }
    }

    /**
     * Updates or inserts a record. With createNew true it goes straight to insert. Otherwise it
     * tries to match rows by ssid, then by uuid, then by the session id in the id column for
     * Answer records, and inserts only if none of these updated a row.
     */
    protected synchronized boolean saveObject(SyncedRecord record, ContentValues values,
                                              boolean createNew, String tableName) {
        SQLiteDatabase database = null;
        int rowsAffected = -1;
        boolean inserted = false;
        try {
            database = this.getWritableDatabase();
            // The uuid is put into the caller's ContentValues before any update, so every update
            // path and the insert write it, and the caller's object is changed.
            values.put(context.getString(R.string.uuid), record.getUuid());
            if (!createNew) {
                String ssidColumn = context.getString(R.string.ssid);
                String[] whereArgs = {String.valueOf(record.getSsid())};
                rowsAffected = database.update(tableName, values, ssidColumn + " = ?", whereArgs);
                // A record whose ssid matches no row yet but whose uuid does is caught by this
                // second update, which turns zero affected rows into one.
                if (rowsAffected <= 0 && record.getUuid() != null) {
                    String uuidColumn = context.getString(R.string.uuid);
                    String[] uuidArgs = {String.valueOf(record.getUuid())};
                    rowsAffected = database.update(tableName, values, uuidColumn + " = ?", uuidArgs);
                }
                if (rowsAffected <= 0 && record instanceof Answer) {
                    String idColumn = context.getString(R.string.id);
                    String[] idArgs = {String.valueOf(((Answer) record).getSessionId())};
                    rowsAffected = database.update(tableName, values, idColumn + " = ?", idArgs);
                    if (rowsAffected <= 0) {
                        // When even the session-id match misses, the id value is removed from
                        // values so the insert below does not write it.
                        values.remove(context.getString(R.string.id));
                    }
                }
            }
            // With createNew true, rowsAffected is still -1 here. insert returns -1 on failure,
            // which leaves inserted false.
            if (rowsAffected <= 0) {
                inserted = database.insert(tableName, null, values) != -1;
            }
        } catch (Exception e) {
            // Exceptions are logged, not thrown; the method then returns the current value of
            // inserted, which is false unless the insert had already completed.
            AppLogger.logWarning(context, e, getClass(),
                                 "Exception while adding an object to database in table " + tableName
                                 + " in DatabaseHandler: " + e.getMessage(),
                                 record.getSsid(), record.getUuid(),
                                 AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        if (database != null) {
            database.close();
        }
        // True only when a new row was inserted: sync tasks add the record to their lists then.
        return inserted;
    }

    /**
     * Reverse of encrypt; cipher defines the results for empty input and for failures.
     */
    protected byte[] decrypt(byte[] inputBytes) {
        return cipher(inputBytes, Cipher.DECRYPT_MODE);
    }

    /**
     * Deletes rows whose ssid matches the record, with no uuid fallback, so rows that match only
     * by uuid remain. Returns true when at least one row was removed, and false on zero rows or an
     * exception.
     */
    protected synchronized boolean deleteObject(SyncedRecord record, String tableName) {
        SQLiteDatabase database = null;
        int rowsAffected = -1;
        try {
            database = this.getWritableDatabase();
            String ssidColumn = context.getString(R.string.ssid);
            String[] whereArgs = {String.valueOf(record.getSsid())};
            rowsAffected = database.delete(tableName, ssidColumn + " = ?", whereArgs);
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                                 "Exception while deleting an object from database in table "
                                 + tableName + " in DatabaseHandler: " + e.getMessage(),
                                 record.getSsid(), record.getUuid(),
                                 AppLogger.ActionType.delete, SyncedRecord.EntityType.OTHER);
        }
        if (database != null) {
            database.close();
        }
        return rowsAffected > 0 ? true : false;
    }

    /**
     * Used for blob columns such as the thumbnail; null or empty input is returned unchanged.
     */
    protected byte[] encrypt(byte[] inputBytes) {
        return cipher(inputBytes, Cipher.ENCRYPT_MODE);
    }

    /**
     * Reads a blob and decrypts it. A NULL column or a read error gives an empty array, which
     * cipher returns as it is, and undecryptable data also ends as an empty array, so callers
     * never get null from a failed read.
     */
    protected synchronized byte[] getDecryptedBlob(Cursor cursor, int columnIndex) {
        byte[] rawBytes = new byte[0];
        try {
            if (!cursor.isNull(columnIndex)) {
                rawBytes = cursor.getBlob(columnIndex);
            }
        } catch (Throwable ex) {
        }
        return decrypt(rawBytes);
    }

    /**
     * -1 stands for SQL NULL or an unreadable column, so a stored -1 cannot be told apart from a
     * missing value.
     */
    protected synchronized float getFloatValue(Cursor cursor, int columnIndex) {
        float value = -1;
        try {
            if (!cursor.isNull(columnIndex)) {
                value = cursor.getFloat(columnIndex);
            }
        } catch (Throwable ex) {
        }
        return value;
    }

    /**
     * Parses a float from server text. Null, empty, the literal "null" and unparseable text all
     * give -1: "2.5" gives 2.5, while "abc" gives -1.
     */
    protected synchronized float parseFloatOrDefault(String sValue) {
        float value = -1;
        if (sValue != null && !sValue.equals("null") && !sValue.equals("")) {
            try {
                value = Float.parseFloat(sValue);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MoleRepository.getCreateTableQuery(context));
        db.execSQL(CheckupDatabaseHandler.createCheckupTableSql(context));
        db.execSQL(DiagnosisRepository.createDiagnosisTableSql(context));
        db.execSQL(SelfExamDatabase.createTableSql(context));
        db.execSQL(ImageRepository.getCreateTableQuery(context));
        db.execSQL(BodyPartDatabase.imageTableSql(context));
        db.execSQL(BodyPartDatabase.moleTableSql(context));
        db.execSQL(PermissionDatabase.permissionTableSql(context));
        db.execSQL(GalleryImageDatabaseHandler.buildCreateTableQuery(context));
        db.execSQL(DiagnosisRepository.createDiagnosisTypeTableSql(context));
        db.execSQL(CheckupDatabaseHandler.createQuestionTableSql(context));
        db.execSQL(AppointmentStore.getCreateAppointmentSql(context));
        db.execSQL(AppointmentStore.getCreateDiagnosisTimeSlotSql(context));
        db.execSQL(DiagnosisRepository.createAssayResultTableSql(context));
        db.execSQL(DiagnosisRepository.createRequisitionFormTableSql(context));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Write-ahead logging is turned off on every open, before the base onOpen runs.
        db.disableWriteAheadLogging();
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        while (oldVersion < newVersion) {
            ++oldVersion;
            switch (oldVersion) {
                // Version 2 adds the two body-part tables and a uuid column to five core tables;
                // the uuid lookups in saveObject and getUpdatedId depend on that column.
                case 2:
                    db.execSQL(BodyPartDatabase.imageTableSql(context));
                    db.execSQL(BodyPartDatabase.moleTableSql(context));
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole) + " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_checkup) + " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_image) + " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_selfexam) + " ADD COLUMN " + context.getString(R.string.uuid) + " TEXT;");
                    break;
                case 3:
                    db.execSQL(PermissionDatabase.permissionTableSql(context));
                    break;
                case 4:
                    db.execSQL(GalleryImageDatabaseHandler.buildCreateTableQuery(context));
                    break;
                case 5:
                    db.execSQL(DiagnosisRepository.createDiagnosisTypeTableSql(context));
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.is_office_visit) + " INTEGER;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.diagnosis_visit_type) + " INTEGER;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.biopsy_type) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.primary_diagnosis_name) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.primary_diagnosis_id) + " INTEGER;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.secondary_diagnosis_name) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.secondary_diagnosis_id) + " INTEGER;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.tertiary_diagnosis_name) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.tertiary_diagnosis_id) + " INTEGER;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.access_token) + " TEXT;");
                    break;
                case 6:
                    db.execSQL(CheckupDatabaseHandler.createQuestionTableSql(context));
                    break;
                case 7:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole) + " ADD COLUMN " + context.getString(R.string.mole_type) + " INTEGER DEFAULT 0;");
                    break;
                case 8:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole) + " ADD COLUMN " + context.getString(R.string.spot_order_db) + " INTEGER DEFAULT 0;");
                    break;
                case 9:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole) + " ADD COLUMN " + context.getString(R.string.creation_date) + " TEXT;");
                    break;
                case 10:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_image) + " ADD COLUMN " + context.getString(R.string.is_cropped_from_tbp) + " TEXT DEFAULT 'false';");
                    break;
                case 11:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.color)
                            + " TEXT DEFAULT '#00C853';");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.color_label)
                            + " TEXT DEFAULT 'Normal';");
                    break;
                case 12:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.icon) + " TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_image)
                            + " ADD COLUMN " + context.getString(R.string.image_vector) + " TEXT DEFAULT NULL;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_image)
                            + " ADD COLUMN " + context.getString(R.string.image_vector_version) + " INTEGER DEFAULT 0;");
                    break;
                case 13:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.custom_followup_date) + " TEXT DEFAULT '';");
                    break;
                case 14:
                    // The new account id column defaults to the clinic selected for the current
                    // user at upgrade time, so existing permission rows take that value.
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_permissions)
                            + " ADD COLUMN " + context.getString(R.string.account_id) + " INTEGER DEFAULT "
                            + ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context))
                            + ";");
                    break;
                case 15:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.amendment_tag) + " INTEGER DEFAULT 0;");
                    break;
                case 16:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.diagnosis_prescriptions) + " TEXT;");
                    break;
                case 17:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.mole_skin_condition) + " TEXT;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.mole_skin_condition_other) + " TEXT;");
                    break;
                case 18:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_mole)
                            + " ADD COLUMN " + context.getString(R.string.can_edit)
                            + " TEXT DEFAULT 'true';");
                    break;
                case 19:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_question)
                            + " ADD COLUMN " + context.getString(R.string.mole_id)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 20:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.lab_report_url) + " TEXT;");
                    break;
                case 21:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.creation_date) + " TEXT;");
                    break;
                case 22:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.consent_status) + " INTEGER DEFAULT 0;");
                    break;
                case 23:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.dermtech_status)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 24:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.account_id) + " INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis) + " ADD COLUMN " + context.getString(R.string.account_name) + " TEXT;");
                    break;
                case 25:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.dermtech_lab_report_seen_by_patient)
                            + " INTEGER DEFAULT 0;;");
                    break;
                case 26:
                    db.execSQL(AppointmentStore.getCreateAppointmentSql(context));
                    break;
                case 27:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.consented_datetime)
                            + " TEXT;");
                    break;
                case 28:
                    db.execSQL(AppointmentStore.getCreateDiagnosisTimeSlotSql(context));
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.time_slots)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 29:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_diagnosis)
                            + " ADD COLUMN " + context.getString(R.string.referred_clinic_id)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 30:
                    db.execSQL("ALTER TABLE " + context.getString(R.string.table_body_part_image)
                            + " ADD COLUMN " + context.getString(R.string.bodyPartGroup)
                            + " INTEGER DEFAULT 0;");
                    break;
                case 31:
                    db.execSQL(DiagnosisRepository.createAssayResultTableSql(context));
                    break;
                case 32:
                    db.execSQL(DiagnosisRepository.createRequisitionFormTableSql(context));
                    // Version 32's column additions are guarded, so if an ALTER fails the error is
                    // logged and the upgrade continues.
                    try {
                        db.execSQL("ALTER TABLE " + context.getString(R.string.table_assay_result) + " ADD COLUMN " + context.getString(R.string.rejection_reason_description) + " TEXT;");
                        db.execSQL("ALTER TABLE " + context.getString(R.string.table_assay_result) + " ADD COLUMN " + context.getString(R.string.can_test_be_reordered) + " INTEGER DEFAULT 0;");
                        db.execSQL("ALTER TABLE " + context.getString(R.string.table_assay_result) + " ADD COLUMN " + context.getString(R.string.first_valid_date_for_resample) + " TEXT;");
                    } catch (Exception ex) {
                        AppLogger.logException(context, ex, getClass(), "Exception " + ex.getMessage(), "", AppLogger.ActionType.none, "", "");
                    }
                    // falls through: versions 32 and 33 both add the reorder-appointment column
                case 33:
                    // Guarded like version 32, so the upgrade continues if this ALTER fails.
                    try {
                        db.execSQL("ALTER TABLE " + context.getString(R.string.table_requisition_form)
                                + " ADD COLUMN " + context.getString(R.string.has_reorder_appointment)
                                + " INTEGER DEFAULT 0;");
                    } catch (Exception ex) {
                        AppLogger.logException(context, ex, getClass(), "Exception " + ex.getMessage(), "", AppLogger.ActionType.none, "", "");
                    }
                    break;
                case 34:
                    // From version 34 on, addColumn gives the same log-and-continue behaviour.
                    addColumn(db, R.string.table_assay_result, R.string.rejection_reason_code, "TEXT");
                    break;
                case 35:
                    addColumn(db, R.string.table_mole, R.string.last_action_on, "TEXT");
                    break;
                case 36:
                    // Version 36 adds the same text column to the image, body-part image and
                    // gallery tables.
                    addColumn(db, R.string.table_image, R.string.image_thumb, "TEXT");
                    addColumn(db, R.string.table_body_part_image, R.string.image_thumb, "TEXT");
                    addColumn(db, R.string.table_gallery, R.string.image_thumb, "TEXT");
                    break;
                // Versions with no migration step end here and change nothing.
                default:
            }
        }
    }

    /**
     * -1 for SQL NULL or a read error, matching getFloatValue and getLongValue.
     */
    protected synchronized int getIntValue(Cursor cursor, int columnIndex) {
        int value = -1;
        try {
            if (!cursor.isNull(columnIndex)) {
                value = cursor.getInt(columnIndex);
            }
        } catch (Throwable ex) {
        }
        return value;
    }

    /**
     * Scans from the end and returns the index of the last element whose is_deleted flag is not
     * true, skipping entries that are not JSON objects. For example, [active, active, deleted]
     * gives 1; an empty array or one where every element is deleted gives -1.
     */
    protected int findLastActiveIndex(JSONArray jsonArray) {
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                if (!item.optBoolean(context.getString(R.string.is_deleted))) {
                    return i;
                }
            } catch (JSONException e) {
            }
        }
        return -1;
    }

    /**
     * Finds the newest change time for a patient across the five tables, starting from
     * DateFormatter.isoTimestamp(1) as the floor that any found value must reach.
     */
    public synchronized String getLastModified(Patient patient) {
        String lastModified = DateFormatter.isoTimestamp(1);
        String[] tableNames = {moleTable, checkupTable, imageTable, diagnosisTable, bodyPartImageTable};
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            // The loop bound 5 matches the length of tableNames, so adding a table means changing
            // both.
            for (int i = 0; i < 5; i++) {
                String tableName = tableNames[i];
                String timestampColumn = context.getString(R.string.last_modified);
                // The diagnosis table is compared on its date column instead of last_modified.
                if (tableName.equals(context.getString(R.string.table_diagnosis))) {
                    timestampColumn = context.getString(R.string.date);
                }
                String patientIdColumn = context.getString(R.string.patient_id);
                String selection = patientIdColumn + " = ? ";
                String[] selectionArgs = {String.valueOf(patient.getSsid())};
                String orderBy = timestampColumn + " DESC";
                Cursor cursor = database.query(tableName, new String[]{timestampColumn}, selection,
                                               selectionArgs, null, null, orderBy, String.valueOf(1));
                if (cursor.moveToFirst()) {
                    String timestamp = getStringOrEmpty(cursor, 0);
                    // Timestamps are compared as strings, which orders them correctly only when
                    // they all share one ISO format. A value equal to the current one simply
                    // replaces it.
                    if (lastModified.compareTo(timestamp) <= 0) {
                        lastModified = timestamp;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // A failure in any table is logged, and the newest value found before that failure is
            // still returned.
            AppLogger.logWarning(context, e, getClass(),
                                 "Exception at getLast_modified for patient in DatabaseHandler: " + e.getMessage(),
                                 patient.getSsid(), patient.getUuid(), AppLogger.ActionType.read,
                                 SyncedRecord.EntityType.PATIENT);
        }
        if (database != null) {
            database.close();
        }
        // Success is logged only when a value newer than the floor was found.
        if (lastModified.compareTo(DateFormatter.isoTimestamp(1)) > 0) {
            AppLogger.logSuccess(context, "last_modified for patient: " + lastModified,
                                 AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT,
                                 patient.getSsid(), patient.getUuid());
        }
        return lastModified;
    }

    /**
     * -1 for SQL NULL or an unreadable column.
     */
    protected synchronized long getLongValue(Cursor cursor, int columnIndex) {
        long value = -1;
        try {
            if (!cursor.isNull(columnIndex)) {
                value = cursor.getLong(columnIndex);
            }
        } catch (Throwable ex) {
        }
        return value;
    }
}
