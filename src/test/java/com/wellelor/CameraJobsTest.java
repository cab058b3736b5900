package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Camera and imaging, with the camera stand-in (CameraStandIn) seeing a spot the test draws. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class CameraJobsTest extends AppTest {

    @Before
    public void setUpCamera() {
        CameraStandIn.frame = spotFrame(640, 480);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * In the patient app: from the spot profile a consultation opens the camera; the dermoscopic
     * photo (not square) is cropped square, then the overview photo is taken; both are saved with a new visit and
     * uploaded, and the submission screen comes next.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void patientPhotographsSpotWithDermoscopeAndOverview() throws Exception {
        long spotId = addSpot(3);
        FragmentActivity camera = openCamera();
        assertTrue(camera instanceof CameraXActivity);

        // first use shows the imaging tips
        assertTrue(camera.findViewById(R.id.imaging_tips_layout).isShown());
        camera.findViewById(R.id.got_it_imaging_tips).performClick();
        assertEquals(camera.getString(R.string.camera_dermoscopic_guide), text(camera, R.id.dermoscopic_camera_title));

        camera.findViewById(R.id.button_capture).performClick();
        settle();
        // the 640x480 dermoscopic photo is cropped square before it is kept; then the overview is explained
        assertTrue(camera.findViewById(R.id.crop_image_view).isShown());
        camera.findViewById(R.id.confirm_button).performClick();
        settle();
        Dialog overviewHelp = ShadowDialog.getLatestDialog();
        assertTrue(overviewHelp.isShowing());
        overviewHelp.dismiss();
        assertEquals(camera.getString(R.string.overview_image_title), text(camera, R.id.dermoscopic_camera_title));
        camera.findViewById(R.id.button_capture).performClick();
        settle();

        Intent submission = shadowOf(camera).getNextStartedActivity();
        assertEquals(SubmissionImagesActivity.class.getName(), submission.getComponent().getClassName());
        assertEquals(spotId, submission.getIntExtra(camera.getString(R.string.mole_id), -1));
        ImageRepository images = ImageRepository.getInstance(camera);
        assertEquals(1, images.countImagesByType((int) spotId, SnapItem.ImageType.MICROIMAGE));
        assertEquals(1, images.countImagesByType((int) spotId, SnapItem.ImageType.CLINICAL));
        // the visit and both photos are uploaded
        List<Map<String, Object>> uploaded = server.records("image");
        assertEquals(2, uploaded.size());
        assertEquals(1, server.records("checkup").size());
        for (Map<String, Object> image : uploaded) {
            assertEquals(spotId, ((Number) image.get("mole_id")).longValue());
            assertEquals(((Number) server.records("checkup").get(0).get("ssid")).longValue(), ((Number) image.get("checkup_id")).longValue());
        }
        assertEquals(0, ((Number) uploaded.get(0).get("image_type")).intValue());
        assertEquals(1, ((Number) uploaded.get(1).get("image_type")).intValue());
    }

    /**
     * In the doctor app: the consultation's camera takes an overview photo of the spot, which is saved and
     * uploaded with a new visit, then, for the growth picked, a dermoscopic one; Next goes on to the doctor's submission.
     */
    @Test
    public void doctorTakesAnOverviewPhotoAndGoesOnToTheSubmission() throws Exception {
        int spotId = ImageJobsTest.spotWithPhotos(this, ImageJobsTest.patientOfOmar(this), ImageJobsTest.OVERVIEW,
                ImageJobsTest.texture(0));
        Activity camera = ImageJobsTest.doctorOpensCamera();
        assertEquals(camera.getString(R.string.overview_image_title), text(camera, R.id.text_view_take_image));
        camera.findViewById(R.id.button_capture).performClick();
        settle();

        assertEquals(2, ImageRepository.getInstance(camera).countImagesByType(spotId, SnapItem.ImageType.CLINICAL));
        List<Map<String, Object>> uploaded = server.records("image");
        assertEquals(2, uploaded.size());
        assertEquals(2, server.records("checkup").size());
        assertEquals(server.records("checkup").get(1).get("ssid"), uploaded.get(1).get("checkup_id"));
        // the growth picked for the consultation (kept on the spot) goes on to the dermoscopic photo
        assertEquals(camera.getString(R.string.camera_dermoscopic_guide), text(camera, R.id.text_view_take_image));
        CameraStandIn.frame = spotFrame(480, 480);
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        assertEquals(1, ImageRepository.getInstance(camera).countImagesByType(spotId, SnapItem.ImageType.MICROIMAGE));
        camera.findViewById(R.id.menu_next).performClick();
        settle();
        Intent next;
        do {
            next = shadowOf(camera).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(DermEngineSubmissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(spotId, next.getIntExtra(camera.getString(R.string.mole_ssid), -1));
    }

    /**
     * The doctor's profile photo is taken with the legacy camera (android.hardware.Camera, front-facing),
     * handed back to the profile screen and uploaded with the doctor's record.
     */
    @Test
    public void doctorTakesAProfilePhotoWithTheLegacyCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Activity profile = SettingsJobsTest.openFromDrawer(signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024"),
                R.string.menu_profile);
        profile.findViewById(R.id.profilePictureLayout).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity camera = ImageJobsTest.start(capture);
        assertTrue(camera instanceof CameraActivity);
        assertTrue(((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);

        camera.findViewById(R.id.button_capture).performClick();
        settle();
        assertTrue(camera.isFinishing());
        shadowOf(profile).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        settle();
        Map<String, Object> omar = server.records("doctor").stream()
                .filter(doctor -> ((Number) doctor.get("ssid")).intValue() == 2).findFirst().get();
        assertNotNull(omar.get("profile_picture"));
    }

    /** The crop screen offers a retake, which drops the photo and goes back to the dermoscopic camera. */
    @Test
    @Category(Flavors.Patient.class)
    public void retakeOnTheCropScreenDropsThePhoto() throws Exception {
        long spotId = addSpot(3);
        FragmentActivity camera = openCamera();
        camera.findViewById(R.id.got_it_imaging_tips).performClick();
        camera.findViewById(R.id.button_capture).performClick();
        settle();

        camera.findViewById(R.id.retake_button).performClick();
        settle();
        assertNull(camera.findViewById(R.id.crop_image_view));
        assertTrue(camera.findViewById(R.id.imaging_tips_layout).isShown());
        assertEquals(camera.getString(R.string.camera_dermoscopic_guide), text(camera, R.id.dermoscopic_camera_title));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ImageRepository.getInstance(camera).countImagesByType((int) spotId, SnapItem.ImageType.MICROIMAGE));
    }

    /** DermTech: the ID card's camera goes away while its photo is still being processed; the camera stays. */
    @Test
    @Category(Flavors.DermTech.class)
    public void cardCameraLeftWhileItsPhotoIsProcessed() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        FragmentActivity camera = (FragmentActivity) ImageJobsTest.start(
                new Intent(home, CameraXCardActivity.class).putExtra("card type extra", 2));
        camera.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : camera.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraCaptureFragment) {
                camera.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
        settle();
        assertFalse(camera.isFinishing());
    }

    /**
     * The dermoscopic photo is picked from the device gallery (a provider under MediaStore's authority
     * holding one 640x480 photo); it is centre-cropped square and marked as imported, then the overview is taken.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void dermoscopicPhotoIsImportedFromTheGallery() throws Exception {
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        long spotId = addSpot(3);
        FragmentActivity camera = openCamera();
        camera.findViewById(R.id.got_it_imaging_tips).performClick();

        shadowOf(camera).clickMenuItem(R.id.action_library);
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        settle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(camera.getString(R.string.overview_image_title), text(camera, R.id.dermoscopic_camera_title));
        camera.findViewById(R.id.button_capture).performClick();
        settle();

        List<Map<String, Object>> uploaded = server.records("image");
        Bitmap imported = served(uploaded.get(0).get("image"));
        assertEquals(480, imported.getWidth());
        assertEquals(480, imported.getHeight());
        assertTrue(String.valueOf(uploaded.get(0).get("specs")).contains("\"specsLibrary\":\"true\""));
        assertTrue(String.valueOf(uploaded.get(1).get("specs")).contains("\"specsLibrary\":\"false\""));
    }

    /**
     * In the skin app: Account, then medical insurance; the card's "Take photos" opens the card camera, which
     * takes the front and then the back; both are shown on the card and uploaded with the patient's record.
     */
    @Test
    @Category(Flavors.SkinApp.class)
    public void patientPhotographsTheInsuranceCardFrontAndBack() throws Exception {
        Activity home = signIn("ana.silva@patient.wellelor.example.com", "Ana-Skin-2024");
        home.findViewById(R.id.navigation_account).performClick();
        settle();
        home.findViewById(R.id.insurance_card_button).performClick();
        Activity cards = startNext(home);
        View card = cards.findViewById(R.id.insurance_card_layout);
        assertEquals(cards.getString(R.string.take_photos), text(cards, R.id.action_text));
        card.findViewById(R.id.action_text_layout).performClick();
        Intent capture = shadowOf(cards).getNextStartedActivityForResult().intent;
        Activity camera = ImageJobsTest.start(capture);

        assertEquals(camera.getString(R.string.position_front), text(camera, R.id.instructions));
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        assertEquals(camera.getString(R.string.position_back), text(camera, R.id.instructions));
        assertNotNull(camera.findViewById(R.id.image_front_preview).getBackground());
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        assertTrue(camera.isFinishing());
        shadowOf(cards).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        settle();

        assertEquals(cards.getString(R.string.delete_photos), text(cards, R.id.action_text));
        assertNotNull(card.findViewById(R.id.card_image_back).getBackground());
        Map<String, Object> ana = server.records("patient").stream()
                .filter(p -> "ana.silva@patient.wellelor.example.com".equals(p.get("email"))).findFirst().get();
        for (String side : new String[]{"insurance_card_front", "insurance_card_back"}) {
            assertNotNull(served(ana.get(side)));
        }
    }

    /**
     * In the doctor app: on the new-patient form the card icon opens the barcode scanner; the card's barcode
     * is held to the back camera, the detector stand-in reads it from the preview, and its health number goes into
     * the field.
     */
    @Test
    public void doctorScansAHealthCardIntoTheHealthNumber() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity patients = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        shadowOf(patients).clickMenuItem(R.id.action_add);
        Activity form = startNext(patients);
        form.findViewById(R.id.healthIdImage).performClick();
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity scanner = ImageJobsTest.start(scan);

        // a card's barcode: "%BC", the holder, then the health number among the last 38 characters
        BitMatrix bars = new MultiFormatWriter().encode("%BCMOSS RITA^9876543210 ABCDEFGHIJKLMNOPQRSTUVWXYZ?",
                BarcodeFormat.PDF_417, 1200, 600);
        int[] card = new int[bars.getWidth() * bars.getHeight()];
        for (int i = 0; i < card.length; i++) card[i] = bars.get(i % bars.getWidth(), i / bars.getWidth()) ? Color.BLACK : Color.WHITE;
        CameraStandIn.frame = Bitmap.createBitmap(card, bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        CameraStandIn.preview(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Barcode.PDF417, ((Barcode) shadowOf(scanner).getResultIntent().getParcelableExtra("Barcode")).format);
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("9876543210", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("9876543210", text(form, R.id.healthIdField));
    }

    // ------------------------------------------------------------------ helpers

    /** A spot the user made earlier, as the service holds it; the app syncs it into the spot list. */
    private long addSpot(int patientId) {
        Map<String, Object> spot = new LinkedHashMap<>();
        spot.put("patient_id", patientId);
        spot.put("user_id", patientId);
        spot.put("uuid", "spot-" + patientId);
        spot.put("body_site", "Left forearm");
        spot.put("mole_type", 0);
        spot.put("spot_order", 1);
        spot.put("creation_date", "2024-03-01T10:00:00Z");
        return server.add("mole", spot);
    }

    /** Lena signs in, opens her spot and starts a consultation: the camera. */
    private FragmentActivity openCamera() throws Exception {
        Activity profile = ImageJobsTest.openSpot(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));
        profile.findViewById(R.id.button_start_consultation).performClick();
        settle();
        return (FragmentActivity) startNext(profile);
    }

    /** The device gallery: one photo of the spot, taken on Mar 1, 2024. */
    public static class DeviceGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1709287200000L, 0});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File photo = new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                spotFrame(640, 480).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Skin-coloured frame with a dark round spot in the middle. */
    static Bitmap spotFrame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(224, 172, 150));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(90, 50, 35));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 8f, paint);
        return frame;
    }
}
