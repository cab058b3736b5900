/*
 * Seeds server records for report and lab-result screens, signs in, navigates by clicking views,
 * and asserts on the text shown, on the PDF that the share chooser carries, on web view URLs and
 * on what reached the server. sharedPdf() and openFirstSpot() are shared by several tests.
 * tapTextStartingWith() walks a view tree recursively. The submission test installs
 * SanDiegoGeocoder as the Geocoder shadow and feeds a GPS fix before it reads the provider list.
 * It then pays with a test card and declines at the confirmation dialog, so no diagnosis record
 * may appear on the server.
 */
package com.wellelor;

import static com.wellelor.DiagnosisJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.stripe.android.Stripe;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A past evaluation and its report PDF, sharing it, the DermTech lab result and a rejected sample, sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends AppTest {

    /** Dr. Haddad opens his earlier evaluation of Tom Reyes's spot from the diagnosis screen, sees
     *  its rows, views its report PDF (fetched through a sign-in token) and shares it; offline, the report is an error. */
    @Test
    public void pastEvaluationShowsItsReportWhichIsShared() throws Exception {
        // The ids returned by referredCase are reused by position: index 0 as the mole, 1 as the
        // checkup and 2 as the parent diagnosis of the evaluation added below.
        long[] seeded = DiagnosisJobsTest.referredCase(server);
        // The "interval" 6 and "diagnosis_visit_type" 0 fields are the values the checks below
        // expect to see as the six-month follow-up and teleconsult texts.
        server.add("diagnosis", map("patient_id", 5, "user_id", 1, "uuid", "evaluation-tom-1", "mole_id", seeded[0],
                "checkup_id", seeded[1], "status_id", 3, "diagnosis_visit_type", 0, "doctor_id", 2, "doctor", "Dr. Omar Haddad",
                "account_id", 12, "account_name", "WelleLor Teledermatology", "parent_diagnosis_id", seeded[2],
                "primary_diagnosis_name", "Melanocytic nevus", "primary_diagnosis_id", 1, "interval", 6,
                "notes", "Harmless; check again in six months.", "access_token", "report-tom-1", "date", "2024-05-03T09:00:00Z"));
        Activity dx = DiagnosisJobsTest.openDiagnosis(signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024"), "Tom Reyes");
        // The row is matched by the start of its text, because the row can show more after the
        // diagnosis name.
        tapTextStartingWith(dx.findViewById(R.id.linearLayout), "Melanocytic nevus");
        settle();
        Activity past = startNext(dx);
        assertTrue(past instanceof PreviousDiagnosesActivity);
        assertEquals("Melanocytic nevus", text(past, R.id.text_primary));
        assertEquals(past.getString(R.string.diagnosis_type_teleconsult), text(past, R.id.text_visit_type));
        assertEquals(past.getString(R.string.followUp_6months), text(past, R.id.text_interval));
        assertEquals("Harmless; check again in six months.", text(past, R.id.text_notes));

        past.findViewById(R.id.text_view_report).performClick();
        settle();
        View pdfLayout = past.findViewById(R.id.pdf_layout_view);
        assertTrue(pdfLayout.isShown());
        // A page count of 1 shows that the fetched bytes were parsed as a one-page PDF by the
        // viewer.
        assertEquals(1, ((PDFView) past.findViewById(R.id.pdf_view)).getPageCount());
        pdfLayout.findViewById(R.id.button_share).performClick();
        // The diagnosis line is searched for in the raw PDF text, so this check only works while
        // the report stores that text uncompressed.
        assertTrue(sharedPdf(past).contains("Primary diagnosis: Melanocytic nevus"));

        // Once the server is stopped, the same click must hide the PDF layout and leave the
        // connection error as the latest toast.
        server.stop();
        past.findViewById(R.id.text_view_report).performClick();
        settle();
        assertTrue(!pdfLayout.isShown());
        assertEquals(past.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }

    /** In DermTech: Lena opens her health record from Account; the PDF is shown and she shares it. */
    @Test
    @Category(Flavors.DermTech.class)
    public void patientSharesHerHealthRecord() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        home.findViewById(R.id.navigation_account).performClick();
        settle();
        // In this flavor the health record opens inside the home activity's own PDF layout, with
        // no new activity started.
        home.findViewById(R.id.health_record_button).performClick();
        settle();
        View pdfLayout = home.findViewById(R.id.pdf_layout_view);
        assertTrue(pdfLayout.isShown());
        pdfLayout.findViewById(R.id.button_share).performClick();
        assertTrue(sharedPdf(home).contains("WelleLor health record"));
    }

    /** The PDF that the activity's share chooser sends, as text. */
    private static String sharedPdf(Activity activity) throws Exception {
        // The started activity is a chooser; the real send intent sits in its EXTRA_INTENT, so
        // type and stream are read from that inner intent, and getNextStartedActivity consumes the
        // chooser from the queue.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // The stream extra is a content URI, opened through the activity's resolver so that the
        // same provider the share target would use serves the file.
        try (InputStream in = activity.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes survive the
            // conversion and startsWith("%PDF") checks the file header.
            String report = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(report.startsWith("%PDF"));
            return report;
        }
    }

    /** The lab's result for Lena's spot is in; it opens from her records and from the home screen's button. */
    @Test
    @Category(Flavors.DermTech.class)
    public void labResultOpensFromRecordsAndHome() throws Exception {
        // The status, lab status, assay gene-expression values and requisition-form report URL
        // seeded here are the inputs under which the home button is expected to say results are
        // available and the result screen to say positive.
        long mole = server.add("mole", map("patient_id", 3, "user_id", 3, "uuid", "spot-lena-2", "body_site", "Left forearm",
                "mole_type", 0, "spot_order", 1, "creation_date", "2024-03-01T10:00:00Z"));
        long visit = server.add("checkup", map("patient_id", 3, "user_id", 3, "mole_id", mole, "date", "2024-03-01T10:05:00Z"));
        server.add("diagnosis", map("patient_id", 3, "user_id", 3, "mole_id", mole, "checkup_id", visit, "status_id", 7,
                "dermtech_status", 3, "consent_status", 1, "date", "2024-03-05T09:00:00Z",
                "assay_result", map("id", 42, "gene_expression_linc518", 2, "gene_expression_prame", 1), "requisition_forms",
                List.of(map("id", 1, "assay_result", map("assay_result_report_url", "/reports/lab/2.pdf")))));
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        // Reads the dialog that sign-in leaves open before the home screen is used; the returned
        // message is not used.
        DiagnosisJobsTest.latestDialogMessage();
        inBackground();
        // The label is read from the bottom_text view inside the right bottom button, after
        // inBackground() has let the home screen load the seeded result.
        assertEquals(home.getString(R.string.results_available), AppointmentJobsTest.text(home.findViewById(R.id.right_bottom_button), R.id.bottom_text));
        home.findViewById(R.id.right_bottom_button).performClick();
        Activity result = startNext(home);
        assertTrue(result instanceof DermTechViewTestResultsActivity);
        assertEquals(result.getString(R.string.text_positive), text(result, R.id.text_result));

        // The same result screen must also open from the first row of the records list.
        assertTrue(openFirstSpot(home) instanceof DermTechViewTestResultsActivity);
    }

    /** The Records tab: taps the first spot's row and starts what it opens. */
    private static Activity openFirstSpot(Activity home) throws Exception {
        // Opens the Records tab on the home activity, so the spot list is filled by the same
        // activity the tests already hold.
        home.findViewById(R.id.navigation_records).performClick();
        settle();
        ListView spots = home.findViewById(R.id.listView);
        // Only laid-out children are scanned. Children without an R.id.list_item view are skipped,
        // and only the first one that has it is clicked; if none has it, no row is clicked.
        for (int i = 0; i < spots.getChildCount(); i++) {
            View row = spots.getChildAt(i).findViewById(R.id.list_item);
            if (row != null) {
                row.performClick();
                break;
            }
        }
        settle();
        // After settle(), startNext returns the activity the row click started.
        return startNext(home);
    }

    /** The lab could not process Lena's sample and asks for an office visit. She opens her spot from the
     *  records and sees the reason, the advice and the dermatologist finder link, which opens the finder in the web view. */
    @Test
    @Category(Flavors.DermTech.class)
    public void labRejectedSampleShowsTheReasonAndTheAdvice() throws Exception {
        long mole = server.add("mole", map("patient_id", 3, "user_id", 3, "uuid", "spot-lena-1", "body_site", "Left forearm",
                "mole_type", 0, "spot_order", 1, "creation_date", "2024-03-01T10:00:00Z"));
        long visit = server.add("checkup", map("patient_id", 3, "user_id", 3, "uuid", "visit-lena-1", "mole_id", mole,
                "date", "2024-03-01T10:05:00Z"));
        // The rejection description seeded in the assay result is expected verbatim on the
        // rejected screen, next to the office-visit advice.
        server.add("diagnosis", map("patient_id", 3, "user_id", 3, "uuid", "test-lena-1", "mole_id", mole, "checkup_id", visit,
                "status_id", 7, "dermtech_status", 10, "consent_status", 1, "lab_report_url", "/reports/lab/1.pdf",
                "date", "2024-03-05T09:00:00Z", "assay_result", map("id", 41, "rejection_reason_code", "QNS",
                        "rejection_reason_description", "The sample held too little tissue to test.")));
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        DiagnosisJobsTest.latestDialogMessage();
        // With this lab status, the first spot's row opens the lab-rejected screen rather than the
        // result screen.
        Activity rejected = openFirstSpot(home);
        assertTrue(rejected instanceof DermTechViewTestResultsLabRejectedActivity);
        assertEquals(rejected.getString(R.string.title_lab_rejected_test), text(rejected, R.id.title));
        assertEquals(rejected.getString(R.string.title_in_office_visit), text(rejected, R.id.text_result));
        assertEquals("The sample held too little tissue to test.", text(rejected, R.id.text_dermatologist_interpretation));
        // The finder text and link reuse the text_prame and text_tert views of the result layout.
        assertEquals(rejected.getString(R.string.text_find_aad_dermatologist), text(rejected, R.id.text_prame));
        assertEquals(rejected.getString(R.string.link_aad_derms), text(rejected, R.id.text_tert));
        // Clicking the link loads its URL into the activity's own web view; the shadow's last
        // loaded URL shows which page was requested.
        rejected.findViewById(R.id.text_tert).performClick();
        WebView finder = rejected.findViewById(R.id.web_view);
        assertTrue(finder.isShown());
        assertEquals(rejected.getString(R.string.url_aad_derms), shadowOf(finder).getLastLoadedUrl());
    }

    /** At the review of her DermTech case Lena declines to submit; the share screen opens and she shares the
     *  learn-more link with the app icon; nothing was submitted; "Continue" takes her home. */
    @Test
    @Category(Flavors.DermTech.class)
    @Config(shadows = SanDiegoGeocoder.class)
    public void decliningTheSubmissionOffersToShareTheApp() throws Exception {
        long mole = server.add("mole", map("patient_id", 3, "user_id", 3, "body_site", "Left forearm", "x", 120, "y", 200,
                "mole_type", 0, "creation_date", DateFormatter.isoTimestamp(0)));
        long visit = server.add("checkup", map("patient_id", 3, "user_id", 3, "mole_id", mole, "date", DateFormatter.isoTimestamp(0)));
        server.add("image", map("patient_id", 3, "user_id", 3, "mole_id", mole, "checkup_id", visit, "image_type", 1,
                "creation_date", DateFormatter.isoTimestamp(0)));
        Application app = RuntimeEnvironment.getApplication();
        // The location permission is granted and the GPS provider enabled before sign-in, so that
        // the fix simulated on the providers screen can be delivered to its listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");

        // the intent the camera sends once the spot's photos are saved (CameraXActivity.onImagesSaved)
        Intent photos = new Intent(app, SubmissionImagesActivity.class);
        // The long server id is narrowed to int, as the mole_id extra holds an int; the uuid is
        // read back from the local repository by that id.
        photos.putExtra(app.getString(R.string.mole_id), (int) mole);
        photos.putExtra(app.getString(R.string.mole_uuid), MoleRepository.getInstance(app).getMoleBySsid((int) mole).getUuid());
        photos.putExtra(app.getString(R.string.intent_from_camera), false);
        // setup() takes the review activity through create, start and resume with the intent the
        // camera would send.
        Activity review = Robolectric.buildActivity(SubmissionImagesActivity.class, photos).setup().get();
        settle();
        review.findViewById(R.id.continue_with_submission).performClick();
        settle();
        Activity providers = startNext(review);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7157);
        here.setLongitude(-117.1611);
        here.setTime(System.currentTimeMillis());
        // The fix carries the current time and the seeded coordinates; the geocoder shadow turns
        // any position into the same address.
        shadowOf(locations).simulateLocation(here);
        settle();
        // Five seconds of main-looper time let delayed work on the providers screen run before its
        // first row is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((ListView) providers.findViewById(R.id.doctorsList)).getChildAt(0).findViewById(R.id.cash_hsa).performClick();
        // The first provider's cash/HSA option is chosen before the order button is clicked.
        providers.findViewById(R.id.orderButton).performClick();
        settle();
        Activity wizard = startNext(providers);
        ViewGroup steps = wizard.findViewById(R.id.wizard_fragment_container);
        ((EditText) ((ViewGroup) wizard.findViewById(R.id.credit_card_form)).getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) wizard.findViewById(R.id.expiryMonth)).setText("12");
        ((EditText) wizard.findViewById(R.id.expiryYear)).setText("2030");
        ((EditText) wizard.findViewById(R.id.cvv)).setText("123");
        // The flag is set only around the save click and reset in finally, so a failed assertion
        // cannot leave it on for later tests.
        Stripe.setAcceptCardsForTesting(true);
        try {
            wizard.findViewById(R.id.saveButton).performClick();
            settle();
        } finally {
            Stripe.setAcceptCardsForTesting(false);
        }

        // The wizard's steps are stacked in wizard_fragment_container; its last child is taken as
        // the overview step shown after payment.
        View overview = steps.getChildAt(steps.getChildCount() - 1);
        assertEquals("Dr. Omar Haddad", ((TextView) overview.findViewById(R.id.doctor_name_text_view)).getText().toString());
        overview.findViewById(R.id.submitButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Submit this case for Lena Ortiz?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The confirmation names the patient, and the negative button declines the submission.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // After declining, the wizard shows its full-screen share view.
        assertTrue(wizard.findViewById(R.id.fragment_view_fullscreen).isShown());
        wizard.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share carries the learn-more URL as text and, as its title, the app name and
        // subtitle on two lines.
        assertEquals(wizard.getString(R.string.url_learn_more), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(wizard.getString(R.string.app_name) + "\n" + wizard.getString(R.string.app_name_subtitle),
                share.getStringExtra(Intent.EXTRA_TITLE));
        try (InputStream in = wizard.getContentResolver().openInputStream(share.getClipData().getItemAt(0).getUri())) {
            // The first ClipData item is the app icon image; it must decode to a bitmap of
            // positive width.
            assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
        }
        // The server holds no diagnosis record, so declining submitted nothing.
        assertTrue(server.records("diagnosis").isEmpty());

        wizard.findViewById(R.id.continue_button).performClick();
        // Continue from the share view leads to the patient dashboard.
        assertTrue(startNext(wizard) instanceof PatientDashboardActivity);
    }

    /** The device's geocoder places every location in San Diego, CA. */
    @Implements(Geocoder.class)
    public static class SanDiegoGeocoder {
        /**
         * Robolectric calls this in place of Geocoder.getFromLocation. It ignores the coordinates
         * and maxResults and always returns a list of one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "230 Palm Avenue, San Diego, CA 92101, USA");
            address.setLocality("San Diego");
            address.setAdminArea("CA");
            address.setCountryName("United States");
            return Collections.singletonList(address);
        }
    }

    /** Taps the first text under root that starts with the given text. */
    static void tapTextStartingWith(View root, String start) {
        // A matching TextView is clicked. A ViewGroup is searched child by child, and every
        // matching TextView under the root is clicked, not just the first.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapTextStartingWith(((ViewGroup) root).getChildAt(i), start);
            }
        }
    }
}
