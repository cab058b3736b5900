package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Viewing, comparing and annotating a spot's photos, their registration, and browsing them by type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class ImageJobsTest extends AppTest {
    static final int LENA = 3;
    static final int MICRO = 0, OVERVIEW = 1;

    /** The full-size photo, the visit's thumbnails, the registered angles. */
    @Test
    @Category(Flavors.Patient.class)
    public void patientOpensSpotPhotoFullSizeWithItsRegistration() throws Exception {
        spotWithPhotos(this, LENA, MICRO, texture(0), texture(0.2));
        Activity viewer = openFirstPhoto(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));

        assertTrue(viewer instanceof ImageViewActivity);
        assertTrue(((ViewGroup) viewer.findViewById(R.id.image_container)).getChildAt(0) instanceof AnnotationView);
        Answer shown = SessionState.getImage(viewer);
        Bitmap fullSize = BitmapFactory.decodeByteArray(shown.getAnnotationData(), 0, shown.getAnnotationData().length);
        assertEquals(viewer.getResources().getDisplayMetrics().widthPixels
                - 2 * (int) viewer.getResources().getDimension(R.dimen.activity_vertical_margin), fullSize.getWidth());
        ViewGroup thumbnails = viewer.findViewById(R.id.thumbnails_layout);
        assertEquals(2, thumbnails.getChildCount());
        assertTrue(thumbnails.isShown());

        // the spot's photos were registered on its profile: the viewer gets an angle per photo, 0 for the first
        float[] angles = viewer.getIntent().getFloatArrayExtra("rotation");
        assertEquals(2, angles.length);
        assertEquals(0f, angles[0], 0f);

        String firstDate = viewer.getTitle().toString();
        thumbnails.getChildAt(1).performClick();
        settle();
        assertFalse(firstDate.equals(viewer.getTitle().toString()));
        assertEquals(DateFormatter.formatLocalDate(SessionState.getImage(viewer)), viewer.getTitle().toString());
    }

    /** The full-size photo is fetched when it is opened: without a connection the viewer says so and closes. */
    @Test
    @Category(Flavors.Patient.class)
    public void viewerClosesWhenThePhotoCannotBeDownloaded() throws Exception {
        spotWithPhotos(this, LENA, MICRO, texture(0));
        Activity profile = openSpot(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));
        server.stop();
        ((ListView) profile.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.list_item).performClick();
        Activity viewer = startNext(profile);

        assertTrue(viewer instanceof ImageViewActivity);
        assertTrue(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }

    /** The doctor draws on a photo, the PNG overlay goes to the server, a tap of the menu hides it. */
    @Test
    public void doctorAnnotatesPhotoAndTogglesTheOverlay() throws Exception {
        spotWithPhotos(this, patientOfOmar(this), MICRO, texture(0));
        Activity viewer = openFirstPhoto(doctorOpensPatient());

        shadowOf(viewer).clickMenuItem(R.id.annotationButton);
        assertTrue(viewer.findViewById(R.id.annotationColorMenu).isShown());
        View image = ((ViewGroup) viewer.findViewById(R.id.image_container)).getChildAt(0);
        stroke(image, 100, 100, 300, 200);
        viewer.findViewById(R.id.annotation_circle).performClick();
        assertTrue(viewer.findViewById(R.id.annotation_shape_help).isShown());
        stroke(image, 400, 400, 400, 400);
        viewer.getWindow().getDecorView().findViewById(R.id.saveButton).performClick();
        settle();

        Map<String, Object> record = server.records("image").get(0);
        String overlayPath = (String) record.get("annotation_image");
        assertNotNull(overlayPath);
        Bitmap overlay = served(overlayPath);
        Answer stored = ImageRepository.getInstance(viewer).findExistingImage(SessionState.getImage(viewer));
        Bitmap photo = BitmapFactory.decodeByteArray(stored.getAnnotationData(), 0, stored.getAnnotationData().length);
        assertEquals(photo.getWidth(), overlay.getWidth());
        assertEquals(photo.getHeight(), overlay.getHeight());
        assertTrue(stored.getImageBytes().length > 0);

        // back in the viewer with the overlay shown; the menu hides it and shows it again
        assertFalse(viewer.findViewById(R.id.annotationColorMenu).isShown());
        View shown = ((ViewGroup) viewer.findViewById(R.id.image_container)).getChildAt(0);
        assertEquals(true, ReflectionHelpers.getField(shown, "overlayVisible"));
        shadowOf(viewer).clickMenuItem(R.id.showButton);
        assertEquals(false, ReflectionHelpers.getField(shown, "overlayVisible"));
        shadowOf(viewer).clickMenuItem(R.id.showButton);
        assertEquals(true, ReflectionHelpers.getField(shown, "overlayVisible"));
    }

    /**
     * No screen of the app opens the comparison (no Intent in the program): it is started here from the spot
     * profile, whose session spot it lists, as its own code expects.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void twoPhotosOfTheSpotAreComparedSideBySide() throws Exception {
        spotWithPhotos(this, LENA, MICRO, texture(0), texture(0.2), texture(0.4));
        Activity profile = openSpot(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));
        Activity selection = start(new Intent(profile, ImageCompareSelectionActivity.class));

        GridView grid = selection.findViewById(R.id.image_compare_grid_view);
        assertEquals(3, grid.getCount());
        View compare = selection.findViewById(R.id.compareButton);
        assertFalse(compare.isEnabled());
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        assertTrue(compare.isEnabled());
        // a third photo is not taken while two are chosen
        grid.getChildAt(1).performClick();
        assertEquals(2, ((ImageCompareSelectionActivity) selection).selectedImages.size());
        compare.performClick();

        Activity comparison = startNext(selection);
        assertTrue(comparison instanceof ImageCompareActivity);
        List<Answer> chosen = ((ImageCompareSelectionActivity) selection).selectedImages;
        assertEquals(DateFormatter.formatLocalDate(chosen.get(0)), text(comparison, R.id.image_compare_date_1));
        assertEquals(DateFormatter.formatLocalDate(chosen.get(1)), text(comparison, R.id.image_compare_date_2));
        assertFalse(text(comparison, R.id.image_compare_date_1).equals(text(comparison, R.id.image_compare_date_2)));
        assertNotNull(((ImageView) comparison.findViewById(R.id.image_compare_1)).getDrawable());
        assertNotNull(((ImageView) comparison.findViewById(R.id.image_compare_2)).getDrawable());
    }

    /**
     * Nothing in the app shows the playback (no caller of RegistrationPlaybackDialog): it is shown here on the
     * spot profile, the host its code expects, which has registered the spot's photos.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void registeredPhotosArePlayedBackOnePerSecondAndZoomed() throws Exception {
        spotWithPhotos(this, LENA, MICRO, texture(0), texture(0.2));
        WoundActivity profile = (WoundActivity) openSpot(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));
        RegistrationPlaybackDialog playback = RegistrationPlaybackDialog.newInstance();
        playback.show(profile.getFragmentManager(), "playback");
        settle();
        settle();

        View root = playback.getView();
        ImageView frame = root.findViewById(R.id.imageView);
        root.findViewById(R.id.zoomInButton).performClick();
        assertNotNull(frame.getDrawable());
        assertEquals(profile.getImageRegistration().getRotationDegrees().get(1), frame.getRotation(), 0.01f);
        assertEquals(1.1f, root.findViewById(R.id.layout).getScaleX(), 0.001f);
        root.findViewById(R.id.zoomOutButton).performClick();
        root.findViewById(R.id.zoomOutButton).performClick();
        assertEquals(1f, root.findViewById(R.id.layout).getScaleX(), 0.001f);
    }

    /**
     * In the doctor's camera (opened by a consultation from the spot profile) a tap on the overview
     * thumbnail shows the spot's overview photos; one is deleted.
     */
    @Test
    public void doctorBrowsesOverviewPhotosFromTheCameraAndDeletesOne() throws Exception {
        CameraStandIn.frame = texture(0);
        int spotId = spotWithPhotos(this, patientOfOmar(this), OVERVIEW, texture(0), texture(0.2));
        Thread.sleep(1100);
        server.change("image", ((Number) server.records("image").get(1).get("ssid")).longValue(), new HashMap<>());
        Activity camera = doctorOpensCamera();
        assertTrue(camera instanceof P2PCameraActivity);
        // the spot's latest change is that of its newest overview photo
        assertEquals(ImageRepository.getInstance(camera).getLastImageByMoleId(spotId, OVERVIEW).getLastModified(),
                MoleRepository.getInstance(camera).getMoleBySsid(spotId).getLatestModified(camera));

        camera.findViewById(R.id.image_type_overview).performClick();
        Activity browser = startNext(camera);
        assertTrue(browser instanceof SmartSnapImageViewActivity);
        assertEquals(browser.getString(R.string.image_type_overview), text(browser, R.id.title));
        GridView photos = browser.findViewById(R.id.smart_snap_grid_view);
        assertEquals(2, photos.getCount());
        assertNotNull(((ImageView) browser.findViewById(R.id.smart_snap_selected_image_view)).getDrawable());
        String shownDate = text(browser, R.id.smart_snap_image_date);

        shadowOf(browser).clickMenuItem(R.id.action_confirm_delete);
        settle();
        List<Object> deleted = new ArrayList<>();
        for (Map<String, Object> image : server.records("image")) {
            if (Boolean.TRUE.equals(image.get("is_deleted"))) deleted.add(image.get("date"));
        }
        assertEquals(1, deleted.size());
        assertEquals(1, photos.getCount());
        assertFalse(shownDate.equals(text(browser, R.id.smart_snap_image_date)));
        assertEquals(1, ImageRepository.getInstance(browser).countImagesByType(spotId, SnapItem.ImageType.CLINICAL));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A spot the patient photographed earlier, as the service holds it: one visit with the given photos (type 0
     * dermoscopic, 1 overview), taken a day apart from Mar 1, 2024, each with a small thumbnail. Returns the spot.
     */
    static int spotWithPhotos(AppTest test, int patientId, int type, Bitmap... photos) {
        long spot = test.server.add("mole", BodyMapJobsTest.fields("patient_id", patientId, "user_id", patientId,
                "uuid", "spot-" + patientId, "body_site", "Left forearm", "mole_type", 0, "creation_date", "2024-03-01T10:00:00Z"));
        long visit = test.server.add("checkup", BodyMapJobsTest.fields("patient_id", patientId, "user_id", patientId,
                "mole_id", spot, "uuid", "visit-" + patientId, "date", "2024-03-01T10:00:00Z"));
        for (int i = 0; i < photos.length; i++) {
            String path = "/media/image/" + spot + "-" + i + ".jpg";
            String thumbnail = "/media/image/" + spot + "-" + i + "-thumbnail.jpg";
            test.server.addMedia(path, jpeg(photos[i]), "image/jpeg");
            test.server.addMedia(thumbnail, jpeg(Bitmap.createScaledBitmap(photos[i], 160, 120, true)), "image/jpeg");
            test.server.add("image", BodyMapJobsTest.fields("patient_id", patientId, "user_id", patientId, "mole_id", spot,
                    "checkup_id", visit, "image_type", type, "uuid", "photo-" + spot + "-" + i,
                    "date", "2024-03-0" + (i + 1) + "T10:00:00Z", "image", path, "image_thumb", thumbnail));
        }
        return (int) spot;
    }

    /** A patient of Dr. Haddad's clinic (12), as the clinic's staff entered her. */
    static int patientOfOmar(AppTest test) {
        return (int) test.server.add("patient", BodyMapJobsTest.fields("first_name", "Rita", "last_name", "Moss",
                "account_id", 12, "dob", "1972-05-04", "gender", 2, "uuid", "patient-rita"));
    }

    /** Dr. Haddad signs in and opens his only patient: her spot list. */
    static Activity doctorOpensPatient() throws Exception {
        Activity patients = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        ((ListView) patients.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.list_item).performClick();
        return startNext(patients);
    }

    /** Dr. Haddad opens his patient's spot and starts a consultation on a skin growth: the camera. */
    static Activity doctorOpensCamera() throws Exception {
        return cameraFromProfile(openSpot(doctorOpensPatient()));
    }

    /** From a spot profile: start a consultation, pick the first condition, and open the camera the app then starts. */
    static Activity cameraFromProfile(Activity profile) throws Exception {
        profile.findViewById(R.id.button_start_consultation).performClick();
        settle();
        Activity conditions = startNext(profile);
        GridView grid = conditions.findViewById(R.id.conditionsGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        conditions.findViewById(R.id.nextActivityButton).performClick();
        settle();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                shadowOf(conditions).getResultCode(), shadowOf(conditions).getResultIntent());
        settle();
        return startNext(profile);
    }

    /** Opens the only spot of a spot list: its profile. */
    static Activity openSpot(Activity spotList) throws Exception {
        ListView spots = spotList.findViewById(R.id.listView);
        for (int i = 0; i < spots.getChildCount(); i++) {
            View row = spots.getChildAt(i).findViewById(R.id.list_item);
            if (row != null) {
                row.performClick();
                break;
            }
        }
        return startNext(spotList);
    }

    /** Opens the spot, then the photos of its visit: the viewer on the visit's first photo. */
    static Activity openFirstPhoto(Activity spotList) throws Exception {
        Activity profile = openSpot(spotList);
        ((ListView) profile.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.list_item).performClick();
        return startNext(profile);
    }

    static Activity start(Intent intent) throws Exception {
        Activity activity = org.robolectric.Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** A finger drawn from (x1, y1) to (x2, y2) over the view. */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int k = 1; k <= 10; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** 320x240 grey blobs (a dermoscopic pattern), turned by angle radians about the centre. */
    static Bitmap texture(double angle) {
        int w = 320, h = 240;
        Random random = new Random(3);
        double[][] blobs = new double[40][];
        for (int k = 0; k < blobs.length; k++) {
            blobs[k] = new double[]{(random.nextDouble() * 1.4 - 0.2) * w, (random.nextDouble() * 1.4 - 0.2) * h, 0.3 + random.nextDouble()};
        }
        double c = Math.cos(angle), s = Math.sin(angle);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            double u = i % w - w / 2.0, v = i / w - h / 2.0, qx = c * u + s * v + w / 2.0, qy = -s * u + c * v + h / 2.0;
            double g = 30;
            for (double[] b : blobs) g += 120 * b[2] * Math.exp(-((qx - b[0]) * (qx - b[0]) + (qy - b[1]) * (qy - b[1])) / 480);
            int grey = (int) Math.min(g, 255);
            px[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
