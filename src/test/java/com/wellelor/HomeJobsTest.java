/*
 * Tests the patient home screens by signing in through the launcher and then checking what the app
 * shows next: the first-launch guide, help prompts over the patient list, and the DermTech
 * dashboard. Each DermTech test first stores a patient's case on the test server. It then signs in
 * as that patient and checks the notice dialog, the appointments badge, the tab switches, the
 * tracked events and the home buttons. The helpers at the top find shown text, simulate shakes and
 * read dialogs. Robolectric runs every step on the main looper, so each click is followed by
 * settle() before the next screen is read.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.drmolescope.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The patient home with its tabs, the home actions of DermTech and the skin app, the guide and help prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTest {
    /**
     * The doctor account both doctor tests sign in with; the DermTech tests use their own patient
     * sign-in.
     */
    private static final String DOCTOR = "omar.haddad@derm.wellelor.example.com";
    private static final String DOCTOR_PASSWORD = "Haddad-Derm-2024";

    /** Types the doctor's sign-in on the launcher and returns the screen the app opens next. */
    private Activity signInToFirstScreen() throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.email)).setText(DOCTOR);
        ((EditText) login.findViewById(R.id.password)).setText(DOCTOR_PASSWORD);
        // Sign-in finishes asynchronously, so settle() must run before the next screen is read.
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        // The result is whichever activity the login screen started, which on a first launch is
        // expected to be the guide.
        return startNext(login);
    }

    /** True when a help prompt with this text is shown over the activity's content. */
    private static boolean promptShown(Activity activity, int textId) {
        return findText((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(textId));
    }

    /**
     * Depth-first search of the view tree that stops at the first match and returns false for an
     * empty group. A TextView counts only if its text is equal and it is actually shown, so a
     * prompt that is hidden but still attached does not match.
     */
    private static boolean findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares against the CharSequence that getText returns, so styled text
            // still matches.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText()) && child.isShown()) return true;
            if (child instanceof ViewGroup && findText((ViewGroup) child, text)) return true;
        }
        return false;
    }

    @Test
    public void firstLaunchShowsTheGuideThenThePatientList() throws Exception {
        Activity guide = signInToFirstScreen();
        assertTrue(guide instanceof GuideActivity);
        String[] pages = guide.getResources().getStringArray(R.array.guide_pages);
        LinearLayout pagesLayout = guide.findViewById(R.id.guide_pages_layout);
        assertEquals(pages.length, pagesLayout.getChildCount());
        // Guide rows are numbered from 1, so the first row reads "1. " followed by the first page
        // string.
        assertEquals("1. " + pages[0], ((TextView) pagesLayout.getChildAt(0)).getText().toString());

        guide.findViewById(R.id.guide_done_button).performClick();
        settle();
        // The done button closes the guide as well as starting the patient list.
        assertTrue(guide.isFinishing());
        assertTrue(startNext(guide) instanceof PatientListActivity);
    }

    @Test
    public void helpPromptsShowOncePerScreenAndAShakeTogglesThem() throws Exception {
        // The accelerometer is added before signing in, so it already exists when the patient list
        // screen starts and looks for sensors.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity patients = signIn(DOCTOR, DOCTOR_PASSWORD);
        assertTrue(patients instanceof PatientListActivity);
        assertTrue(promptShown(patients, R.string.help_add_patient));

        // a touch closes the prompts; two quick jolts of the phone bring them back, two more take them away
        patients.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(promptShown(patients, R.string.help_add_patient));
        shake(sensors);
        assertTrue(promptShown(patients, R.string.help_add_patient));
        shake(sensors);
        assertFalse(promptShown(patients, R.string.help_add_patient));

        // the second time the screen opens, it shows no prompts by itself
        Activity again = Robolectric.buildActivity(PatientListActivity.class, patients.getIntent()).setup().get();
        settle();
        assertFalse(promptShown(again, R.string.help_add_patient));
    }

    /** Half a second after the last one (the detector reads the wall clock), a shake: the phone jolted to and fro. */
    private static void shake(SensorManager sensors) throws InterruptedException {
        // This advances the looper clock so timers from the last shake run out. The real sleep
        // that follows is still needed because the looper clock is not the wall clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(500);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends six z-axis readings that alternate between 0 and 40, which gives three jolts; each
        // reading goes to every registered listener.
        for (float jolt : new float[]{0f, 40f, 0f, 40f, 0f, 40f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, jolt}).build());
        }
        // Runs the UI work the detector posted, so the prompts are shown or hidden before the
        // caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- DermTech home

    private static final long LENA = 3;

    /**
     * Pairs alternate arguments as key and value, so ("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws at i + 1, a key that is not a String throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return fields;
    }

    /** Lena's case as the service holds it: a spot she has not submitted yet, a consented test order and its booked
     *  appointment two days ahead. Returns the appointment's start. */
    private String lenasBookedCase() {
        server.add("mole", fields("patient_id", LENA, "user_id", LENA, "uuid", "spot-lena", "body_site", "Left forearm",
                "mole_type", 0, "spot_order", 1, "creation_date", "2024-03-01T10:00:00Z"));
        // The id the server returns for the test order links it to the appointment below, through
        // both "diagnoses" and "diagnosis_type".
        long order = server.add("diagnosis", fields("patient_id", LENA, "user_id", LENA, "status_id", 7, "dermtech_status", 1,
                "consent_status", 1, "consented_datetime", DateFormatter.isoTimestamp(0)));
        // Integer division rounds now down to a whole half hour (1,800,000 ms), and 96 half hours
        // add 48 hours. For example, 10:14 becomes 10:00 two days later, and the appointment ends
        // 30 minutes after that.
        long start = (System.currentTimeMillis() / 1800000L + 96) * 1800000L;
        String startsAt = DateFormatter.formatIsoTimestamp(start);
        server.add("appointment", fields("starts_at", startsAt, "ends_at", DateFormatter.formatIsoTimestamp(start + 1800000L),
                "status", Appointment.STATUS_BOOKED, "user_id", LENA, "diagnoses", new ArrayList<>(Arrays.asList(order)),
                "diagnosis_type", new HashMap<>(Map.of("id", order))));
        return startsAt;
    }

    /**
     * Returns null when no dialog has been created or the latest one is closed. Otherwise it reads
     * the standard android.R.id.message view of an alert dialog.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The names of the events the app has tracked so far. */
    @SuppressWarnings("unchecked")
    private static List<String> trackedEvents() throws Exception {
        // get(null) below means mixpanel is a static field, shared by all navigators; its queued
        // list holds events that have not been sent yet.
        Field mixpanel = SpotNavigator.class.getDeclaredField("mixpanel");
        mixpanel.setAccessible(true);
        Field queued = MixpanelAPI.class.getDeclaredField("queued");
        queued.setAccessible(true);
        List<String> names = new ArrayList<>();
        // optString gives "" for an event without a name, which keeps the list the same length as
        // the queue.
        for (Object event : (List<Object>) queued.get(mixpanel.get(null))) names.add(((org.json.JSONObject) event).optString("event"));
        return names;
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void dermTechHomeShowsTheNoticeTheAppointmentBadgeAndSwitchesTabs() throws Exception {
        lenasBookedCase();
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        assertTrue(home instanceof PatientDashboardActivity);
        assertEquals(home.getString(R.string.alert_dermtech_login_suspension), dialogMessage());
        TextView badge = home.findViewById(R.id.navigation_appointments).findViewById(R.id.text_badge);
        // The badge counts booked appointments, so the single one stored by lenasBookedCase shows
        // as "1".
        assertEquals("1", badge.getText().toString());

        home.findViewById(R.id.navigation_records).performClick();
        settle();
        assertEquals(home.getString(R.string.dashboard_records), text(home, R.id.page_title));
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SpotListFragment);
        List<String> events = trackedEvents();
        // Only the newest queued event is checked, because earlier screens may have queued their
        // own events.
        assertEquals("Records Tab Selected", events.get(events.size() - 1));
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void dermTechHomeActionsFollowTheCase() throws Exception {
        String startsAt = lenasBookedCase();
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        ViewPager welcome = home.findViewById(R.id.view_pager);
        // The welcome pager has exactly one page for each welcome URL in the resources.
        assertEquals(home.getResources().getStringArray(R.array.urls_welcome_message).length, welcome.getAdapter().getCount());

        // the spot not yet submitted: "continue" opens the records
        home.findViewById(R.id.continue_submission).performClick();
        settle();
        assertEquals(home.getString(R.string.dashboard_records), text(home, R.id.page_title));
        // Going back returns to the home tab, where the appointment button lives, before it is
        // checked.
        home.onBackPressed();
        settle();

        // the booked appointment: its time on the left button, which opens its confirmation
        View appointment = home.findViewById(R.id.left_bottom_button);
        // The button shows the local date and the time of the appointment start on two lines.
        assertEquals(DateFormatter.formatLocalDate(startsAt) + "\n" + DateFormatter.formatTime(startsAt),
                ((TextView) appointment.findViewById(R.id.bottom_text)).getText().toString());
        appointment.performClick();
        settle();
        assertEquals(DateFormatter.formatTime(startsAt), text(home, R.id.text_time));

        // new consultations are paused in DermTech
        home.findViewById(R.id.navigation_home).performClick();
        settle();
        home.findViewById(R.id.start_consultation).performClick();
        // The suspension alert is read straight after the click, with no settle(), because the
        // dialog appears as part of the click itself.
        assertEquals(home.getString(R.string.alert_dermtech_case_suspension), dialogMessage());
    }
}
