/*
 * Drives one teleconsult submission from end to end under Robolectric. The camera shadows are
 * handed a frame, a spot with overview photos is seeded, and a doctor signs in at a clinic, opens
 * a patient, captures and presses Next. The submission activity that follows is then walked
 * through: a provider is picked from a list started for a result, two policy questions are
 * answered, the review is checked and the case is submitted. The test ends by reading the single
 * "diagnosis" record the server stored.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.drmolescope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A doctor's teleconsult submission after the camera (the camera stand-in sees a drawn spot). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class ShareJobsTest extends AppTest {

    /** Dr. Ames photographs Tom Reyes's spot for a teleconsult; the camera's Next opens the submission, where she
     *  picks Dr. Haddad, answers his policy's questions, reviews the overview and submits: the service holds the case. */
    @Test
    public void doctorSubmitsATeleconsultAfterTheCapture() throws Exception {
        // The frame the camera shadows hand out is set before any camera activity exists, and it
        // is the same texture(0) used for the seeded photos two lines down.
        CameraStandIn.frame = ImageJobsTest.texture(0);
        // The CAMERA permission is granted up front so that opening the camera does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The 5 passed here comes back as the expected patient_id in the final record check.
        ImageJobsTest.spotWithPhotos(this, 5, ImageJobsTest.OVERVIEW, ImageJobsTest.texture(0));
        Activity patients = DiagnosisJobsTest.signInAtClinic("nora.ames@clinic.wellelor.example.com", "Ames-Derm-2024", "Harbour Skin Clinic");
        DiagnosisJobsTest.findRow(patients.findViewById(R.id.listView), "Tom Reyes").performClick();
        settle();
        // Each helper takes the activity the previous one reached: the patient's screen opened
        // from the list, then the spot, then the camera.
        Activity camera = ImageJobsTest.cameraFromProfile(ImageJobsTest.openSpot(startNext(patients)));
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        camera.findViewById(R.id.menu_next).performClick();
        settle();

        // The submission asks for a provider with startActivityForResult. The test builds
        // DoctorListActivity from that exact intent and later returns the list's result by hand.
        Activity submission = startNext(camera);
        ShadowActivity.IntentForResult pick = shadowOf(submission).getNextStartedActivityForResult();
        Activity providers = Robolectric.buildActivity(DoctorListActivity.class, pick.intent).setup().get();
        settle();
        ListView list = providers.findViewById(R.id.listView);
        // The first row is picked. The record check expects referred_doctor_id 2, and the review
        // screen must show that doctor's name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // receiveResult passes the list's result code and intent to the submission, which is the
        // only way the chosen doctor reaches it here.
        shadowOf(submission).receiveResult(pick.intent, shadowOf(providers).getResultCode(), shadowOf(providers).getResultIntent());
        settle();
        View root = submission.getWindow().getDecorView();
        // The answers are clicked by their visible text. The last assertion expects them stored
        // under section spot-s1 as spot-f12=[3] and spot-f13=[4].
        DiagnosisJobsTest.clickText(root, "More than a year");
        DiagnosisJobsTest.clickText(root, "Yes");
        submission.findViewById(R.id.questionnaire_next_btn).performClick();
        settle();
        assertEquals("Dr. Omar Haddad", text(submission, R.id.doctor_name_text_view));
        submission.findViewById(R.id.submitButton).performClick();
        settle();

        // Exactly one diagnosis record shows that the submit click posted the case once.
        assertEquals(1, server.records("diagnosis").size());
        java.util.Map<String, Object> sent = server.records("diagnosis").get(0);
        assertEquals(2L, DiagnosisJobsTest.num(sent, "referred_doctor_id"));
        assertEquals(5L, DiagnosisJobsTest.num(sent, "patient_id"));
        // The section's answer map is compared through its string form, so the check also depends
        // on the map's key order.
        assertEquals("{spot-f12=[3], spot-f13=[4]}", String.valueOf(((java.util.Map<?, ?>) sent.get("questionnaire_answers")).get("spot-s1")));
    }
}
