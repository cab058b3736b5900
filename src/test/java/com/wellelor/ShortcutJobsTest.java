/*
 * Checks the diagnostic-shortcut path of the snap camera. A spot is added for a seeded patient,
 * and the doctor opens that patient and takes a snap. The snap is assigned to a spot through the
 * list the camera starts for a result, and then the first entry of the shortcut list is picked.
 * The outcome is read back from the server's diagnosis records and from the latest toast.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Diagnostic shortcuts over the SmartSnap camera, with the camera stand-in (CameraStandIn). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class ShortcutJobsTest extends AppTest {

    /**
     * After the doctor assigns a snap to a spot, the camera offers the clinic's shortcuts; picking the
     * quick-submit one sends its diagnosis for the patient at once and tells her so.
     */
    @Test
    public void doctorQuickSubmitsAShortcutDiagnosis() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The helper returns the seeded patient's id. That id is used both for the spot row and
        // for the final patient_id check.
        int patient = ImageJobsTest.patientOfOmar(this);
        // Gives the patient a spot owned by user 2, so the list the camera opens after capture has
        // a row to assign.
        server.add("mole", BodyMapJobsTest.fields("patient_id", patient, "user_id", 2, "uuid", "spot-shin",
                "body_site", "Right shin", "mole_type", 0, "creation_date", "2024-03-01T10:00:00Z"));
        // The frame is a 240 by 240 square cut from texture(0), starting at x=40 and y=0.
        CameraStandIn.frame = Bitmap.createBitmap(ImageJobsTest.texture(0), 40, 0, 240, 240);
        Activity spots = ImageJobsTest.doctorOpensPatient();
        spots.findViewById(R.id.menu_smart_snap).performClick();
        Activity camera = startNext(spots);
        camera.findViewById(R.id.draggable_capture_button).performClick();
        settle();

        // The capture may start several activities for a result, so the loop drains them until one
        // targets the mole list class named in the condition. Implicit intents, which have a null
        // component, are skipped. If nothing matches, the queue eventually returns null and the
        // loop ends in a NullPointerException.
        Intent pick;
        do {
            pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        } while (pick.getComponent() == null
                || !SmartSnapMoleListActivity.class.getName().equals(pick.getComponent().getClassName()));
        Activity list = ImageJobsTest.start(pick);
        ListView rows = list.findViewById(R.id.smart_snap_mole_list);
        // The first row's assign button is clicked, and the list's result is then delivered to the
        // camera by hand on the next line.
        rows.getChildAt(0).findViewById(R.id.smart_snap_assign_button).performClick();
        shadowOf(camera).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // This runs before the dx button is inspected, because the button is expected to be
        // visible only once the assignment has been handled.
        inBackground();

        View dx = camera.findViewById(R.id.button_dx);
        assertEquals(View.VISIBLE, dx.getVisibility());
        dx.performClick();
        ListView shortcuts = camera.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        // Two shortcuts are expected. The first is the quick-submit one, whose diagnosis name is
        // checked after the click.
        assertEquals(2, shortcuts.getAdapter().getCount());
        shortcuts.performItemClick(shortcuts.getChildAt(0), 0, 0);
        inBackground();

        // Picking an entry hides the shortcut list.
        assertEquals(View.GONE, shortcuts.getVisibility());
        List<Map<String, Object>> diagnoses = server.records("diagnosis");
        assertEquals(1, diagnoses.size());
        assertEquals("Melanocytic nevus", diagnoses.get(0).get("primary_diagnosis_name"));
        // patient_id is compared through Number.intValue, so whichever numeric type the server
        // stored, it matches the int id.
        assertEquals(patient, ((Number) diagnoses.get(0).get("patient_id")).intValue());
        String toast = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        // Only the toast's prefix is fixed by the check, and the whole text is passed as the
        // failure message.
        assertTrue(toast, toast.startsWith("Diagnosis submitted: "));
    }
}
