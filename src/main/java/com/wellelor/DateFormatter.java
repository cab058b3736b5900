package com.wellelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class DateFormatter extends DialogFragment
{
    // Return: negative if isoDate1 is earlier than isoDate2, positive if it is later, or 0 if equal or an exception occurred
    public static int compareIsoDates(String isoDate1, String isoDate2 )
    {
        try
        {
            DateFormat sdf = createIsoFormat();
            sdf.setTimeZone( TimeZone.getTimeZone("UTC"));
            Date date1 = sdf.parse(isoDate1.replace("+00:00", "Z"));
            Date date2 = sdf.parse(isoDate2.replace("+00:00", "Z"));
            return date1.compareTo( date2 );
        }
        catch (Exception ex)
        {
            // A failure returns 0, so callers cannot tell bad input from equal dates.
            return 0;
        }
    }

    public static Calendar parseIsoCalendar(String date)
    {
        // Return 'date' in Calendar form
        Calendar c = Calendar.getInstance();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            // The Calendar keeps the device zone but holds the instant parsed as UTC.
            c.setTime(format.parse(date.replace("+00:00", "Z")));
        }
        catch(Exception e)
        {
            // Unparseable dates leave the current time in place
        }
        return c;
    }

    public static String formatBirthYearStart(Context context, int yearsBack)
    {
        if (context == null)
            return null;

        Calendar cal = Calendar.getInstance();
        // The time of day is kept, and only the year, month and day move. With yearsBack 18 the
        // date is January 1 eighteen years before the current year.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - yearsBack);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date date = new Date( cal.getTimeInMillis() );

        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dob_format), Locale.US);
        return sdf.format(date);
    }

    public static String isoTimestamp(int when)
    {
        // Generate an ISO 8601 date. If 'when' is 0, return the current time;
        // otherwise return a fixed date in the distant past.
        if (when == 0)
        {
            // Current time
            Date date = new Date();
            DateFormat ft = createIsoFormat();
            ft.setTimeZone(TimeZone.getTimeZone("UTC"));
            return ft.format(date);
        }
        else
        {
            // Date in the distant past
            return "2001-01-01T00:00:00Z";
        }
    }

    private static String startOfDayIso(int year, int month, int day, String zone)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
        cal.set(Calendar.YEAR, year);
        // Callers pass a 1-based month, and Calendar counts months from 0.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // HOUR is the 12-hour field, so AM must be set too for the time to land on 00:00.
        cal.set(Calendar.AM_PM, Calendar.AM);

        return formatIsoTimestamp(cal.getTimeInMillis());
    }

    public static String formatIsoTimestamp(long timestamp)
    {
        // Generate an ISO 8601 date from a timestamp; 0 means the current time
        if (timestamp == 0)
            return isoTimestamp(0);
        else
        {
            Date date = new Date();
            date.setTime(timestamp);
            DateFormat ft = createIsoFormat();
            ft.setTimeZone(TimeZone.getTimeZone("UTC"));
            return ft.format(date);
        }
    }

    public static String formatLocalDate(Object item)
    {
        return formatLocalDateStyled( item, DateFormat.MEDIUM );
    }
        
    public static String formatLocalDateStyled(Object item, int style)
    {
        // Return the item's ISO date formatted as, say, Jun 21, 2019
        String localDate = "";
        try
        {
            DateFormat sdf = createIsoFormat();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;

            // Only the String branch rewrites "+00:00". Any other type leaves date null, df.format
            // throws, and the result is "".
            if (item instanceof SnapItem)
                date = sdf.parse( ((SnapItem)item).getCaption() );
            else
            if (item instanceof Checkup)
                date = sdf.parse( ((Checkup)item).getDate() );
            else
            if (item instanceof Diagnosis)
                date = sdf.parse( ((Diagnosis)item).getDate() );
            else
            if (item instanceof SyncedRecord)
                date = sdf.parse( ((SyncedRecord)item).getLastModified() );
            else
            if (item instanceof NewsItem)
                date = sdf.parse( ((NewsItem)item).getDetail() );
            else
            if (item instanceof String)
               date = sdf.parse( item.toString().replace( "+00:00", "Z" ) );   // Normalize the UTC offset to 'Z'

            // This locale keeps only the language of the default locale, so the country's
            // conventions are not applied.
            DateFormat df = DateFormat.getDateInstance(style, new Locale(Locale.getDefault().getLanguage()));
            localDate = df.format(date);
        } catch (Exception ignored) {
            // Do nothing; we'll just return the empty string
        }
        return localDate;
    }


    /**
     * The pattern quotes Z as a literal, so it carries no offset and parses and prints in the
     * device zone. Every caller must set UTC itself, and "+00:00" input must be rewritten to "Z"
     * before parsing.
     */
    public static SimpleDateFormat createIsoFormat()
    {
        // DateFormat used for ISO dates
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    }

    public static String localDateToIso(String date)
    {
        // Given a string representing a date in the locale's medium format,
        // construct an ISO8601 date (yyyy-MM-dd) from that date
        try
        {
            // The locale keeps only the language and drops the country. It must match the one
            // formatLocalDateStyled and isoDateToLocal use, or their output won't parse back.
            DateFormat df =
                    DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(Locale.getDefault().getLanguage()));
            Date d = df.parse(date);

            // Convert d to an ISO yyyy-MM-dd string
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return isoFormat.format(d);
        }
        catch (ParseException pe)
        {
            // On error, return the current time as an ISO timestamp
            return isoTimestamp(0);
        }
    }

    public static String isoDateToLocal(String date)
    {
        // Given a simple ISO8601 date (yyyy-MM-dd), return a string representing
        // that date in the locale's medium format
        try
        {
            DateFormat df =
                    DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(Locale.getDefault().getLanguage()));

            // Convert date to a Date
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = isoFormat.parse(date);

            // Convert d to a string in the user-facing date format
            return df.format(d);
        }
        catch (ParseException pe)
        {
            // On error, return today's date in the user-facing format
            return formatLocalDate(isoTimestamp(0));
        }
    }

    public static long nextMidnightMillis(long baseTime)
    {
        // Calculate the time of the next midnight (the separator between this and the next day)
        Calendar calDate = Calendar.getInstance();
        calDate.add(Calendar.DAY_OF_MONTH, 1);
        calDate.set(Calendar.HOUR, 0);
        calDate.set(Calendar.MINUTE, 0);
        calDate.set(Calendar.SECOND, 0);
        calDate.set(Calendar.MILLISECOND, 0);
        // Clearing HOUR alone would keep a PM time at 12:00. Setting AM makes it local midnight at
        // the start of tomorrow.
        calDate.set(Calendar.AM_PM, Calendar.AM);

        return calDate.getTimeInMillis();
    }

    public static String getStoredDate(Context context, int key)
    {
        // Return the stored time value for the specified key
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );

        // The fixed past timestamp is the default for a missing preference and for a key of 0 or
        // less.
        String dateString = isoTimestamp(1);

        // Resource ids are positive, so a key of 0 or less skips the lookup.
        if (key > 0)
            dateString = prefs.getString( context.getString( key ), dateString );

        return dateString;
    }

    public static String utcMidnightIso()
    {
        // keeps the DD-MM-YY, just change the HH,MM,SS to 0.
        DateFormat format = createIsoFormat();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) * -1);   // zero out the Hour/min/sec
        cal.add(Calendar.MINUTE, cal.get(Calendar.MINUTE) * -1);
        cal.add(Calendar.SECOND, cal.get(Calendar.SECOND) * -1);

        // This yields the device's local midnight shown in UTC, not midnight UTC. With a device at
        // UTC+2, local midnight prints as 22:00:00Z on the previous day. Milliseconds are left as
        // they are, but the pattern does not print them.
        return format.format(new Date(cal.getTimeInMillis()));
    }

    private static String relativeTimeAgo(Context context, long timestamp)
    {
        final int MIN_IN_HOUR = 60, SEC_IN_MIN = 60, MSEC_IN_SEC = 1000;
        final int MINUTE = SEC_IN_MIN * MSEC_IN_SEC;
        final int HOUR = MINUTE * MIN_IN_HOUR;
        // DAY is 86,400,000 ms, which still fits an int.
        final int DAY = HOUR * 24;

        String text = null;
        // A future timestamp gives a negative difference and reads as "just now".
        long timeDiff = (new Date()).getTime() - timestamp;

        if (timeDiff < MINUTE) {
            text = context.getString(R.string.just_now);
        } else if (timeDiff < 2 * MINUTE) {
            text = context.getString(R.string.a_minute_ago);
        } else if (timeDiff < HOUR) {
            // Integer division truncates: 119 minutes falls in the next branch as one hour, and 2
            // hours 59 minutes shows 2 hours.
            text = String.format(context.getString(R.string.x_minutes_ago), (int)(timeDiff / MINUTE));
        } else if (timeDiff < 2 * HOUR) {
            text = "an hour ago";
        } else if (timeDiff < DAY) {
            text = String.format(context.getString(R.string.x_hours_ago), (int)(timeDiff/HOUR));
        } else {
            text = String.format(context.getString(R.string.x_days_ago), ((int)(timeDiff/DAY)));
        }
        return text;
    }

    /**
     * date must not be null, since only ParseException is caught. On a parse failure the error is
     * logged and "" is returned.
     */
    static String relativeTimeFromIso(Context context, String date)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = inputFormat.parse(date.replace("+00:00", "Z"));
            long timestamp = parsed.getTime();
            return relativeTimeAgo(context, timestamp);
        } catch (ParseException ex) {
            AppLogger.logException(context, ex, context.getClass(),
                "ParseException: " + ex.getMessage(), "",
                AppLogger.ActionType.none, "", "");
        }
        return "";
    }

    public static String formatTime(String isoDate)
    {
        // Return the time from an ISO timestamp as a human readable time, such as "3:45 PM UTC"
        return formatIsoWithPattern(isoDate, "h:mm a z");
    }

    public static String formatIsoWithPattern(String isoDate, String pattern)
    {
        // Null or empty input returns "" before any parsing.
        if (isoDate == null || isoDate.isEmpty())
            return "";

        DateFormat inFormat = createIsoFormat();
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat outFormat = new SimpleDateFormat(pattern, Locale.US);

        try
        {
            Date date = inFormat.parse(isoDate.replace( "+00:00", "Z" ));
            return date != null ? outFormat.format(date) : "";
        }
        catch (ParseException ex)
        {
            return "";
        }
    }

    public static long minutesBetween(String isoDate1, String isoDate2)
    {
        // Return the number of minutes between isoDate1 and isoDate2
        // If isoDate2 is not later than isoDate1 or either is missing, return zero
        if (isoDate1 == null || isoDate2 == null)
            return 0;
        DateFormat inFormat = createIsoFormat();
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            Date date1 = inFormat.parse(isoDate1.replace( "+00:00", "Z" ));
            Date date2 = inFormat.parse(isoDate2.replace( "+00:00", "Z" ));
            if (date1 == null || date2 == null)
                return 0;

            long t1 = date1.getTime();
            long t2 = date2.getTime();

            // Integer division truncates, so 119 seconds counts as 1 minute.
            return t2 <= t1 ? 0 : (t2 - t1) / 60000;
        }
        catch (ParseException ex)
        {
            return 0;
        }
    }

    public static boolean isOnOrAfter(String dateToCheck, String cutoffDate)
    {
        // If dateToCheck occurs at or after cutoffDate, this returns true
        // If dateToCheck occurs earlier than cutoffDate, or either can't be parsed, this returns false
        boolean ret = false;
        try
        {
            DateFormat sdf = createIsoFormat();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date1 = sdf.parse(dateToCheck.replace("+00:00", "Z"));
            Date date2 = sdf.parse(cutoffDate.replace("+00:00", "Z"));
            // Equal instants count as on or after. Any parse failure or null input leaves this
            // false.
            ret = date1.getTime() >= date2.getTime();
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    public static boolean isPast(long when)
    {
        // This is strict: a time equal to now is not past.
        return (new Date()).getTime() > when;
    }

    public static boolean isInPromoWindow(Diagnosis diagnosisItem)
    {
        // If this examination (diagnosisItem) occurred during the promo window, return true.
        // When the application has no promo window, this always returns true.

        if (!WelleLorApplication.hasPromoWindow())
            return true;

        // Both bounds are midnight in Los Angeles, rendered in UTC. Under daylight time, UTC-7,
        // that midnight prints as 07:00:00Z.
        String promoStart = startOfDayIso(2023, 8, 16, "America/Los_Angeles");
        String endOfPromo = startOfDayIso( 2023, 9, 26, "America/Los_Angeles" );

        // Is date of diagnosisItem within the promo window?
        String diDate = diagnosisItem != null ? diagnosisItem.getDate() : isoTimestamp(0);   // If null, assume "now"
        boolean onOrAfterStart = isOnOrAfter(diDate, promoStart);
        boolean onOrAfterEnd = isOnOrAfter(diDate, endOfPromo);

        // The window is half-open: it starts at the first midnight and excludes the second, so the
        // last included day is the one before it. An unparseable date fails the first test and
        // returns false.
        return onOrAfterStart && !onOrAfterEnd;
    }

    public static boolean isSameDay(String date1, String date2)
    {
        // Returns true iff date1 and date2 occur on the same day (ignoring the time)
        if (date1 == null || date2 == null)
            return false;

        DateFormat sdf = createIsoFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            Date dt1 = sdf.parse(date1.replace("+00:00", "Z"));
            Date dt2 = sdf.parse(date2.replace("+00:00", "Z"));
            if (dt1 == null || dt2 == null)
                return false;

            // Build date formatter that only shows the Y/M/D
            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // dateFmt keeps the device zone, so this compares calendar days as seen locally, not
            // UTC days.
            String s1 = dateFmt.format( dt1 );
            String s2 =  dateFmt.format( dt2 );

            return s1.equals( s2 );
        }
        catch (ParseException ex)
        {
            return false;
        }
    }

    public static void resetLastDates(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );
        // Each key is written separately, and each write is applied on its own.
        String resetValue = isoTimestamp(1);
        prefs.edit().putString(context.getString(R.string.key_last_date_patient), resetValue).apply();
        prefs.edit().putString(context.getString(R.string.key_last_date_doctor), resetValue).apply();
        prefs.edit().putString(context.getString(R.string.key_last_date_quicksnap), resetValue).apply();
        prefs.edit().putString(context.getString(R.string.key_last_date_news), resetValue).apply();
    }

    public static void resetArchiveDate(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );
        String resetValue = isoTimestamp(1);
        prefs.edit().putString(context.getString(R.string.key_last_date_archive), resetValue).apply();
    }

    public static void resetListDate(Activity activity)
    {
        // Update the date/time in the "last used" preference for a list view.
        // If this is from a fragment, call this method with getActivity() as the origin context.

        // Determine what kind of list view is being shown
        if( activity instanceof PatientListActivity)
        {
            storeCurrentDate(activity, R.string.key_last_date_patient);
        }
        else if( activity instanceof DoctorListActivity)
        {
            storeCurrentDate(activity, R.string.key_last_date_doctor);
        }
        else if( activity instanceof QuickSnapActivity)
        {
            storeCurrentDate(activity, R.string.key_last_date_quicksnap);
        }
        else if( activity instanceof HomePageActivity)
        {
            storeCurrentDate(activity, R.string.key_last_date_news);
        }
    }

    public static void storeCurrentDate(Context context, int dateKey)
    {
        // Store the current date/time in SharedPreferences, using the key provided
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );

        String dateString = isoTimestamp(0);

        // A key of 0 or less stores nothing, although the timestamp is still built.
        if (dateKey > 0)
            prefs.edit().putString(context.getString(dateKey), dateString).apply();    // set current date/time
    }

    public static void storeDate(Context context, int dateKey, String date)
    {
        // Store the given date/time in SharedPreferences, using the key provided
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );

        if (dateKey > 0)
            prefs.edit().putString(context.getString(dateKey), date).apply();    // set given date/time
    }

    public static void storePatientDate(Context context, String date)
    {
        // Store the given date into the "Last date patient" SharedPreferences value.
        SharedPreferences prefs = context.getSharedPreferences( context.getString( R.string.shared_preferences ), Context.MODE_PRIVATE );

        prefs.edit().putString(context.getString(R.string.key_last_date_patient), date).apply();    // set given date/time
    }

    public static boolean isBeforeNow(String isoDate)
    {
        // Returns true iff isoDate falls on a day before today
        return isOlderThan(isoDate, 0, 0);
    }

    public static boolean isOlderThan(String isoDate, int dateType, int diff)
    {
        // Returns true iff isoDate is earlier than the current date/time minus diff
        // where dateType is the Calendar field by which to shift the date/time
        // For example, isOlderThan(date, Calendar.DAY_OF_MONTH, 5) checks if date is at least 5 days old

        if (dateType < 0 && diff < 0)   // both negative: nothing to compare against
            return false;

        boolean olderThan = true;
        try
        {
            DateFormat format = createIsoFormat();
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar itemDate = Calendar.getInstance();
            itemDate.setTime(format.parse(isoDate.replace("+00:00", "Z")));

            // Shift current date by the given dateType and diff
            Calendar nowDate = Calendar.getInstance();
            // isBeforeNow passes dateType 0 (Calendar.ERA) with diff 0, so this add leaves now
            // unchanged.
            nowDate.add(dateType, -diff);   // subtract diff to move BEFORE current time

            // Copy the time units below Y/M/D from nowDate into itemDate
            itemDate.set(Calendar.HOUR, nowDate.get(Calendar.HOUR));
            itemDate.set(Calendar.MINUTE, nowDate.get(Calendar.MINUTE));
            itemDate.set(Calendar.SECOND, nowDate.get(Calendar.SECOND));
            itemDate.set(Calendar.MILLISECOND, nowDate.get(Calendar.MILLISECOND));
            itemDate.set(Calendar.AM_PM, nowDate.get(Calendar.AM_PM));

            // Compare the two dates
            olderThan = itemDate.compareTo(nowDate) < 0;
        }
        catch (Exception ignored)
        {
            // Do nothing; we'll just return true
        }
        // A parse failure or a null isoDate leaves this true, so bad input counts as old.
        return olderThan;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The date picker starts at the date shown in the calling screen's field, if there is one,
        // and at today's date otherwise.
        // First, get the CURRENT year, month, day
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH );
        int day = cal.get(Calendar.DAY_OF_MONTH);

        try
        {
            String birthDate = null;

            if( getActivity() instanceof PatientInformationActivity)
                // The date picker has been invoked from the birthdate field in PatientInformationActivity
                birthDate = ((TextView) getActivity().findViewById( R.id.dateOfBirthField )).getText().toString();
            else
            if (getActivity() instanceof DiagnosisActivity && getArguments() != null)
            {
                // The arguments carry the id of the field holding the examination date
                int examinationDateId = getArguments().getInt(getString(R.string.id), -1);
                TextView examinationDateField = getActivity().findViewById(examinationDateId);

                birthDate = examinationDateField != null ? DateFormatter.localDateToIso(examinationDateField.getText().toString()) : null;
            }

            // The field text may hold the literal "null", so that counts as empty, the same as ""
            // and null.
            if( birthDate != null && !birthDate.equals( "null" ) && !birthDate.equals( "" ) )
            {
                // Date is formatted yyyy-MM-dd; get each segment
                year = Integer.parseInt(birthDate.substring(0, 4));     // yyyy
                // DatePickerDialog months are 0-based, so the stored 1-based month is lowered by
                // one.
                month = Integer.parseInt(birthDate.substring(5, 7)) - 1;   // mm
                day = Integer.parseInt(birthDate.substring(8, 10));      // dd
            }
        }
        catch (StringIndexOutOfBoundsException | NumberFormatException ignored)
        {
            // If anything is wrong with the parsing of the date, keep today's
            // year, month, day as set initially.
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialogFix(getActivity(), (DatePickerDialog.OnDateSetListener)getActivity(), year, month, day );
    }

}
