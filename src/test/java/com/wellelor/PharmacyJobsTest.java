/*
 * Exercises the skin app's e-prescription screen. ePrescription signs a patient in and reaches the
 * screen through the account tab. openForResult and handBack run the search and map screens it
 * starts for a result and then deliver their result back to it. Each test then checks the screen
 * and the patient's server record, whose list fields may come back either as a List or as JSON
 * text, and array accepts both.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Skin app: allergies and current medications, and the preferred pharmacy picked on the map. */
@RunWith(RobolectricTestRunner.class)
@Category(Flavors.SkinApp.class)
public class PharmacyJobsTest extends AppTest {

    /** Signs in and opens Account, then the e-prescription row. */
    static EPrescriptionActivity ePrescription() throws Exception {
        // Signs in with a patient account, not a doctor's.
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        home.findViewById(R.id.navigation_account).performClick();
        settle();
        home.findViewById(R.id.ePrescription_button).performClick();
        settle();
        // The cast assumes the e-prescription row's click started the e-prescription screen.
        return (EPrescriptionActivity) startNext(home);
    }

    /** Runs the screen the given one opened for a result, lets the test act on it, and hands its result back. */
    static Activity openForResult(Activity from) throws Exception {
        // peek leaves the request queued, so handBack can later take the same request with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
        assertNotNull(asked);
        // The screen is built from the class named in the request, using the request's own intent,
        // and taken through setup (create, start, resume) so its views exist.
        return Robolectric.buildActivity(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class),
                asked.intent).setup().get();
    }

    static void handBack(Activity from, Activity opened) throws Exception {
        // The opened screen must already be finishing. Its result code and data are then passed to
        // the caller through receiveResult.
        assertTrue(opened.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(asked.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle();
    }

    Map<String, Object> lenaOnServer() {
        for (Map<String, Object> p : server.records("patient")) {
            if ("lena.ortiz@patient.wellelor.example.com".equals(p.get("email"))) return p;
        }
        // Fails when no patient record carries the signed-in patient's e-mail.
        throw new AssertionError();
    }

    static JSONArray array(Object value) throws Exception {
        // A List becomes a JSONArray directly, and anything else is parsed from its string form. A
        // null value becomes "null", which makes JSONArray throw JSONException.
        return value instanceof List ? new JSONArray((List<?>) value) : new JSONArray(String.valueOf(value));
    }

    @Test
    public void allergiesAndMedicationsAreUploaded() throws Exception {
        EPrescriptionActivity eRx = ePrescription();
        eRx.findViewById(R.id.yesDrugAllergiesButton).performClick();
        eRx.findViewById(R.id.add_drug_allergy_button).performClick();
        Activity search = openForResult(eRx);
        ((TextView) search.findViewById(R.id.autoCompleteSearchField)).setText("peni");
        settle();
        ListView found = search.findViewById(R.id.listView);
        // Exactly one suggestion must match the partial text.
        assertEquals(1, found.getAdapter().getCount());
        // performItemClick needs a row view, so one is built from the adapter rather than taken
        // from a laid-out list.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        handBack(eRx, search);

        // Once medication is answered "no", the server record is expected to hold the allergy and
        // an empty medication list.
        eRx.findViewById(R.id.noCurrentMedicationButton).performClick();
        settle();

        ListView allergies = eRx.findViewById(R.id.drugAllergyListView);
        assertEquals("Penicillin", ((TextView) allergies.getAdapter().getView(0, null, allergies).findViewById(R.id.eachItemTextView)).getText().toString());
        Map<String, Object> lena = lenaOnServer();
        JSONObject allergy = array(lena.get("allergies")).getJSONObject(0);
        assertEquals("Penicillin", allergy.getString("name_eprescription"));
        // rxcui is read as an int from the uploaded allergy object.
        assertEquals(7001, allergy.getInt("rxcui"));
        assertEquals(0, array(lena.get("medications")).length());
    }

    @Test
    public void preferredPharmacyIsPickedOnTheMap() throws Exception {
        EPrescriptionActivity eRx = ePrescription();
        eRx.findViewById(R.id.searchAPharmacyButton).performClick();
        Activity maps = openForResult(eRx);
        settle();
        // The map screen's first dialog is accepted with its positive button before the markers
        // are counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Markers are counted as child views of the map container.
        ViewGroup markers = (ViewGroup) maps.findViewById(R.id.map);
        assertEquals(2, markers.getChildCount());
        // a search for another zip code shows only its own pharmacies
        TextView zip = maps.findViewById(R.id.enterAddressEditText);
        zip.setText("12207");
        settle();
        // Another zip code narrows the markers to that code's pharmacies, and switching back
        // restores both.
        assertEquals(1, markers.getChildCount());
        zip.setText("92101");
        settle();
        assertEquals(2, markers.getChildCount());
        // Clicking the first marker fills the title, and that is the pharmacy the choose button
        // then returns.
        markers.getChildAt(0).performClick();
        assertEquals("Bayview Pharmacy", ((TextView) maps.findViewById(R.id.pharmacyTitle)).getText().toString());
        maps.findViewById(R.id.choosePharmacy).performClick();
        handBack(eRx, maps);

        assertTrue(((TextView) eRx.findViewById(R.id.pharmacyInformationTextView)).getText().toString().startsWith("Bayview Pharmacy"));
        // The pharmacy is stored as JSON text in a single field of the patient record.
        JSONObject pharmacy = new JSONObject(String.valueOf(lenaOnServer().get("pharmacy")));
        assertEquals("PH-1001", pharmacy.getString("pharmacyID"));
        assertEquals("92101", pharmacy.getString("zip_code"));
        assertEquals("619-555-0101", pharmacy.getString("pharmacyPrimaryPhone"));
    }

    @Test
    public void leavingWithYesButNothingAddedIsRefused() throws Exception {
        EPrescriptionActivity eRx = ePrescription();
        eRx.findViewById(R.id.yesDrugAllergiesButton).performClick();
        eRx.findViewById(R.id.noCurrentMedicationButton).performClick();
        settle();
        // Back is refused while "yes" has no allergy entered. The screen stays open, and only the
        // allergy question shows an error because medication was answered "no".
        eRx.onBackPressed();
        assertFalse(eRx.isFinishing());
        assertNotNull(((TextView) eRx.findViewById(R.id.drugAllergyTextView)).getError());
        assertNull(((TextView) eRx.findViewById(R.id.currentMedicationTextView)).getError());
    }
}
