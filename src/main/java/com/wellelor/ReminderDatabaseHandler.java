/*
 * Stores reminders in one SQLite table whose name and column names all come from string resources,
 * and keeps the ReminderScheduler and platform alarms in step with the rows. Reads go through
 * getReminderList or getReminder, which map each row to a Reminder by column position using the
 * null-tolerant getInt, getLong, getString and getBoolean helpers; the finder methods only build a
 * selection and its arguments. Write methods open the database, change rows, usually schedule or
 * cancel alarms, and close it again. Database methods are synchronized on the handler and log
 * exceptions instead of throwing, so failures surface as empty lists, null or unchanged rows.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Used for every table and column name lookup, so each query resolves names from resources
     * when it runs, and for the alarm and logging calls.
     */
    private Context context;

    public ReminderDatabaseHandler(Context context) {
        // The database name comes from a resource and the schema version is fixed at 1, so
        // onUpgrade runs only once this number is raised above the stored version.
        super(context, context.getString(R.string.database_reminder), null, 1);
        this.context = context;
    }

        @Override
        public void onCreate(SQLiteDatabase db) {
                // Column order here fixes the positions 0 to 9 that the readers use: id, user,
                // mole, active flag, type, frequency, fire date, start date, event identifier,
                // reminder identifier. Reordering or inserting a column shifts every positional
                // read and write mapping below.
                String CREATE_REMINDER_TABLE = "CREATE TABLE " + context.getString(R.string.table_reminder) + "("
                                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + context.getString(R.string.user_id) + " INTEGER,"
                                + context.getString(R.string.mole_id) + " INTEGER,"
                                + context.getString(R.string.isActive) + " TEXT,"
                                + context.getString(R.string.reminderType) + " INTEGER,"
                                + context.getString(R.string.reminderFrequency) + " INTEGER,"
                                + context.getString(R.string.fireDate) + " TEXT,"
                                + context.getString(R.string.startDate) + " TEXT,"
                                + context.getString(R.string.eventIdentifier) + " INTEGER,"
                                + context.getString(R.string.reminderIdentifier) + " INTEGER" + ")";
                db.execSQL(CREATE_REMINDER_TABLE);
        }

	/**
	 * Empty because the version stays at 1; raising the version without migration code here leaves
	 * the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Turns off write-ahead logging on every open, before the base class finishes opening, so
        // the database stays in rollback-journal mode.
        db.disableWriteAheadLogging();
        super.onOpen(db);
    }

	/**
	 * Queries all columns ordered by fire date descending (text order, since the column is TEXT)
	 * and builds one Reminder per row; a null selection returns every row. On an exception the
	 * rows read so far stay in the list, the error is logged and that list is returned, and the
	 * database is closed in both cases.
	 */
	public synchronized List<Reminder> getReminderList(String selection, String[] selectionArgs) {
		SQLiteDatabase db = null;
		List<Reminder> remindersList = new ArrayList<>();
		try {
			db = this.getReadableDatabase();
			Cursor cursor;
			// Passing null for columns returns all table columns in creation order, which the
			// positional reads below depend on.
			cursor = db.query(context.getString(R.string.table_reminder), null, selection, selectionArgs, null, null,
					context.getString(R.string.fireDate) + " DESC", null);
			if (cursor.moveToFirst()) {
				do {
					Reminder reminder = new Reminder();
					// Reminder fields differ from the column names: the active flag becomes sent,
					// frequency becomes interval type, start date becomes message, event
					// identifier becomes fire time and reminder identifier becomes last updated.
					// The write methods use the same mapping in reverse.
					reminder.setReminderId(getInt(cursor,0));
					reminder.setPatientId(getInt(cursor,1));
					reminder.setWoundId(getInt(cursor,2));
					reminder.setSent(getBoolean(cursor,3));
					reminder.setReminderType(getInt(cursor,4));
					reminder.setIntervalType(getInt(cursor,5));
					reminder.setFireDate(getString(cursor,6));
					reminder.setMessage(getString(cursor,7));
					reminder.setFireTime(getLong(cursor,8));
					reminder.setLastUpdated(getLong(cursor,9));
					remindersList.add(reminder);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			AppLogger.logWarning(context, e, getClass(),
			"caught exception at getReminderList in ReminderDatabaseHandler using selection " + selection + ". Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
		}
		if (db != null)
			db.close();
		return remindersList;
	}

    /**
     * Only the texts "true" or "1" count as true; a null column, any other text or a read error
     * gives false. Writers in this class store String.valueOf(boolean), so stored values are
     * "true" or "false".
     */
    private boolean getBoolean(Cursor cursor, int position) {
        String value = "";
        try {
            if (!cursor.isNull(position))
                value = cursor.getString(position);
        } catch (Throwable ignore) {

        }
        return value.equals(String.valueOf(true)) || value.equals(String.valueOf(1));
    }

    /**
     * Returns -1 for a null column or a failed read, so callers see -1 rather than 0 for a missing
     * id, user or mole.
     */
    private int getInt(Cursor cursor, int position) {
        int value = -1;
        try {
            if (!cursor.isNull(position))
                value = cursor.getInt(position);
        } catch (Throwable ignore) {

        }
        return value;
    }

    /**
     * Same -1 fallback as getInt, used for the two identifier columns that hold fire time and last
     * updated.
     */
    private long getLong(Cursor cursor, int position) {
        long value = -1;
        try {
            if (!cursor.isNull(position))
                value = cursor.getLong(position);
        } catch (Throwable ignore) {

        }
        return value;
    }

    /**
     * Returns an empty string for a null or unreadable column so the setters never receive null.
     */
    private String getString(Cursor cursor, int position) {
        String value = "";
        try {
            if (!cursor.isNull(position))
                value = cursor.getString(position);
        } catch (Throwable ignore) {

        }
        return value;
    }

    /**
     * Like getReminderList but unordered and limited to 1 row, so when several rows match, SQLite
     * decides which one is returned. Returns null when nothing matches or the query fails.
     */
    public synchronized Reminder getReminder(String selection, String[] selectionArgs) {
        SQLiteDatabase db = null;
        Reminder reminder = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor;
            cursor = db.query(context.getString(R.string.table_reminder), null, selection, selectionArgs, null, null, null, String.valueOf(1));
            if (cursor.moveToFirst()) {
                reminder = new Reminder();
                reminder.setReminderId(getInt(cursor, 0));
                reminder.setPatientId(getInt(cursor, 1));
                reminder.setWoundId(getInt(cursor, 2));
                reminder.setSent(getBoolean(cursor, 3));
                reminder.setReminderType(getInt(cursor, 4));
                reminder.setIntervalType(getInt(cursor, 5));
                reminder.setFireDate(getString(cursor, 6));
                reminder.setMessage(getString(cursor, 7));
                reminder.setFireTime(getLong(cursor, 8));
                reminder.setLastUpdated(getLong(cursor, 9));
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at getReminder using selection " + selection + ", in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
        return reminder;
    }

    /**
     * Matches active rows whose fire date, compared as text, is at most fromDate and at least
     * toDate, so fromDate acts as the upper bound and toDate as the lower bound.
     */
    public List<Reminder> getRemindersInRange(String fromDate, String toDate){
        String selection = context.getString(R.string.isActive) + " = ? AND " + context.getString(R.string.fireDate) + " <= ? AND "
                + context.getString(R.string.fireDate) + " >= ?";
        // The active flag is matched against the text "true", the form addReminder, editReminder
        // and updateFireDates write.
        String[] selectionArgs = {String.valueOf(true), fromDate, toDate};
        return getReminderList(selection, selectionArgs);
    }

    public List<Reminder> getAllReminders() {
        return getReminderList(null, null);
    }

    public List<Reminder> getUpcomingReminders() {
        String selection = context.getString(R.string.isActive) + " = ? and " + context.getString(R.string.fireDate) + ">= ?";
        // Selects active rows whose fire date is at or after the text returned by
        // DateFormatter.isoTimestamp(0).
        String[] selectionArgs = {String.valueOf(true), DateFormatter.isoTimestamp(0)};
        return getReminderList(selection, selectionArgs);
    }

    /**
     * A UserProfile owner maps to a type 0 reminder matched by user id; any other owner maps to a
     * type 1 reminder matched by mole id, both keyed by owner.getSsid(). Only one match is
     * returned, or null.
     */
    public Reminder getReminderForOwner(SyncedRecord owner) {
        if (owner instanceof UserProfile) {
            final String selection = context.getString(R.string.user_id) + " = ? AND " + context.getString(R.string.reminderType) + " = ?";
            String[] selectionArgs = {String.valueOf(owner.getSsid()), String.valueOf(0)};
            return getReminder(selection, selectionArgs);
        } else {
            final String selection = context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.reminderType) + " = ?";
            String[] selectionArgs = {String.valueOf(owner.getSsid()), String.valueOf(1)};
            return getReminder(selection, selectionArgs);
        }
    }

    public Reminder getReminderById(long id) {
        String selection = context.getString(R.string.id) + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        return getReminder(selection, selectionArgs);
    }

    /**
     * Sets the event identifier column of every row to -1, since no selection is given; that
     * column is read back into Reminder.fireTime.
     */
    public synchronized void clearEventIdentifiers() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.eventIdentifier), -1);
            db.update(context.getString(R.string.table_reminder), values, null, null);

        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at setEventIdentifiers in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * For each active row, rebuilds the Reminder, overrides its frequency with alarmInterval when
     * that is 0 or more, recomputes the fire date from reminderHour, schedules the alarm with
     * reminderMinute and reminderHour, then writes the whole row back by id. Inactive rows are
     * left untouched.
     */
    public synchronized void updateFireDates(int alarmInterval, int reminderHour, int reminderMinute) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String selection = context.getString(R.string.isActive) + " = ?";
            String[] selectionArgs = {String.valueOf(true)};
            Cursor cursor = db.query(context.getString(R.string.table_reminder), null, selection, selectionArgs, null, null, null, null);
            // The inner try closes the cursor even when scheduling or an update throws mid-loop;
            // the outer catch then logs, and rows not yet reached keep their old values.
            try {
            if (cursor.moveToFirst()) {
                do {
                    Reminder reminder = new Reminder();
                    reminder.setReminderId(getInt(cursor, 0));
                    reminder.setPatientId(getInt(cursor, 1));
                    reminder.setWoundId(getInt(cursor, 2));
                    reminder.setSent(getBoolean(cursor, 3));
                    reminder.setReminderType(getInt(cursor, 4));
                    reminder.setIntervalType(getInt(cursor, 5));
                    if (alarmInterval >= 0)
                        reminder.setIntervalType(alarmInterval);
                    reminder.setFireDate(getString(cursor, 6));
                    reminder.setMessage(getString(cursor, 7));
                    reminder.setFireTime(getLong(cursor, 8));
                    reminder.setLastUpdated(getLong(cursor, 9));

                    // Uses the possibly overridden interval set above, so the override has to come
                    // before this call.
                    String fireDate = Reminder.computeNextFireDate(context, reminder, reminderHour);
                    reminder.setFireDate(fireDate);

                    ContentValues values = new ContentValues();
                    values.put(context.getString(R.string.id), reminder.getReminderId());
                    values.put(context.getString(R.string.user_id), reminder.getPatientId());
                    values.put(context.getString(R.string.mole_id), reminder.getWoundId());
                    values.put(context.getString(R.string.isActive), String.valueOf(reminder.isSent()));
                    values.put(context.getString(R.string.reminderType), reminder.getReminderType());
                    values.put(context.getString(R.string.reminderFrequency), reminder.getIntervalType());
                    values.put(context.getString(R.string.fireDate), reminder.getFireDate());
                    values.put(context.getString(R.string.startDate), reminder.getMessage());
                    values.put(context.getString(R.string.eventIdentifier), reminder.getFireTime());
                    values.put(context.getString(R.string.reminderIdentifier), reminder.getLastUpdated());
                    // Scheduling uses the in-memory reminder carrying the new fire date; the row
                    // for the same id is updated right after.
                    Reminder.scheduleReminder(context, reminder, reminderMinute, reminderHour);
                    db.update(context.getString(R.string.table_reminder), values, context.getString(R.string.id) + " = ?",
                            new String[]{String.valueOf(reminder.getReminderId())});
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
            "caught exception at updateFireDates in ReminderDatabasehandler. "
            + "frequency :" + alarmInterval + ", preferredDay: " + reminderHour + ", method: " + reminderMinute
            + ". Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * Adds a reminder unless it would duplicate one: any existing type 0 row, whatever its user,
     * blocks a new type 0 reminder, and a type 1 row with the same mole id blocks a new type 1
     * reminder; other types always go through. When blocked, no row is written, but an active
     * reminder is still scheduled and an inactive one is cancelled.
     */
    public synchronized void addNewReminder(Reminder reminder) {
        SQLiteDatabase db = null;
        try {
            // Only counting happens on this handle; addReminder opens its own writable handle, and
            // because synchronized locks are reentrant, that nested call proceeds on the same
            // thread.
            db = this.getReadableDatabase();

            boolean wouldDuplicate;

            // A type 0 reminder already exists?
            if (reminder.getReminderType() == 0) {
                String selection = context.getString(R.string.reminderType) + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(0)};
                long reminderCount = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_reminder), selection, selectionArgs);
                wouldDuplicate = reminderCount > 0;
            } else if (reminder.getReminderType() == 1) {
                // A type 1 reminder already exists for the same mole?
                String selection = context.getString(R.string.reminderType) + " = ? AND " + context.getString(R.string.mole_id) + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(reminder.getWoundId())};
                long reminderCount = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_reminder), selection, selectionArgs);
                wouldDuplicate = reminderCount > 0;
            } else {
                // Other types are never treated as duplicates
                wouldDuplicate = false;
            }
            if (wouldDuplicate) {
                if (reminder.isSent()) {
                    Reminder.scheduleReminder(context, reminder, -1, -1);
                } else {
                    ReminderScheduler scheduler = new ReminderScheduler(context);
                    scheduler.updateReminder(reminder);
                    ReminderNotification.cancelAlarm(context, reminder);
                }
            } else {
                addReminder(reminder);
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at addNewReminder in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * With an id of 0 or more, the row with that id is overwritten and nothing is inserted, so
     * that row must already exist for anything to change; with a negative id, a new row is
     * inserted and SQLite assigns the id.
     */
    public synchronized void addReminder(Reminder reminder) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            // Allow update to specify id; default to auto-increment
            if (reminder.getReminderId() >= 0)
                values.put(context.getString(R.string.id), reminder.getReminderId());
            values.put(context.getString(R.string.user_id), reminder.getPatientId());
            values.put(context.getString(R.string.mole_id), reminder.getWoundId());
            values.put(context.getString(R.string.isActive), String.valueOf(reminder.isSent()));
            values.put(context.getString(R.string.reminderType), reminder.getReminderType());
            values.put(context.getString(R.string.reminderFrequency), reminder.getIntervalType());
            values.put(context.getString(R.string.fireDate), reminder.getFireDate());
            values.put(context.getString(R.string.startDate), reminder.getMessage());
            values.put(context.getString(R.string.eventIdentifier), reminder.getFireTime());
            values.put(context.getString(R.string.reminderIdentifier), reminder.getLastUpdated());

            // This runs before the write: an active reminder is scheduled with -1 for minute and
            // hour, and an inactive one is updated in the scheduler and its alarm cancelled.
            if (reminder.isSent()) {
                Reminder.scheduleReminder(context, reminder, -1, -1);
            } else {
                ReminderScheduler scheduler = new ReminderScheduler(context);
                scheduler.updateReminder(reminder);
                ReminderNotification.cancelAlarm(context, reminder);
            }

            if (reminder.getReminderId() >= 0) {
                db.update(context.getString(R.string.table_reminder), values, context.getString(R.string.id) + " = ?",
                        new String[]{String.valueOf(reminder.getReminderId())});
            } else {
                // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                long reminderID = db.insert(context.getString(R.string.table_reminder), null, values);

                // Replace a stored id of -1 with the inserted row id
                ContentValues newValues = new ContentValues();
                // For example, if insert returns 42, any row whose id is -1 is given id 42; the
                // new row already carries its assigned id because none was supplied.
                newValues.put(context.getString(R.string.id), String.valueOf(reminderID));
                db.update(context.getString(R.string.table_reminder), newValues, context.getString(R.string.id) + " = ?",
                        new String[]{String.valueOf(-1)});
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at addReminder in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * Overwrites every column of the row matching the reminder's id, including the id itself, and
     * touches no alarms; if no row has that id, nothing changes.
     */
    public synchronized void editReminder(final Reminder reminder) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.id), reminder.getReminderId());
            values.put(context.getString(R.string.user_id), reminder.getPatientId());
            values.put(context.getString(R.string.mole_id), reminder.getWoundId());
            values.put(context.getString(R.string.isActive), String.valueOf(reminder.isSent()));
            values.put(context.getString(R.string.reminderType), reminder.getReminderType());
            values.put(context.getString(R.string.reminderFrequency), reminder.getIntervalType());
            values.put(context.getString(R.string.fireDate), reminder.getFireDate());
            values.put(context.getString(R.string.startDate), reminder.getMessage());
            values.put(context.getString(R.string.eventIdentifier), reminder.getFireTime());
            values.put(context.getString(R.string.reminderIdentifier), reminder.getLastUpdated());

            db.update(context.getString(R.string.table_reminder), values,
                    context.getString(R.string.id) + " = ?", new String[]{String.valueOf(reminder.getReminderId())});
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at editReminder in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * Only an active reminder has its scheduler entry and alarm cancelled before the delete; an
     * inactive one is simply deleted by id.
     */
    public synchronized void removeReminder(final Reminder reminder) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (reminder.isSent()) {
                ReminderScheduler scheduler = new ReminderScheduler(context);
                scheduler.updateReminder(reminder);
                ReminderNotification.cancelAlarm(context, reminder);
            }
            db.delete(context.getString(R.string.table_reminder), context.getString(R.string.id) + " = ?",
                    new String[]{String.valueOf(reminder.getReminderId())});
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
			"caught exception at removeReminder in ReminderDatabaseHandler. Exception is: "
            + e.getMessage(), -1, "", AppLogger.ActionType.delete, SyncedRecord.EntityType.OTHER);
        }
        if (db != null)
            db.close();
    }

    /**
     * Static so it works without a handler instance: clears the scheduler, cancels all
     * notifications, deletes the database file and the notification preference, then re-enables
     * reminders. The next open creates a fresh empty table through onCreate.
     */
    public static void deleteAllReminders(final Context context) {
        ReminderScheduler scheduler = new ReminderScheduler(context);
        scheduler.clearReminders();
        ReminderNotification.cancelAll(context);
        context.deleteDatabase(context.getString(R.string.database_reminder));
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.key_preference_notification)).apply();
        Reminder.setRemindersEnabled(true);
    }
}
