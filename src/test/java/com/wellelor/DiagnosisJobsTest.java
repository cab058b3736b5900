/*
 * Drives the doctor's diagnosis screen with Robolectric and checks what reaches the stub server.
 * Most tests seed a referred case with referredCase, sign in, and reach the diagnosis screen
 * through openDiagnosis, which walks the patient list, the spot list and the spot's profile. Names
 * are picked through pickDiagnosisName, which builds the search screen from the intent the
 * diagnosis screen started and hands its result back; intervals are picked in the FollowUpDialog
 * fragment. Submissions are read with awaitRecord, which polls server.records until a predicate
 * matches, and num reads ids that may be stored as numbers or as strings.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.WelleLorServer;

/** A doctor diagnoses a case, refers it, uses the camera's diagnostic shortcuts and submits a teleconsult. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisJobsTest extends AppTest {

    /**
     * Two accounts: the first signs in straight to its patient list; the second belongs to several
     * clinics and goes through signInAtClinic.
     */
    private static final String OMAR = "omar.haddad@derm.wellelor.example.com";
    private static final String OMAR_PASSWORD = "Haddad-Derm-2024";
    private static final String NORA = "nora.ames@clinic.wellelor.example.com";
    private static final String NORA_PASSWORD = "Ames-Derm-2024";

    /** Dr. Haddad opens the case Dr. Ames referred to him, names the diagnosis by search, sets the action,
     *  follow-up and notes from the clinic's template, and submits; the evaluation reaches the service. */
    @Test
    public void referredCaseIsDiagnosedAndSubmitted() throws Exception {
        // seeded is {spot, visit, referral, draft}; indices 2 and 3 are compared below with the
        // submitted evaluation.
        long[] seeded = referredCase(server);
        Activity dx = openDiagnosis(signIn(OMAR, OMAR_PASSWORD), "Tom Reyes");
        assertEquals("Tom Reyes", text(dx, R.id.name));

        // The first addButton tap opens the form; the later tap submits it.
        dx.findViewById(R.id.addButton).performClick();
        pickDiagnosisName(dx, R.id.title_primary, "nev", "Melanocytic nevus");
        assertEquals("Melanocytic nevus", text(dx, R.id.primary));
        // The normal action fills the notes from a template; the follow-up pick later adds a
        // sentence, as the final notes show.
        dx.findViewById(R.id.normal).performClick();
        settle();
        assertEquals("Dear Tom Reyes, this spot looks harmless.", text(dx, R.id.notesEditText));
        pickFollowUp(dx, "3 months");
        assertEquals("3 months", text(dx, R.id.followup_selection_text));
        ((EditText) dx.findViewById(R.id.notesEditText)).append(" Well done.");
        dx.findViewById(R.id.addButton).performClick();
        settle();
        assertTrue(dx.isFinishing());

        // status_id 3 marks the submitted evaluation; the seeded referral is 4 and the draft -1,
        // so the predicate tells them apart.
        Map<String, Object> evaluation = awaitRecord("diagnosis", d -> num(d, "status_id") == 3);
        // The evaluation carries the draft's id as ssid and the referral's id as
        // parent_diagnosis_id.
        assertEquals(seeded[3], num(evaluation, "ssid"));
        assertEquals("Melanocytic nevus", evaluation.get("primary_diagnosis_name"));
        // The "3 months" choice is stored as interval 3.
        assertEquals(3L, num(evaluation, "interval"));
        assertEquals(seeded[2], num(evaluation, "parent_diagnosis_id"));
        // Template text, a blank line, the follow-up sentence for the chosen interval, then the
        // typed text; append keeps the template where setText would replace it.
        assertEquals("Dear Tom Reyes, this spot looks harmless.\n\nPlease send a new photo in 3 months. Well done.",
                evaluation.get("notes"));
    }

    /** A pathology visit: Dr. Haddad records the lab's diagnosis; the evaluation comes back as Pathology. */
    @Test
    public void pathologyDiagnosisComesBackAsPathology() throws Exception {
        referredCase(server);
        Activity dx = openDiagnosis(signIn(OMAR, OMAR_PASSWORD), "Tom Reyes");
        dx.findViewById(R.id.addButton).performClick();
        // The pathology toggle is set before the name pick; the stored diagnosis_visit_type must
        // then equal Diagnosis.pathology.
        dx.findViewById(R.id.togglePathology).performClick();
        pickDiagnosisName(dx, R.id.title_primary, "nev", "Melanocytic nevus");
        ((EditText) dx.findViewById(R.id.notesEditText)).setText("Benign on histology.");
        dx.findViewById(R.id.addButton).performClick();
        settle();

        // Matched by its notes, since this test does not check the status.
        Map<String, Object> evaluation = awaitRecord("diagnosis", d -> "Benign on histology.".equals(d.get("notes")));
        assertEquals(Diagnosis.pathology, num(evaluation, "diagnosis_visit_type"));
    }

    /** Dr. Ames refers Tom Reyes's spot: she picks Dr. Haddad from the provider list, his policy's questions
     *  open on "Next", and the referral reaches the service with the answers, followed by his open draft. */
    @Test
    public void caseIsReferredWithTheProvidersQuestions() throws Exception {
        // This test seeds only a second spot and visit for patient 5, with no referral or draft.
        long mole = server.add("mole", map("patient_id", 5, "user_id", 1, "uuid", "spot-tom-2", "body_site", "Upper back",
                "mole_type", 0, "spot_order_json", 1, "creation_date", "2024-06-10T09:55:00Z"));
        server.add("checkup", map("patient_id", 5, "user_id", 1, "uuid", "visit-tom-2", "mole_id", mole,
                "date", "2024-06-10T10:00:00Z"));
        Activity dx = openDiagnosis(signInAtClinic(NORA, NORA_PASSWORD, "Harbour Skin Clinic"), "Tom Reyes");
        dx.findViewById(R.id.addButton).performClick();
        dx.findViewById(R.id.referral).performClick();
        settle();
        // The provider list is started for a result; the test builds it from that intent and
        // passes its result code and intent back by hand.
        ShadowActivity.IntentForResult pick = shadowOf(dx).getNextStartedActivityForResult();
        Activity providers = Robolectric.buildActivity(DoctorListActivity.class, pick.intent).setup().get();
        settle();
        ListView list = providers.findViewById(R.id.listView);
        assertEquals("Dr. Omar Haddad", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(dx).receiveResult(pick.intent, shadowOf(providers).getResultCode(), shadowOf(providers).getResultIntent());
        settle();
        assertTrue(text(dx, R.id.referral).contains("Dr. Omar Haddad"));
        // Once a provider is chosen, the in-office visit checkbox shows and addButton reads Next
        // instead of submitting.
        assertTrue(dx.findViewById(R.id.check_in_office_visit).isShown());
        pickDiagnosisName(dx, R.id.title_primary, "aty", "Atypical nevus");
        assertEquals(dx.getString(R.string.next), text(dx, R.id.addButton));

        dx.findViewById(R.id.addButton).performClick();
        settle();
        View questions = dx.findViewById(R.id.questionaire_layout);
        assertTrue(questions.isShown());
        // clickText clicks the first matching view in depth-first order, so each label must be the
        // first of its text under the question layout.
        clickText(questions, "More than a year");
        clickText(questions, "Yes");
        dx.findViewById(R.id.questionnaire_next_btn).performClick();
        settle();
        assertTrue(dx.isFinishing());

        // status_id 4 marks the referral, as in the seeded case.
        Map<String, Object> referral = awaitRecord("diagnosis", d -> num(d, "status_id") == 4);
        assertEquals(2L, num(referral, "referred_doctor_id"));
        // 12 is the referred clinic id, the same as the draft's account_id in referredCase.
        assertEquals(12L, num(referral, "referred_clinic_id"));
        assertEquals("Atypical nevus", referral.get("primary_diagnosis_name"));
        // The answers are checked only as text containing this field and its list.
        assertTrue(String.valueOf(referral.get("questionnaire_answers")).contains("spot-f12=[3]"));
        // The referral also leaves a draft (status -1) for doctor 2, whose parent is the
        // referral's ssid.
        Map<String, Object> draft = awaitRecord("diagnosis", d -> num(d, "status_id") == -1);
        assertEquals(num(referral, "ssid"), num(draft, "parent_diagnosis_id"));
        assertEquals(2L, num(draft, "doctor_id"));
        // The referral's checkup_id must lead to a visit of the spot seeded in this test.
        Map<String, Object> visitOfReferral = awaitRecord("checkup", c -> num(c, "ssid") == num(referral, "checkup_id"));
        assertEquals(mole, num(visitOfReferral, "mole_id"));
    }

    /** The form's checks: a teleconsult (the default after a referral) needs an action, a submit needs notes, and a
     *  clinical diagnosis without a name asks before it is sent. */
    @Test
    public void missingActionNotesOrNameAreCaught() throws Exception {
        referredCase(server);
        Activity dx = openDiagnosis(signIn(OMAR, OMAR_PASSWORD), "Tom Reyes");
        dx.findViewById(R.id.addButton).performClick();
        // After a referral the teleconsult toggle is on by default.
        assertTrue(((ToggleButton) dx.findViewById(R.id.toggleTeleconsult)).isChecked());
        ((EditText) dx.findViewById(R.id.notesEditText)).setText("Looks fine.");
        // With notes but no action, submitting shows error_diagnosis; latestDialogMessage
        // dismisses each dialog, so the next check reads a new one.
        dx.findViewById(R.id.addButton).performClick();
        assertEquals(dx.getString(R.string.error_diagnosis), latestDialogMessage());

        dx.findViewById(R.id.normal).performClick();
        settle();
        ((EditText) dx.findViewById(R.id.notesEditText)).setText("");
        // Now an action is set but the notes are empty, so error_notes_required shows.
        dx.findViewById(R.id.addButton).performClick();
        assertEquals(dx.getString(R.string.error_notes_required), latestDialogMessage());

        dx.findViewById(R.id.toggleClinical).performClick();
        dx.findViewById(R.id.other).performClick();
        ((EditText) dx.findViewById(R.id.notesEditText)).setText("Looks fine.");
        dx.findViewById(R.id.addButton).performClick();
        // A clinical diagnosis with the other action and notes but no name shows
        // warning_diagnosis_empty, and the screen stays open.
        assertEquals(dx.getString(R.string.warning_diagnosis_empty), latestDialogMessage());
        assertTrue(!dx.isFinishing());
    }

    // ------------------------------------------------------------------ the case and the way to it

    /** Tom Reyes's spot with a visit, which Dr. Ames (Harbour Skin Clinic) referred to Dr. Haddad: her referral and
     *  his open draft, as the service holds them after she refers the spot. Returns {spot, visit, referral, draft}. */
    static long[] referredCase(WelleLorServer server) {
        // Patient 5, user 1, doctors 1 and 2 and accounts 10 and 12 must agree with the stub
        // server's seeded accounts; status 4 with referred_doctor_id 2 is the referral, and status
        // -1 whose parent is the referral is the draft.
        long mole = server.add("mole", map("patient_id", 5, "user_id", 1, "uuid", "spot-tom-1", "body_site", "Left forearm",
                "mole_type", 0, "spot_order_json", 1, "creation_date", "2024-05-02T09:55:00Z"));
        long visit = server.add("checkup", map("patient_id", 5, "user_id", 1, "uuid", "visit-tom-1", "mole_id", mole,
                "date", "2024-05-02T10:00:00Z"));
        long referral = server.add("diagnosis", map("patient_id", 5, "user_id", 1, "uuid", "referral-tom-1", "mole_id", mole,
                "checkup_id", visit, "status_id", 4, "diagnosis_visit_type", 1, "doctor_id", 1, "doctor", "Dr. Nora Ames",
                "account_id", 10, "account_name", "Harbour Skin Clinic", "referred_doctor_id", 2, "referred_clinic_id", 12,
                "notes", "Growing over the last months; please review.", "date", "2024-05-02T10:05:00Z"));
        long draft = server.add("diagnosis", map("patient_id", 5, "user_id", 1, "uuid", "draft-tom-1", "mole_id", mole,
                "checkup_id", visit, "status_id", -1, "doctor_id", 2, "doctor", "Dr. Omar Haddad", "account_id", 12,
                "account_name", "WelleLor Teledermatology", "parent_diagnosis_id", referral, "date", "2024-05-02T10:05:00Z"));
        // Fixed order: 0 spot, 1 visit, 2 referral, 3 draft.
        return new long[]{mole, visit, referral, draft};
    }

    /** Signs in a doctor of several clinics: picks the named clinic where the app asks, then passes the guide. */
    static Activity signInAtClinic(String email, String password, String clinic) throws Exception {
        Activity activity = signIn(email, password);
        // When no ClinicSelectionDialog is present the loop does nothing, and the activity stays
        // as signIn returned it.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClinicSelectionDialog) {
                ListView clinics = fragment.getView().findViewById(R.id.list_clinics);
                for (int i = 0; i < clinics.getChildCount(); i++) {
                    TextView name = clinics.getChildAt(i).findViewById(R.id.list_clinic_name);
                    // Every row with the clinic's name is clicked, not only the first.
                    if (name.getText().toString().equals(clinic)) {
                        clinics.getChildAt(i).performClick();
                    }
                }
                fragment.getView().findViewById(R.id.continue_button).performClick();
                settle();
                activity = startNext(activity);
            }
        }
        // If the next screen is the guide, it is dismissed and the screen after it is returned.
        if (activity instanceof GuideActivity) {
            activity.findViewById(R.id.guide_done_button).performClick();
            settle();
            activity = startNext(activity);
        }
        return activity;
    }

    /** From the patient list (referred patients when the patient is not the clinic's), the patient's spots, the
     *  first spot's profile, then its diagnosis screen. */
    static Activity openDiagnosis(Activity patients, String patientName) throws Exception {
        // The patient is looked up in the current list first; if absent, the referral toggle
        // switches the list, and the second lookup throws NullPointerException if the patient is
        // still not found.
        if (findRow(patients.findViewById(R.id.listView), patientName) == null) {
            patients.findViewById(R.id.toggleReferral).performClick();
            settle();
        }
        findRow(patients.findViewById(R.id.listView), patientName).performClick();
        settle();
        Activity spots = startNext(patients);
        ListView spotList = spots.findViewById(R.id.listView);
        // The first list child that holds a list_item view is tapped; children without one are
        // skipped.
        for (int i = 0; i < spotList.getChildCount(); i++) {
            View row = spotList.getChildAt(i).findViewById(R.id.list_item);
            if (row != null) {
                row.performClick();
                break;
            }
        }
        settle();
        Activity profile = startNext(spots);
        profile.findViewById(R.id.menu_diagnosis).performClick();
        settle();
        return startNext(profile);
    }

    /** The list row (R.id.list_item) whose name is the given text, or null. */
    static View findRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Both the row and the label must exist; the label text is trimmed, the given name is
            // not.
            View row = list.getChildAt(i).findViewById(R.id.list_item);
            TextView label = list.getChildAt(i).findViewById(R.id.list_name);
            if (row != null && label != null && label.getText().toString().trim().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** Taps a diagnosis title, types into the search the app opens, picks the named result and hands it back. */
    static void pickDiagnosisName(Activity dx, int titleId, String query, String name) throws Exception {
        dx.findViewById(titleId).performClick();
        settle();
        // Same round trip as the provider pick: the search screen is built from the started intent
        // and its result is handed back by hand.
        ShadowActivity.IntentForResult search = shadowOf(dx).getNextStartedActivityForResult();
        Activity searchScreen = Robolectric.buildActivity(DiagnosisActivitySearch.class, search.intent).setup().get();
        ((EditText) searchScreen.findViewById(R.id.searchField)).setText(query);
        settle();
        ListView results = searchScreen.findViewById(R.id.listView);
        // Only rows currently laid out are searched; if none matches, nothing is clicked and the
        // isFinishing assertion fails.
        for (int i = 0; i < results.getChildCount(); i++) {
            if (((TextView) results.getChildAt(i)).getText().toString().equals(name)) {
                results.performItemClick(results.getChildAt(i), i, i);
                break;
            }
        }
        assertTrue(searchScreen.isFinishing());
        shadowOf(dx).receiveResult(search.intent, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        settle();
    }

    /**
     * Picks an interval, reopens the dialog, recreates the activity, then finds the dialog by its
     * tag and checks that only the picked row shows its tick.
     */
    @Test
    public void followUpChoiceOutlivesARotation() throws Exception {
        referredCase(server);
        Activity dx = openDiagnosis(signIn(OMAR, OMAR_PASSWORD), "Tom Reyes");
        pickFollowUp(dx, "3 months");
        dx.findViewById(R.id.followUpLayout).performClick();
        settle();
        // dx is reassigned because recreate returns the new activity instance.
        dx = recreate(dx);
        settle();
        FollowUpDialog dialog = (FollowUpDialog) ((FragmentActivity) dx).getSupportFragmentManager()
                .findFragmentByTag("followup_selection_tag");
        ListView rows = dialog.getView().findViewById(R.id.followup_selection_list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            boolean picked = ((TextView) row.findViewById(R.id.interval_text)).getText().toString().equals("3 months");
            // Each row's tick is visible exactly when its text is the picked interval.
            assertEquals(picked, row.findViewById(R.id.tick_icon).getVisibility() == View.VISIBLE);
        }
    }

    /** Opens the follow-up choice and taps the named interval. */
    static void pickFollowUp(Activity dx, String interval) throws Exception {
        dx.findViewById(R.id.followUpLayout).performClick();
        settle();
        // Every matching row in every FollowUpDialog is clicked.
        for (Fragment fragment : ((FragmentActivity) dx).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowUpDialog) {
                ListView rows = fragment.getView().findViewById(R.id.followup_selection_list_view);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (((TextView) rows.getChildAt(i).findViewById(R.id.interval_text)).getText().toString().equals(interval)) {
                        rows.getChildAt(i).performClick();
                    }
                }
            }
        }
        settle();
    }

    /** Taps the first view under root that shows the given text. */
    static boolean clickText(View root, String text) {
        // Returns performClick's result, so a matching view with no click listener does not end
        // the search and later siblings are still tried.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        String text = message.getText().toString();
        // The dialog is dismissed before returning, so a later call does not read the same message
        // again.
        dialog.dismiss();
        return text;
    }

    /** Waits for the service to hold a record of this kind that matches: the app's queue uploads every 20 s. */
    Map<String, Object> awaitRecord(String kind, Predicate<Map<String, Object>> match) throws Exception {
        // 60 rounds of 500 ms wait about 30 s, longer than one upload cycle, and settle runs after
        // each pause before the next check.
        for (int i = 0; i < 60; i++) {
            for (Map<String, Object> record : server.records(kind)) {
                if (match.test(record)) {
                    return record;
                }
            }
            Thread.sleep(500);
            settle();
        }
        throw new AssertionError("the service holds no such " + kind + ": " + server.records(kind));
    }

    static long num(Map<String, Object> record, String key) {
        Object value = record.get(key);
        // A string such as "3" is parsed; a missing key gives "null" and a NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
