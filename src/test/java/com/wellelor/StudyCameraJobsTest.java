package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The study doctor's guided capture (two dermoscopes, then an overview) is uploaded, and the study form is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class StudyCameraJobsTest extends AppTest {

    /**
     * The study doctor starts the study on a patient's spot list, places the spot on the body map and takes, as the
     * camera asks in turn, a dermoscopic photo with each dermoscope and then the overview; Next appears once each
     * photo is kept (found on the device by its dermoscope, or as the overview) and leads on to the study form, whose
     * answers are sent with the spot.
     */
    @Test
    public void studyDoctorTakesBothDermoscopicPhotosAndTheOverviewThenSendsTheStudyForm() throws Exception {
        CameraStandIn.frame = CameraJobsTest.spotFrame(480, 480);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        server.add("patient", BodyMapJobsTest.fields("first_name", "Otto", "last_name", "Lund", "account_id", 11,
                "dob", "1983-02-03", "gender", 1));
        Activity patients = signIn("ines.vale@study.wellelor.example.com", "Vale-Study-2024");
        row(patients, "Otto Lund").performClick();
        settle();
        Activity spots = startNext(patients);
        spots.findViewById(R.id.menu_smart_snap).performClick();
        BodyMapActivity map = (BodyMapActivity) startNext(spots);
        BodyMapJobsTest.tapBody(map, 0.5f, 0.5f);
        storeThenSync(map, 21, () -> shadowOf(map).clickMenuItem(R.id.action_next));
        Activity camera = startNext(map);
        assertTrue(camera instanceof DermDxCameraActivity);

        View next = camera.findViewById(R.id.menu_next);
        for (int step = 0; step < 3; step++) {
            // each step is announced (attach this dermoscope / take it off for the overview)
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(next.isShown());
            camera.findViewById(R.id.button_capture).performClick();
            inBackground();
            assertTrue(next.isShown());
            next.performClick();
            settle();
        }

        Activity form = startNext(camera);
        assertTrue(form instanceof ClinicalStudyFormActivity);
        Fragment questions = ((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(questions instanceof BaseQuestionFragment && questions.isVisible());
        // the three photos of the spot are uploaded
        syncQueue(form, 21);
        Object spot = server.records("mole").get(0).get("ssid");
        List<Map<String, Object>> images = server.records("image");
        assertEquals(3, images.size());
        assertEquals(spot, images.get(2).get("mole_id"));

        // the doctor answers the study form, which is sent with the spot, and the screen closes
        View page = form.findViewById(R.id.fragment_container);
        assertTrue(DiagnosisJobsTest.clickText(page, "No"));
        for (View field : page.getTouchables()) {
            if (field instanceof EditText && field.isShown()) ((EditText) field).setText("Vitamin D");
        }
        form.findViewById(R.id.questionnaire_next_btn).performClick();
        inBackground();
        assertTrue(form.isFinishing());
        assertEquals(spot, server.records("intake_answer").get(0).get("mole_id"));
    }

    private static View row(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.list_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i).findViewById(R.id.list_item);
        }
        throw new AssertionError("no row " + name);
    }
}
