/*
 * Exercises settings, body imaging and quick-snap screens with camera classes replaced by the
 * CameraStandIn shadows declared on the class. Each test seeds server records, signs in as a
 * doctor or patient, navigates by clicks, and checks preferences, list contents, local databases
 * and the records that syncQueue posts to the server. openFromDrawer() opens a drawer row by its
 * visible label. tapMap() turns picture pixels into screen coordinates on the 2D body map.
 * WindowFocus is applied by one test only, through its own Config. CameraStandIn.frame is assigned
 * before each camera screen is opened.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App settings, total body photography and SmartSnap/QuickSnap, from the launcher; photos come from the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CameraXProvider.class, CameraStandIn.CameraXCapture.class,
        CameraStandIn.CameraXAnalysis.class, CameraStandIn.LegacyCamera.class})
public class SettingsJobsTest extends AppTest {

    /** Opens a drawer row by its label. */
    static Activity openFromDrawer(Activity home, int label) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation so its rows can be searched at once.
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case, and the
        // first match is clicked. A label missing from the drawer makes found.get(0) throw
        // IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, home.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
        return startNext(home);
    }

    private static SettingsFragment fragment(Activity settings) {
        // Same lookup as in ReminderJobsTest: the preferences fragment sits in R.id.content of
        // SettingsActivity.
        return (SettingsFragment) ((SettingsActivity) settings).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void doctorSetsLoginSecurityAndRefreshesTemplate() throws Exception {
        Activity settings = openFromDrawer(signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024"), R.string.menu_settings);
        SettingsFragment fragment = fragment(settings);
        // The security choices appear in a DialogFragment added under the tag "dialog".
        fragment.findPreference(settings.getString(R.string.key_preference_security)).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) ((SettingsActivity) settings).getSupportFragmentManager().findFragmentByTag("dialog");
        RadioGroup choices = dialog.getView().findViewById(R.id.radioGroup);
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        settle();
        // Checking the second button stores the string "1" under the security key in the default
        // shared preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.key_preference_security), null));
        // The preference title then repeats the chosen button's text.
        assertEquals(((RadioButton) choices.getChildAt(1)).getText().toString(),
                fragment.findPreference(settings.getString(R.string.key_preference_security)).getTitle().toString());

        fragment.findPreference(settings.getString(R.string.key_active_tbp_template_refresh)).performClick();
        // The template refresh runs off the main thread; inBackground() lets it finish before the
        // toast and the stored template are read.
        inBackground();
        assertEquals(settings.getString(R.string.tbp_templates_updated_message), ShadowToast.getTextOfLatestToast());
        // The template is kept in TemplateDatabase as a JSON string; the one with id 2 must carry
        // the seeded label.
        JSONObject template = new JSONObject(new TemplateDatabase(settings).getTemplate(2));
        assertEquals("Standard body map", template.getString("label"));

        fragment.findPreference(settings.getString(R.string.key_preference_terms)).performClick();
        WebView terms = settings.findViewById(R.id.web_view);
        assertTrue(terms.isShown());
        // The terms preference loads its URL into the settings activity's own web view rather than
        // starting a browser.
        assertEquals(settings.getString(R.string.url_terms), shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientOpensOwnSiteOnBodyOverviewAndSeesItsImages() throws Exception {
        String photo = "/media/tbp/scar-1.jpg";
        server.addMedia(photo, ImageJobsTest.jpeg(ImageJobsTest.texture(0)), "image/jpeg");
        // Only the first image has a photo and a marked mole at (0.25, 0.5). The other three exist
        // only for the count badges checked below, and the site list is expected to show only the
        // first.
        long scar = server.add("body_part_image", BodyMapJobsTest.fields("patient_id", 3, "user_id", 3, "uuid", "scar-1",
                "bodyPartGroup", 7, "date", "2024-05-02T10:00:00Z", "image", photo, "image_thumb", photo));
        server.add("body_part_mole", BodyMapJobsTest.fields("bodypart_image_id", scar, "patient_id", 3, "user_id", 3,
                "x", 0.25, "y", 0.5, "date", "2024-05-02T10:00:00Z"));
        server.add("body_part_image", BodyMapJobsTest.fields("patient_id", 3, "user_id", 3, "uuid", "chest-1",
                "bodyPartGroup", 2, "date", "2024-05-03T10:00:00Z"));
        server.add("body_part_image", BodyMapJobsTest.fields("patient_id", 3, "user_id", 3, "uuid", "back-1",
                "bodyPartGroup", 3, "date", "2024-05-03T10:00:00Z"));
        server.add("body_part_image", BodyMapJobsTest.fields("patient_id", 3, "user_id", 3, "uuid", "calves-1",
                "bodyPartGroup", 6, "date", "2024-05-03T10:00:00Z"));
        Activity spots = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        inBackground();
        spots.findViewById(R.id.menu_total_body).performClick();
        // The total-body menu item of this patient's home screen opens TbpActivity.
        Activity overview = startNext(spots);
        assertTrue(overview instanceof TbpActivity);
        inBackground();
        // count badges: the chest on the front view, the back and the back of the legs on the back view
        assertEquals(1, ((ViewGroup) overview.findViewById(R.id.counts_anterior_container)).getChildCount());
        assertEquals(2, ((ViewGroup) overview.findViewById(R.id.counts_posterior_container)).getChildCount());
        ListView sites = overview.findViewById(R.id.custom_list_view);
        // Only one site row is expected, built from the image that has a photo.
        assertEquals(1, sites.getAdapter().getCount());
        // The row is built from the adapter with getView instead of being taken from laid-out
        // children, so the check does not depend on layout.
        View site = sites.getAdapter().getView(0, null, sites);
        assertEquals("Scar on the left knee", ((TextView) site.findViewById(R.id.text_view)).getText().toString());

        // performItemClick with position 0 and id 0 drives the list's item click listener as a tap
        // on that row would.
        sites.performItemClick(site, 0, 0);
        Activity images = startNext(overview);
        assertTrue(images instanceof FullBodyImagingActivity);
        inBackground();
        ListView list = images.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item).performClick();
        Activity view = startNext(images);
        assertTrue(view instanceof FullBodyImagingViewActivity);
        inBackground();
        // The image screen puts a MappingView as the first child of R.id.imageView.
        assertTrue(((ViewGroup) view.findViewById(R.id.imageView)).getChildAt(0) instanceof MappingView);
        BodyPartImage image = new BodyPartImage();
        // The long server id is narrowed to int to look up the image's moles in the local
        // database; the one seeded mark must come back.
        image.setSsid((int) scar);
        assertEquals(1, BodyPartDatabase.getInstance(view).getMolesForImage(image).size());
    }

    /**
     * In the patient app: serial imaging from the body overview walks the template's groups in imaging order;
     * each group's photo is taken with the camera stand-in, kept whole or cropped, and uploaded, and the next group
     * follows.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void patientPhotographsBodyGroupsInSerialImaging() throws Exception {
        // The frame is set and the camera permission granted before the camera screen starts.
        CameraStandIn.frame = ImageJobsTest.texture(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity spots = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        inBackground();
        spots.findViewById(R.id.menu_total_body).performClick();
        Activity overview = startNext(spots);
        inBackground();
        ArrayList<View> found = new ArrayList<>();
        // The serial-imaging control is found by its text, as in openFromDrawer, and the first
        // match is clicked.
        overview.getWindow().getDecorView().findViewsWithText(found, overview.getString(R.string.fbi_serial_imaging), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Activity camera = startNext(overview);
        assertTrue(camera instanceof CameraActivity);
        settle();
        // the first group in imaging order, with the ghost of its outline
        assertEquals("Head and neck", text(camera, R.id.text_spot_location));
        assertTrue(camera.findViewById(R.id.ghost_container).isShown());

        // Capture shows the confirm button on the right; confirming keeps the photo whole.
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        View confirm = camera.findViewById(R.id.tbp_right_camera_button);
        assertTrue(confirm.isShown());
        confirm.performClick();
        inBackground();
        // the photo is queued, and the sync that the task restarts posts it
        syncQueue(camera, 3);

        Map<String, Object> uploaded = server.records("body_part_image").get(0);
        assertEquals(3, ((Number) uploaded.get("patient_id")).intValue());
        // The first upload is for body part group 1 of patient 3, and the camera then shows the
        // next group's label.
        assertEquals(1, ((Number) uploaded.get("bodyPartGroup")).intValue());
        assertEquals("Front torso", text(camera, R.id.text_spot_location));

        // the next group's photo is cropped before it is kept
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        // The left button opens the crop view instead of keeping the photo whole; confirming the
        // crop queues the cropped image.
        camera.findViewById(R.id.tbp_left_crop_button).performClick();
        assertTrue(camera.findViewById(R.id.crop_image_view).isShown());
        camera.findViewById(R.id.button_confirm).performClick();
        inBackground();
        syncQueue(camera, 3);
        // The second upload is for group 2, the group that follows in imaging order.
        assertEquals(2, ((Number) server.records("body_part_image").get(1).get("bodyPartGroup")).intValue());
    }

    /** Taps the 2D body map at a point of its picture, in the picture's own pixels. */
    private static void tapMap(Activity map, int x, int y) {
        // inJustDecodeBounds reads only the drawable's size, without decoding its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(map.getResources(), R.drawable.fbi_female_front_back, bounds);
        // Assumes the picture is drawn at the screen's full width. For example, an 800-pixel-wide
        // picture on a 320-pixel-wide screen gives a scale of 0.4, so (160, 250) becomes (64,
        // 100).
        float scale = 1f * map.getResources().getDisplayMetrics().widthPixels / bounds.outWidth;
        View image = map.findViewById(R.id.imageView);
        // A DOWN and then an UP at the same point, both at time 0, form a single tap on the image.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * scale, y * scale, 0));
        }
    }

    /** The chest's images on the body-part map; a lesion marked on one, and its close-up in the mapping camera. */
    @Test
    public void doctorOpensChestOnBodyPartMapAndSeesItsImages() throws Exception {
        long mia = server.add("patient", BodyMapJobsTest.fields("first_name", "Mia", "last_name", "Lund",
                "email", "mia.lund@patient.wellelor.example.com", "account_id", 12, "dob", "1991-02-03", "gender", 2));
        String photo = "/media/tbp/chest-front.jpg";
        server.addMedia(photo, ImageJobsTest.jpeg(ImageJobsTest.texture(0)), "image/jpeg");
        // The chest image, facing 0, has a photo; the head image, facing 1, has none. The map's
        // count layout is expected to show both as two badges.
        long chest = server.add("body_part_image", BodyMapJobsTest.fields("patient_id", mia, "user_id", 22, "uuid", "chest-front",
                "body_site", 12, "facing", 0, "body_side", -1, "date", "2024-05-02T10:00:00Z", "image", photo, "image_thumb", photo));
        server.add("body_part_image", BodyMapJobsTest.fields("patient_id", mia, "user_id", 22, "uuid", "head-back",
                "body_site", 11, "facing", 1, "body_side", -1, "date", "2024-05-03T10:00:00Z"));
        // This clinic account's user id is 22, the user_id of the seeded images and the value
        // passed to syncQueue below.
        Activity patients = signIn("ruth.sato@clinic.wellelor.example.com", "Sato-Derm-2024");
        SpotJobsTest.row(patients, "Mia Lund").findViewById(R.id.list_item).performClick();
        settle();
        Activity spots = startNext(patients);
        spots.findViewById(R.id.menu_total_body).performClick();
        Activity map = startNext(spots);
        assertTrue(map instanceof FullBodyImagingMapActivity);
        inBackground();
        assertEquals(2, ((ViewGroup) map.findViewById(R.id.countLayout)).getChildCount());

        // The point (160, 250), in the picture's own pixels, is expected to fall on the chest; the
        // tap opens a list holding only the chest image.
        tapMap(map, 160, 250);
        Activity images = startNext(map);
        assertTrue(images instanceof FullBodyImagingActivity);
        ListView list = images.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        // the image's map action; a tap marks a new spot, and Next opens the mapping camera for it
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item).performClick();
        Activity view = startNext(images);
        inBackground();
        // The map menu action switches the image view into its mapping mode before the tap.
        shadowOf(view).clickMenuItem(R.id.action_map);
        settle();
        View mapping = ((ViewGroup) view.findViewById(R.id.imageView)).getChildAt(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The tap lands at the centre of the mapping view; one second of looper time lets the
            // marked spot settle before Next is searched for.
            mapping.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mapping.getWidth() / 2f, mapping.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> next = new ArrayList<>();
        view.getWindow().getDecorView().findViewsWithText(next, view.getString(R.string.action_next), View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
        // The 640 by 480 frame cropped square keeps 480 pixels per side, which is the width
        // checked on the uploaded close-up at the end.
        CameraStandIn.frame = CameraJobsTest.spotFrame(640, 480);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity camera = startNext(view);
        assertTrue(camera instanceof CameraTBPMappingActivity);

        // the close-up of the lesion, cropped square under the tooltip; a new lesion is then placed on the 3D body map,
        // which hands its spot back
        camera.findViewById(R.id.button_capture).performClick();
        settle();
        camera.findViewById(R.id.confirm_button).performClick();
        settle();
        // The camera starts the body map for a result. The test builds that activity from the same
        // intent, adds a lesion at the body's centre and presses Next.
        Intent place = shadowOf(camera).getNextStartedActivityForResult().intent;
        BodyMapActivity body = (BodyMapActivity) ImageJobsTest.start(place);
        shadowOf(body).clickMenuItem(R.id.action_add);
        BodyMapJobsTest.tapBody(body, 0.5f, 0.5f);
        shadowOf(body).clickMenuItem(R.id.action_next);
        inBackground();
        // The body map's result code and intent are handed back to the camera as the framework
        // would on return; without this the camera never learns the new spot.
        shadowOf(camera).receiveResult(place, shadowOf(body).getResultCode(), shadowOf(body).getResultIntent());
        inBackground();
        syncQueue(camera, 22);

        // the server holds the new spot, the lesion mapped to it at the point marked on the chest image, and the close-up
        long spot = ((Number) server.records("mole").get(0).get("ssid")).longValue();
        // The marked position is read back from the camera's intent, a JSON array of BodypartMole,
        // and must match the uploaded lesion within 1e-4.
        BodypartMole marked = new Gson().fromJson(camera.getIntent().getStringExtra(camera.getString(R.string.serialized_lesions)),
                BodypartMole[].class)[0];
        Map<String, Object> lesion = server.records("body_part_mole").get(0);
        assertEquals(chest, ((Number) lesion.get("bodypart_image_id")).longValue());
        assertEquals(spot, ((Number) lesion.get("mole_id")).longValue());
        assertEquals(marked.getX(), ((Number) lesion.get("x")).floatValue(), 1e-4);
        assertEquals(marked.getY(), ((Number) lesion.get("y")).floatValue(), 1e-4);
        // The close-up is picked by comparing image_type with the MICROIMAGE ordinal, so the enum
        // order must match the server's numbering; findFirst().get() throws if no such image was
        // uploaded.
        Map<String, Object> closeUp = server.records("image").stream().filter(image -> ((Number) image.get("image_type")).intValue()
                == SnapItem.ImageType.MICROIMAGE.ordinal()).findFirst().get();
        assertEquals(spot, ((Number) closeUp.get("mole_id")).longValue());
        // served() gives the image stored on the server; a width of 480 shows the square crop of
        // the 480-pixel-high frame.
        assertEquals(480, served(closeUp.get("image")).getWidth());
    }

    /** A snap's type is changed; then Profile, the patient and her spot: the snap is assigned to that spot. */
    @Test
    public void doctorChangesTypeOfQuickSnap() throws Exception {
        long mia = server.add("patient", BodyMapJobsTest.fields("first_name", "Mia", "last_name", "Lund",
                "account_id", 12, "dob", "1991-02-03", "gender", 2));
        long spot = server.add("mole", BodyMapJobsTest.fields("patient_id", mia, "user_id", mia, "uuid", "mia-spot",
                "body_site_main", "Back", "spot_order_json", 1, "can_edit", true));
        // Two gallery snaps for user 2, each with its own media, built from texture 1 or 2 so the
        // two pictures differ.
        for (int i = 1; i <= 2; i++) {
            String photo = "/media/gallery/snap-" + i + ".jpg";
            server.addMedia(photo, ImageJobsTest.jpeg(ImageJobsTest.texture(i)), "image/jpeg");
            server.add("gallery", BodyMapJobsTest.fields("user_id", 2, "uuid", "snap-" + i, "image_type", 0,
                    "date", "2024-05-0" + i + "T10:00:00Z", "image", photo, "image_thumb", photo));
        }
        Activity gallery = openFromDrawer(signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024"), R.string.menu_quick_snap);
        assertTrue(gallery instanceof QuickSnapActivity);
        GridView grid = gallery.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());

        // Clicking the first grid item opens it in the image layout, where its type can be
        // changed.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        settle();
        assertTrue(gallery.findViewById(R.id.imageViewLayout).isShown());
        Spinner type = gallery.findViewById(R.id.imageTypeSelection);
        // The spinner position is the ImageType ordinal, so selecting CLINICAL's ordinal must
        // store CLINICAL in the gallery database.
        type.setSelection(SnapItem.ImageType.CLINICAL.ordinal());
        settle();
        SnapItem snap = ((QuickSnapActivity) gallery).getSelectedImages().get(0);
        assertEquals(SnapItem.ImageType.CLINICAL, GalleryImageDatabaseHandler.getInstance(gallery).findImage(snap).getType());

        gallery.findViewById(R.id.action_profile).performClick();
        settle();
        Activity patients = startNext(gallery);
        // A height above 1 shows the quick-snap strip is laid out on the patient list while the
        // snap waits for a spot.
        assertTrue(patients.findViewById(R.id.quick_snap_layout).getHeight() > 1);
        SpotJobsTest.row(patients, "Mia Lund").findViewById(R.id.list_item).performClick();
        settle();
        Activity spots = startNext(patients);
        // The overlay stays active from the patient list until a spot is chosen. Tapping the spot
        // and syncing must end it and upload one image for that spot, with the snap's uuid as
        // sync_uuid.
        assertTrue(QuickSnapOverlay.isActive());
        SpotJobsTest.row(spots, "Spot 1").findViewById(R.id.list_item).performClick();
        settle();
        syncQueue(spots, 2);
        assertFalse(QuickSnapOverlay.isActive());
        Map<String, Object> image = server.records("image").get(0);
        assertEquals(spot, ((Number) image.get("mole_id")).longValue());
        assertEquals(snap.getUuid(), image.get("sync_uuid"));
    }

    /**
     * Robolectric's activity shadow keeps a current focus of its own, which no view sets; this one answers with the
     * window's focused view, as a device does (the spot list's video view takes the focus when it is made).
     */
    @Implements(Activity.class)
    public static class WindowFocus extends ShadowActivity {
        @Implementation
        protected View getCurrentFocus() {
            // Answers with the view that holds focus in the window's view tree, or null if none
            // does.
            return realActivity.getWindow().getDecorView().findFocus();
        }
    }

    @Test
    @Config(shadows = WindowFocus.class)
    public void doctorDismissesSmartSnapIntroForGood() throws Exception {
        // The seeded preference makes the intro show when the doctor opens a patient's spots.
        server.add("user_preference", BodyMapJobsTest.fields("user_id", 2, "type", "user", "slug", "key_show_smart_snap_popup", "data", "true"));
        server.add("patient", BodyMapJobsTest.fields("first_name", "Mia", "last_name", "Lund", "email", "mia.lund@patient.wellelor.example.com",
                "account_id", 12, "dob", "1991-02-03", "gender", 2));
        Activity patients = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        SpotJobsTest.row(patients, "Mia Lund").findViewById(R.id.list_item).performClick();
        settle();
        Activity spots = startNext(patients);
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.smart_snap_dismiss).performClick();
        settle();

        assertFalse(intro.isShowing());
        // The local check passes true as the default, so a missing key fails the assertion just as
        // a stored true would; the server record must also now read "false".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(spots).getBoolean("key_show_smart_snap_popup", true));
        assertEquals("false", server.records("user_preference").get(0).get("data"));
    }
}
