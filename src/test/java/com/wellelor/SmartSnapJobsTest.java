/*
 * Drives the SmartSnap capture flow under Robolectric, with the camera classes listed in @Config
 * replaced by shadows so that captures return the bitmap stored in CameraStandIn.frame. The test
 * seeds the in-process service with a patient and two spots, only one of which has a dermoscopic
 * image. It then opens the camera from the doctor's spot list, captures, and passes the picker's
 * result back by hand. Finally it checks the uploaded image records. The helpers build the imaged
 * spot's records in dependency order (spot, visit, media, image) and pull one screen's intent from
 * the activity's started-for-result queue.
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

import com.drmolescope.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** SmartSnap, with the camera stand-in (CameraStandIn). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class SmartSnapJobsTest extends AppTest {

    @Before
    public void setUpCamera() {
        // Granted before each test so the permission is already held when the camera screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * From the patient's spot list the doctor opens SmartSnap and snaps a dermoscopic image; the spot list
     * offers her spots, the one with dermoscopic images (ranked by the TensorFlow Lite stand-in's distance) before the
     * one without; assigning the snap adds it to that spot, and the next snap goes to the same spot without asking.
     */
    @Test
    public void doctorSmartSnapsImagesOntoASpot() throws Exception {
        int patient = ImageJobsTest.patientOfOmar(this);
        // This spot gets no visit and no image, so the picker has nothing of it to compare the
        // capture with.
        server.add("mole", BodyMapJobsTest.fields("patient_id", patient, "user_id", 2, "uuid", "spot-bare",
                "body_site", "Right shin", "mole_type", 0, "creation_date", "2024-03-01T10:00:00Z"));
        long imaged = spot(patient, ImageJobsTest.texture(0));
        // The 240 by 240 crop at x offset 40 comes from the same texture as the imaged spot's
        // stored photo. The final checks require that spot to be the first row.
        CameraStandIn.frame = Bitmap.createBitmap(ImageJobsTest.texture(0), 40, 0, 240, 240);
        Activity spots = ImageJobsTest.doctorOpensPatient();
        spots.findViewById(R.id.menu_smart_snap).performClick();
        Activity camera = startNext(spots);
        assertTrue(camera instanceof CameraSmartSnapActivity);
        camera.findViewById(R.id.draggable_capture_button).performClick();
        // Lets the capture's queued work run before the picker's intent is read.
        settle();

        // Other started-for-result intents may sit ahead in the queue; the helper skips them.
        Intent pick = startedForResult(camera, SmartSnapMoleListActivity.class);
        Activity list = ImageJobsTest.start(pick);
        ListView rows = list.findViewById(R.id.smart_snap_mole_list);
        // Both spots are offered, the bare one included.
        assertEquals(2, rows.getAdapter().getCount());
        rows.getChildAt(0).findViewById(R.id.smart_snap_assign_button).performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not deliver activity results on its own, so the picker's code and data
        // are handed to the camera here.
        shadowOf(camera).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.menu_next).getVisibility());
        // After an assignment, the cancel item reads as Done and the next item is shown.
        assertEquals(camera.getString(R.string.done), text(camera, R.id.menu_cancel));

        // This second capture must not open the picker again; the spot chosen for the first snap
        // is reused.
        camera.findViewById(R.id.draggable_capture_button).performClick();
        settle();
        List<Map<String, Object>> uploaded = server.records("image");
        // Three records: the seeded image and the two captures. The loop skips index 0, so it
        // relies on the records coming back in the order they were added.
        assertEquals(3, uploaded.size());
        for (Map<String, Object> image : uploaded.subList(1, 3)) {
            assertEquals(imaged, ((Number) image.get("mole_id")).longValue());
            // Type 0 matches the seeded dermoscopic image.
            assertEquals(0, ((Number) image.get("image_type")).intValue());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A spot the doctor photographed earlier with the dermatoscope: one visit, one dermoscopic image. */
    private long spot(int patient, Bitmap photo) {
        // The name feeds the spot, visit and photo uuids and the media path.
        String name = "imaged";
        long spot = server.add("mole", BodyMapJobsTest.fields("patient_id", patient, "user_id", 2, "uuid", "spot-" + name,
                "body_site", "Left forearm", "mole_type", 0, "creation_date", "2024-03-01T10:00:00Z"));
        // The visit record links the image to a checkup of this spot.
        long visit = server.add("checkup", BodyMapJobsTest.fields("patient_id", patient, "user_id", 2, "mole_id", spot,
                "uuid", "visit-" + name, "date", "2024-03-01T10:00:00Z"));
        String path = "/media/image/" + name + ".jpg";
        // The JPEG is served at the same path that the image and thumbnail fields name, so both
        // loads find real bytes.
        server.addMedia(path, ImageJobsTest.jpeg(photo), "image/jpeg");
        server.add("image", BodyMapJobsTest.fields("patient_id", patient, "user_id", 2, "mole_id", spot, "checkup_id", visit,
                "image_type", 0, "uuid", "photo-" + name, "date", "2024-03-01T10:00:00Z", "image", path, "image_thumb", path));
        return spot;
    }

    /** The intent with which the activity started the given screen for a result. */
    private static Intent startedForResult(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            // Each call removes an entry from the shadow's queue, so skipped intents are gone
            // afterwards. If the queue empties before a match, the null entry makes the loop
            // throw.
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
