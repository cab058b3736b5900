/*
 * Stores the signed-in patient's appointments in a local SQLite table keyed by time slot id and
 * diagnosis id, plus a link table that pairs time slots with diagnosis ids. One shared instance
 * comes from getInstance. Its public operations open a database handle, run their statements, log
 * any exception as a warning and close the handle; helpers that take a db parameter reuse the
 * caller's handle. Reads build each Appointment from a cursor by column position, attach its
 * linked diagnosis ids, drop rows that fail the reminder eligibility check and sort the result.
 * Writes update rows matched by time slot id or by a positive calendar event id, insert when
 * nothing matched, then refresh the diagnosis links.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Every public operation is synchronized on the shared instance, so reads and writes from
 * different threads run one at a time.
 */
public class AppointmentStore extends DatabaseHandler
{
	/**
	 * Created lazily on the first getInstance call and then reused for the life of the process.
	 */
	private static AppointmentStore instance = null;
	private AppointmentStore(Context context)
	{
		super(context);
	}

	/**
	 * readAppointment reads columns by index 0 to 9 from queries with a null projection, so the
	 * column order here must not change; the primary key allows one row per time slot and
	 * diagnosis pair.
	 */
	public static String getCreateAppointmentSql(Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_appointment) + "(" +
				context.getString(R.string.time_slot_id) + " INTEGER," +
				context.getString(R.string.starts_at) + " TEXT," +
				context.getString(R.string.ends_at) + " TEXT," +
				context.getString(R.string.doctor) + " TEXT," +
				context.getString(R.string.meeting_join_url) + " TEXT," +
				context.getString(R.string.diagnosis_id) + " INTEGER," +
				context.getString(R.string.calendar_event_id) + " LONG," +
				context.getString(R.string.patient_id) + " INTEGER," +
				context.getString(R.string.status) + " INTEGER," +
				context.getString(R.string.cancelled_by_id) + " INTEGER, " +
				"PRIMARY KEY (" + context.getString(R.string.time_slot_id) + ", " + context.getString(R.string.diagnosis_id) + "))";
	}

	/**
	 * The composite key forbids duplicate time slot and diagnosis pairs; saveDiagnosisTimeSlots
	 * also counts existing pairs before inserting.
	 */
	public static String getCreateDiagnosisTimeSlotSql(Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_diagnosis_time_slot) + "(" +
				context.getString(R.string.time_slot_id) + " INTEGER," +
				context.getString(R.string.diagnosis_id) + " INTEGER, " +
				"PRIMARY KEY (" + context.getString(R.string.time_slot_id) + ", " + context.getString(R.string.diagnosis_id) + "))";
	}

	/**
	 * Synchronized so two first calls cannot create two instances; only the context of the first
	 * call is passed to the constructor, and later contexts are ignored.
	 */
	public static synchronized AppointmentStore getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppointmentStore(context);
		}
		return instance;
	}

	/**
	 * Orders by cancelled-by id descending, then effective status descending, then start date via
	 * compareIsoDates; for example, cancelled-by ids 5 and -1 give -compare(5, -1) = -1, so the
	 * appointment with 5 sorts first.
	 */
	private static int compareAppointments(Appointment a1, Appointment a2)
	{
		int result = 0;

		result = -Integer.compare(a1.getCancelledById(), a2.getCancelledById());
		if (result != 0) return result;

		// For appointments with the same cancellation IDs, compare statuses
		result = -Integer.compare(a1.getEffectiveStatus(), a2.getEffectiveStatus());
		if (result != 0) return result;

		// For appointments with the same ID and status, compare start dates
		return DateFormatter.compareIsoDates(a1.getStartsAt(), a2.getStartsAt());
	}

	/**
	 * Supplies the two arguments for buildIdSelection; for a null appointment both are "0", and
	 * since the calendar branch needs a stored id above 0, only a row with time slot id 0 can
	 * match.
	 */
	private String[] buildIdArgs(Appointment appt)
	{
		if (appt == null) return new String[] { "0", "0" };

		return new String[] {
				String.valueOf(appt.getId()),
				String.valueOf(appt.getCalendarEventId())
		};
	}
	/**
	 * Maps one cursor row by position in table order; the doctor is rebuilt from the stored name
	 * alone, the diagnosis is looked up by the id in column 5, and the result is null when
	 * isEligibleForReminder rejects it, so every caller must handle null.
	 */
	private Appointment readAppointment(Cursor c, boolean filterDisplay)
	{
		Appointment appt = new Appointment();
		appt.setId(getIntValue(c, 0));
		appt.setStartsAt(getStringOrEmpty(c, 1));
		appt.setEndsAt(getStringOrEmpty(c, 2));

		Doctor doctor = new Doctor();
		doctor.setFirstName(getStringOrEmpty(c, 3));
		doctor.setSpecialty("");
		appt.setDoctor(doctor);

		appt.setMeetingJoinUrl(getStringOrEmpty(c, 4));
		int mole_id = getIntValue(c, 5);
		appt.setDiagnosis(DiagnosisRepository.getInstance(context).getDiagnosisById(mole_id));

		appt.setCalendarEventId(getLongValue(c, 6));
		// Column 7 is read but not used; the query already restricts rows to one patient.
		getIntValue(c, 7); // Ignore the patient ID
		appt.setStatus(getIntValue(c, 8));
		appt.setCancelledById(getIntValue(c, 9));

		if (!appt.isEligibleForReminder(context, filterDisplay)) return null;

		return appt;
	}
	/**
	 * Matches a row by time slot id, or by calendar event id when the stored one is positive; for
	 * id 12 with calendar id 0, only rows whose time slot id is 12 match, because the second
	 * branch needs a stored value above 0.
	 */
	private String buildIdSelection()
	{
		return context.getString(R.string.time_slot_id) + " = ?  OR (" +
				context.getString(R.string.calendar_event_id) + " > 0 AND " +
				context.getString(R.string.calendar_event_id) + " = ?)";
	}

	/**
	 * Updates every row matching the appointment's time slot or calendar event, or inserts a new
	 * row when none matched, then writes its diagnosis links; the values are built before the try,
	 * so a null appointment or diagnosis throws to the caller instead of being logged.
	 */
	synchronized void saveAppointment(Appointment appt)
	{
		ContentValues values = new ContentValues();
		values.put(context.getString(R.string.time_slot_id), appt.getId());
		values.put(context.getString(R.string.starts_at), appt.getStartsAt());
		values.put(context.getString(R.string.ends_at), appt.getEndsAt());
		values.put(context.getString(R.string.doctor), appt.getDoctorName());
		values.put(context.getString(R.string.meeting_join_url), appt.getMeetingJoinUrl());
		values.put(context.getString(R.string.diagnosis_id), appt.getDiagnosis().getSsid());
		// Left out when not positive, so an update keeps any calendar event id already stored
		// rather than overwriting it with zero.
		if (appt.getCalendarEventId() > 0)
		{
			values.put(context.getString(R.string.calendar_event_id), appt.getCalendarEventId());
		}
		// The patient id always comes from the current session, not from the appointment.
		values.put(context.getString(R.string.patient_id), SessionState.getUserId(context));
		values.put(context.getString(R.string.status), appt.getEffectiveStatus());
		values.put(context.getString(R.string.cancelled_by_id), appt.getCancelledById());

		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			int count = db.update(context.getString(R.string.table_appointment), values,
				buildIdSelection(),
				buildIdArgs(appt));

			// Zero rows updated means nothing matched either id; a failed insert returns -1 and is
			// not reported.
			if (count <= 0)
			{
				// This would be a fresh appointment
				db.insert(context.getString(R.string.table_appointment), null, values);
			}

			// Uses the same open handle so the links are written before it is closed below.
			saveDiagnosisTimeSlots(db, appt);
		}
		catch (Exception e)
		{
			AppLogger.logWarning(context, e, this.getClass(), "Exception while adding an appointment " + e.getMessage(), appt.getId(), "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
		}
		// Reached after success or a logged failure, because every Exception is caught above.
		if(db != null)
		{
			db.close();
		}
	}

	/**
	 * The query is limited to one row, so the loop body runs at most once; the result is null when
	 * no row exists, when the row fails the display eligibility check, or when the query throws.
	 */
	synchronized Appointment findAppointment(int scheduleId, int patientId)
	{
		Appointment appt = null;
		SQLiteDatabase db = null;

		try
		{
			db = this.getReadableDatabase();
			Cursor c = db.query(context.getString(R.string.table_appointment), null,
					context.getString(R.string.time_slot_id) + " = ?" + " AND " +
							context.getString(R.string.patient_id) + " = ?",
					new String[] {String.valueOf(scheduleId), String.valueOf(patientId)}, null, null, null,
					String.valueOf(1));

			if (c.moveToFirst())
			{
				do {
					appt = readAppointment(c, true);

					loadDiagnosisIds(db, appt);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Exception e)
		{
			AppLogger.logWarning(context, e, this.getClass(), "Caught exception while getting appointment list: " + e.getMessage(), patientId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}

		if(db != null)
		{
			db.close();
		}

		return appt;
	}

	/**
	 * Prefers the stored copy for the current session user and falls back to the given object when
	 * no eligible row is stored.
	 */
	synchronized Appointment resolveAppointment(Appointment appt)
	{
		if (appt == null) return null;

		Appointment storedAppt = this.findAppointment(appt.getId(), SessionState.getUserId(context));

		if (storedAppt != null) return storedAppt;

		// Not stored yet, so return the given appointment
		return appt;
	}

	/**
	 * Display variant: passes filterDisplay true, so rows that isEligibleForReminder rejects in
	 * display mode are left out.
	 */
	synchronized ArrayList<Appointment> getPatientAppointments(int patient_id)
	{
		return loadPatientAppointments(patient_id, true);
	}

	/**
	 * Reads every row of the patient, skips the nulls readAppointment returns and sorts with
	 * compareAppointments after the handle is closed; if a read throws, the rows collected so far
	 * are still sorted and returned.
	 */
	synchronized ArrayList<Appointment> loadPatientAppointments(int patient_id, boolean filterDisplay)
	{
		ArrayList<Appointment> list = new ArrayList<Appointment>();
		SQLiteDatabase db = null;
		try
		{
			db = this.getReadableDatabase();
			Cursor c = db.query(context.getString(R.string.table_appointment), null,
					context.getString(R.string.patient_id) + " = ?",
					new String[] {String.valueOf(patient_id)}, null, null, null, null);

			if (c.moveToFirst())
			{
				do {
					Appointment appt = readAppointment(c, filterDisplay);

					// Safe to call before the null check because loadDiagnosisIds returns at once
					// for a null appointment.
					loadDiagnosisIds(db, appt);

					if (appt != null)
					{
						list.add(appt);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Exception e)
		{
			AppLogger.logWarning(context, e, this.getClass(), "Caught exception while getting appointment list: " + e.getMessage(), patient_id, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}

		if(db != null)
		{
			db.close();
		}

		Collections.sort(list, (a1, a2) -> AppointmentStore.compareAppointments(a1, a2));

		return list;
	}

	/**
	 * Loads without display filtering, then keeps booked appointments when confirmed is true, or
	 * cancelled and no-show ones when it is false; a null patient yields an empty list.
	 */
	synchronized ArrayList<Appointment> getFilteredAppointments(final Patient pat, boolean confirmed)
	{
		ArrayList<Appointment> appointments = new ArrayList<Appointment>();
		if (pat == null) return appointments;

		for (Appointment appt : loadPatientAppointments(pat.getId(), false))
		{
			if (confirmed)
			{
				if (appt.getEffectiveStatus() == Appointment.STATUS_BOOKED)
				{
					appointments.add(appt);
				}
			}
			else
			{
				if (appt.isCancelledOrNoShow())
				{
					appointments.add(appt);
				}
			}
		}

		return appointments;
	}

	/**
	 * Deletes every appointment row matching the time slot or calendar event, then all link rows
	 * for the time slot id, so links are removed even when no appointment row matched.
	 */
	synchronized void deleteAppointment(Appointment appt)
	{
		SQLiteDatabase db = null;

		try
		{
			db = this.getWritableDatabase();

			int count = db.delete(context.getString(R.string.table_appointment),
				buildIdSelection(),
				buildIdArgs(appt));

			if (count > 0)
			{
				AppLogger.logInfo(context, String.format(
						Locale.US,
						"Removed appointment %d, %d",
						count, appt.getId()));
			}

			db.delete(context.getString(R.string.table_diagnosis_time_slot),
				context.getString(R.string.time_slot_id) + " = ?",
				new String[] {String.valueOf(appt.getId())});
		}
		catch (Exception e)
		{
			AppLogger.logWarning(context, e, this.getClass(), "Caught exception while trying to remove appointment: " + e.getMessage(), appt.getId(), "", AppLogger.ActionType.delete, SyncedRecord.EntityType.OTHER);
		}

		if(db != null)
		{
			db.close();
		}
	}
	/**
	 * Moves matching rows of the old appointment in place to the new time slot, sets cancelled-by
	 * to -1 and status to 1, and keeps diagnosis, patient and calendar columns. It then replaces
	 * the old slot's links with the new appointment's links.
	 */
	synchronized void rescheduleAppointment(Appointment oldAppt, Appointment newAppt)
    {
    	SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.time_slot_id), newAppt.getId());
        values.put(context.getString(R.string.cancelled_by_id), -1); // Reset
        values.put(context.getString(R.string.status), 1); // Reset the status
        values.put(context.getString(R.string.starts_at), newAppt.getStartsAt());
        values.put(context.getString(R.string.ends_at), newAppt.getEndsAt());
        values.put(context.getString(R.string.doctor), newAppt.getDoctorName());
        values.put(context.getString(R.string.meeting_join_url), newAppt.getMeetingJoinUrl());

        try
        {
            db = this.getWritableDatabase();

            int count = db.update(context.getString(R.string.table_appointment), values,
				buildIdSelection(),
				buildIdArgs(oldAppt));

            AppLogger.logInfo(context, String.format(Locale.US,
                    "Rescheduled appointment %d, %d, %d", count, 
                    oldAppt.getId(), newAppt.getId()));

            // Remove the diagnosis links of the old time slot
            db.delete(context.getString(R.string.table_diagnosis_time_slot),
                    context.getString(R.string.time_slot_id) + " = ?",
                    new String[] {String.valueOf(oldAppt.getId())});

            // Runs after the old links are deleted, so a diagnosis shared by both slots is linked
            // only to the new slot afterwards.
            saveDiagnosisTimeSlots(db, newAppt);
        }
        catch (Exception e)
        {
            AppLogger.logWarning(context, e, this.getClass(), "Exception while rescheduling an appointment " + e.getMessage(), newAppt.getId(), "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }

        if(db != null)
        {
            db.close();
        }
    }
    /**
     * Collects every diagnosis id linked to the appointment's time slot into a fresh list and
     * stores it on the appointment; a null handle or appointment leaves the appointment untouched.
     */
    synchronized void loadDiagnosisIds(SQLiteDatabase db, Appointment appt)
    {
    	if (db == null || appt == null) return;

    	try
        {
        	ArrayList<Integer> diagnoses = new ArrayList<Integer>();
        	Cursor c = db.query(context.getString(R.string.table_diagnosis_time_slot),
        		new String[] {context.getString(R.string.diagnosis_id)}, 
        		context.getString(R.string.time_slot_id) + " = ?",
	        	new String[] {String.valueOf(appt.getId())},
	        	null, null, null, null);

	        if (c.moveToFirst())
	        {
	            do {
	                diagnoses.add(getIntValue(c, 0));
	            } while (c.moveToNext());
	        }
	        c.close();
	        appt.setDiagnoses(diagnoses);
	        appt.getDiagnosis();
        }
        catch (Exception e)
        {
            AppLogger.logWarning(context, e, this.getClass(), "Caught exception while getting appointment list: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
    }
    /**
     * For each linked diagnosis id, inserts the time slot pair only if it is missing, then sets
     * the time-slots flag on the diagnosis row with that ssid when the flag is null or 0. Each id
     * has its own try, so one failure is logged and the remaining ids are still processed.
     */
    synchronized void saveDiagnosisTimeSlots(SQLiteDatabase db, Appointment appt)
    {
        for (Integer id : appt.getDiagnoses())
        {
            try
            {
				ContentValues values = new ContentValues();
				values.put(context.getString(R.string.time_slot_id), appt.getId());
				values.put(context.getString(R.string.diagnosis_id), id);

				long count = DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_diagnosis_time_slot),
						context.getString(R.string.time_slot_id) + " = ? AND " +
								context.getString(R.string.diagnosis_id) + " = ?",
						new String[] {String.valueOf(appt.getId()), String.valueOf(id)});

				if (count == 0L)
				{
					db.insert(context.getString(R.string.table_diagnosis_time_slot), null, values);
				}

				ContentValues flagValues = new ContentValues();
				flagValues.put(context.getString(R.string.time_slots), true);

				db.update(context.getString(R.string.table_diagnosis), flagValues,
						context.getString(R.string.ssid) + " = ? AND (" +
								context.getString(R.string.time_slots) + " IS NULL" +
								" OR " +
								context.getString(R.string.time_slots) + " = 0)",
						new String[]{String.valueOf(id)});
            }
            catch (Exception e)
            {
                AppLogger.logWarning(context, e, this.getClass(), "Caught exception: " + e.getMessage(), id, "", AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS);
            }
        }
    }
}
