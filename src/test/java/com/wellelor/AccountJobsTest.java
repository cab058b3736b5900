/*
 * Robolectric tests that drive the app's screens through sign-in, clinic choice, registration,
 * profile edits, group codes and account closure, then check both the fake server's records and
 * the local databases. DeviceGeocoder stands in for the platform Geocoder, so a test decides which
 * place the device reverse-geocodes to. The helpers chain the screens together: each takes the
 * intent the current screen started, builds the target activity from it, and hands that screen's
 * result back with receiveResult. Tests marked with a Flavors category only apply to that flavour
 * of the app.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.amazonaws.services.geo.model.Place;
import com.drmolescope.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, account and clinics, from the launcher of each app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.DeviceGeocoder.class)
public class AccountJobsTest extends AppTest {

    /** The device's geocoder: the place a test sets, wherever the device is (none unless set). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so one value is shared by every Geocoder in the process. It stays empty until
         * inPortland sets it, and reset clears it again.
         */
        static List<Address> places = Collections.emptyList();

        /**
         * The coordinates and maxResults are ignored, so every reverse lookup returns the whole
         * list, wherever the simulated GPS fix lies.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }

        @Resetter
        public static void reset() {
            places = Collections.emptyList();
        }
    }

    /**
     * Scans the server's records of one kind for a matching ssid. The stored value is compared
     * through Number.longValue, so it matches whether the server holds an Integer or a Long.
     * Returns null when nothing matches, and a caller that chains get on the result then fails
     * with a NullPointerException.
     */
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
        Activity login = signIn("nora.ames@clinic.wellelor.example.com", "Ames-Derm-2024");
        // The clinic dialog is a fragment looked up by its tag on the sign-in screen. It is only
        // there because this doctor belongs to two clinics.
        ClinicSelectionDialog dialog = (ClinicSelectionDialog) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        ListView clinics = dialog.getView().findViewById(R.id.list_clinics);
        assertEquals(2, clinics.getAdapter().getCount());
        // a rotation re-creates the dialog with the same clinics
        login = recreate(login);
        settle();
        dialog = (ClinicSelectionDialog) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        clinics = dialog.getView().findViewById(R.id.list_clinics);
        assertEquals(2, clinics.getAdapter().getCount());
        // Picks the second row. The switch then pins that clinic, and the continue button sends
        // the choice to the server.
        clinics.getChildAt(1).performClick();
        ((SwitchCompat) dialog.getView().findViewById(R.id.always_log_in_to_clinic_switch)).setChecked(true);
        dialog.getView().findViewById(R.id.continue_button).performClick();
        settle();

        Activity home = homeAfter(login);
        assertTrue(home instanceof PatientListActivity);
        // The second row was clinic 11. The server's _selected field, the local doctor row and its
        // always-use flag must all agree.
        assertEquals(11L, ((Number) record("doctor", 1).get("_selected")).longValue());
        Doctor doctor = new DoctorDatabase(home).getDoctor(1);
        assertEquals(11, doctor.getSelectedClinicId());
        assertTrue(doctor.isAlwaysUseSameClinic());

        // from the drawer: the clinic logo offers the other clinic; the patient list reloads for it
        assertTrue(PatientsJobsTest.names(home).isEmpty());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((ViewGroup) home.findViewById(R.id.menuLayout)).getChildAt(0).performClick();
        // The first child of the drawer menu is the clinic logo, and tapping it reopens the same
        // dialog on the home screen.
        settle();
        dialog = (ClinicSelectionDialog) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        ((ListView) dialog.getView().findViewById(R.id.list_clinics)).getChildAt(1).performClick();
        dialog.getView().findViewById(R.id.continue_button).performClick();
        settle();
        // The toast text is the switched_to_clinic format string filled with the new clinic's
        // name, read from the toast's custom text view.
        assertEquals(String.format(home.getString(R.string.switched_to_clinic), "Harbour Skin Clinic"),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_message)).getText().toString());
        assertEquals(10L, ((Number) record("doctor", 1).get("_selected")).longValue());
        // The patient list opened next shows only the patients of the newly selected clinic.
        assertEquals("Tom Reyes;", PatientsJobsTest.names(startNext(home)));
    }

    @Test
    public void clinicsAreOfferedAlsoWithoutTheDoctorsRecord() throws Exception {
        Activity home = DiagnosisJobsTest.signInAtClinic("nora.ames@clinic.wellelor.example.com", "Ames-Derm-2024",
                "Harbour Skin Clinic");
        // Removes the doctor's local row, so the dialog must build its clinic list without it.
        new DoctorDatabase(home).deleteByColumn(1, R.string.ssid);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((ViewGroup) home.findViewById(R.id.menuLayout)).getChildAt(0).performClick();
        settle();
        ClinicSelectionDialog dialog = (ClinicSelectionDialog) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        ListView clinics = dialog.getView().findViewById(R.id.list_clinics);
        assertEquals(2, clinics.getAdapter().getCount());
        // with none pinned the list keeps its order: the second row is the other clinic
        clinics.getChildAt(1).performClick();
        dialog.getView().findViewById(R.id.continue_button).performClick();
        settle();
        // With nothing pinned the rows keep the server's order, so the second row gives clinic 11,
        // the same as the first pick in doctorOfTwoClinicsPicksOne.
        assertEquals(11L, ((Number) record("doctor", 1).get("_selected")).longValue());
    }

    @Test
    public void clinicsAndLogosAreKeptAfterSignIn() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        // Reads the clinics stored locally for user 2 during sign-in. A non-empty photo array
        // shows the logo bytes were saved too.
        ArrayList<PrescriptionSettings> clinics = new ClinicDao(home).getClinicsForUser(2);
        assertEquals(1, clinics.size());
        assertEquals("WelleLor Teledermatology", clinics.get(0).getGivenName());
        assertTrue(clinics.get(0).getPhoto().length > 0);
    }

    /** The first view of the activity showing this text (drawer rows included). */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches on the rendered text. get(0) throws
        // IndexOutOfBoundsException when no view shows the text, which fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static Activity openFromDrawer(Activity home, int label) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, so the row is laid out and clickable at once.
        withText(home, home.getString(label)).performClick();
        settle();
        return startNext(home);
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientClosesAccountFromSettings() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        Activity settings = openFromDrawer(home, R.string.menu_settings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.content);
        // The close-account preference is found by its key string and clicked as a user would.
        fragment.findPreference(settings.getString(R.string.key_preference_close_account)).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText word = dialog.findViewById(R.id.text_close_account);
        word.setText("close");
        // The confirm button stays disabled while the typed word is only a prefix of the required
        // phrase.
        assertFalse(confirm.isEnabled());
        word.setText("close account");
        confirm.performClick();
        settle();
        // Advances the main looper by three seconds so that delayed work posted after the
        // confirmation runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();

        // Closing must deactivate the record on the server, end every server session and send the
        // app back to sign-in.
        assertEquals(true, record("patient", 3).get("is_deactivated"));
        assertTrue(server.signedInUsers().isEmpty());
        assertTrue(startNext(settings) instanceof LoginActivity);
    }

    @Test
    public void doctorEditsOwnProfile() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        Activity profile = openFromDrawer(home, R.string.menu_profile);
        assertTrue(profile instanceof DoctorInformationActivity);
        EditText licence = profile.findViewById(R.id.licenseIdField);
        assertEquals("MD-51877", licence.getText().toString());
        licence.setText("MD-51878");
        // Saving is a toolbar menu item, so it is clicked through the shadow rather than as a
        // view.
        shadowOf(profile).clickMenuItem(R.id.submitButton);
        settle();

        // A saved edit closes the screen and updates both the server record and the local doctor
        // row.
        assertTrue(profile.isFinishing());
        assertEquals("MD-51878", record("doctor", 2).get("license_id"));
        assertEquals("MD-51878", new DoctorDatabase(profile).getDoctor(2).getLicenseId());
    }

    /** Taps the country field, searches the name in the country list and picks the first match. */
    private static void pickCountry(Activity form, String name) throws Exception {
        form.findViewById(R.id.countryText).performClick();
        // Reads the search intent the country field just started. The picker is then built from
        // that intent, so it starts as the form started it.
        Intent search = shadowOf(form).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(UserInformationActivitySearchCountry.class, search).setup().get();
        type(picker, R.id.searchField, name);
        settle();
        ListView countries = picker.findViewById(R.id.listView);
        // performItemClick sends the click through the list's item listener, which sets the
        // picker's result for the first match.
        countries.performItemClick(countries.getChildAt(0), 0, countries.getItemIdAtPosition(0));
        // The same intent is passed back with the picker's result code and data, so the form
        // receives it for the request it made.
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
        // The register link first shows a dialog, and its positive button leads on to the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        Activity form = startNext(login);
        typeMia(form);
        form.findViewById(R.id.fButton).performClick();
        pickCountry(form, "United States");
        ((UserInformationActivity) form).termsCheckBox.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();

        // Successful registration returns to sign-in with the registered toast. Signing in with
        // the new credentials must then reach the spot list.
        Activity welcome = startNext(form);
        assertTrue(welcome instanceof LoginActivity);
        assertEquals(welcome.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
        type(welcome, R.id.email, "mia.lund@patient.wellelor.health");
        type(welcome, R.id.password, "Mia-Skin-2025");
        welcome.findViewById(R.id.sign_in_button).performClick();
        settle();
        Activity home = homeAfter(welcome);
        assertTrue(home instanceof WoundListActivity);
        assertEquals("Mia", SessionState.getUser(home).getFirstName());
        // The session's user id must match an ssid held by a patient record on the server.
        assertEquals(SessionState.getUserId(home), ((Number) record("patient", SessionState.getUserId(home)).get("ssid")).intValue());
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void dermTechPatientRegistersAnAccount() throws Exception {
        // Location permission and the geocoder place are set before launch, because the
        // registration flow starts a location check.
        inPortland();
        Activity login = launch();
        login.findViewById(R.id.button_get_started).performClick();
        settle();
        login.findViewById(R.id.register_link).performClick();
        Activity form = startNext(login);
        typeMia(form);
        type(form, R.id.mobilePhoneField, "6195550123");
        form.findViewById(R.id.fButton).performClick();
        form.findViewById(R.id.dateOfBirthField).performClick();
        settle();
        // The date-of-birth picker is a fragment with the tag dob_tag and separate year, month and
        // day fields.
        View dob = ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("dob_tag").getView();
        ((EditText) dob.findViewById(R.id.yearField)).setText("1990");
        ((EditText) dob.findViewById(R.id.monthField)).setText("05");
        ((EditText) dob.findViewById(R.id.dayField)).setText("06");
        dob.findViewById(R.id.done_button).performClick();
        settle();
        form.findViewById(R.id.dermtech_confirm_registration).performClick();
        settle();
        // android.R.id.button1 is the positive button of the dialog shown after confirming.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        // The consent screen is a fragment inside the form. It holds the group code, the e-mail
        // opt-in and the terms checkbox.
        View preferences = form.findViewById(R.id.consentFragmentLayout);
        ((TextView) preferences.findViewById(R.id.group_code_entry)).setText("HARBOUR2024");
        ((CheckBox) preferences.findViewById(R.id.checkbox_email)).setChecked(true);
        ((UserInformationActivity) form).termsCheckBox.setChecked(true);
        preferences.findViewById(R.id.register_button).performClick();
        settle();
        // The register button starts the location check, and its result must be handed back before
        // the account appears on the server.
        locateInPortland(form);
        // The newest patient record is the one just registered. The three date fields arrive
        // joined in year-month-day order.
        Map<String, Object> account = server.records("patient").get(server.records("patient").size() - 1);
        assertEquals("mia.lund@patient.wellelor.health", account.get("email"));
        assertEquals("HARBOUR2024", account.get("group_benefit_id"));
        assertEquals("1990-05-06", account.get("dob"));
        assertTrue(startNext(form) instanceof LocationSelectionActivity);
    }

    @Test
    @Category(Flavors.Patient.class)
    public void facebookNewcomerCompletesRegistration() throws Exception {
        Activity login = launch();
        // A current access token with the email permission makes the Facebook button proceed
        // without a real login screen.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "wellelor", "fb-2001", Collections.singleton("email"),
                null, null, null, null, null, null));
        // The test profile supplies the e-mail that the app reads for this user id.
        GraphRequest.setUserProfileForTesting("fb-2001", new JSONObject().put("email", "noah.berg@patient.wellelor.example.com"));
        login.findViewById(R.id.login_button_fb).performClick();
        settle();

        // The sign-in screen may start several activities, so intents are skipped until the
        // completion form. If none is found, getNextStartedActivity returns null and the loop
        // fails with a NullPointerException.
        Intent complete = shadowOf(login).getNextStartedActivity();
        while (!complete.getComponent().getClassName().equals(PatientCompleteRegistrationActivity.class.getName())) {
            complete = shadowOf(login).getNextStartedActivity();
        }
        Activity form = Robolectric.buildActivity(PatientCompleteRegistrationActivity.class, complete).setup().get();
        settle();
        pickCountry(form, "Canada");
        ((UserInformationActivity) form).termsCheckBox.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        settle();
        // The completion form's result is handed back to the sign-in screen, which then goes on to
        // the home screen.
        shadowOf(login).receiveResult(complete, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();

        Activity home = homeAfter(login);
        assertTrue(home instanceof WoundListActivity);
        Map<String, Object> account = record("patient", SessionState.getUserId(home));
        assertEquals("noah.berg@patient.wellelor.example.com", account.get("email"));
        assertEquals("Canada", account.get("country"));
        // The server marks the account complete only after the country and the terms are
        // submitted.
        assertEquals(1L, ((Number) account.get("registration_complete")).longValue());
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void patientAppliesAGroupCode() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        home.findViewById(R.id.navigation_account).performClick();
        settle();
        home.findViewById(R.id.group_info_layout).performClick();
        Activity group = startNext(home);
        // An empty code is refused locally with an error dialog, before any request is made.
        group.findViewById(R.id.updateButton).performClick();
        assertEquals(group.getString(R.string.error_group_code_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        type(group, R.id.group_code_entry, "HARBOUR2024");
        group.findViewById(R.id.updateButton).performClick();
        settle();
        // A valid code shows the group's name and benefits and stores the code on the patient
        // record.
        assertEquals("Harbour Employees", ((TextView) group.findViewById(R.id.group_name_text)).getText().toString());
        assertTrue(group.findViewById(R.id.group_benefits_layout).isShown());
        assertEquals("HARBOUR2024", record("patient", 3).get("group_benefit_id"));
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientEditsOwnProfileAndAnOfflineEditIsQueued() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        Activity profile = openFromDrawer(home, R.string.menu_profile);
        assertEquals("Ortiz", ((EditText) profile.findViewById(R.id.lastNameField)).getText().toString());
        // The date of birth shown in the form's display format must reach the server unchanged, in
        // year-month-day form.
        assertEquals("Apr 12, 1985", ((TextView) profile.findViewById(R.id.dateOfBirthField)).getText().toString());
        assertTrue(((android.widget.ToggleButton) profile.findViewById(R.id.fButton)).isChecked());
        type(profile, R.id.lastNameField, "Ortiz-Reyes");
        shadowOf(profile).clickMenuItem(R.id.submitButton);
        settle();
        assertEquals("Ortiz-Reyes", record("patient", 3).get("last_name"));
        assertEquals("1985-04-12", record("patient", 3).get("dob"));

        Activity again = openFromDrawer(home, R.string.menu_profile);
        ConnectivityManager connectivity = (ConnectivityManager) again.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second save cannot reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(again, R.id.lastNameField, "Reyes");
        shadowOf(again).clickMenuItem(R.id.submitButton);
        settle();
        // The server keeps the earlier last name, and exactly one sync item is queued locally for
        // user 3.
        assertEquals("Ortiz-Reyes", record("patient", 3).get("last_name"));
        assertEquals(1, SyncDatabaseHandler.getInstance(again).getItemsForUser(3).size());
    }

    /** Mia Lund's name, e-mail (its top-level domain longer than four letters) and password on the registration form. */
    private static void typeMia(Activity form) {
        type(form, R.id.firstNameField, "Mia");
        type(form, R.id.lastNameField, "Lund");
        type(form, R.id.emailField, "mia.lund@patient.wellelor.health");
        type(form, R.id.newPassword, "Mia-Skin-2025");
        type(form, R.id.confirmPassword, "Mia-Skin-2025");
    }

    /** The device is in Portland, Oregon, and the app may read its location. */
    private static void inPortland() {
        // Grants both fine and coarse location. The single address then becomes the answer to
        // every reverse lookup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Address here = new Address(Locale.US);
        here.setAdminArea("Oregon");
        here.setLocality("Portland");
        DeviceGeocoder.places = Collections.singletonList(here);
    }

    /** Runs the location check that the host started (device in Portland) and hands its result back; returns the checking screen. */
    private static Activity locateInPortland(Activity host) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent check;
        do {
            // Started intents are skipped until one targets LocationActivity. An intent without a
            // component counts as no match instead of throwing.
            check = shadowOf(host).getNextStartedActivity();
        } while (!LocationActivity.class.getName().equals(check.getComponent() == null ? null : check.getComponent().getClassName()));
        Activity locating = Robolectric.buildActivity(LocationActivity.class, check).setup().get();
        settle();
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates only trigger the location update. The state comes from
        // DeviceGeocoder.places, whatever the coordinates are.
        gps.setLatitude(45.52);
        gps.setLongitude(-122.68);
        gps.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        settle();
        // The checking screen's result goes back to the host, which continues its flow with it.
        shadowOf(host).receiveResult(check, shadowOf(locating).getResultCode(), shadowOf(locating).getResultIntent());
        settle();
        return locating;
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void patientWithoutAddressIsLocatedAndAskedForIt() throws Exception {
        Map<String, Object> eli = new HashMap<>();
        eli.put("email", "eli.moss@patient.wellelor.example.com");
        eli.put("username", "eli.moss@patient.wellelor.example.com");
        eli.put("first_name", "Eli");
        eli.put("last_name", "Moss");
        // The seeded patient has a province but no street address. This is what makes the app ask
        // for an address after the location check.
        eli.put("province", "CA");
        eli.put("_password", "Moss-Skin-2024");
        eli.put("_active", true);
        eli.put("has_temp_pw", false);
        long eliId = server.add("patient", eli);
        Context app = RuntimeEnvironment.getApplication();
        inPortland();
        Activity login = launch();
        type(login, R.id.email, "eli.moss@patient.wellelor.example.com");
        type(login, R.id.password, "Moss-Skin-2024");
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        Activity locating = locateInPortland(login);
        // The policy state comes from the device's location (Oregon), not from the stored province
        // (CA).
        assertEquals("Oregon", shadowOf(locating).getResultIntent().getStringExtra(app.getString(R.string.policy_state)));

        Activity address = startNext(login);
        assertTrue(address instanceof LocationSelectionActivity);
        assertEquals(app.getString(R.string.alert_complete_registration),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(address.findViewById(R.id.search_text).isShown());

        // the typed street is looked up in the place index; a place in another state than the device's is picked
        ((TextView) address.findViewById(R.id.search_text)).setText("1200 Lovejoy Street");
        // The place search runs off the main thread, so background work must finish before the
        // result list is read.
        inBackground();
        ListView places = address.findViewById(R.id.list_view_results);
        assertEquals(2, places.getCount());
        int vancouver = 0;
        while (!((Place) places.getItemAtPosition(vancouver)).getLabel().contains("Vancouver")) vancouver++;
        places.performItemClick(null, vancouver, vancouver);
        settle();
        // Picking a place fills in the street in the place's short form and the state as the full
        // state name.
        assertEquals("1200 Lovejoy St", text(address, R.id.street_text));
        assertEquals("Washington", text(address, R.id.state_text));
        address.findViewById(R.id.submit_button).performClick();
        settle();
        // The chosen state (Washington) is saved on the server even though the device is in
        // Oregon. The screen then shows the not-matching title.
        assertEquals("Washington", record("patient", eliId).get("province"));
        assertEquals(app.getString(R.string.title_geolocation_not_matching), text(address, R.id.title_view));
        // Leaving the address screen at this point signs the user out on the server.
        address.onBackPressed();
        settle();
        assertTrue(server.signedInUsers().isEmpty());
    }
}
