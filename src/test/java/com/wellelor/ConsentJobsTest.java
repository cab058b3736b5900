/*
 * Drives the consent screens with Robolectric and checks both what the screens show and what the
 * stub server holds afterwards. The two test-order tests seed an order with consent_status 0
 * through addTestOrder, sign the patient in through the welcome page with openConsent, then accept
 * or decline; the status read back is 1 after accepting and 2 after declining. The third test
 * follows a doctor from adding a patient, through the intake questionnaire, to two signatures,
 * each drawn by signAndConfirm. The helpers find views by id or by text, and only() asserts that
 * exactly one record of a kind exists before its fields are read.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Consent to a DermTech test order; a doctor obtains consent for a new patient. (A patient
 * signing the provider's consent form in the submission wizard is in SubmissionJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentJobsTest extends AppTest {

    /** The patient reads the consent for the test order, accepts it (with an ID photo) and goes on to book. */
    @Test
    @Category(Flavors.DermTech.class)
    public void patientConsentsToTestOrder() throws Exception {
        // addTestOrder returns the id the server gave the seeded order; it is compared at the end
        // with the diagnosis id extra that the booking screen receives.
        long order = addTestOrder();
        Activity consent = openConsent();
        assertEquals("Spot 1: forearm", text(consent, R.id.text_mole_information));
        assertEquals("Dr. Omar Haddad recommended a DermTech test for this spot.", text(consent, R.id.text_test_order_recommended));
        assertEquals(consent.getString(R.string.insurance_needed), text(consent, R.id.text_insurance));

        // The secondary button opens the consent text, and viewing alone must already store a
        // consent_viewed_date on the single diagnosis, before any choice is made.
        consent.findViewById(R.id.secondary_button).performClick();
        settle();
        assertTrue(text(consent, R.id.consent_form_content).contains("gene expression test"));
        assertNotNull(only(server.records("diagnosis")).get("consent_viewed_date"));

        consent.findViewById(R.id.acceptButton).performClick();
        // Accepting starts the ID-card capture for a result with card type extra 2; the test
        // answers RESULT_OK itself with an empty intent instead of running the camera screen.
        Intent idPhoto = shadowOf(consent).getNextStartedActivityForResult().intent;
        assertEquals(CameraXCardActivity.class.getName(), idPhoto.getComponent().getClassName());
        assertEquals(2, idPhoto.getIntExtra("card type extra", -1));
        shadowOf(consent).receiveResult(idPhoto, Activity.RESULT_OK, new Intent());
        settle();

        // consent_status moves from the seeded 0 to 1 on acceptance.
        assertEquals(1L, only(server.records("diagnosis")).get("consent_status"));
        Intent booking = startedBy(consent);
        assertEquals(DermTechAppointmentActivity.class.getName(), booking.getComponent().getClassName());
        // The extra is read as an int while the server id is a long, hence the cast of order.
        assertEquals((int) order, booking.getIntExtra(consent.getString(R.string.diagnosis_id), -1));
    }

    /** The patient reads the coverage details, then declines the test after confirming; home again. */
    @Test
    @Category(Flavors.DermTech.class)
    public void patientDeclinesTestOrder() throws Exception {
        addTestOrder();
        Activity consent = openConsent();
        consent.findViewById(R.id.secondary_button).performClick();
        settle();

        TextView content = consent.findViewById(R.id.consent_form_content);
        Spanned text = (Spanned) content.getText();
        // The coverage-details link is a ClickableSpan inside the consent text; the span is taken
        // at the first character of its label and its onClick is called directly.
        int at = text.toString().indexOf(consent.getString(R.string.span_coverage_details));
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);
        settle();
        assertTrue(consent.findViewById(R.id.fragment_view_fullscreen).isShown());
        ListView coverage = consent.findViewById(R.id.list_view);
        // The Medicare title is expected in the second row of the coverage list, not the first.
        assertEquals(consent.getString(R.string.coverage_medicare_title), text(coverage.getChildAt(1), R.id.title_left));
        consent.findViewById(R.id.close_button).performClick();
        settle();

        consent.findViewById(R.id.declineButton).performClick();
        // Declining asks for confirmation, so the latest dialog is the one holding confirm_button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_button).performClick();
        settle();

        assertEquals(2L, only(server.records("diagnosis")).get("consent_status"));
        Intent home = startedBy(consent);
        assertEquals(PatientDashboardActivity.class.getName(), home.getComponent().getClassName());
    }

    /**
     * A doctor adds a patient, who answers the intake form; the doctor picks the treatment consent, the
     * patient signs (saving needs a stroke first), then the doctor signs; the server holds the consent and the
     * doctor's signature, and the new patient's spots open.
     */
    @Test
    public void doctorObtainsConsentForNewPatient() throws Exception {
        // The doctor lands on the patient list, whose add menu item opens the new-patient form.
        Activity patients = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        shadowOf(patients).clickMenuItem(R.id.action_add);
        Activity form = startNext(patients);
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Mia");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Lund");
        form.findViewById(R.id.fButton).performClick();
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();

        assertEquals("Health history", text(form, R.id.toolbar_title));
        choose(form, "No");
        form.findViewById(R.id.questionnaire_next_btn).performClick();
        settle();
        // The intake answer carries the id of the patient just created; it is kept to match the
        // consent's patient_id later.
        long patient = ((Number) only(server.records("intake_answer")).get("patient_id")).longValue();
        // The chosen option is stored as a one-element list under its section and field keys.
        assertEquals("[7]", String.valueOf(((Map<?, ?>) only(server.records("intake_answer")).get("intake-s1")).get("intake-f21")));

        assertEquals(form.getString(R.string.consent_forms), text(form, R.id.consent_list_header));
        // The consent list is the first child of annotationView; signAndConfirm later takes the
        // signature pad from the same position.
        ListView forms = (ListView) ((ViewGroup) form.findViewById(R.id.annotationView)).getChildAt(0);
        assertEquals("Treatment consent", ((ConsentForm) forms.getItemAtPosition(0)).getName());
        forms.performItemClick(forms.getChildAt(0), 0, 0);
        settle();
        form.findViewById(R.id.buttonSign).performClick();
        settle();

        assertEquals(form.getString(R.string.title_patient_signature), text(form, R.id.consent_list_header));
        // Save starts disabled; signAndConfirm draws a stroke before it taps save.
        assertFalse(form.findViewById(R.id.buttonSave).isEnabled());
        signAndConfirm(form);
        assertEquals(form.getString(R.string.title_provider_signature), text(form, R.id.consent_list_header));
        assertEquals("Dr. Omar Haddad", text(form, R.id.headerName));
        signAndConfirm(form);

        Map<String, Object> consent = only(server.records("consent"));
        // 902 is the id the stub server gives this consent; obtained_by is 2, the same doctor id
        // that addTestOrder uses.
        assertEquals(902L, consent.get("id"));
        assertEquals(patient, consent.get("patient_id"));
        assertEquals(2L, consent.get("obtained_by"));
        // Only the doctor record with id 2 must hold a signature; the other doctor records are not
        // checked.
        for (Map<String, Object> doctor : server.records("doctor")) {
            if (Long.valueOf(2).equals(doctor.get("id"))) assertNotNull(doctor.get("consent_signature"));
        }
        assertEquals(DermEngineSpotListActivity.class.getName(), startedBy(form).getComponent().getClassName());
    }

    /** Draws a stroke on the signature pad, saves it and confirms it. */
    private static void signAndConfirm(Activity form) throws Exception {
        View pad = ((ViewGroup) form.findViewById(R.id.annotationView)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The three events share one down time and advance the event time by 10 ms, making a
        // single down, move, up stroke across the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 120, 0));
        // Both the patient's pad and the doctor's pad go through save and then confirm.
        form.findViewById(R.id.buttonSave).performClick();
        settle();
        form.findViewById(R.id.confirmButton).performClick();
        settle();
    }

    /**
     * Breadth-first search from questionsList for a clickable TextView whose text equals choice;
     * the first match is clicked, so with duplicate labels the one nearest the root wins. Throws
     * AssertionError when nothing matches.
     */
    private static void choose(Activity activity, String choice) {
        List<View> views = new ArrayList<>();
        views.add(activity.findViewById(R.id.questionsList));
        // views grows while it is walked; the index loop reaches the appended children, where a
        // for-each over the list would throw ConcurrentModificationException.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && view.isClickable() && choice.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("No choice " + choice);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in to DermTech, where the home screen offers the order that awaits consent. */
    private static Activity openConsent() throws Exception {
        // While an order awaits consent, the home screen's right bottom button shows
        // consent_required; clicking it must open ConsentTestOrderActivity.
        Activity home = signInDermTech("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        assertEquals(home.getString(R.string.consent_required), text(home.findViewById(R.id.right_bottom_button), R.id.bottom_divider_text));
        home.findViewById(R.id.right_bottom_button).performClick();
        Activity consent = startNext(home);
        assertTrue(consent instanceof ConsentTestOrderActivity);
        return consent;
    }

    /** A DermTech test order a doctor placed on one of the patient's spots (a case awaiting the patient's consent). */
    private long addTestOrder() {
        // spot[0] fills mole_id and spot[1] fills checkup_id.
        long[] spot = SubmissionJobsTest.addSpotWithPhotos(server, 1);
        Map<String, Object> order = new LinkedHashMap<>();
        // Patient and user 3 and doctor 2 must match the seeded accounts that sign in;
        // consent_status 0 is the awaiting state that the accept and decline tests move to 1 or 2.
        order.put("patient_id", 3);
        order.put("user_id", 3);
        order.put("mole_id", spot[0]);
        order.put("date", DateFormatter.isoTimestamp(0));
        order.put("checkup_id", spot[1]);
        order.put("status_id", 7);
        order.put("consent_status", 0);
        order.put("dermtech_status", 0);
        order.put("doctor_id", 2);
        order.put("doctor", "Dr. Omar Haddad");
        order.put("notes", "A gene expression test of this spot is recommended.");
        order.put("creation_date", DateFormatter.isoTimestamp(0));
        // server.add returns the id of the new record.
        return server.add("diagnosis", order);
    }

    /** DermTech opens with its welcome page on the first launch; "Get started" leads to the sign-in form. */
    private static Activity signInDermTech(String email, String password) throws Exception {
        // The app is launched fresh, so the welcome page comes before the sign-in form.
        Activity login = launch();
        login.findViewById(R.id.button_get_started).performClick();
        settle();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        return startNext(login);
    }

    /**
     * Throws ClassCastException when the id is not a TextView and NullPointerException when no
     * view has it.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asserting a count of one makes a duplicate or missing record fail here rather than on a
     * later field check.
     */
    private static Map<String, Object> only(List<Map<String, Object>> records) {
        assertEquals(1, records.size());
        return records.get(0);
    }
}
