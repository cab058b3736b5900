package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the sync database and provides methods for manipulating data in it.
 * This database stores information that failed to sync.
 */
public class SyncDatabaseHandler extends SQLiteOpenHelper {
    /**
	 * Instance of the Sync database
	 */
	private static SyncDatabaseHandler instance = null;

	protected Context appContext;
	/**
	 * Table name
	 */
	private static final String TABLE_NAME = "not_synced";
	/**
	 * Column names in sync database
	 */
	private static final String KEY_ID = "id",
			KEY_URL = "url",
			KEY_PARAM = "param",
			KEY_FILE = "filename",
			KEY_TYPE = "type",
			KEY_SERVER_ID = "ssid",
			KEY_IS_SYNCING = "is_syncing",
			KEY_INSURANCE_FRONT = "insurance_card_front",
			KEY_INSURANCE_BACK = "insurance_card_back",
			KEY_SECONDARY_FRONT = "secondary_card_front",
			KEY_SECONDARY_BACK = "secondary_card_back";

	/**
	 * Create database handler for Syncdatabase and create data table in it
	 * @param context of Sync database
	 */
	private SyncDatabaseHandler(Context context) {
		// Version 3 must match both onCreate, which builds the full schema for new installs, and
		// the onUpgrade cases. A new column needs both a bumped number here and a matching case.
		super(context, "syncManager", null, 3);
		// Only the application context is kept, so the singleton does not hold on to the activity
		// that first asked for it.
		appContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first callers share one helper. Later context arguments are
	 * ignored.
	 */
	public static synchronized SyncDatabaseHandler getInstance(Context context) {
		if (instance == null) {
			instance = new SyncDatabaseHandler(context);
		}
		return instance;
	}
	@Override
	public void onOpen(SQLiteDatabase db) {
		// This runs on every open, before the base class, so the database never uses write-ahead
		// logging whatever the device default is.
		db.disableWriteAheadLogging();
		super.onOpen(db);
	}

	/**
	 * Creates the database where records that failed to sync are put.
	 * @param dbRef the database
	 */
	@Override
	public void onCreate(SQLiteDatabase dbRef) {
		//Creates table containing information that needs to be synced. Stores the URL, Parameters (in form of JSON), file reference, type of sync (string alias) and a Server ID column.
		dbRef.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_URL + " TEXT," + KEY_PARAM + " TEXT," + KEY_FILE + " TEXT," + KEY_TYPE + " TEXT," + KEY_SERVER_ID + " INTEGER," + KEY_IS_SYNCING + " INTEGER DEFAULT 0," + KEY_INSURANCE_FRONT + " TEXT," + KEY_INSURANCE_BACK + " TEXT," + KEY_SECONDARY_FRONT + " TEXT," + KEY_SECONDARY_BACK + " TEXT)");
	}

	/**
	 * Updates the Sync Database. Version 2: Add KEY_IS_SYNCING. Version 3 adds insurance card paths.
	 * @param db the database to be updated
	 * @param oldVersion the version to update from
	 * @param newVersion version to update to
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps one version at a time, so a database at version 1 opened as version 3 runs case 2
		// and then case 3, in that order.
		while( oldVersion < newVersion) {
			oldVersion++;
			switch (oldVersion) {
				case 2:
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_IS_SYNCING + " INTEGER DEFAULT 0;");
					break;
				case 3:
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_INSURANCE_FRONT + " TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_INSURANCE_BACK + " TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SECONDARY_FRONT + " TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SECONDARY_BACK + " TEXT;");
					break;
			}
		}
	}

	/**
	 * Put the values in the "not_synced" table in SyncDB.
	 * @param values the values to add
	 */
	public void addToNotSynced(UploadRequest values) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues toDatabase = new ContentValues();
			// Field mapping shared with getItemsForUser: name is the URL, label the JSON
			// parameters, value the file path, id the server id.
			toDatabase.put(KEY_URL, values.getName());
			toDatabase.put(KEY_PARAM, values.getLabel());
			toDatabase.put(KEY_FILE, values.getValue());
			toDatabase.put(KEY_TYPE, values.getSource().name());
			toDatabase.put(KEY_SERVER_ID, values.getId());
			// When present, the array must be at least 2x2: row 0 holds the primary card front and
			// back, row 1 the secondary. A smaller array throws, and the insert is skipped and
			// only logged.
			String [][] insuranceCards = values.getRows();
			if(insuranceCards != null) {
				toDatabase.put(KEY_INSURANCE_FRONT, insuranceCards[0][0]);
				toDatabase.put(KEY_INSURANCE_BACK, insuranceCards[0][1]);
				toDatabase.put(KEY_SECONDARY_FRONT, insuranceCards[1][0]);
				toDatabase.put(KEY_SECONDARY_BACK, insuranceCards[1][1]);
			}
			db.insert(TABLE_NAME, null, toDatabase);
		} catch (Exception e) {
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		// Closed after the catch, so the handle is released whether or not the insert succeeded.
		if(db!=null){
			db.close();
		}
	}

	/**
	 * Check whether the data regarding a particular patient is not loaded to the server, that means it is there to be synced in the sync database for the given patient.
	 * @param parent activity where this is created
	 * @param patient The patient who's previous requests may not have been synced
	 * @return True if all their records are synced
	 */
	public boolean isPatientDataSynced(Context parent, Patient patient){
		// A negative id counts as not synced without querying the table.
		if((patient.getId()<0)){
			AppLogger.logResult(parent, "in checkPatientDataSynced, not synced patient", AppLogger.ActionType.sync, SyncedRecord.EntityType.PATIENT, patient.getId(), patient.getEmail(), "none", AppLogger.Severity.information);
			return false;
		}
		boolean result = false;
		SQLiteDatabase db = null;
		try{
			db = this.getReadableDatabase();
			// Matches the parameter JSON as text. For id 12 the pattern is *"patient_id":12[^0-9]*,
			// so it depends on the JSON having no space after the colon, and id 1 does not match 12.
			Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_TYPE, KEY_PARAM }, KEY_PARAM + " GLOB ?", new String[] {"*\"patient_id\":"+ patient.getId() + "[^0-9]*" }, null, null, null);
			if(cursor.moveToFirst()){
				do {
					AppLogger.logResult(parent, "checkPatientDataSynced, not synced item for patient: " + cursor.getString(0) +" "+ cursor.getString(1), AppLogger.ActionType.sync, SyncedRecord.EntityType.PATIENT, patient.getId(), patient.getEmail(), "none", AppLogger.Severity.information);
				} while (cursor.moveToNext());
			} else {
				// True only when no queued row matches. An exception leaves the result false.
				result = true;
			}
			cursor.close();
		}catch(Exception e){
			AppLogger.logWarning(parent,
					e, getClass(), "caught exception at checkPatientDataSynced in SyncDatabaseHandler. Exception is: " + e.getMessage(), patient.getId(), patient.getEmail(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);

		}
		if(db!=null){
			db.close();
		}
		return result;
	}

	/**
	 * Update the row data of a not_synced record
	 * @param row the row to update,
	 */
	public void updateNotSynced(UploadRequest row) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues toDatabase = new ContentValues();
			toDatabase.put(KEY_URL, row.getName());
			toDatabase.put(KEY_PARAM, row.getLabel());
			toDatabase.put(KEY_FILE, row.getValue());
			toDatabase.put(KEY_TYPE, row.getSource().name());
			toDatabase.put(KEY_SERVER_ID, row.getId());
			String [][] insuranceCards = row.getRows();
			if(insuranceCards != null) {
				toDatabase.put(KEY_INSURANCE_FRONT, insuranceCards[0][0]);
				toDatabase.put(KEY_INSURANCE_BACK, insuranceCards[0][1]);
				toDatabase.put(KEY_SECONDARY_FRONT, insuranceCards[1][0]);
				toDatabase.put(KEY_SECONDARY_BACK, insuranceCards[1][1]);
			}
			// The row id is carried in the timestamp field, as set by getItemsForUser. A record
			// not read from there has no matching id.
			db.update(TABLE_NAME, toDatabase, KEY_ID + " = ?", new String[] { String.valueOf(row.getTimestamp()) });
		} catch (Exception e) {
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		if(db!=null){
			db.close();
		}
	}

	/**
	 * For a given patient, return the path of a card if there is one
	 * @param parent the activity from where this is called
	 * @param patient the patient to get the path for
	 * @param cardColumn which card to look for
	 * @return the file location for the card
	 */
	public String getNotSyncedCardPath(Context parent, Patient patient, String cardColumn){
		SQLiteDatabase db = null;
		String path = null;
		try{
			db = this.getReadableDatabase();
			// cardColumn is placed directly into the SQL, so it must be one of the card column
			// names. When several rows match, the last one read wins. The id must not run on into
			// more digits, so id 1 does not match 12.
			Cursor cursor = db.query(TABLE_NAME, new String[] { cardColumn }, String.format("%s GLOB ? AND %s IS NOT NULL", KEY_PARAM, cardColumn), new String[] {String.format("*\"ssid\":%s[^0-9]*", patient.getId())}, null, null, null);
			if(cursor.moveToFirst()){
				do {
					path = cursor.getString(0);
					AppLogger.logInfo(parent, "getNotSyncedCardPath: " + path);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			AppLogger.logWarning(parent,
					e, getClass(), "caught exception at getNotSyncedCardPath in SyncDatabaseHandler. Exception is: " + e.getMessage(), patient.getId(), patient.getEmail(), AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
		}
		if(db!=null){
			db.close();
		}
		// Null when no row has that card or the query failed.
		return path;
	}

	/**
	 * Get a list of all the items waiting to be synced
	 * @param uId the userId to find items for
	 * @return a list of all items waiting to be synced
	 */
	public List<UploadRequest> getItemsForUser(int uId) {
		List<UploadRequest> records = new ArrayList<UploadRequest>();
		JSONObject json;
		SQLiteDatabase db = null;
		try{
			String uncheckedRecords = "SELECT  * FROM " + TABLE_NAME;
			db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(uncheckedRecords, null);
			if(cursor.moveToFirst()) {
				do {
					UploadRequest rec = new UploadRequest();
					// The table's primary key is stored in the timestamp field. updateNotSynced,
					// setSyncing and removeNotSynced match on it.
					rec.setTimestamp(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
					rec.setName(cursor.getString(cursor.getColumnIndex(KEY_URL)));
					rec.setLabel(cursor.getString(cursor.getColumnIndex(KEY_PARAM)));
					rec.setValue(cursor.getString(cursor.getColumnIndex(KEY_FILE)));
					// valueOf throws on an unknown type name. That exception ends the whole loop,
					// and only the records collected so far are returned.
					rec.setSource(SyncedRecord.EntityType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_TYPE))));
					rec.setId(cursor.getInt(cursor.getColumnIndex(KEY_SERVER_ID)));
					// Always a 2x2 array, even when all card columns are null. A later
					// updateNotSynced therefore writes all four columns back.
					String[][] insuranceCards = new String[2][2];
					insuranceCards[0][0] = cursor.getString(cursor.getColumnIndex(KEY_INSURANCE_FRONT));
					insuranceCards[0][1] = cursor.getString(cursor.getColumnIndex(KEY_INSURANCE_BACK));
					insuranceCards[1][0] = cursor.getString(cursor.getColumnIndex(KEY_SECONDARY_FRONT));
					insuranceCards[1][1] = cursor.getString(cursor.getColumnIndex(KEY_SECONDARY_BACK));
					rec.setRows(insuranceCards);

					json = new JSONObject(rec.getLabel());
					int userId;
					try {
						// Records without user_id get -1, so they are returned only when uId is
						// -1.
						userId = json.getInt("user_id"); //May not be set for some records
					} catch (JSONException e) {
						userId = -1;
					}

					if (userId == uId) {
						records.add(rec);
					} else if (uId != appContext.getResources().getInteger(R.integer.guest_key)){
						AppLogger.logInfo(appContext, "Not syncing for other users: " + rec.getLabel());
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e){
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		if(db!=null){
			db.close();
		}
		return records;
	}

	/**
	 * Finds all records that have local links or ids, and creates entries in the sync database so that they can be synced.
	 */
	public void queueUnsynced(){
	    //Tables referenced in the DatabaseHandler that need to be checked for not yet synced entries.
		String appTables[] = new String[]{
				appContext.getString(R.string.table_mole),
				appContext.getString(R.string.table_checkup),
				appContext.getString(R.string.table_image),
				appContext.getString(R.string.table_diagnosis),
				appContext.getString(R.string.table_selfexam),
				appContext.getString(R.string.table_body_part_image),
				appContext.getString(R.string.table_body_part_mole),
				appContext.getString(R.string.table_gallery)
		};
		// Each table opens and closes its own handles, so a failure in one table does not stop the
		// others.
		for (String tableName : appTables) {
			SQLiteDatabase db = null;
			SQLiteDatabase sDb = null;
			try {
				db = DatabaseHandler.getInstance(appContext).getReadableDatabase();
				// Only rows whose ssid is below -1 are queued. A value of -1 itself is excluded.
				Cursor cursor = db.query(tableName, null, appContext.getString(R.string.ssid) + " < -1", null, null, null, null);

				if (cursor.moveToFirst()) {
					do {
						UploadRequest row = new UploadRequest();
						JSONObject json = cursorToJson(cursor);
						// Rows with both specs and last_modified need an image file. Without one
						// the row is skipped, and continue still advances to the next row.
						if(json.has(appContext.getString(R.string.specs)) && json.has(appContext.getString(R.string.last_modified))) {
							row.setValue(findImagePath(json));
							if (row.getValue() == null) {
								AppLogger.logInfo(appContext, "Not synced, no image file: " + json.toString());
								continue;
							}
						}

						//Generally, the server_id column
						row.setId(json.optInt(appContext.getString(R.string.ssid)));
						if(json.has(appContext.getString(R.string.id))) {
							// The local id is dropped from the parameters before they are stored.
							json.remove(appContext.getString(R.string.id));
						}
						row.setLabel(json.toString());
						setUrlForTable(row, tableName);
						// The sync database handle is fetched for every row but closed only once
						// per table.
						sDb = instance.getReadableDatabase();
						//Check for any existing row for this item. If it exists, don't create a new duplicate.
						if (DatabaseUtils.queryNumEntries(sDb, TABLE_NAME,  appContext.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(row.getId())}) == 0) {
							// Stamping the session user here lets getItemsForUser return the
							// record to that user.
							json.accumulate(appContext.getString(R.string.user_id), SessionState.getUserId(appContext));
							row.setLabel(json.toString());
							AppLogger.logInfo(appContext, "Not synced, adding to DB: " + row.getLabel() + row.getValue() + row.getSource().name());
							addToNotSynced(row);
						} else {
							AppLogger.logInfo(appContext, "Not synced, already scheduled: " + row.getLabel() + row.getValue() + row.getSource().name());
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				AppLogger.logWarning(appContext,
						e, getClass(), "Exception in SyncDatabaseHandler: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
			}
			//Close the table reading database handle.
			if(db!=null){
				db.close();
			}
			//Close the sync database handle.
			if(sDb!=null){
				sDb.close();
			}
			// Checked after every table, so a sync can start before later tables have been queued.
			if(!FeatureFlags.isStarted()){
                FeatureFlags.sync();
			}
		}
	}

	/**
	 * Convert a record found in a database to a JSON one for further processing
	 * @param cursor a collection containing the row
	 * @return the row converted to JSON format
	 */
	private JSONObject cursorToJson(Cursor cursor) throws JSONException {
		JSONObject json = new JSONObject();

		for(int i = 0; i<cursor.getColumnCount(); i++){
			String key = cursor.getColumnName(i);
			// Integers are read as int and floats as float. Blob columns are left out of the JSON.
			switch(cursor.getType(i)){
				case Cursor.FIELD_TYPE_INTEGER:
					json.accumulate(key, cursor.getInt(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					json.accumulate(key, cursor.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					break;
				default:
					String value = cursor.getString(i);
					// The text "true" and "false" become JSON booleans. Any other string is kept
					// as it is.
					if(value != null && value.equals("true")){
						json.accumulate(key, Boolean.TRUE);
					} else if(value != null && value.equals("false")) {
						json.accumulate(key, Boolean.FALSE);
					} else {
						json.accumulate(key, value);
					}
			}
		}

		return json;
	}

	/**
	 * For a not yet synced SyncedRecord, fill in the record with needed information for proper syncing
	 * @param row the row to set for proper syncing
	 * @param tableName the table to look for this record in
	 */
    private void setUrlForTable(UploadRequest row, String tableName) {
		String url;

		if(tableName.equals(appContext.getString(R.string.table_mole))){
			url = appContext.getString(R.string.url_mole);
			row.setSource(SyncedRecord.EntityType.MOLE);
		}
		else if(tableName.equals(appContext.getString(R.string.table_checkup))){
			url = appContext.getString(R.string.url_checkup);
			row.setSource(SyncedRecord.EntityType.CHECKUP);
		}
		else if(tableName.equals(appContext.getString(R.string.table_image))){
			url = appContext.getString(R.string.url_image);
			row.setSource(SyncedRecord.EntityType.IMAGE);
		}
		else if(tableName.equals(appContext.getString(R.string.table_diagnosis))){
			url = appContext.getString(R.string.url_diagnosis);
			row.setSource(SyncedRecord.EntityType.DIAGNOSIS);
		}
		else if(tableName.equals(appContext.getString(R.string.table_selfexam))){
			url = appContext.getString(R.string.url_self_exam);
			row.setSource(SyncedRecord.EntityType.SELF_EXAM);
		}
		else if(tableName.equals(appContext.getString(R.string.table_body_part_image))){
			// Parameters containing the bodyPartGroup text use the v2 endpoint. All others use v1.
			if(row.getLabel().contains(appContext.getString(R.string.bodyPartGroup))) {
				url = appContext.getString(R.string.url_body_part_image_v2);
			}
			else {
				url = appContext.getString(R.string.url_body_part_image_v1);
			}
			row.setSource(SyncedRecord.EntityType.BODY_PART_IMAGE);
		}
		else if(tableName.equals(appContext.getString(R.string.table_body_part_mole))){
			url = appContext.getString(R.string.url_body_part_mole);
			row.setSource(SyncedRecord.EntityType.BODY_PART_MOLE);
		}
		else if(tableName.equals(appContext.getString(R.string.table_gallery))){
			url = appContext.getString(R.string.url_gallery);
			row.setSource(SyncedRecord.EntityType.GALLERY_IMAGE);
		} else {
			// An unknown table leaves the record's name and source unset.
			url = null;
        }

		if(url != null) {
			row.setName(WelleLorApplication.baseUrl + url);
		}
    }

	/**
	 * Remove an unsynced item from the queue
	 * @param row The row to remove
	 */
	public void removeNotSynced(UploadRequest row){
		SQLiteDatabase db = null;
		try{
			db = this.getWritableDatabase();
			// Deletes by the row id held in the timestamp field.
			db.delete(TABLE_NAME, KEY_ID + " = ?", new String[] { String.valueOf(row.getTimestamp()) });
		}catch(Exception e){
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		if(db!=null){
			db.close();
		}
	}

	/**
	 * Given the JSON data of a record, finds the file path associated with it in the app files directory.
	 * Returns null if no file found.
	 * @param json The data about the record we want to find the file path for
	 * @return the file path
	 */
	private String findImagePath(JSONObject json) throws JSONException {
		//Must find first the filename that we are looking for.
		JSONObject exif = new JSONObject(json.getString(appContext.getString(R.string.specs)));
		String timezonelessDate = exif.getString("DateTime");
		String createdPath = json.getString(appContext.getString(R.string.date) );
		// Example: a date of "ABCDEFG" and a DateTime ending in "xy" give the search key "ABCDxy".
		// Strings shorter than 3 or 2 characters throw here.
		String scopedTimezoneBit = timezonelessDate.substring(timezonelessDate.length() - 2); //Keep the last two chars
		String justStampChars = createdPath.substring(0, createdPath.length() - 3); //Drop the last three chars
		String justStampAndTimezone = justStampChars + scopedTimezoneBit;

		//Loop through the files and see if one exists with that filename - if name also contains thumbnail, skip it.
		for (String fName : appContext.getFilesDir().list()) {

			if (fName.contains(justStampAndTimezone) && !fName.contains(appContext.getString(R.string.thumbnail))) {
				return appContext.getFilesDir().getAbsolutePath() + "/" + fName;
			}
		}
		return null;
	}

	/**
	 * Update the file of a queued record with the same url, server id and type that is not syncing yet,
	 * or queue the record if there is no such one.
	 * @param row the record to queue
	 * @param serverId the server id of the queued record to look for
	 */
	public void queueOrUpdateFile(UploadRequest row, int serverId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues toDatabase = new ContentValues();
			toDatabase.put(KEY_FILE, row.getValue());
			// Only rows with is_syncing = 0 are updated, so a row already uploading keeps its file
			// and a new row is queued instead. The match uses serverId, while a new row stores
			// row.getId().
			if (db.update(TABLE_NAME, toDatabase, KEY_URL + " = ? AND " + KEY_SERVER_ID + " = ? AND " + KEY_TYPE + " = ? AND " + KEY_IS_SYNCING + " = 0",
					new String[] { row.getName(), String.valueOf(serverId), row.getSource().name() }) <= 0) {
				// toDatabase already holds the file from the update attempt, so the inserted row
				// gets it too.
				toDatabase.put(KEY_URL, row.getName());
				toDatabase.put(KEY_PARAM, row.getLabel());
				toDatabase.put(KEY_TYPE, row.getSource().name());
				toDatabase.put(KEY_SERVER_ID, row.getId());
				String [][] insuranceCards = row.getRows();
				if(insuranceCards != null) {
					toDatabase.put(KEY_INSURANCE_FRONT, insuranceCards[0][0]);
					toDatabase.put(KEY_INSURANCE_BACK, insuranceCards[0][1]);
					toDatabase.put(KEY_SECONDARY_FRONT, insuranceCards[1][0]);
					toDatabase.put(KEY_SECONDARY_BACK, insuranceCards[1][1]);
				}
				db.insert(TABLE_NAME, null, toDatabase);
			}
			// Clears the started flag after every queue or update, including when only the file
			// was replaced.
			FeatureFlags.setStarted(false);
		} catch (Exception e) {
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		if(db!=null){
			db.close();
		}
	}


	/**
	 * Updates the in progress syncing column for a given not_synced record
	 * @param row The row to update
	 * @param syncing 0 or 1: whether syncing is in progress or not
	 */
	public void setSyncing(UploadRequest row, int syncing) {
		SQLiteDatabase db = null;
		try{
			db = this.getWritableDatabase();
			ContentValues toDatabase = new ContentValues();
			// queueOrUpdateFile treats only 0 as not yet syncing.
			toDatabase.put(KEY_IS_SYNCING, syncing);
			db.update(TABLE_NAME, toDatabase, KEY_ID + " = ?", new String[] { String.valueOf(row.getTimestamp()) });
		}catch(Exception e){
			AppLogger.logWarning(appContext,
					e, getClass(), "caught exception in SyncDatabaseHandler. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
        if(db!=null)
        {
            db.close();
        }
	}

	/**
	 * Add the account id to the parameters of the items waiting to be synced for a user
	 * @param parent MainActivity
	 * @param patientId Id of the user whose items are updated
	 * @param accountId Id of the active account
	 */
	public void assignAccountId(Context parent, int patientId, int accountId){
		// patientId is matched against each record's user_id. Each record is written back by its
		// row id, and a record with unreadable JSON is skipped.
		for(UploadRequest record:getItemsForUser(patientId)){
			try {
				String label = record.getLabel();
				JSONObject json = new JSONObject(label);
				json.put(parent.getString(R.string.account_id), accountId);
				record.setLabel(json.toString());
				updateNotSynced(record);
			} catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Check whether the supplied ID can be valid.
	 * It will be invalid if the id is not greater than zero.
	 * @param id the id to test
	 * @return whether the id is valid
	 */
	public boolean isValidId(int id){
		// Zero and negative ids are invalid.
		return id > 0;
	}
}
