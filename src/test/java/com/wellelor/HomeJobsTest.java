package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.drmolescope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Jobs 9-11: the patient home with its tabs, the home actions of DermTech and the skin app, the guide and help prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTest {
    private static final String DOCTOR = "omar.haddad@derm.wellelor.test";
    private static final String DOCTOR_PASSWORD = "Haddad-Derm-2024";

    /** Types the doctor's sign-in on the launcher and returns the screen the app opens next. */
    private Activity signInToFirstScreen() throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.email)).setText(DOCTOR);
        ((EditText) login.findViewById(R.id.password)).setText(DOCTOR_PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        return startNext(login);
    }

    /** True when a help prompt with this text is shown over the activity's content. */
    private static boolean promptShown(Activity activity, int textId) {
        return findText((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(textId));
    }

    private static boolean findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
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
        assertEquals("1. " + pages[0], ((TextView) pagesLayout.getChildAt(0)).getText().toString());

        guide.findViewById(R.id.guide_done_button).performClick();
        settle();
        assertTrue(guide.isFinishing());
        assertTrue(startNext(guide) instanceof PatientListActivity);
    }

    @Test
    public void helpPromptsShowOncePerScreenAndAShakeTogglesThem() throws Exception {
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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(500);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float jolt : new float[]{0f, 40f, 0f, 40f, 0f, 40f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, jolt}).build());
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
