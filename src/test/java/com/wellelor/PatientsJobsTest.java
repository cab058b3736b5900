/*
 * Drives the patient-list screens end to end under Robolectric. Each test signs a doctor in, acts
 * on views by id and calls settle after each step. It then checks both the screen and the records
 * the test server holds. The helpers read the list by walking its attached child rows, so names
 * and row see only rows laid out after the main looper has idled. Records that the list must
 * already show are seeded with server.add before sign-in, and records are read back through
 * patientOnServer, which matches on first name alone.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The doctor browses and searches patients, adds, edits and views one, deletes and archives them. */
@RunWith(RobolectricTestRunner.class)
public class PatientsJobsTest extends AppTest {

    /** Nora Ames signs in; of her two clinics she keeps the first offered, Harbour Skin Clinic (Tom Reyes's). */
    private PatientListActivity signInDoctor() throws Exception {
        // The result is cast, so the clinic sign-in must land on the patient list; any other
        // screen makes the cast throw ClassCastException.
        return (PatientListActivity) DiagnosisJobsTest.signInAtClinic("nora.ames@clinic.wellelor.example.com", "Ames-Derm-2024",
                "Harbour Skin Clinic");
    }

    /** The names shown in the list's rows, once the screen has been drawn. */
    static String names(Activity activity) {
        // Advancing the paused main looper by 100 ms lets posted layout work run, so the ListView
        // has child rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        // Only rows currently attached as children are visited, so rows scrolled out of view are
        // not counted. Each name is followed by ';', giving "A;B;" for two rows and "" for an
        // empty list.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_name);
            // A row lacking a list_name view, or showing it as anything but VISIBLE, adds nothing.
            if (name != null && name.getVisibility() == View.VISIBLE) names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    /**
     * Builds a record from alternating key/value arguments, keeping their order. Keys must be
     * Strings, an odd argument count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return fields;
    }

    /**
     * The referral of patient 3 to doctor 1 is seeded before sign-in, so the referral toggle has
     * something to show while the clinic list holds only the clinic's own patient.
     */
    @Test
    public void doctorBrowsesSearchesAndRefreshesPatients() throws Exception {
        // Lena Ortiz's own dermatologist referred her to Dr Ames
        server.add("diagnosis", fields("patient_id", 3, "referred_doctor_id", 1));
        PatientListActivity patients = signInDoctor();
        assertEquals("Tom Reyes;", names(patients));
        // The referral toggle swaps the list to referred patients; the clinic toggle clicked next
        // switches back before the search steps.
        patients.findViewById(R.id.toggleReferral).performClick();
        settle();
        assertEquals("Lena Ortiz;", names(patients));
        patients.findViewById(R.id.toggleClinic).performClick();
        settle();

        // the clinic's front desk adds Mia Torres: a search finds her on the server, a pull brings her into the list
        server.add("patient", fields("first_name", "Mia", "last_name", "Torres", "account_id", 10, "dob", "1990-05-06"));
        EditText search = patients.findViewById(R.id.searchField);
        search.setText("tom");
        settle();
        assertEquals("Tom Reyes;", names(patients));
        // A partial last name is enough for a match.
        search.setText("torr");
        settle();
        assertEquals("Mia Torres;", names(patients));
        // Clearing the field returns the list to what it held before the search, still without the
        // new patient, because no refresh has run yet.
        search.setText("");
        settle();
        assertEquals("Tom Reyes;", names(patients));
        // the same search typed again asks the server again, and the search field shows a clear control
        search.setText("torr");
        settle();
        assertEquals("Mia Torres;", names(patients));
        // The clear control is identified by the framework drawable resource its image was created
        // from.
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel,
                shadowOf(((ImageView) patients.findViewById(R.id.searchCancel)).getDrawable()).getCreatedFromResId());
        search.setText("");
        settle();

        SwipeRefreshLayout refresh = patients.findViewById(R.id.swipeRefreshLayout);
        // setRefreshing only shows the spinner and does not notify the listener, so pull calls the
        // listener itself.
        refresh.setRefreshing(true);
        pull(refresh);
        settle();
        // The expected string also fixes the order: the new patient is listed before the existing
        // one.
        assertEquals("Mia Torres;Tom Reyes;", names(patients));

        // a tap on her row opens her spots
        row(patients, "Mia Torres").findViewById(R.id.list_item).performClick();
        // A single tap must both start the spots list class and store the tapped patient in the
        // session.
        assertEquals(WoundListActivity.getListClass().getName(), shadowOf(patients).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Mia", SessionState.getPatient(patients).getFirstName());
    }

    /**
     * Uses the same looper wait as names and returns the first attached row whose name text equals
     * the given name exactly. When no row matches, it fails and lists the names that are shown.
     */
    private static View row(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.list_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    /** What the layout does when the user pulls the list down. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // The listener sits in a private field of SwipeRefreshLayout and is read by reflection. A
        // renamed field makes getDeclaredField throw NoSuchFieldException, and a listener that was
        // never set causes a NullPointerException at the call.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void doctorAddsAPatientWhoThenGivesConsent() throws Exception {
        PatientListActivity patients = signInDoctor();
        shadowOf(patients).clickMenuItem(R.id.action_add);
        Activity form = startNext(patients);
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Ruth");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Kade");
        form.findViewById(R.id.fButton).performClick();
        // an address at a top-level domain that does not exist is refused; one at .com goes through
        EditText email = form.findViewById(R.id.emailField);
        // The first submit is refused before anything is sent, so no record with this first name
        // exists afterwards.
        email.setText("ruth.kade@mail.cmo");
        shadowOf(form).clickMenuItem(R.id.submitButton);
        // The refusal is shown as a dialog whose message has the rejected top-level domain
        // formatted into the string resource.
        assertEquals(form.getString(R.string.error_invalid_email_domain, "cmo"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(patientOnServer("Ruth"));
        email.setText("ruth.kade@mail.com");
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();

        Map<String, Object> ruth = patientOnServer("Ruth");
        assertEquals("ruth.kade@mail.com", ruth.get("email"));
        assertEquals("Kade", ruth.get("last_name"));
        // The new record carries the clinic's account id 10, the same account the patients seeded
        // in these tests use.
        assertEquals(10L, ((Number) ruth.get("account_id")).longValue());
        // the new patient goes on to the consent forms
        assertTrue(form.findViewById(R.id.consentFragmentLayout).isShown());
    }

    @Test
    public void aHealthNumberTheClinicAlreadyHasIsCaught() throws Exception {
        PatientListActivity patients = signInDoctor();
        // the front desk has meanwhile registered Mia Torres with her health number
        server.add("patient", fields("first_name", "Mia", "last_name", "Torres", "account_id", 10, "health_no", "5550001111"));
        // Tom's photo opens his form, where the doctor types Mia's number by mistake
        row(patients, "Tom Reyes").findViewById(R.id.list_thumbnail).performClick();
        Activity form = startNext(patients);
        ((EditText) form.findViewById(R.id.healthIdField)).setText("5550001111");
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();

        AlertDialog duplicate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refused edit leaves the existing patient's health number on the server unchanged.
        assertEquals(form.getString(R.string.error_health_no), ((TextView) duplicate.findViewById(android.R.id.message)).getText().toString());
        assertEquals("9876543210", patientOnServer("Tom").get("health_no"));
        // "view" opens the patient the clinic already has
        duplicate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        // The start is read from the form, not the list, because the dialog's button is pressed on
        // the form.
        assertEquals(WoundListActivity.getListClass().getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Mia", SessionState.getPatient(form).getFirstName());
    }

    @Test
    public void studyDoctorAddsAPatientOnTheStudyForm() throws Exception {
        // A study account signs in with no clinic choice, and its new patients land on account 11
        // rather than 10.
        PatientListActivity patients = (PatientListActivity) signIn("ines.vale@study.wellelor.example.com", "Vale-Study-2024");
        shadowOf(patients).clickMenuItem(R.id.action_add);
        Activity form = startNext(patients);
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Otto");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Lund");
        form.findViewById(R.id.mButton).performClick();
        ((Spinner) form.findViewById(R.id.text_age)).setSelection(41);
        ((Spinner) form.findViewById(R.id.ethnicitySelection)).setSelection(1);
        ((Spinner) form.findViewById(R.id.skinTypeSelection)).setSelection(2);
        form.findViewById(R.id.chNoButton).performClick();
        form.findViewById(R.id.fchNoButton).performClick();
        // The single "yes" answer is the one expected back as 1 in non_melanoma_cancer_history.
        form.findViewById(R.id.nmhYesButton).performClick();
        form.findViewById(R.id.button_submit).performClick();
        settle();

        Map<String, Object> otto = patientOnServer("Otto");
        assertEquals("Lund", otto.get("last_name"));
        assertEquals(11L, ((Number) otto.get("account_id")).longValue());
        assertEquals(2L, ((Number) otto.get("ethnicity")).longValue());
        assertEquals(1L, ((Number) otto.get("non_melanoma_cancer_history")).longValue());
        // saved first, then on to the consent forms
        assertTrue(form.findViewById(R.id.consentFragmentLayout).isShown());
    }

    @Test
    public void doctorViewsThenEditsAPatient() throws Exception {
        PatientListActivity patients = signInDoctor();
        // Tom, who has no e-mail: his row opens his spots; the patient's name on top of them opens his details
        row(patients, "Tom Reyes").findViewById(R.id.list_item).performClick();
        Activity spots = startNext(patients);
        spots.findViewById(R.id.toolbar_title).performClick();
        // startNext is applied twice, so the details screen is reached through an intermediate
        // started activity.
        Activity details = startNext(startNext(spots));
        assertTrue(details instanceof PatientInformationViewActivity);
        assertEquals("Tom Reyes", text(details, R.id.nameField));

        details.findViewById(R.id.editButton).performClick();
        settle();
        Activity form = startNext(details);
        assertEquals("Reyes", text(form, R.id.lastNameField));
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Reyes-Hall");
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();
        assertEquals("Reyes-Hall", patientOnServer("Tom").get("last_name"));
        // A successful save finishes the form.
        assertTrue(form.isFinishing());
    }

    /** Tom's photo in the list opens his form; the app first fetches him, with JSON in the query, as the server has him now. */
    @Test
    public void patientPhotoOpensTheFormWithWhatTheServerHolds() throws Exception {
        PatientListActivity patients = signInDoctor();
        // The last name changes only on the server after sign-in, so the form can show it only if
        // the app fetches the record again before opening.
        server.change("patient", ((Number) patientOnServer("Tom").get("ssid")).longValue(), fields("last_name", "Reyes-Hall"));
        // The latest dialog is captured so that assertSame below proves the fetch opened no new
        // dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        row(patients, "Tom Reyes").findViewById(R.id.list_thumbnail).performClick();
        settle();
        Activity form = startNext(patients);
        assertTrue(form instanceof PatientInformationActivity);
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals("Reyes-Hall", text(form, R.id.lastNameField));
    }

    @Test
    public void doctorDeletesAPatientInEditMode() throws Exception {
        PatientListActivity patients = signInDoctor();
        // The delete menu item switches the rows into edit mode, where the small icon has to be
        // clicked before the row's delete button.
        shadowOf(patients).clickMenuItem(R.id.action_delete);
        View tom = row(patients, "Tom Reyes");
        tom.findViewById(R.id.list_smallIcon).performClick();
        tom.findViewById(R.id.list_buttonDelete).performClick();
        settle();

        // Deletion only sets a flag, so the server record stays in place.
        assertEquals(Boolean.TRUE, patientOnServer("Tom").get("is_deleted"));
        // After deleting, the list activity is started again, and the new one shows no rows.
        Activity reloaded = startNext(patients);
        assertTrue(reloaded instanceof PatientListActivity);
        assertEquals("", names(reloaded));
    }

    @Test
    public void aPendingReferralKeepsAPatientFromBeingArchived() throws Exception {
        // Lena Ortiz was referred to Dr Ames, who has not answered yet
        server.add("diagnosis", fields("patient_id", 3, "referred_doctor_id", 1, "status_id", -1));
        PatientListActivity patients = signInDoctor();
        // the home feed (drawer) brings the referral in
        drawerItem(patients, R.string.menu_homepage).performClick();
        Activity home = startNext(patients);
        assertTrue(home instanceof HomePageActivity);

        patients.findViewById(R.id.toggleReferral).performClick();
        settle();
        shadowOf(patients).clickMenuItem(R.id.action_delete);
        View lena = row(patients, "Lena Ortiz");
        lena.findViewById(R.id.list_smallIcon).performClick();
        lena.findViewById(R.id.list_buttonArchive).performClick();
        settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Archiving is refused with a dialog, and the patient stays listed.
        assertEquals(patients.getString(R.string.error_archive_referral), message.getText().toString());
        assertEquals("Lena Ortiz;", names(patients));
    }

    @Test
    public void aPatientIsArchivedWhileAnotherPatientsRecordWaits() throws Exception {
        PatientListActivity patients = signInDoctor();
        // a record of the patient whose id is Tom's (the only one listed) with a 1 after it still waits to be sent
        ListView list = patients.findViewById(R.id.listView);
        // Takes the patient id from adapter items that are PatientListViewAdapter entries. With
        // one patient listed, the last match is that patient, and 0 remains if none matches.
        int tom = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof PatientListViewAdapter) {
                tom = ((PatientListViewAdapter) list.getAdapter().getItem(i)).getPatient().getId();
            }
        }
        // The queued record's patient_id is the listed id followed by the digit 1, so id 7 gives
        // 71. A pending record whose id merely starts with the listed patient's id must not block
        // archiving.
        SyncDatabaseHandler.getInstance(patients).addToNotSynced(
                new UploadRequest("/moles", "{\"patient_id\":" + tom + "1}", null, SyncedRecord.EntityType.MOLE));
        shadowOf(patients).clickMenuItem(R.id.action_delete);
        View row = row(patients, "Tom Reyes");
        row.findViewById(R.id.list_smallIcon).performClick();
        row.findViewById(R.id.list_buttonArchive).performClick();
        settle();
        // The archived patient leaves the list.
        assertEquals("", names(patients));
    }

    /**
     * Searches only direct children of the menu layout that are TextViews, comparing their text
     * with the string resource; nested items are not reached.
     */
    static View drawerItem(Activity activity, int textId) {
        ViewGroup menu = activity.findViewById(R.id.menuLayout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof TextView && activity.getString(textId).contentEquals(((TextView) item).getText())) return item;
        }
        throw new AssertionError("no drawer item " + activity.getString(textId));
    }

    /**
     * Returns the first server record with that first name, or null, so tests depend on first
     * names being distinct among the records.
     */
    private Map<String, Object> patientOnServer(String firstName) {
        for (Map<String, Object> patient : server.records("patient")) {
            if (firstName.equals(patient.get("first_name"))) return patient;
        }
        return null;
    }
}
