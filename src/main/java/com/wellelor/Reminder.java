package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reminder record with helpers for computing and scheduling its fire dates.
 */
public class Reminder {
	private int reminderId;
	private int patientId;
	private int woundId;
	private boolean sent;
	private int reminderType; // 0 for a patient, 1 or 2 for a wound
	/**
	 * getIntervalBounds reads 1-6. scheduleReminder reads 0-2 from its own argument.
	 */
	private int intervalType;
	private String fireDate; // upcoming date at which to generate notifications
	private String message;
	private long fireTime; // upcoming time at which to generate notifications
	private long lastUpdated; // time at which the reminder settings were last updated
	/**
	 * Static, so it is shared by every reminder.
	 */
	private static boolean remindersEnabled = true;


	/**
	 * A negative preferredDay or intervalType is read from preferences, and a non-numeric value
	 * becomes 0. Types 1 and 2 go to ReminderScheduler, types 0 and 2 schedule an alarm, and fire
	 * dates already past schedule nothing.
	 */
	public static void scheduleReminder(Context context, Reminder newReminder, int intervalType, int preferredDay) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferredDay < 0) {
			String day = sharedPref.getString(context.getString(R.string.key_preference_preferred_days), context.getString(R.string.default_value));
			try {
				preferredDay = Integer.parseInt(day);
			} catch (NumberFormatException e) {
				preferredDay = 0;
			}
		}
		if (intervalType < 0) {
			final String rt = sharedPref.getString(context.getString(R.string.key_preference_reminder_type), context.getString(R.string.default_value));
			try {
				intervalType = Integer.parseInt(rt);
			} catch (NumberFormatException e) {
				intervalType = 0;
			}
		}
		if (Reminder.areRemindersEnabled()) {
		} else {
			try {
				final DateFormat isoFormat = DateFormatter.createIsoFormat();
				final Date dt = isoFormat.parse(newReminder.getFireDate());
				if (!(new Date().after(dt))) {
					if (intervalType == 1 || intervalType == 2) {
						ReminderScheduler reminderScheduler = new ReminderScheduler(context);
						reminderScheduler.addReminder(newReminder, preferredDay);
					}
					if (intervalType == 0 || intervalType == 2) {
						ReminderNotification.scheduleAlarm(context, newReminder);
					}
				}
			} catch (final ParseException e) {
				AppLogger.logWarning(context, e, Reminder.class,
						"caught ParseException at addExternalReminders in Reminder.java" +
								" for fire date: " + newReminder.getFireDate() +
								". Exception is: " + e.getMessage(), -1, "",
						AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
			}

		}
	}

	/**
	 * Stores a placeholder with id -1 and intervalType -1, so scheduling later reads the
	 * preference. Records that are neither UserProfile nor Mole keep the ids and type at 0.
	 */
	public static void createReminder(Context context, SyncedRecord params) { // params is either a patient UserProfile or Mole
		Reminder newReminder = new Reminder();
		newReminder.setReminderId(-1);
		if (params instanceof UserProfile) {
			newReminder.setPatientId(params.getSsid());
			newReminder.setWoundId(-1);
			newReminder.setReminderType(0);
		} else if (params instanceof Mole) {
			newReminder.setPatientId(-1);
			newReminder.setWoundId(params.getSsid());
			newReminder.setReminderType(1);

		}
		newReminder.setSent(false);
		newReminder.setIntervalType(-1);
		newReminder.setFireDate("");
		newReminder.setMessage("");
		newReminder.setFireTime(-1L);
		newReminder.setLastUpdated(-1L);
		ReminderDatabaseHandler reminderDb = new ReminderDatabaseHandler(context);
		reminderDb.addNewReminder(newReminder);
	}

	/**
	 * Moves the day so its Calendar.DAY_OF_WEEK equals preferredDay (1-7). Days 1-3 search forward
	 * from the 1st, days 25+ search back from the month's last day, and other days search from day
	 * - 3, e.g. day 15 searches days 12-18. Seven consecutive days hold every weekday, so the loop
	 * always matches. A preferredDay of 0 or less keeps the day.
	 */
	private static int computeDayOfMonth(int preferredDay, int[] fireDateArray) {
		Calendar cal = Calendar.getInstance();
		int correctDay = 0;
		cal.set(Calendar.YEAR, (fireDateArray[0]));
		cal.set(Calendar.MONTH, fireDateArray[1] - 1);
		int setDate = fireDateArray[2];
		if (preferredDay > 0) { // if a specific day has been set
			// ensure correct weekday of the month (preferred day is 1-7)
			int dayOffset = 0;
			while (correctDay != preferredDay && dayOffset < 7) {
				if (fireDateArray[2] - 3 <= 0) { // days 1-3
					setDate = dayOffset + 1;
					cal.set(Calendar.DAY_OF_MONTH, setDate);
					correctDay = cal.get(Calendar.DAY_OF_WEEK);
				} else if ((fireDateArray[2] >= 25)) { // days 25-31
					setDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - dayOffset;
					cal.set(Calendar.DAY_OF_MONTH, setDate);
					correctDay = cal.get(Calendar.DAY_OF_WEEK);
				} else {
					setDate = fireDateArray[2] - 3 + dayOffset;
					cal.set(Calendar.DAY_OF_MONTH, setDate);
					correctDay = cal.get(Calendar.DAY_OF_WEEK);
				}
				dayOffset++;
			}

		}
		return setDate;
	}

	/**
	 * Starts from getFireDateString, whose first ten characters must read yyyy-MM-dd. Adds one
	 * interval, snaps to the preferred weekday, then rolls past-dated results forward, except for
	 * reminder type 2. On a ParseException the unchanged start date is returned.
	 */
	public static String computeNextFireDate(Context context, Reminder lastReminder, int preferredDay) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferredDay < 0) {
			String day = sharedPref.getString(context.getString(R.string.key_preference_preferred_days), context.getString(R.string.default_value));
			try {
				preferredDay = Integer.parseInt(day);
			} catch (NumberFormatException e) {
				preferredDay = 0;
			}
		}
		String fireDate = Reminder.getFireDateString(context, lastReminder);
		DateFormatter.createIsoFormat();
		try {
			int setDate = Integer.parseInt(fireDate.substring(8, 10));
			int[] fireDateArray = {Integer.parseInt(fireDate.substring(0, 4)), Integer.parseInt(fireDate.substring(5, 7)), setDate};
			int intervalType = lastReminder.getIntervalType();
			int[] intervalBoundsReturn = getIntervalBounds(fireDateArray, intervalType);
			int intervalBounds = intervalBoundsReturn[0];
			int fromDate = intervalBoundsReturn[1];

			if (intervalBounds != 0) {
				fireDateArray = addDaysToDate(fireDateArray, fromDate, intervalBounds);
			}

			fireDateArray[2] = computeDayOfMonth(preferredDay, fireDateArray);

			Date date = parseDate(fireDateArray);
			Date now = new Date();

			if (lastReminder.getReminderType() != 2) {
				if (fromDate == 12) { // month is January - December. Prevent back to back repeats
					while (now.after(date)) { // if this new fire date is still in the past, roll on to the next month
						// Restores the original day before each step so the weekday snap does not
						// drift month after month.
						fireDateArray[2] = setDate; // reset the day of the month to same day each month
						fireDateArray = addDaysToDate(fireDateArray, fromDate, intervalBounds);
						fireDateArray[2] = computeDayOfMonth(preferredDay, fireDateArray);
						date = parseDate(fireDateArray);
					}
				} else if (fromDate >= 28 && fromDate <= 31) { // day of month is 28, 29, 30 or 31. Prevent back to back repeats
					while (now.after(date)) { // if this new fire date is still in the past, roll on to the next interval
						fireDateArray = addDaysToDate(fireDateArray, fromDate, intervalBounds);
						date = parseDate(fireDateArray);
					}
				}
			}

			final DateFormat f = DateFormatter.createIsoFormat();
			final TimeZone tz = TimeZone.getTimeZone("UTC");
			f.setTimeZone(tz);
			// The result is formatted in UTC.
			fireDate = f.format(date);

		} catch (final ParseException e) {
			AppLogger.logWarning(context, e, Reminder.class,
					"caught ParseException at addExternalReminders in Reminder.java. Exception is: " +
							e.getMessage(), -1, "",
					AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}

		return fireDate;
	}

	// parse a year, month and day array into a date
	private static Date parseDate(int[] fireDateArray) throws ParseException {
		StringBuilder newFireDate = new StringBuilder();
		newFireDate.append(fireDateArray[0]);
		newFireDate.append(fireDateArray[1]);
		newFireDate.append(fireDateArray[2]);
		String newFireDateString = newFireDate.toString();
		final SimpleDateFormat isoFormat;
		if (fireDateArray[1] >= 10 && fireDateArray[2] >= 10) { // month and day are both 2 digits
			isoFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		} else if (fireDateArray[1] < 10 && fireDateArray[2] >= 10) { // month has 1 digit, day has 2 digits
			isoFormat = new SimpleDateFormat("yyyyMdd", Locale.US);
		} else if (fireDateArray[1] >= 10 && fireDateArray[2] < 10) { // month has 2 digits, day has 1 digit
			isoFormat = new SimpleDateFormat("yyyyMMd", Locale.US);
		} else { // month and day each have 1 digit
			isoFormat = new SimpleDateFormat("yyyyMd", Locale.US);
		}
		return isoFormat.parse(newFireDateString);
	}

	/**
	 * Steps one field of {year, month, day} in place and returns the array. A bound of 12 steps
	 * the month, a bound of 28-31 steps the day, and any other bound steps the year. Overflow
	 * carries by recursion, e.g. day 28 + 7 in a 30-day month gives day 5 and the month + 1. Month
	 * 11 + 3 gives month 2 and the year + 1.
	 */
	private static int[] addDaysToDate(int[] dateDigits, int fromDate, int intervalBounds) {
		// 3 items for the year month and days:
		int yearArrayStart = 0;
		if (fromDate == 12) {yearArrayStart = 1;} // month is January - December
		else if (fromDate >= 28 && fromDate <= 31) { // day of month is 28, 29, 30 or 31
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.YEAR, (dateDigits[0]));
			cal.set(Calendar.MONTH, dateDigits[1] - 1);
			// The 28-31 value only selects the day field. The real bound is the length of the
			// array's own month.
			fromDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			yearArrayStart = 2;
		}

		if (dateDigits[yearArrayStart] + intervalBounds > 0 &&
				dateDigits[yearArrayStart] + intervalBounds <= fromDate) {
			dateDigits[yearArrayStart] += intervalBounds; // rolling forward by a month or week interval
		} else if (dateDigits[yearArrayStart] + intervalBounds > fromDate) { // if the date goes over the month or week periods
			dateDigits[yearArrayStart] = dateDigits[yearArrayStart] - fromDate + intervalBounds; // so now just add the required days
			if (yearArrayStart == 1) { // if this is the month, move on to the next year
				dateDigits = addDaysToDate(dateDigits, dateDigits[yearArrayStart - 1] + 1, 1);
			}
			if (yearArrayStart == 2) { // if this is the day of the month, we need to add 1 to the month
				dateDigits = addDaysToDate(dateDigits, 12, 1);
			}
		}
		return dateDigits;
	}

	/**
	 * Calendar.set keeps the current time of day, so the millis carry it.
	 */
	public static long parseDateToMillis(String fireDate) {
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(fireDate.substring(0, 4)),
				Integer.parseInt(fireDate.substring(5, 7)) - 1,
				Integer.parseInt(fireDate.substring(8, 10)));
		return cal.getTimeInMillis();
	}

	// format the previous date or compute the next upcoming date if required, then format for user display
	public static String getFormattedFireDate(Context context, Reminder nextReminder, boolean isUpcoming) {
		final Date date;
		try {
			final DateFormat isoFormat = DateFormatter.createIsoFormat();
			String fireDate = nextReminder.getFireDate();
			if (isUpcoming) {
				fireDate = Reminder.computeNextFireDate(context, nextReminder, -1);
			}
			date = isoFormat.parse(fireDate);
			// A fire date that isBeforeNow rejects shows the reminder_today string.
			if (!DateFormatter.isBeforeNow(fireDate)) return context.getString(R.string.reminder_today);
			// Language only, so the country-specific date format is dropped.
			final Locale language = new Locale(Locale.getDefault().getLanguage());
			return DateFormat.getDateInstance(DateFormat.MEDIUM, language).format(date);

		} catch (final ParseException e) {
			AppLogger.logWarning(context, e, Reminder.class,
					"caught ParseException at getFormattedFireDate in Reminder.java" +
							" for fire date: " + nextReminder.getFireDate() +
							". Exception is: " + e.getMessage(), -1, "",
					AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
		return "";
	}

	// returns the step to add and the bound within which the step is added
	public static int[] getIntervalBounds(int[] twoDigitDate, int intervalType) {
		int toDate = 0;
		int fromDate = 0;
		if (intervalType == 4) {
			fromDate = twoDigitDate[0] + 1;
			toDate = 1;// next year
		} else if (intervalType == 1) {fromDate = 12; toDate = 1;} // every month
		else if (intervalType == 2) {fromDate = 12; toDate = 3;} // every 3 months
		else if (intervalType == 3) {fromDate = 12; toDate = 6;} // every 6 months
		else if (intervalType == 5) { // every week
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, (twoDigitDate[0]));
			cal.set(Calendar.MONTH, twoDigitDate[1] - 1);
			fromDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			toDate = 7;
		} else if (intervalType == 6) { // every 2 weeks
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, (twoDigitDate[0]));
			cal.set(Calendar.MONTH, twoDigitDate[1] - 1);
			fromDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			toDate = 14;
		}
		return new int[]{toDate, fromDate};
	}

	/**
	 * Defaults to the current timestamp. The chosen date is read as UTC and reformatted in the
	 * default zone; if it does not parse, it is returned unchanged.
	 */
	public static String getFireDateString(Context context, Reminder reminder) {
		String date = DateFormatter.isoTimestamp(0);
		try {
			// A patient reminder with an empty message falls back to the current timestamp.
			if (reminder.getPatientId() > 0 && (!reminder.getMessage().equals(""))) {
				// a patient reminder starts from the date stored in the message
				date = reminder.getMessage();
			} else if (reminder.getWoundId() > 0 && reminder.getReminderType() == 1) {
				// a wound reminder of type 1 starts from the last image date
				date = ImageRepository.getInstance(context).getLastImageDate(reminder.getWoundId());
			} else if (reminder.getWoundId() > 0 && reminder.getReminderType() == 2) {
				// a wound reminder of type 2 starts from the date stored in the message
				date = reminder.getMessage();
			}
			final DateFormat isoFormat = DateFormatter.createIsoFormat();
			final TimeZone tz = TimeZone.getTimeZone("UTC");
			isoFormat.setTimeZone(tz);
			final Date d = isoFormat.parse(date);
			final TimeZone tzDefault = TimeZone.getDefault();
			isoFormat.setTimeZone(tzDefault);
			date = isoFormat.format(d);
		} catch (ParseException e) {
			// keep the date as it was found
		}
		return date;
	}

	public static boolean areRemindersEnabled() {
		return Reminder.remindersEnabled;
	}

	public static void setRemindersEnabled(boolean remindersEnabled) {
		Reminder.remindersEnabled = remindersEnabled;
	}

	public void setWoundId(int woundId) {
		this.woundId = woundId;
	}

	public void setLastUpdated(long dateUpdated) {
		this.lastUpdated = dateUpdated;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReminderType(int reminderType) {
		this.reminderType = reminderType;
	}

	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	public long getFireTime() {
		return fireTime;
	}

	public String getFireDate() {
		return fireDate;
	}

	public int getIntervalType() {
		return intervalType;
	}

	public int getReminderId() {
		return reminderId;
	}

	public int getWoundId() {
		return woundId;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public String getMessage() {
		return message;
	}

	public int getReminderType() {
		return reminderType;
	}

	public int getPatientId() {
		return patientId;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}


	public void setFireTime(long fireTime) {
		this.fireTime = fireTime;
	}

	public void setFireDate(String fireDate) {
		this.fireDate = fireDate;
	}

	public void setIntervalType(int intervalType) {
		this.intervalType = intervalType;
	}

	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}


}
