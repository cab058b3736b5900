/*
 * Drives a patient's case submission through the real screens under Robolectric, against the stub
 * server in `server`. Each test seeds records, signs in, and starts each next screen from the
 * intent the previous one launched, then checks both the UI text and the records the server ends
 * up holding. The helpers chain: openWizard calls openProviders, which seeds a spot with one
 * photo, fakes the device location, opens the photo review from a camera-style intent and
 * continues to the provider list. Wizard views are always looked up in the topmost step.
 * consentOnFile is read inside openProviders, so a test must set it before opening the wizard.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;
import com.stripe.android.Stripe;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.WelleLorServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A patient reviews a spot's photos, picks the provider and fee, answers the
 * questionnaires, pays by card (the Stripe stand-in declines unless the test lets it accept) and submits the case.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmissionJobsTest extends AppTest {
    /**
     * Every test signs in with this account; the records the helpers seed carry patient_id 3, and
     * the consent test expects the new consent under 3 as well.
     */
    private static final String PATIENT = "lena.ortiz@patient.wellelor.example.com";
    private static final String PASSWORD = "Lena-Skin-2024";

    /** Whether the patient signed the provider's consent form (901) before; the wizard then asks for none. */
    private boolean consentOnFile = true;

    /** The photos of the spot are shown with the marker; one is deleted, then the patient continues. */
    @Test
    @Category(Flavors.Patient.class)
    public void patientReviewsSpotPhotosAndContinues() throws Exception {
        // addSpotWithPhotos returns {spotId, visitId}; index 0 is the spot id.
        long spot = addSpotWithPhotos(server, 2)[0];
        signIn(PATIENT, PASSWORD);
        // start builds the activity class named in the intent, runs it through setup and settles,
        // so the grid is already filled.
        Activity review = start(fromCamera(spot));

        GridView grid = review.findViewById(R.id.images_grid);
        // The two seeded photos give two tiles.
        assertEquals(2, grid.getAdapter().getCount());
        // Deleting the first tile's photo goes through the app; settle lets the change reach both
        // the adapter and the server.
        grid.getChildAt(0).findViewById(R.id.close_button).performClick();
        settle();
        assertEquals(1, grid.getAdapter().getCount());
        // serverImages counts only images of this spot whose is_deleted is not true, so one left
        // means the deletion reached the server.
        assertEquals(1, serverImages(spot, false));

        review.findViewById(R.id.continue_with_submission).performClick();
        Intent next = startedBy(review);
        assertEquals(SubmissionActivity.class.getName(), next.getComponent().getClassName());
        // The spot id travels as an int extra under the mole_id string key; the -1 default makes a
        // missing extra fail the check.
        assertEquals((int) spot, next.getIntExtra(review.getString(R.string.mole_id), -1));
    }

    /** The provider for the patient's region is listed with the fee; a coupon lowers it. */
    @Test
    @Category(Flavors.Patient.class)
    public void patientChoosesProviderAndAppliesCoupon() throws Exception {
        // No condition is passed and consentOnFile is still true, so the provider list opens with
        // a consent already on file.
        Activity providers = openProviders();

        View row = ((ListView) providers.findViewById(R.id.doctorsList)).getChildAt(0);
        assertEquals("Dr. Omar H.", text(row, R.id.doctor_name_text_view));
        assertEquals("Credit card or HSA: $49.00", text(row, R.id.cash_hsa));
        // Ordering stays disabled until a payment option of a row is picked; clicking the cash/HSA
        // text is that pick.
        assertFalse(providers.findViewById(R.id.orderButton).isEnabled());

        row.findViewById(R.id.cash_hsa).performClick();
        assertTrue(providers.findViewById(R.id.orderButton).isEnabled());

        row.findViewById(R.id.addCouponTextView).performClick();
        EditText code = row.findViewById(R.id.couponCodeEditText);
        code.setText("SUMMER50");
        row.findViewById(R.id.applyButton).performClick();
        // The error is read without settling, so the rejection of this code is set on the field as
        // soon as Apply is clicked.
        assertEquals(providers.getString(R.string.error_discount_code), code.getError().toString());

        // The accepted code lowers $49.00 by 10 percent: 49.00 × 0.9 = 44.10.
        code.setText("welcome10");
        row.findViewById(R.id.applyButton).performClick();
        settle();
        // The row is fetched again after settling because the list may rebuild its rows, which
        // would leave the earlier reference showing the old fee.
        row = ((ListView) providers.findViewById(R.id.doctorsList)).getChildAt(0);
        assertEquals("Credit card or HSA: $44.10", text(row, R.id.cash_hsa));
    }

    /** Availability check: the spot list's consultation button checks that a provider serves the region. */
    @Test
    @Category(Flavors.Patient.class)
    public void consultationChecksForAProviderBeforeTheBodyMap() throws Exception {
        // Permissions, the GPS provider and the geocoder must be set before the check screen
        // starts, since it reads them.
        deviceInSanDiego();
        Activity spots = signIn(PATIENT, PASSWORD);
        spots.findViewById(R.id.button_start_consultation).performClick();
        Intent check = startedBy(spots);
        assertTrue(check.getBooleanExtra(spots.getString(R.string.intent_check_submission_available), false));

        // The check screen only decides once a location fix arrives; tellLocation supplies it and
        // settles, after which the screen finishes with RESULT_OK.
        Activity checking = start(check);
        tellLocation(checking);
        assertTrue(checking.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checking).getResultCode());

        // Robolectric does not hand results back on its own, so the check screen's result intent
        // is fed to the spot list by hand; only then does the list open the body map.
        shadowOf(spots).receiveResult(check, Activity.RESULT_OK, shadowOf(checking).getResultIntent());
        Intent bodyMap = startedBy(spots);
        assertEquals(BodyMapActivity.class.getName(), bodyMap.getComponent().getClassName());
        assertEquals(BodyMapActivity.TASK_SUBMISSION, bodyMap.getIntExtra("task", -1));
    }

    /** Without location access the policy cannot be checked, and the patient is asked to allow it. */
    @Test
    @Category(Flavors.Patient.class)
    public void providersNeedTheDeviceLocation() throws Exception {
        long spot = addSpotWithPhotos(server, 1)[0];
        signIn(PATIENT, PASSWORD);
        // Location is denied before the review starts, so the provider screen finds no permission
        // and has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity review = start(fromCamera(spot));
        review.findViewById(R.id.continue_with_submission).performClick();
        Activity providers = start(startedBy(review));

        // the patient turns down the system's location request
        providers.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(providers.getString(R.string.error_permission_location), dialogMessage());
        // With no location there is no policy to check, so no provider is listed.
        assertEquals(0, ((ListView) providers.findViewById(R.id.doctorsList)).getCount());
    }

    /**
     * The intake and spot questionnaires (required answers checked), the card (which
     * the test lets Stripe accept), the overview, and the case the server now holds with its answers and payment.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void patientSubmitsCaseAndPays() throws Exception {
        Activity wizard = openWizard();
        assertEquals("Health history", text(wizard, R.id.title_toolbar_textView));

        // Next with nothing answered shows the section_not_completed dialog; it is dismissed so
        // that later dialogMessage calls read the next dialog, not this one.
        step(wizard, R.id.questionnaire_next_btn).performClick();
        assertEquals(wizard.getString(R.string.section_not_completed), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Both the choice and the free-text answer are filled before Next is clicked again.
        choose(wizard, "No");
        answer(wizard, "Vitamin D");
        step(wizard, R.id.questionnaire_next_btn).performClick();
        settle();
        assertEquals("About your spot", text(wizard, R.id.title_toolbar_textView));
        choose(wizard, "More than a year");
        choose(wizard, "Yes");
        step(wizard, R.id.questionnaire_next_btn).performClick();
        settle();

        assertEquals(wizard.getString(R.string.payment_information_toolbar_title), text(wizard, R.id.title_toolbar_textView));
        Stripe.setAcceptCardsForTesting(true);
        try {
            enterCard(wizard, "4242 4242 4242 4242");
            settle();
        } finally {
            Stripe.setAcceptCardsForTesting(false);
        }

        // The payment label joins the fee with the card's last four digits.
        assertEquals("Credit card: $49.00 (Card ending in 4242)", text(step(wizard, R.id.paymentMethodRadioButton)));
        step(wizard, R.id.submitButton).performClick();
        assertEquals("Your credit card will be charged $49.00 USD. Submit your case?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // only() also asserts that exactly one case was stored.
        Map<String, Object> submitted = only(server.records("diagnosis"));
        assertEquals(2L, submitted.get("referred_doctor_id"));
        // Answers are stored by section id, then by field id: a choice as a list of option ids,
        // printed like "[7]", and free text as a plain string.
        Map<?, ?> intake = (Map<?, ?>) ((Map<?, ?>) submitted.get("_intake")).get("intake-s1");
        assertEquals("[7]", String.valueOf(intake.get("intake-f21")));
        assertEquals("Vitamin D", intake.get("intake-f22"));
        Map<?, ?> spotAnswers = (Map<?, ?>) ((Map<?, ?>) submitted.get("_answers")).get("spot-s1");
        assertEquals("[3]", String.valueOf(spotAnswers.get("spot-f12")));
        assertEquals("[4]", String.valueOf(spotAnswers.get("spot-f13")));
        Map<String, Object> payment = only(server.records("payment"));
        // The fee is charged in full because no coupon was applied; the 0.001 delta absorbs
        // floating-point error.
        assertEquals(49.0, (Double) payment.get("total_amount"), 0.001);
        // The stored token ends with the card's last four digits.
        assertTrue(String.valueOf(payment.get("token")).endsWith("_4242"));
        // After submitting, the wizard opens the wound list and flags success with the "success
        // extra" boolean.
        Intent home = startedBy(wizard);
        assertEquals(WoundListActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("success extra", false));
    }

    /** Stripe declines the card (the stand-in's answer); the patient sees why and stays on the card form. */
    @Test
    @Category(Flavors.Patient.class)
    public void declinedCardIsShownAndNothingIsSubmitted() throws Exception {
        Activity wizard = openWizard();
        // Only the choice is given; enterCard below still finds the card form, so the free-text
        // answer is not needed to leave this step.
        choose(wizard, "No");
        step(wizard, R.id.questionnaire_next_btn).performClick();
        settle();
        choose(wizard, "Less than a month");
        choose(wizard, "No");
        step(wizard, R.id.questionnaire_next_btn).performClick();
        settle();

        enterCard(wizard, "4000 0000 0000 0002");
        settle();
        assertEquals(wizard.getString(R.string.error_stripe_credit_card_declined), dialogMessage());
        // Save stays enabled, so the patient can try another card.
        assertTrue(step(wizard, R.id.saveButton).isEnabled());
        assertTrue(server.records("payment").isEmpty());
        assertTrue(server.records("diagnosis").isEmpty());
    }

    /**
     * Before the first case the provider asks for its consent form: the patient reads its page, answers its
     * question, signs (saving needs a stroke first) and confirms; the server holds the consent, and the wizard goes on.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void patientSignsTheProvidersConsentForm() throws Exception {
        // Must be set before openWizard, because openProviders decides from it whether to seed
        // consent 901.
        consentOnFile = false;
        Activity wizard = openWizard();
        assertEquals(wizard.getString(R.string.wizard_consent_form), text(wizard, R.id.title_toolbar_textView));
        // The consent step shows the form page in a MappingOverlay, the first child of
        // annotationView.
        assertTrue(((ViewGroup) step(wizard, R.id.annotationView)).getChildAt(0) instanceof MappingOverlay);

        step(wizard, R.id.buttonSign).performClick();
        settle();
        choose(wizard, "I agree");
        step(wizard, R.id.questionnaire_next_btn).performClick();
        settle();

        assertEquals(wizard.getString(R.string.title_patient_signature), text(step(wizard, R.id.consent_list_header)));
        // Saving is disabled until the pad holds a stroke.
        assertFalse(step(wizard, R.id.buttonSave).isEnabled());
        View pad = ((ViewGroup) step(wizard, R.id.annotationView)).getChildAt(0);
        // One stroke is a DOWN, MOVE, UP sequence sharing one down time, with event times 0, 10
        // and 20 ms after it.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 120, 0));
        step(wizard, R.id.buttonSave).performClick();
        settle();
        step(wizard, R.id.confirmButton).performClick();
        settle();

        // The consent stored on the server keeps id 901 and patient 3, and its answers are keyed
        // by section and field like a questionnaire, plus the form_id.
        Map<String, Object> consent = only(server.records("consent"));
        assertEquals(901L, consent.get("id"));
        assertEquals(3L, consent.get("patient_id"));
        assertEquals("{consent-s1={consent-f31=[8]}, form_id=803}", String.valueOf(consent.get("_answers")));
        // Once the consent is confirmed, the wizard moves on to the health-history questionnaire.
        assertEquals("Health history", text(wizard, R.id.title_toolbar_textView));
    }

    /** In the skin app the questionnaires are web pages, opened with the sign-on token and the spot's condition. */
    @Test
    @Category(Flavors.SkinApp.class)
    public void skinAppAnswersWebQuestionnaires() throws Exception {
        // Passes the condition as a key and display value; openProviders puts both into the review
        // intent.
        Activity wizard = openWizard("growth", "Spot or growth");
        WebView page = step(wizard, R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows what was loaded.
        assertTrue(url, url.contains("/sso/authorize/") && url.contains("/questionnaires/intake/page/1"));

        // A success message from the page both delivers the section's answers and moves the wizard
        // to the next questionnaire.
        pageSays(page, "{\"type\":\"webview_submit_questionnaire_success\",\"data\":{\"intake-s1\":{\"intake-f21\":[6]}}}");
        settle();
        page = step(wizard, R.id.webView);
        url = shadowOf(page).getLastLoadedUrl();
        // Only "Spot" is checked because the URL holds the condition name in an encoded form.
        assertTrue(url, url.contains("/questionnaires/spot-questions/page/1") && url.contains("skin_condition_name=Spot"));
        pageSays(page, "{\"type\":\"webview_submit_questionnaire_success\",\"data\":{\"spot-s1\":{\"spot-f12\":[2]}}}");
        settle();

        // After both web questionnaires the wizard reaches the native card form.
        assertEquals(wizard.getString(R.string.payment_information_toolbar_title), text(wizard, R.id.title_toolbar_textView));
        assertNotNull(step(wizard, R.id.credit_card_form));
    }

    // ------------------------------------------------------------------ helpers

    /** A spot the patient photographed earlier, as the service holds it (spot, visit, clinical photos taken now). */
    /** Lena's spot 1, on the left forearm, with a visit of the given number of overview photos: the spot's and visit's ids. */
    static long[] addSpotWithPhotos(WelleLorServer server, int photos) {
        // LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> spot = new LinkedHashMap<>();
        spot.put("patient_id", 3);
        spot.put("user_id", 3);
        spot.put("body_site", "Left forearm");
        spot.put("x", 120);
        spot.put("y", 200);
        spot.put("mole_type", 0);
        spot.put("spot_order_json", 1);
        spot.put("creation_date", DateFormatter.isoTimestamp(0));
        // server.add returns the new record's id, which the visit and photos then point to.
        long spotId = server.add("mole", spot);
        Map<String, Object> visit = new LinkedHashMap<>();
        visit.put("patient_id", 3);
        visit.put("user_id", 3);
        visit.put("mole_id", spotId);
        visit.put("date", DateFormatter.isoTimestamp(0));
        long visitId = server.add("checkup", visit);
        for (int i = 0; i < photos; i++) {
            // Each photo copies the visit's fields, so it also carries mole_id, which serverImages
            // filters on; only checkup_id, image_type and creation_date are added.
            Map<String, Object> photo = new LinkedHashMap<>(visit);
            photo.put("checkup_id", visitId);
            photo.put("image_type", 1);
            photo.put("creation_date", DateFormatter.isoTimestamp(0));
            server.add("image", photo);
        }
        return new long[]{spotId, visitId};
    }

    private int serverImages(long spot, boolean deleted) {
        int count = 0;
        for (Map<String, Object> image : server.records("image")) {
            // mole_id is compared through Number because it may come back as Integer or Long; a
            // missing or null is_deleted counts as not deleted.
            if (((Number) image.get("mole_id")).longValue() == spot && Boolean.TRUE.equals(image.get("is_deleted")) == deleted) count++;
        }
        return count;
    }

    /** The intent the camera sends once the spot's photos are saved (CameraXActivity.onImagesSaved). */
    private Intent fromCamera(long spot) {
        Context context = RuntimeEnvironment.getApplication();
        // Every caller signs in first; if the repository has no spot with this ssid, mole is null
        // and the next lines throw.
        Mole mole = MoleRepository.getInstance(context).getMoleBySsid((int) spot);
        Intent intent = new Intent(context, SubmissionImagesActivity.class);
        intent.putExtra(context.getString(R.string.mole_id), mole.getSsid());
        intent.putExtra(context.getString(R.string.mole_uuid), mole.getUuid());
        intent.putExtra(context.getString(R.string.intent_from_camera), false);
        // Sent with CLEAR_TOP, as the camera's own intent is.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private Activity openProviders(String... condition) throws Exception {
        long spot = addSpotWithPhotos(server, 1)[0];
        // A consent with id 901 is seeded only while consentOnFile is true.
        if (consentOnFile) {
            Map<String, Object> consent = new LinkedHashMap<>();
            consent.put("id", 901);
            consent.put("patient_id", 3);
            consent.put("obtained_date", DateFormatter.isoTimestamp(0));
            server.add("consent", consent);
        }
        deviceInSanDiego();
        signIn(PATIENT, PASSWORD);
        Intent camera = fromCamera(spot);
        // The condition is used only when exactly a key and a value are given; any other count
        // adds nothing.
        if (condition.length == 2) {
            camera.putExtra(RuntimeEnvironment.getApplication().getString(R.string.selectedConditionKey), condition[0]);
            camera.putExtra(RuntimeEnvironment.getApplication().getString(R.string.selectedConditionValue), condition[1]);
        }
        Activity review = start(camera);
        review.findViewById(R.id.continue_with_submission).performClick();
        Activity providers = start(startedBy(review));
        // The provider list needs a location fix before it can check the region's policy and list
        // providers.
        tellLocation(providers);
        return providers;
    }

    /** Location is allowed and the device's location service and geocoder place it in San Diego. */
    private static void deviceInSanDiego() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the GPS provider enabled first, so the app will both ask for
        // and receive location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "230 Palm Avenue, San Diego, CA 92101, USA");
        address.setLocality("San Diego");
        address.setAdminArea("CA");
        address.setCountryName("United States");
        // Any reverse lookup returns this single address.
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
    }

    /** The device's location service reports a fix in San Diego. */
    private static void tellLocation(Activity activity) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7157);
        here.setLongitude(-117.1611);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to the app's registered listeners; the settle after it
        // lets their work finish.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
    }

    private Activity openWizard(String... condition) throws Exception {
        Activity providers = openProviders(condition);
        ((ListView) providers.findViewById(R.id.doctorsList)).getChildAt(0).findViewById(R.id.cash_hsa).performClick();
        providers.findViewById(R.id.orderButton).performClick();
        // Ordering starts the wizard, which is then started the same way as any other screen.
        return start(startedBy(providers));
    }

    /** What the questionnaire page's script tells the app (appInterface.postMessage). */
    private static void pageSays(WebView page, String message) throws Exception {
        // The bridge object is known only as Object here, so postMessage is found and called by
        // reflection; a missing method throws NoSuchMethodException.
        Object appInterface = shadowOf(page).getJavascriptInterface("appInterface");
        appInterface.getClass().getMethod("postMessage", String.class).invoke(appInterface, message);
    }

    private void enterCard(Activity wizard, String number) {
        // The card number goes into the form's first child, which must be an EditText.
        ViewGroup form = step(wizard, R.id.credit_card_form);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) step(wizard, R.id.expiryMonth)).setText("12");
        ((EditText) step(wizard, R.id.expiryYear)).setText("2030");
        ((EditText) step(wizard, R.id.cvv)).setText("123");
        step(wizard, R.id.saveButton).performClick();
    }

    /** The wizard stacks its steps; the view is looked up in the step on top. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T step(Activity wizard, int id) {
        // The steps are stacked in the container, so its last child is the step on top.
        ViewGroup steps = wizard.findViewById(R.id.wizard_fragment_container);
        // The unchecked cast fails at the caller if the view is of another type; a missing id
        // yields null.
        return (T) steps.getChildAt(steps.getChildCount() - 1).findViewById(id);
    }

    private static void choose(Activity wizard, String choice) {
        // views walks breadth first, so the shallowest clickable text that matches exactly wins.
        for (View view : views(step(wizard, R.id.questionsList))) {
            if (view instanceof TextView && view.isClickable() && choice.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No choice " + choice);
    }

    private static void answer(Activity wizard, String text) {
        for (View view : views(step(wizard, R.id.questionsList))) {
            // Only a shown EditText counts, so hidden follow-up fields are skipped.
            if (view instanceof EditText && view.isShown()) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new AssertionError("No text question");
    }

    static List<View> views(View root) {
        // The list is also the queue: the index loop reaches children appended during the walk, so
        // the result is the root and all its descendants in breadth-first order.
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) out.get(i);
                for (int c = 0; c < group.getChildCount(); c++) out.add(group.getChildAt(c));
            }
        }
        return out;
    }

    private Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component name; setup runs create, start and resume
        // before the screen is returned.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    private static String dialogMessage() {
        // The latest dialog must exist and still be showing, so a dismissed dialog fails the check
        // instead of being read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return text(dialog.findViewById(android.R.id.message));
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static Map<String, Object> only(List<Map<String, Object>> records) {
        // Fails unless exactly one record exists, so a duplicate submission is caught.
        assertEquals(1, records.size());
        return records.get(0);
    }
}
