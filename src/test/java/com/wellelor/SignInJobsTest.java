/*
 * Covers the login screen and what follows it in each flavor. Tests sign in with seeded accounts
 * and check which home activity opens and what SessionState holds. They also retry offline after
 * an online sign-in, refuse empty or wrong passwords, and sign in through a saved Google account
 * or a Facebook token. Further tests log out, handle expired and temporary passwords, offer the
 * registration links and install an update. PlayStoreStandIn routes every update check to one
 * shared FakeAppUpdateManager, which a test may preset before signing in and which is cleared
 * between tests.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, password, log out and update check, from the launcher of each app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInJobsTest.PlayStoreStandIn.class)
public class SignInJobsTest extends AppTest {

    /**
     * A doctor account lands on the patient list as user 2, with clinic 12 already selected for
     * that user.
     */
    @Test
    public void doctorSignsInToPatientList() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        assertTrue(home instanceof PatientListActivity);
        assertEquals(2, SessionState.getUserId(home));
        assertEquals(12, ClinicSelectionDialog.getSelectedClinicId(home, 2));
    }

    /**
     * This test is tagged for the Patient flavor: a patient account lands on the spot list as user
     * 3, with its patient record loaded into SessionState.
     */
    @Test
    @Category(Flavors.Patient.class)
    public void patientSignsInToSpotList() throws Exception {
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        assertTrue(home instanceof WoundListActivity);
        assertEquals(3, SessionState.getUserId(home));
        assertEquals("Lena", SessionState.getPatient(home).getFirstName());
    }

    /** Starts the app again, types into its login form and clicks sign in. */
    private static Activity signInAgain(String email, String password) throws Exception {
        // The app is relaunched on every call, so each attempt starts from a fresh login form. The
        // login activity is returned, and callers apply startNext to it, which gives null when the
        // sign-in was refused.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        return login;
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set, which is how the offline tests make the second sign-in run
        // without a connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The message of the dialog shown last. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null is returned when no dialog was shown or the latest one is already dismissed, so
        // text is read only from a dialog that is still showing.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void doctorSignsInOfflineWithStoredPassword() throws Exception {
        // The online sign-in has to come first: the offline attempt after it can only succeed
        // against a password stored by that earlier sign-in.
        signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        goOffline();
        Activity home = startNext(signInAgain("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024"));
        assertTrue(home instanceof PatientListActivity);
        assertEquals(2, SessionState.getUserId(home));
    }

    @Test
    public void wrongPasswordOfflineIsRefused() throws Exception {
        signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        goOffline();
        Activity login = signInAgain("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2023");
        // Refusal is shown three ways: no next activity, the error toast, and a sign-in button
        // that is still visible for another try.
        assertNull(startNext(login));
        assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void wrongPasswordOnlineShowsTheServerMessage() throws Exception {
        // Without going offline, the refusal text comes from the server and appears in a dialog
        // rather than in the offline toast.
        Activity login = signInAgain("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2023");
        assertNull(startNext(login));
        assertEquals("The e-mail address or password is not correct.", dialogMessage());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void emptyPasswordIsNotSent() throws Exception {
        Activity login = signInAgain("omar.haddad@derm.wellelor.example.com", "");
        // An empty password gets an inline error on the field, and after the click
        // LoginActivity.getDatabase() is still null.
        assertEquals(login.getString(R.string.error_login_empty_password),
                ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(startNext(login));
        assertNull(LoginActivity.getDatabase());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void savedGoogleAccountSignsInSilently() throws Exception {
        // Sets up what a returning Google user leaves behind: the account in AccountManager, an
        // auth token for its scope, and the account name in the app's shared preferences. launch()
        // alone is then expected to reach a home screen.
        Context app = RuntimeEnvironment.getApplication();
        Account account = new Account("lena.ortiz@patient.wellelor.example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/plus.me", "google-token-1");
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.username_account_google), account.name).apply();

        Activity home = homeAfter(launch());
        assertTrue(home instanceof WoundListActivity);
        assertEquals(3, SessionState.getUserId(home));
    }

    @Test
    @Category(Flavors.Patient.class)
    public void facebookSignsIn() throws Exception {
        Activity login = launch();
        // The profile is registered for fb-1003, the user id carried in the token, before the
        // token is made current and the Facebook button is clicked.
        AccessToken token = new AccessToken("fb-token-1", "wellelor", "fb-1003", Collections.singleton("email"),
                null, null, null, null, null, null);
        GraphRequest.setUserProfileForTesting("fb-1003", new JSONObject().put("email", "lena.ortiz@patient.wellelor.example.com"));
        AccessToken.setCurrentAccessToken(token);
        login.findViewById(R.id.login_button_fb).performClick();
        settle();
        Activity home = homeAfter(login);
        assertTrue(home instanceof WoundListActivity);
        assertEquals(3, SessionState.getUserId(home));
    }

    /** The shown button of the activity with this text. */
    private static View button(Activity activity, String label) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches case-insensitively on contained
        // text. The first match in traversal order is returned, and an IndexOutOfBoundsException
        // is thrown when nothing matches.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void doctorLogsOutFromTheDrawer() throws Exception {
        Activity home = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        // The server lists only user 2 before logout and no one after it, so the logout must reach
        // the server and not only the app.
        assertEquals(Collections.singletonList(2L), server.signedInUsers());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation on the line above, so the logout item can be
        // found by its text straight away.
        button(home, home.getString(R.string.menu_logout)).performClick();
        settle();
        assertTrue(startNext(home) instanceof LoginActivity);
        assertTrue(server.signedInUsers().isEmpty());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void expiredPasswordSendsResetEmailAndResends() throws Exception {
        // An expired password keeps the user on LoginActivity with PasswordPolicyFragment under
        // the R.string.password tag, and the server has already sent one e-mail.
        Activity login = signIn("ivy.chen@patient.wellelor.example.com", "Ivy-Skin-2020");
        assertTrue(login instanceof LoginActivity);
        PasswordPolicyFragment notice = (PasswordPolicyFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag(login.getString(R.string.password));
        assertEquals(login.getString(R.string.expired_password_title),
                ((TextView) notice.getView().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(1, server.sentEmails().size());

        TextView resend = notice.getView().findViewById(R.id.resend_email_textView);
        Spanned link = (Spanned) resend.getText();
        // The resend link is a ClickableSpan inside the text rather than a view of its own, so its
        // onClick is called directly with the TextView.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(resend);
        settle();
        assertEquals(2, server.sentEmails().size());
        // The second e-mail is the resend, and it goes to the same account.
        assertEquals("ivy.chen@patient.wellelor.example.com", server.sentEmails().get(1).get("email"));
        assertEquals(login.getString(R.string.password_reset_email_sent_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void forgotPasswordOpensTheResetPage() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.forgot_password_button).performClick();
        settle();
        PasswordPolicyFragment page = (PasswordPolicyFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag(login.getString(R.string.password));
        WebView webView = page.getView().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:" + server.getPort() + login.getString(R.string.url_password_reset),
                shadowOf(webView).getLastLoadedUrl());
    }

    /** What the browser does with a form: posts its fields to the page and returns the answer. */
    private static String postForm(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With doOutput set, writing the body makes the request a POST. getInputStream throws
        // IOException on an HTTP error status.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token, and an empty body
            // makes it throw NoSuchElementException.
            return answer.useDelimiter("\\A").next();
        }
    }

    @Test
    public void temporaryPasswordMustBeChanged() throws Exception {
        Activity account = signIn("kai.berg@clinic.wellelor.example.com", "Berg-Temp-2024");
        assertTrue(account instanceof UserInformationActivity);
        PasswordPolicyFragment reset = (PasswordPolicyFragment) ((FragmentActivity) account).getSupportFragmentManager()
                .findFragmentByTag(account.getString(R.string.password));
        String token = account.getSharedPreferences(account.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .getString(account.getString(R.string.key_single_sign_in_token), null);
        WebView page = reset.getView().findViewById(R.id.webView);
        // The WebView opens /sso/authorize/ followed by the single-sign-in token the app saved in
        // its shared preferences.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/sso/authorize/" + token, shadowOf(page).getLastLoadedUrl());

        // the page: the new password is saved on the server, then the page tells the app
        assertTrue(postForm("http://127.0.0.1:" + server.getPort() + "/account/password/change",
                "sso=" + token + "&password=Berg-Derm-2025&password2=Berg-Derm-2025").contains("Password changed"));
        ((PasswordPolicyFragment.PasswordJsBridge) shadowOf(page).getJavascriptInterface("appInterface"))
                .postMessage("{\"type\": \"" + account.getString(R.string.change_password_success) + "\"}");
        // Main-looper time is advanced by three seconds before settle(). After that the activity
        // must be finishing and no user may be signed in on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertTrue(account.isFinishing());
        assertTrue(server.signedInUsers().isEmpty());
        // get() throws NoSuchElementException when no doctor has ssid 7, and has_temp_pw must
        // equal Boolean false.
        assertEquals(false, server.records("doctor").stream().filter(d -> d.get("ssid").equals(7L)).findFirst().get()
                .get("has_temp_pw"));
    }

    @Test
    public void registerLinkOffersTrialAndThePatientApp() throws Exception {
        Activity login = launch();
        // Every activity the launch already started is drained, so each later
        // getNextStartedActivity call returns what the following click started.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the launch's own requests (notification permission)
        }
        login.findViewById(R.id.register_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.message_registration_dr), ((TextView) dialog.findViewById(R.id.message)).getText());
        // Each dialog button is checked by what it starts: positive opens the trial URL, negative
        // the patient-app download URL, and neutral only closes the dialog.
        dialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals(login.getString(R.string.url_request_trial), shadowOf(login).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.buttonNegative).performClick();
        assertEquals(login.getString(R.string.url_download_patient), shadowOf(login).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.buttonNeutral).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    @Category(Flavors.SkinApp.class)
    public void skinAppPatientSignsInToDashboard() throws Exception {
        // In the SkinApp flavor, the same patient account lands on the dashboard instead of the
        // spot list.
        Activity home = signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024");
        assertTrue(home instanceof PatientDashboardActivity);
        assertEquals(3, SessionState.getUserId(home));
    }

    /** The Play store's part: the update library's own fake manager answers the app's update requests (no update unless a test offers one). */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStoreStandIn {
        /**
         * The field is static so every create call in a test returns the same manager, and a test
         * can put its own in before the app asks for one.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // The manager is made lazily with the caller's context when no test preset one.
            if (store == null) {
                store = new FakeAppUpdateManager(context);
            }
            return store;
        }

        /**
         * Robolectric runs this resetter between tests, so a manager preset or created in one test
         * does not carry over into the next.
         */
        @Resetter
        public static void reset() {
            store = null;
        }
    }

    @Test
    public void doctorInstallsAFlexibleUpdateFromThePatientList() throws Exception {
        // The manager is preset before sign-in so the patient list's update check sees version
        // code 9999 offered as a FLEXIBLE update and shows the confirmation dialog.
        PlayStoreStandIn.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        PlayStoreStandIn.store.setUpdateAvailable(9999, AppUpdateType.FLEXIBLE);
        Activity home = signIn("omar.haddad@derm.wellelor.example.com", "Haddad-Derm-2024");
        assertTrue(home instanceof PatientListActivity);
        assertTrue(PlayStoreStandIn.store.isConfirmationDialogVisible());

        // The flexible flow is driven in order: the user accepts, the download starts, then it
        // completes. After that the restart button is expected.
        PlayStoreStandIn.store.userAcceptsUpdate();
        PlayStoreStandIn.store.downloadStarts();
        PlayStoreStandIn.store.downloadCompletes();
        settle();
        button(home, home.getString(R.string.update_restart)).performClick();
        settle();
        assertTrue(PlayStoreStandIn.store.isInstallSplashScreenVisible());
        // After the install starts, the activity's pendingInstallListener must be cleared to null.
        assertNull(((PatientListActivity) home).pendingInstallListener);
    }
}
