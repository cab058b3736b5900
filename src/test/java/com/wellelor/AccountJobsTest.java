package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.drmolescope.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-20: registration, account and clinics, from the launcher of each app. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    private Map<String, Object> record(String kind, long ssid) {
        for (Map<String, Object> r : server.records(kind)) {
            if (((Number) r.get("ssid")).longValue() == ssid) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void doctorOfTwoClinicsPicksOne() throws Exception {
        Activity login = signIn("nora.ames@clinic.wellelor.test", "Ames-Derm-2024");
        ClinicSelectionDialog dialog = (ClinicSelectionDialog) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        ListView clinics = dialog.getView().findViewById(R.id.list_clinics);
        assertEquals(2, clinics.getAdapter().getCount());
        clinics.getChildAt(1).performClick();
        ((SwitchCompat) dialog.getView().findViewById(R.id.always_log_in_to_clinic_switch)).setChecked(true);
        dialog.getView().findViewById(R.id.continue_button).performClick();
        settle();

        Activity home = homeAfter(login);
        assertTrue(home instanceof PatientListActivity);
        assertEquals(11L, ((Number) record("doctor", 1).get("_selected")).longValue());
        Doctor doctor = new DoctorDatabase(home).getDoctor(1);
        assertEquals(11, doctor.getSelectedClinicId());
        assertTrue(doctor.isAlwaysUseSameClinic());
    }

    @Test
    public void clinicsAndLogosAreKeptAfterSignIn() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.test", "Haddad-Derm-2024");
        ArrayList<PrescriptionSettings> clinics = new ClinicDao(home).getClinicsForUser(2);
        assertEquals(1, clinics.size());
        assertEquals("WelleLor Teledermatology", clinics.get(0).getGivenName());
        assertTrue(clinics.get(0).getPhoto().length > 0);
    }

    /** The first view of the activity showing this text (drawer rows included). */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static Activity openFromDrawer(Activity home, int label) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        withText(home, home.getString(label)).performClick();
        settle();
        return startNext(home);
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientClosesAccountFromSettings() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.test", "Lena-Skin-2024");
        Activity settings = openFromDrawer(home, R.string.menu_settings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.findPreference(settings.getString(R.string.key_preference_close_account)).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText word = dialog.findViewById(R.id.text_close_account);
        word.setText("close");
        assertFalse(confirm.isEnabled());
        word.setText("close account");
        confirm.performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();

        assertEquals(true, record("patient", 3).get("is_deactivated"));
        assertTrue(server.signedInUsers().isEmpty());
        assertTrue(startNext(settings) instanceof LoginActivity);
    }

    @Test
    public void doctorEditsOwnProfile() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.test", "Haddad-Derm-2024");
        Activity profile = openFromDrawer(home, R.string.menu_profile);
        assertTrue(profile instanceof DoctorInformationActivity);
        EditText licence = profile.findViewById(R.id.licenseIdField);
        assertEquals("MD-51877", licence.getText().toString());
        licence.setText("MD-51878");
        shadowOf(profile).clickMenuItem(R.id.submitButton);
        settle();

        assertTrue(profile.isFinishing());
        assertEquals("MD-51878", record("doctor", 2).get("license_id"));
        assertEquals("MD-51878", new DoctorDatabase(profile).getDoctor(2).getLicenseId());
    }

    /** Taps the country field, searches the name in the country list and picks the first match. */
    private static void pickCountry(Activity form, String name) throws Exception {
        form.findViewById(R.id.countryText).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(UserInformationActivitySearchCountry.class, search).setup().get();
        type(picker, R.id.searchField, name);
        settle();
        ListView countries = picker.findViewById(R.id.listView);
        countries.performItemClick(countries.getChildAt(0), 0, countries.getItemIdAtPosition(0));
        shadowOf(form).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientRegistersAnAccount() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.register_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        Activity form = startNext(login);
        type(form, R.id.firstNameField, "Mia");
        type(form, R.id.lastNameField, "Lund");
        type(form, R.id.emailField, "mia.lund@patient.wellelor.test");
        type(form, R.id.newPassword, "Mia-Skin-2025");
        type(form, R.id.confirmPassword, "Mia-Skin-2025");
        form.findViewById(R.id.fButton).performClick();
        pickCountry(form, "United States");
        ((UserInformationActivity) form).termsCheckBox.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();

        Activity welcome = startNext(form);
        assertTrue(welcome instanceof LoginActivity);
        assertEquals(welcome.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
        type(welcome, R.id.email, "mia.lund@patient.wellelor.test");
        type(welcome, R.id.password, "Mia-Skin-2025");
        welcome.findViewById(R.id.sign_in_button).performClick();
        settle();
        Activity home = homeAfter(welcome);
        assertTrue(home instanceof WoundListActivity);
        assertEquals("Mia", SessionState.getUser(home).getFirstName());
        assertEquals(SessionState.getUserId(home), ((Number) record("patient", SessionState.getUserId(home)).get("ssid")).intValue());
    }
}
