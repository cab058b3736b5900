/*
 * Exercises spot screens in two app flavours, chosen per test by its @Category; untagged tests run
 * in the doctor app. Each test first adds mole, checkup, image, diagnosis or patient records to
 * the in-process service. It then signs in, drives the list and profile screens through clicks and
 * settle(), and reads the results back from visible rows, dialogs, server records and local
 * stores. The helpers share one way of reading the list: rows() and row() look only at the
 * ListView's current children. A row holding list_name is a spot, and any other row is a section
 * header.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The spot list, the spot profile and deleting a spot in the patient app; the colour legend,
 * the colour sort and the doctor's spot profile in the doctor app.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotJobsTest extends AppTest {
    /**
     * The patient id stored as both patient_id and user_id on every patient-app record these tests
     * add.
     */
    private static final int LENA = 3;

    @Test
    @Category(Flavors.Patient.class)
    public void patientSeesSpotsFromServerGroupedByLocationAndSortsThem() throws Exception {
        // The order values 1 and 2 become the labels Spot 1 and Spot 2, and also set the creation
        // day.
        spot("arm-spot", "Arm", 1, true);
        spot("back-spot", "Back", 2, true);
        Activity list = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");

        assertEquals(list.getString(R.string.sort_by, list.getString(R.string.sort_location)), text(list, R.id.current_sort_type));
        // The location sort puts a section header before each group. The Arm spot's x and facing
        // values make its header read Right Arm - front.
        assertEquals(List.of("Right Arm - front", "Spot 1", "Back", "Spot 2"), rows(list));

        // a spot added elsewhere shows after pulling the list down
        spot("new-spot", "Back", 3, true);
        pullToRefresh(list);
        // The new Back spot joins the existing Back group instead of getting a second header.
        assertEquals(List.of("Right Arm - front", "Spot 1", "Back", "Spot 2", "Spot 3"), rows(list));

        list.findViewById(R.id.sortButton).performClick();
        ((RadioButton) list.findViewById(R.id.sort_date_created_radio_btn)).setChecked(true);
        settle();
        assertEquals(list.getString(R.string.sort_by, list.getString(R.string.sort_date_created)), text(list, R.id.current_sort_type));
        // The date-created sort drops the section headers; rows follow the creation days set from
        // the order values.
        assertEquals(List.of("Spot 1", "Spot 2", "Spot 3"), rows(list));
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientWithoutSpotsSeesPlaceholder() throws Exception {
        Activity list = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        // With no spots, the list shows one placeholder row.
        assertEquals(List.of(list.getString(R.string.placeholder_mole)), rows(list));
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientOpensSpotProfileWithItsVisitAndDiagnosis() throws Exception {
        long spot = spot("arm-spot", "Arm", 1, true);
        long visit = server.add("checkup", BodyMapJobsTest.fields("patient_id", LENA, "user_id", LENA, "mole_id", spot,
                "uuid", "visit-1", "date", "2024-03-02T10:00:00Z"));
        // An image of type 1 is attached to the visit.
        server.add("image", BodyMapJobsTest.fields("patient_id", LENA, "user_id", LENA, "mole_id", spot, "checkup_id", visit,
                "uuid", "image-1", "image_type", 1, "date", "2024-03-02T10:00:00Z"));
        // The diagnosis shares the visit's checkup_id, and that link is how it reaches the visit
        // row.
        server.add("diagnosis", BodyMapJobsTest.fields("patient_id", LENA, "user_id", LENA, "mole_id", spot, "checkup_id", visit,
                "uuid", "dx-1", "status_id", 3, "primary_diagnosis_name", "Melanocytic nevus", "date", "2024-03-03T10:00:00Z"));
        Activity list = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");

        row(list, "Spot 1").findViewById(R.id.list_item).performClick();
        settle();
        Activity profile = startNext(list);

        assertTrue(profile instanceof WoundActivity);
        // The toolbar title is trimmed because it may carry padding whitespace.
        assertEquals("Spot 1", text(profile, R.id.toolbar_title).trim());
        View visitRow = ((ListView) profile.findViewById(R.id.listView)).getChildAt(0);
        // The visit row shows the checkup date formatted as abbreviated month, day and year.
        assertEquals("Mar 2, 2024", ((TextView) visitRow.findViewById(R.id.list_name)).getText().toString());
        assertEquals("Melanocytic nevus", ((TextView) visitRow.findViewById(R.id.list_diagnosis_text)).getText().toString());
    }

    /** In DermTech: the spot profile shows the photos of the spot's evaluated visit. */
    @Test
    @Category(Flavors.DermTech.class)
    public void dermTechSpotProfileShowsTheVisitsPhotos() throws Exception {
        int spot = ImageJobsTest.spotWithPhotos(this, LENA, ImageJobsTest.OVERVIEW, ImageJobsTest.texture(0));
        // The diagnosis is tied to the helper's only checkup through that record's ssid.
        server.add("diagnosis", BodyMapJobsTest.fields("patient_id", LENA, "user_id", LENA, "mole_id", spot,
                "checkup_id", server.records("checkup").get(0).get("ssid"), "uuid", "dx-1", "status_id", 3,
                "primary_diagnosis_name", "Melanocytic nevus", "date", "2024-03-03T10:00:00Z"));
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        // In this flavour the spot list is reached through the records tab of the home screen.
        home.findViewById(R.id.navigation_records).performClick();
        settle();
        row(home, "Spot 0: forearm").findViewById(R.id.list_item).performClick();
        settle();
        Activity profile = startNext(home);
        assertTrue(profile instanceof WoundActivity);
        View visitRow = ((ListView) profile.findViewById(R.id.listView)).getChildAt(0);
        // A non-null drawable means the visit's photo was loaded into the first thumbnail.
        assertTrue(((ImageView) visitRow.findViewById(R.id.list_image1)).getDrawable() != null);
        // performClick returns true only when a click listener ran.
        assertTrue(visitRow.findViewById(R.id.list_images).performClick());
        assertEquals(ImageViewActivity.class.getName(), startedBy(profile).getComponent().getClassName());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientDeletesSpotAfterConfirming() throws Exception {
        spot("arm-spot", "Arm", 1, true);
        Activity list = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");

        askToDelete(list, "Spot 1");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.delete), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Deletion sets the is_deleted flag on the server record instead of removing it.
        assertEquals(true, BodyMapJobsTest.value(list, server.records("mole").get(0), R.string.is_deleted));
        // The list starts a fresh copy of itself and finishes the old one; the fresh copy shows
        // the placeholder.
        Activity reopened = startNext(list);
        assertTrue(list.isFinishing());
        assertEquals(List.of(list.getString(R.string.placeholder_mole)), rows(reopened));
    }

    @Test
    @Category(Flavors.Patient.class)
    public void deleteIsRefusedOrFailsWithoutChangingTheSpot() throws Exception {
        // With can_edit false, the patient may not delete this spot.
        spot("shared-spot", "Back", 1, false);
        spot("own-spot", "Arm", 2, true);
        Activity list = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");

        // a spot the patient may not edit: refused before anything is asked or sent
        askToDelete(list, "Spot 1");
        // The refusal is shown at once, with no confirm dialog and no request.
        assertEquals(list.getString(R.string.error_delete_not_authorized), message(ShadowDialog.getLatestDialog()));

        // a confirmed delete while the service is down is reported, not queued, and the spot stays
        askToDelete(list, "Spot 2");
        // The service stops after the confirm dialog appears but before it is accepted, so only
        // the delete request fails.
        server.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(list.getString(R.string.error_connection), message(ShadowDialog.getLatestDialog()));
        // An empty sync queue for the patient shows the failed delete was not saved for a later
        // retry.
        assertTrue(SyncDatabaseHandler.getInstance(list).getItemsForUser(LENA).isEmpty());
        assertFalse(list.isFinishing());
        // Both spots remain in the local repository, and the list screen stays open.
        assertEquals(2, MoleRepository.getInstance(list).getMolesByBodySite(SessionState.getPatient(list)).size());
        for (Map<String, Object> spot : server.records("mole")) {
            assertEquals(false, BodyMapJobsTest.value(list, spot, R.string.is_deleted));
        }
    }

    @Test
    public void doctorReadsColourLegendAndSortsSpotsByColour() throws Exception {
        Activity spots = doctorOpensPatient();
        // The doctor list groups spots under their body_site_main headers.
        assertEquals(List.of("Back", "Spot 1", "Chest", "Spot 2"), rows(spots));

        spots.findViewById(R.id.colorLegendButton).performClick();
        settle();
        SpotColorLegendFragment2 legend = (SpotColorLegendFragment2) ((FragmentActivity) spots)
                .getSupportFragmentManager().findFragmentByTag("spot_color_fragment");
        ListView colours = legend.getView().findViewById(R.id.spot_color_list_view);
        List<String> labels = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, and all six fit.
        for (int i = 0; i < colours.getChildCount(); i++) {
            labels.add(((TextView) colours.getChildAt(i).findViewById(R.id.spot_color_label_text_view)).getText().toString());
        }
        // the four fixed meanings, then the clinic's own labels from the service
        assertEquals(List.of(spots.getString(R.string.default_color_coding), spots.getString(R.string.being_monitored),
                spots.getString(R.string.awaiting_pathology_result), spots.getString(R.string.further_action_needed),
                "Check soon", "No concern"), labels);
        legend.dismiss();
        // Dismissing the legend and refreshing settles the list before it is sorted.
        pullToRefresh(spots);

        spots.findViewById(R.id.sortButton).performClick();
        ((RadioButton) spots.findViewById(R.id.sort_spot_color_radio_btn)).setChecked(true);
        settle();
        assertEquals(spots.getString(R.string.sort_by, spots.getString(R.string.sort_spot_color)), text(spots, R.id.current_sort_type));
        // The colour sort drops the headers and puts the green spot before the custom red one.
        assertEquals(List.of("Spot 2", "Spot 1"), rows(spots));
    }

    @Test
    public void doctorStartsConsultationFromSpotProfileAfterChoosingCondition() throws Exception {
        Activity spots = doctorOpensPatient();
        row(spots, "Spot 1").findViewById(R.id.list_item).performClick();
        settle();
        Activity profile = startNext(spots);
        assertTrue(profile instanceof DermEngineSpotProfileActivity);
        // The doctor's profile title shows the patient's name rather than the spot label.
        assertEquals("Mia Lund", text(profile, R.id.toolbar_title));
        assertTrue(profile.findViewById(R.id.menu_diagnosis).isShown());

        profile.findViewById(R.id.button_start_consultation).performClick();
        settle();
        ConditionSelectionActivity conditions = (ConditionSelectionActivity) startNext(profile);
        GridView grid = conditions.findViewById(R.id.conditionsGridView);
        // Position 1 of the grid is the condition checked on the camera intent below.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        conditions.findViewById(R.id.nextActivityButton).performClick();
        settle();
        assertTrue(conditions.isFinishing());
        // The picker's result is passed back by hand, as Robolectric does not route it.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                shadowOf(conditions).getResultCode(), shadowOf(conditions).getResultIntent());
        settle();

        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(P2PCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(profile.getString(R.string.skin_condition_hair_loss),
                camera.getStringExtra(profile.getString(R.string.selectedConditionKey)));
        // The mole id extra must equal the session's current mole ssid; a missing extra would read
        // as 0.
        assertEquals(SessionState.getMole(profile).getSsid(), camera.getIntExtra(profile.getString(R.string.mole_id), 0));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A doctor of one clinic signs in, sees the clinic's patient and opens her spot list. The patient and her two
     * spots (one marked red "Check soon" by the clinic, one green) are records the service holds.
     */
    private Activity doctorOpensPatient() throws Exception {
        long mia = server.add("patient", BodyMapJobsTest.fields("first_name", "Mia", "last_name", "Lund",
                "email", "mia.lund@patient.wellelor.example.com", "account_id", 12, "dob", "1991-02-03", "gender", 2));
        // Only the first spot is flagged with a custom colour; both carry a clinic colour label
        // that the legend lists.
        server.add("mole", BodyMapJobsTest.fields("patient_id", mia, "user_id", mia, "uuid", "red-spot", "body_site_main", "Back",
                "spot_order_json", 1, "color", "#e53935", "color_label", "Check soon", "is_custom_color", true, "can_edit", true));
        server.add("mole", BodyMapJobsTest.fields("patient_id", mia, "user_id", mia, "uuid", "green-spot", "body_site_main", "Chest",
                "spot_order_json", 2, "color", "#43a047", "color_label", "No concern", "can_edit", true));
        // Signing in with the doctor account opens the clinic's patient list.
        Activity patients = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        row(patients, "Mia Lund").findViewById(R.id.list_item).performClick();
        settle();
        Activity spots = startNext(patients);
        assertTrue(spots instanceof DermEngineSpotListActivity);
        return spots;
    }

    /** A spot of the patient as the service holds it; the x position puts it on the patient's right side. */
    private long spot(String uuid, String site, int order, boolean canEdit) {
        // The order also sets the day digit of the creation date, so the date sort follows the
        // order.
        return server.add("mole", BodyMapJobsTest.fields("patient_id", LENA, "user_id", LENA, "uuid", uuid,
                "body_site_main", site, "facing", 0, "x", 100, "spot_order_json", order, "can_edit", canEdit,
                "creation_date", "2024-03-0" + order + "T10:00:00Z"));
    }

    /**
     * The pull-down gesture ends in the refresh layout calling its listener; the test calls that listener. This also
     * settles the list's first refresh, whose spinner may have been shown after the quick loopback fetch had ended.
     */
    static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The listener is in a private field of SwipeRefreshLayout, so reflection reads it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
        // The spinner must be off once the refresh has settled.
        assertFalse(refresh.isRefreshing());
    }

    /** Edit mode on, then the row's edit icon and its delete button, as the user taps them. */
    private static void askToDelete(Activity list, String label) throws Exception {
        // ListItemAdapter.editMode is static and stays set between calls. A later askToDelete in
        // the same test therefore does not tap the menu item again.
        if (!ListItemAdapter.editMode) {
            list.findViewById(R.id.menu_delete).performClick();
            settle();
        }
        View row = row(list, label);
        // Tapping the edit icon reveals the row's delete button, which is tapped next.
        row.findViewById(R.id.list_smallIcon).performClick();
        row.findViewById(R.id.list_buttonDelete).performClick();
        settle();
    }

    /** The texts of the list's rows as shown: a spot's label or a section header. */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.list_name);
            TextView header = row.findViewById(android.R.id.text1);
            // Every child is expected to hold one of the two views; a child with neither makes
            // this throw.
            texts.add((name != null ? name : header).getText().toString().trim());
        }
        return texts;
    }

    /**
     * Returns the first on-screen row whose trimmed spot label matches; header rows are skipped.
     * On no match, it fails with the rows that are shown.
     */
    static View row(Activity activity, String label) {
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_name);
            if (name != null && name.getText().toString().trim().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(activity));
    }

    /**
     * Reads the dialog's standard message view, the one set by AlertDialog messages.
     */
    static String message(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
