package com.wellelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog fragment that shows DatePickerDialogFix, plus static date helpers. The sync timestamps
 * use the pattern "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, for example MIGRATION_DATE_PATHOLOGY.
 */
public class DateUtil extends DialogFragment {

    /**
     * A day is 86,400,000 ms, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * NONE and CURRENT_DATE share the value 0, so getDate(NONE) yields the current time.
     */
    public static final int NONE = 0;
    public static final int START_DATE = 1;
    public static final int CURRENT_DATE = 0;

    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;

    public static final String MIGRATION_DATE_PATHOLOGY = "2016-11-13T00:00:00Z";
    public static final String MIGRATION_DATE_SPOT_ORDER = "2018-08-01T00:00:00Z";



    /**
     * The hosting activity must implement DatePickerDialog.OnDateSetListener, or the cast below
     * throws ClassCastException.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the current date as the default date in picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        try {
            // Get the pre-filled date on text view if the user is currently entering date of birth or diagnosis dates
            String date = null;
            if (getActivity() instanceof UserInformationActivity) {
                date = ((TextView) getActivity().findViewById(R.id.dateOfBirthField)).getText().toString();
            } else if (getActivity() instanceof DiagnosisActivity && getArguments() != null) {
                // The view id comes from the arguments; when the id is absent, -1 finds no view
                // and the picker keeps today.
                int id = getArguments().getInt(getString(R.string.id),-1);
                TextView view = getActivity().findViewById(id);
                if (view != null) {
                    // Converts the displayed text to "yyyy-MM-dd". If parsing fails, a full UTC
                    // timestamp comes back, which has the same first ten characters.
                    date = DateUtil.getDatePickerDate(view.getText().toString());
                }
            }

            // Set the pre-filled date of birth as default on date picker
            if (date != null && !date.equals("null") && !date.equals("")) {
                // Fixed positions, for example "1990-05-17" gives year 1990, month 4 (zero-based)
                // and day 17.
                year = Integer.parseInt(date.substring(0, 4));
                month = Integer.parseInt(date.substring(5, 7)) - 1;
                day = Integer.parseInt(date.substring(8, 10));
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            // date is presumably empty or incorrect
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialogFix(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
    }

    public static boolean updateAuto(String lastModified) {
        return updateAuto(lastModified, 0, 0);
    }

    /**
     * Check if the given amount of time of a specific calendarField (ex. day/month/year) has passed
     *
     * @param lastModified  is the last synchronized (updated) date
     * @param calendarField (ex. day/month/year)
     * @param amount        of time
     * @return true is passed, otherwise, false
     */
    public static boolean updateAuto(String lastModified, int calendarField, int amount) {
        // Returns false only when both are negative; a single negative value still goes on.
        if (calendarField < 0 && amount < 0) {
            return false;
        }
        boolean update = true;
        try {
            SimpleDateFormat dateFormat = getDateFormat();
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar last_modified = Calendar.getInstance();
            last_modified.setTime(dateFormat.parse(lastModified));
            Calendar current = Calendar.getInstance();
            current.add(calendarField, -amount);
            // Copying the time of day from current means only the calendar day matters. With DATE
            // and 7, a date 8 days ago gives true and 7 days ago gives false. With the
            // one-argument overload, field 0 and amount 0 leave current at now, so any earlier
            // local day gives true.
            last_modified.set(Calendar.HOUR, current.get(Calendar.HOUR));
            last_modified.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
            last_modified.set(Calendar.SECOND, current.get(Calendar.SECOND));
            last_modified.set(Calendar.MILLISECOND, current.get(Calendar.MILLISECOND));
            last_modified.set(Calendar.AM_PM, current.get(Calendar.AM_PM));
            // positive if last_modified occurs after current
            update = last_modified.compareTo(current) < 0;
        } catch (Exception ignored) {
        }
        return update;
    }

    /**
     * This method returns the UTC date format
     *
     * @return the DateFormat
     */
    public static SimpleDateFormat getDateFormat() {
        // A new instance on each call. It uses the device time zone, so every caller that needs
        // UTC sets it.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    }

    /**
     * expiry is in epoch milliseconds; a value equal to now is not yet expired.
     */
    public static boolean isExpired(long expiry) {
        Date date = new Date();
        long current = date.getTime();
        return (current > expiry);
    }

    /**
     * This method returns an expiry at the start of the next day
     *
     * @return the expiry time frame
     */
    public static long getExpiry1Day(long delta) {
        // Result is 00:00 local time at the start of tomorrow: HOUR 0 with AM_PM AM.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 1);
        expiry.set(Calendar.HOUR, 0);
        expiry.set(Calendar.MINUTE, 0);
        expiry.set(Calendar.SECOND, 0);
        expiry.set(Calendar.MILLISECOND, 0);
        expiry.set(Calendar.AM_PM, Calendar.AM);
        return expiry.getTimeInMillis();
    }

    /**
     * This method returns the current date in UTC format for CURRENT_DATE, otherwise the start date
     *
     * @param format CURRENT_DATE or START_DATE
     * @return the date
     */
    public static String getDate(int format) {
        String date;
        switch (format) {
            case CURRENT_DATE:
                Date currentDate = new Date();
                SimpleDateFormat dateFormat = getDateFormat();
                // convert date to UTC string so that string comparisons work as expected
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = dateFormat.format(currentDate);
                break;
            default:
                date = "2001-01-01T00:00:00Z";// long time ago
                break;
        }
        return date;
    }

    /**
     * This method converts the timeStamp to UTC date
     *
     * @param timeStamp current time stamp
     * @return the date in UTC format
     */
    public static String getDate(long timeStamp) {
        Date date = new Date();
        date.setTime(timeStamp);
        SimpleDateFormat dateFormat = getDateFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * This method converts the selected device date (date picker) to UTC date
     *
     * @param format_user date format
     * @return the date in UTC format
     */
    public static String getDatePickerDate(String format_user) {
        String date_utc;
        try {
            Date date;
            // The locale keeps only the language and drops the country. getDatePickerDateFormatted
            // and getDate(Object) build it the same way, so text they format parses back here.
            DateFormat dureFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(Locale.getDefault().getLanguage()));
            date = dureFormat.parse(format_user);
            // No time zone is set on either format, so the day stays the same in the device zone.
            dureFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            date_utc = dureFormat.format(date);
        } catch (ParseException e) {
            date_utc = getDate(CURRENT_DATE);
        }
        return date_utc;
    }

    /**
     * This method converts the UTC date to device supported format
     *
     * @param format_utc has UTC format
     * @return the date in device supported format
     */
    public static String getDatePickerDateFormatted(String format_utc) {
        String dateString;
        try {
            Locale defaultLocale = new Locale(Locale.getDefault().getLanguage());
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = utcFormat.parse(format_utc);
            DateFormat dureFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, defaultLocale);
            dateString = dureFormat.format(date);
        } catch (ParseException e) {
            // Passes the current UTC string through getDate(Object), so the fallback is today in
            // display form.
            dateString = getDate(getDate(CURRENT_DATE));
        }
        return dateString;
    }


    /**
     * This method returns the date formatted in the device language
     *
     * @param object the object that contains the date
     * @return the formatted date  in the device language
     */
    public static String getDate(Object object) {
        String dateString = "";
        try {
            SimpleDateFormat dateFormat = getDateFormat();
            Date date = null;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (object instanceof GalleryImage) {
                date = dateFormat.parse(((GalleryImage) object).getDate());
            } else if (object instanceof Checkup) {
                date = dateFormat.parse(((Checkup) object).getDate());
            } else if (object instanceof Diagnosis) {
                date = dateFormat.parse(((Diagnosis) object).getDate());
            } else if (object instanceof SyncEntity) {
                date = dateFormat.parse(((SyncEntity) object).getLast_modified());
            } else if (object instanceof NewsItem) {
                date = dateFormat.parse(((NewsItem) object).getDate());
            } else if (object instanceof String) {
                date = dateFormat.parse(object.toString());
            }
            // Displays the UTC instant in the device time zone, so near midnight the shown day can
            // differ from the UTC day.
            dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(Locale.getDefault().getLanguage())).format(date);
        } catch (ParseException e) { // ignore
        }
        return dateString;
    }

    /**
     * This method returns the UTC calendar of the given date
     *
     * @param dateUtc has UTC format
     * @return Calendar
     */
    public static Calendar getCalendar(String dateUtc) {
        // If the value does not parse, the current time is returned instead of null.
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = dateFormat.parse(dateUtc);
            calendar.setTime(date);
        } catch (Exception ignored) {
        }
        return calendar;
    }

    /***************************** LAST SYNC DATE ******************************/

    public static String getLastDate(Activity activity) {
        if (activity instanceof PatientListActivity) {
            return getLastDate(activity, R.string.key_last_date_patient);
        } else if (activity instanceof DoctorListActivity) {
            return getDate(START_DATE);
        } else if (activity instanceof QuickSnapActivity) {
            return getLastDate(activity, R.string.key_last_date_quicksnap);
        } else if (activity instanceof HomePageActivity) {
            return getLastDate(activity, R.string.key_last_date_news);
        } else {
            return getLastDate(activity, -1);
        }
    }

    /**
     * Retrieves last sync date from shared preferences
     *
     * @param context used to retrieve shared preferences
     * @param key     for shared preferences
     * @return the last sync date
     */
    public static String getLastDate(Context context, int key) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String dateString = getDate(START_DATE);// start from old date to retrieve all items from server
        // Keys of 0 or less, such as the -1 above, skip the stored value.
        if (key > 0) {
            dateString = preferences.getString(context.getString(key), dateString);
        }
        return dateString;
    }

    /**
     * Set last sync date for the shared preferences
     *
     * @param activity is the current activity that the client is using
     */
    public static void setLastDate(Activity activity) {
        // Unlisted activities store nothing.
        if (activity instanceof PatientListActivity) {
            DateUtil.setLastDate(activity, R.string.key_last_date_patient);
        } else if (activity instanceof DoctorListActivity) {
            DateUtil.setLastDate(activity, R.string.key_last_date_doctor);
        } else if (activity instanceof QuickSnapActivity) {
            DateUtil.setLastDate(activity, R.string.key_last_date_quicksnap);
        } else if (activity instanceof HomePageActivity) {
            DateUtil.setLastDate(activity, R.string.key_last_date_news);
        }
    }

    /**
     * Set last sync date for shared preferences
     *
     * @param context used to open shared preference
     * @param key     specifies the type of sync
     */
    public static void setLastDate(Context context, int key) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String dateString = getDate(CURRENT_DATE);
        if (key > 0) {
            preferences.edit().putString(context.getString(key), dateString).apply();
        }
    }

    /**
     * Set last sync date for shared preferences
     *
     * @param context used to open shared preference
     * @param key     specifies the type of sync
     * @param date    UTC formatted date
     */
    public static void setLastDate(Context context, int key, String date) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        if (key > 0) {
            preferences.edit().putString(context.getString(key), date).apply();
        }
    }

    /**
     * Clears the last sync dates for all preferences - forcing reload from server
     *
     * @param context used to open shared preference
     */
    public static void resetLastDate(Context context) {
        // Writes the start date rather than removing the keys, which getLastDate treats the same
        // way. The archive key is reset separately in resetLastDateArchive.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String dateString = DateUtil.getDate(START_DATE);
        preferences.edit().putString(context.getString(R.string.key_last_date_patient), dateString).apply();
        preferences.edit().putString(context.getString(R.string.key_last_date_doctor), dateString).apply();
        preferences.edit().putString(context.getString(R.string.key_last_date_quicksnap), dateString).apply();
        preferences.edit().putString(context.getString(R.string.key_last_date_news), dateString).apply();
    }

    /**
     * Set last sync date for shared preferences
     *
     * @param context used to open shared preference
     */
    public static void setLastDatePatient(Context context, String date) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        preferences.edit().putString(context.getString(R.string.key_last_date_patient), date).apply();
    }

    /***************************** LAST ARCHIVE DATE ******************************/

    /**
     * For creating the request to load archives (these are omitted on initial load)
     * @param type DAILY/WEEKLY/MONTHLY
     * @return date format
     */
    public static String getLastDateArchivePlaceholder(int type) {
        String date = DateUtil.getDate(DateUtil.CURRENT_DATE);
        int calendarField = -1;// field to use as offset
        int amount = -1;// multiple calendar fields to use, --1 day, --1 week, or --1 month
        switch (type) {
            case DateUtil.DAILY:
                calendarField = Calendar.DATE;
                amount = 1;// yes, minus once
                break;
            case DateUtil.WEEKLY:
                calendarField = Calendar.DATE;
                amount = 7;// yes, minus once
                break;
            case DateUtil.MONTHLY:
                calendarField = Calendar.MONTH;
                amount = 1;// yes, minus once
                break;
        }
        if (calendarField >= 0 || amount >= 0) {
            try {
                SimpleDateFormat dateFormat = getDateFormat();
                // convert date to UTC string so that string comparisons work as expected
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar current = Calendar.getInstance();
                current.add(calendarField, -amount);
                date = dateFormat.format(current.getTime());
            } catch (Exception ignored) {
            }
        }
        return date;
    }

    public static void resetLastDateArchive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String dateString = DateUtil.getDate(START_DATE);
        preferences.edit().putString(context.getString(R.string.key_last_date_archive), dateString).apply();
    }

    /***************************** OTHER ******************************/

    /**
     * This method checks whether the first date (modified) is at least as recent as the second date (synchronized)
     * @param modified first date
     * @param synced second date
     * @return true if first date is the same or more recent
     */
    public static boolean isDateAfter(String modified, String synced) {
        boolean update = false;
        try {
            SimpleDateFormat dateFormat = getDateFormat();
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The pattern expects a literal Z, so "+00:00" offsets are rewritten first. Equal
            // times count as after, and an unparsable input gives false.
            Date mDate = dateFormat.parse(modified.replace("+00:00", "Z"));
            Date sDate = dateFormat.parse(synced.replace("+00:00", "Z"));
            update = (mDate.getTime() >= sDate.getTime());
        } catch (Exception ignored) {
        }
        return update;
    }

    /**
     * Compares the first date with the second date
     * @param modified first date
     * @param synced second date
     * @return negative if first date is earlier, positive if first date is more recent, 0 if both dates are equal or unparsable
     */
    public static int compareTo(String modified, String synced) {
        int comparison = 0;
        try {
            SimpleDateFormat dateFormat = getDateFormat();
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Same "+00:00" normalization as isDateAfter.
            Date mDate = dateFormat.parse(modified.replace("+00:00", "Z"));
            Date sDate = dateFormat.parse(synced.replace("+00:00", "Z"));
            comparison = mDate.compareTo(sDate);
        } catch (Exception ignored) {
        }
        return comparison;
    }

    /**
     * This method moves the current local time back to 00:00:00 of today
     * @return the local midnight formatted as UTC time
     */
    public static String getMidnightDateToday() {
        SimpleDateFormat dateFormat = DateUtil.getDateFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        // Subtracts the elapsed hours, minutes and seconds. For example, 14:05:30 local at UTC+2
        // becomes 00:00:00 local, which is 22:00:00Z the previous day. Leftover milliseconds are
        // dropped by the pattern.
        calendar.add(Calendar.HOUR_OF_DAY, -1 * calendar.get(Calendar.HOUR_OF_DAY));
        calendar.add(Calendar.MINUTE, -1 * calendar.get(Calendar.MINUTE));
        calendar.add(Calendar.SECOND, -1 * calendar.get(Calendar.SECOND));
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    static String getRelativeTimeAgo(Context context, String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = date.replace("+00:00", "Z");
            long relativeDate = simpleDateFormat.parse(date).getTime();
            date = getRelativeTimeAgo(context, relativeDate);
        } catch (ParseException e) {
            // A parse failure is logged and gives an empty string.
            ParseUtils.log(context, e, context.getClass(), "ParseException: " + e.getMessage(), "",
                    ParseUtils.ActionType.none, "", "");
            date = "";
        }
        return date;
    }

    private static String getRelativeTimeAgo(Context context, long time) {
        Date now = new Date();
        long timeAgo = now.getTime() - time;
        String relativeTimeFormat;
        // A future time gives a negative difference and lands in "just now". For example, 90
        // minutes ago is one hour ago, and 150 minutes gives 2 hours.
        if (timeAgo < MINUTE_MILLIS) {
            relativeTimeFormat = context.getString(R.string.just_now);
        } else if (timeAgo < 2 * MINUTE_MILLIS) {
            relativeTimeFormat = context.getString(R.string.a_minute_ago);
        } else if (timeAgo < HOUR_MILLIS) {
            relativeTimeFormat = String.format(context.getString(R.string.x_minutes_ago), (int) (timeAgo / MINUTE_MILLIS));
        } else if (timeAgo < 2 * HOUR_MILLIS) {
            relativeTimeFormat = DateUtils.getRelativeTimeSpanString(time, now.getTime(), HOUR_MILLIS).toString();
        } else if (timeAgo < DAY_MILLIS) {
            relativeTimeFormat = String.format(context.getString(R.string.x_hours_ago), (int) (timeAgo / HOUR_MILLIS));
        } else {
            relativeTimeFormat = String.format(context.getString(R.string.x_days_ago), (int) (timeAgo / DAY_MILLIS));
        }
        return relativeTimeFormat;
    }
}
