package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Booking, seeing and rescheduling appointments (DermTech) and the calendar entry. */
@RunWith(RobolectricTestRunner.class)
@Category(Flavors.DermTech.class)
public class AppointmentJobsTest extends AppTest {

    /** The device calendar: the platform's provider is not there under Robolectric, so the test registers one. */
    public static class CalendarStandIn extends ContentProvider {
        /**
         * Rows are kept per table, keyed by the URI's first path segment (for example "events").
         * Each table is a map from row id to values and keeps insertion order, so query returns
         * rows in the order they were inserted.
         */
        final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
        /**
         * One counter serves every table, starting at 1: the first insert into any table gets id 1
         * and the next insert gets 2, whichever table it goes to.
         */
        long next = 1;

        /**
         * A table is created the first time it is touched, so querying a table nobody has written
         * to gives an empty cursor rather than an error.
         */
        Map<Long, ContentValues> table(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new LinkedHashMap<>());
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Selection, args and order are ignored, so every row of the table comes back. Columns
         * follow the projection: "_id" takes the row key, other names are read from the stored
         * values, and a name not stored gives null. The projection must be non-null, because its
         * length sizes each row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map.Entry<Long, ContentValues> row : table(uri).entrySet()) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals("_id") ? row.getKey() : row.getValue().get(projection[i]);
                }
                c.addRow(values);
            }
            return c;
        }

        /**
         * The values are copied, so a caller reusing its ContentValues cannot change the stored
         * row. The returned URI has its query stripped and the new id appended, so a third insert
         * gives ".../events/3".
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = next++;
            table(uri).put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        /**
         * The id comes from the URI's last path segment. Matching keys are overwritten, and stored
         * keys missing from values stay as they are. Returns 0 when there is no such row.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = table(uri).get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        /**
         * Removes the row by its id and returns 1, or returns 0 when the id is unknown.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) { return null; }
    }

    // ---------------------------------------------------------------- helpers

    static final String LENA = "lena.ortiz@patient.wellelor.example.com";
    static final String LENA_PASSWORD = "Lena-Skin-2024";

    /** The patient's id on the service. */
    long patientId(String email) {
        // Scans the service's patient records for the email and returns its "ssid" as a long.
        // Fails with the email as message when no record matches.
        for (Map<String, Object> p : server.records("patient")) {
            if (email.equals(p.get("email"))) return ((Number) p.get("ssid")).longValue();
        }
        throw new AssertionError(email);
    }

    /** Signs in from the launcher (past the first-launch welcome) and returns the home screen. */
    static PatientDashboardActivity home() throws Exception {
        // signIn returns the login screen itself when sign-in is refused, so this assertion fails
        // with the activity named.
        Activity home = signIn(LENA, LENA_PASSWORD);
        assertTrue("signed in to " + home, home instanceof PatientDashboardActivity);
        return (PatientDashboardActivity) home;
    }

    /** Starts the activity that the given one has just asked for. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // Takes only the next queued intent and requires it to be of the expected class, so a
        // permission request queued first would fail here, unlike startNext. The activity is built
        // directly rather than through start, so it is not added to the list of started
        // activities.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return activity;
    }

    /** A DermTech test order the lab placed on a consented case of the patient. */
    long dermTechOrder(long patient) {
        // Fields as the service stores them; the order is owned by the patient (patient_id and
        // user_id both set to the patient's id). The id returned is the one server.add assigns.
        Map<String, Object> order = new HashMap<>();
        order.put("patient_id", patient);
        order.put("user_id", patient);
        order.put("status_id", 7);
        order.put("dermtech_status", 1);
        order.put("consent_status", 1);
        order.put("consented_datetime", DateFormatter.isoTimestamp(0));
        return server.add("diagnosis", order);
    }

    /** An appointment the service holds for the case, hours from now, in the given status. */
    long appointment(long patient, long diagnosis, int status, int hoursFromNow) {
        // 1800000 ms is half an hour. The current time is floored to the half hour, then moved on
        // by two half-hours per hour. Example: at 10:47 with 24 hours this gives 10:30 the next
        // day; with -2 it gives 08:30 today, in the past. The end is half an hour after the start.
        long start = (System.currentTimeMillis() / 1800000L + 2 * hoursFromNow) * 1800000L;
        Map<String, Object> a = new HashMap<>();
        a.put("starts_at", DateFormatter.formatIsoTimestamp(start));
        a.put("ends_at", DateFormatter.formatIsoTimestamp(start + 1800000L));
        a.put("status", status);
        a.put("user_id", patient);
        // Mutable copies, because Arrays.asList is fixed-size and Map.of is immutable, which
        // matters if the server alters the record.
        a.put("diagnoses", new ArrayList<>(Arrays.asList(diagnosis)));
        a.put("diagnosis_type", new HashMap<>(Map.of("id", diagnosis)));
        a.put("meeting_join_url", "http://127.0.0.1:" + server.getPort() + "/meetings/1");
        return server.add("appointment", a);
    }

    /**
     * Fails if the list is empty. Otherwise it clicks row 0 (position 0, id 0) with a freshly made
     * view for that row, then settles.
     */
    static void pickFirstSlot(Activity activity) throws Exception {
        ListView slots = activity.findViewById(R.id.list_view);
        assertTrue(slots.getAdapter().getCount() > 0);
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        settle();
    }

    /**
     * Returns the first appointment record in the given status, in the order server.records gives
     * them, or null if there is none.
     */
    Map<String, Object> serverAppointment(int status) {
        for (Map<String, Object> a : server.records("appointment")) {
            if (((Number) a.get("status")).intValue() == status) return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void bookingFromHomeConfirmsTheSlotOnTheServer() throws Exception {
        // The order is placed before sign-in so the home screen shows the schedule button.
        long order = dermTechOrder(patientId(LENA));
        PatientDashboardActivity home = home();
        View schedule = home.findViewById(R.id.left_bottom_button);
        assertTrue(schedule.isShown());
        schedule.performClick();

        DermTechAppointmentActivity booking = follow(home, DermTechAppointmentActivity.class);
        pickFirstSlot(booking);
        assertEquals("30 minute appointment", text(booking, R.id.text_duration));
        booking.findViewById(R.id.confirm_button).performClick();
        settle();

        // The booked appointment must carry the seeded order as its only diagnosis.
        Map<String, Object> booked = serverAppointment(Appointment.STATUS_BOOKED);
        assertNotNull(booked);
        assertEquals(Arrays.asList(order), booked.get("diagnoses"));
        PatientDashboardActivity confirmed = follow(booking, PatientDashboardActivity.class);
        assertTrue(confirmed.findViewById(R.id.button_add_calendar).isShown());
        assertEquals(DateFormatter.formatTime((String) booked.get("starts_at")), text(confirmed, R.id.text_time));
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() throws Exception {
        long lena = patientId(LENA);
        dermTechOrder(lena);
        PatientDashboardActivity home = home();
        home.findViewById(R.id.left_bottom_button).performClick();
        DermTechAppointmentActivity booking = follow(home, DermTechAppointmentActivity.class);
        ListView slots = booking.findViewById(R.id.list_view);
        // The slot is read from the adapter before it is picked. Another user's booking that holds
        // this slot's id is then added between picking and confirming, so the confirm meets a
        // taken slot.
        AppointmentTimeSlot first = (AppointmentTimeSlot) slots.getAdapter().getItem(0);
        pickFirstSlot(booking);
        Map<String, Object> other = new HashMap<>();
        other.put("status", Appointment.STATUS_BOOKED);
        other.put("user_id", 4);
        other.put("_slots", new ArrayList<>(Arrays.asList((long) first.getId())));
        server.add("appointment", other);

        booking.findViewById(R.id.confirm_button).performClick();
        settle();
        // The refusal is shown in a dialog, no appointment beyond the other user's is stored, and
        // the confirm button stays on screen for another try.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.records("appointment").size());
        assertTrue(booking.findViewById(R.id.confirm_button).isShown());
    }

    @Test
    public void myAppointmentGoesIntoTheCalendarAndMovesWithARescheduling() throws Exception {
        CalendarStandIn calendar = Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        long lena = patientId(LENA);
        long booked = appointment(lena, dermTechOrder(lena), Appointment.STATUS_BOOKED, 24);
        PatientDashboardActivity home = home();
        home.findViewById(R.id.navigation_appointments).performClick();
        settle();
        ListView list = home.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();

        home.findViewById(R.id.button_add_calendar).performClick();
        settle();
        // the app explains and asks for the calendar; the user allows it
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Intents started for a result are skipped until the one whose permission names start with
        // WRITE_CALENDAR.
        ShadowActivity.IntentForResult asked;
        String[] names;
        do {
            asked = shadowOf(home).getNextStartedActivityForResult();
            names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        } while (names == null || !names[0].equals(Manifest.permission.WRITE_CALENDAR));
        // The permission is granted on the application first, then the result is delivered
        // straight to the activity, as the system would after the user allows it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        home.onRequestPermissionsResult(asked.requestCode, names, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // Moves the main looper's clock on two seconds so work posted with a delay runs, then
        // settles again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // Exactly one event is written. Its id is stored on the appointment kept in
        // AppointmentStore, and the add button is then disabled.
        assertEquals(1, calendar.tables.get("events").size());
        long eventId = calendar.tables.get("events").keySet().iterator().next();
        Appointment stored = AppointmentStore.getInstance(home).findAppointment((int) booked, (int) lena);
        assertEquals(eventId, stored.getCalendarEventId());
        assertFalse(home.findViewById(R.id.button_add_calendar).isEnabled());

        home.findViewById(R.id.button_reschedule).performClick();
        DermTechAppointmentActivity reschedule = follow(home, DermTechAppointmentActivity.class);
        assertEquals(home.getString(R.string.title_remote_collection_reschedule), text(reschedule, R.id.title_remote_collection));
        pickFirstSlot(reschedule);
        reschedule.findViewById(R.id.confirm_button).performClick();
        settle();

        // A reschedule cancels the old appointment and books a new one. The same event id now
        // holds the new start, so the calendar entry is updated rather than added again.
        assertNotNull(serverAppointment(Appointment.STATUS_CANCELLED));
        Map<String, Object> moved = serverAppointment(Appointment.STATUS_BOOKED);
        long newStart = DateFormatter.parseIsoCalendar((String) moved.get("starts_at")).getTimeInMillis();
        assertEquals(newStart, (long) calendar.tables.get("events").get(eventId).getAsLong(CalendarContract.Events.DTSTART));
    }

    @Test
    public void aMissedAppointmentOffersRescheduling() throws Exception {
        long lena = patientId(LENA);
        // The missed appointment started two hours ago. The cancelled one started four hours ago
        // and has its diagnosis_type replaced by the plain order id.
        appointment(lena, dermTechOrder(lena), Appointment.STATUS_NO_SHOW, -2);
        // a status of cancelled stays cancelled without the canceller's id, and is read also
        // when the diagnosis type comes as a plain id
        long order = dermTechOrder(lena);
        server.change("appointment", appointment(lena, order, Appointment.STATUS_CANCELLED, -4), new HashMap<>(Map.of("diagnosis_type", order)));
        PatientDashboardActivity home = home();
        home.findViewById(R.id.navigation_appointments).performClick();
        settle();
        ListView list = home.findViewById(R.id.list_view);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 shows the missed status and row 1 the cancelled one, in the adapter's order.
        assertEquals(home.getString(R.string.status_appointment_missed), text(row, R.id.list_date));
        assertEquals(home.getString(R.string.status_appointment_cancelled), text(list.getAdapter().getView(1, null, list), R.id.list_date));
        list.performItemClick(row, 0, 0);
        settle();

        // Opening the missed row leads to the booking screen, where reschedule must bring up at
        // least one free slot.
        DermTechAppointmentActivity missed = follow(home, DermTechAppointmentActivity.class);
        missed.findViewById(R.id.button_reschedule).performClick();
        settle();
        assertTrue(((ListView) missed.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
    }

    /**
     * Reads text under any view, such as a row built by an adapter, where AppTest's version only
     * takes an activity. Returns null when the id is not a TextView.
     */
    static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
    }
}
