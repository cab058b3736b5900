/*
 * Drives the app through sign-in and delivered messages, then checks what the UI, notification
 * manager, job scheduler, local databases, server records and analytics libraries hold. signIn,
 * launch, startNext, settle, syncQueue and server are inherited from AppTest. A push is built by
 * receive as a RECEIVE intent with string extras, handed by deliver to the service the manifest
 * registers for messaging events, and then settled. Robolectric only records the activities the
 * app starts, so startNext and startNextOfApp build them explicitly. Values kept by the analytics
 * libraries are read through reflection with field.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drmolescope.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseObject;
import com.uxcam.UXCam;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The news feed, pushes delivered to the manifest's messaging service (shown, routed,
 * synced), the device token, marketing pushes, the offline upload queue, the profile sync at sign-in, and the
 * logging and analytics that go to the Parse, Crashlytics, Mixpanel, UXCam and marketing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTest {
    /**
     * These are the credentials of a doctor account and a patient account. The assertions below
     * expect the doctor as user 2 and the patient as user and patient 3.
     */
    private static final String OMAR = "omar.haddad@derm.wellelor.example.com", OMAR_PASSWORD = "Haddad-Derm-2024";
    private static final String LENA = "lena.ortiz@patient.wellelor.example.com", LENA_PASSWORD = "Lena-Skin-2024";

    @Test
    public void homeFeedShowsNewsAndReferralsAndATapOpensTheReferral() throws Exception {
        // A diagnosis referred to doctor 2 with status -1 should show as a referral row. With the
        // added news and a welcome item the test does not add, the feed holds 3 rows.
        server.add("diagnosis", BodyMapJobsTest.fields("patient_id", 3, "referred_doctor_id", 2, "status_id", -1));
        String video = "http://127.0.0.1:" + server.getPort() + "/media/self-check.mp4";
        server.add("news", BodyMapJobsTest.fields("title", "How to check your skin", "action", video, "content", "A short video",
                "type", "news", "date", DateFormatter.isoTimestamp(0)));
        Activity patients = signIn(OMAR, OMAR_PASSWORD);
        PatientsJobsTest.drawerItem(patients, R.string.menu_homepage).performClick();
        Activity home = startNext(patients);
        assertTrue(home instanceof HomePageActivity);
        // The feed loads on a background HandlerThread, so the adapter is read only after that
        // thread has run.
        runBackgroundThreads();

        RecyclerView feed = home.findViewById(R.id.recycler_view_notifications);
        assertEquals(3, feed.getAdapter().getItemCount());
        View news = row(feed, "Welcome to WelleLor");
        assertEquals("Photograph your spots once a month to see changes early.",
                ((TextView) news.findViewById(R.id.text_view_results)).getText().toString());
        // A news row whose action is a video URL opens the player and passes that URL unchanged as
        // the url_video extra.
        row(feed, "How to check your skin").findViewById(R.id.layout_clickable).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(HomePageVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("url_video"));
        View referral = row(feed, home.getString(R.string.notification_referred));
        referral.findViewById(R.id.layout_clickable).performClick();
        // The referral tap does work on the looper before it starts the activity, so the looper is
        // settled before the intent is read.
        settle();
        assertEquals(DiagnosisActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void evaluationPushShowsADialogWhoseButtonOpensTheEvaluations() throws Exception {
        // The id returned by add is sent as diagnosis_id in the push and is later compared with
        // the diagnosis stored in the session.
        long evaluation = server.add("diagnosis", BodyMapJobsTest.fields("patient_id", 3, "user_id", 3, "status_id", 1, "doctor_id", 2));
        Activity spots = signIn(LENA, LENA_PASSWORD);
        assertTrue(spots instanceof WoundListActivity);
        deliver(receive("diagnosis_id", evaluation, "patient_id", 3, "alert", "Your spot was evaluated", "message", "Dr. Haddad left a note"));

        // The messaging service starts this activity from the application context, so the intent
        // is read from the application's shadow.
        Activity push = startNextOfApp();
        assertTrue(push instanceof PushNotificationActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is the alert, a newline and then the message.
        assertEquals("Your spot was evaluated\nDr. Haddad left a note",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(PreviousDiagnosesActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        // The positive button puts the pushed diagnosis into the session before it opens the
        // evaluations screen.
        assertEquals(evaluation, SessionState.getDiagnosis(push).getSsid());

        // a push with an alert and no message still shows its dialog
        deliver(receive("diagnosis_id", evaluation, "patient_id", 3, "alert", "Your spot was evaluated"));
        Activity second = startNextOfApp();
        assertTrue(second instanceof PushNotificationActivity);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With no message the text ends in a bare newline: the alert plus a newline plus nothing.
        assertEquals("Your spot was evaluated\n", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // its cancel button only closes it
        while (shadowOf(second).getNextStartedActivity() != null) { }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(shadowOf(second).getNextStartedActivity());
        // Cancel starts nothing and finishes the push activity.
        assertTrue(second.isFinishing());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void pushIsASystemNotificationWhenSignedOutAndIgnoredWhenItIsAnotherUsers() throws Exception {
        launch();
        // When signed out, the push becomes one system notification whose tap intent opens the
        // login screen.
        deliver(receive("diagnosis_id", 77, "patient_id", 3, "alert", "Your spot was evaluated"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Your spot was evaluated", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        signIn(LENA, LENA_PASSWORD);
        // Patient 4 is not the signed-in patient 3, so this push adds no notification and starts
        // no push activity.
        deliver(receive("action", "push_camera", "patient_id", 4, "alert", "Please photograph your spot"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // This drains every start the application recorded and rejects any that target
        // PushNotificationActivity.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(PushNotificationActivity.class.getName()));
        }
    }

    @Test
    public void deviceTokenReachesTheServerOnlyOnceSignedIn() throws Exception {
        launch();
        // A token that arrives before sign-in creates no device record.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        assertTrue(server.records("device").isEmpty());

        signIn(OMAR, OMAR_PASSWORD);
        List<Map<String, Object>> devices = server.records("device");
        assertEquals(1, devices.size());
        // The record made at sign-in carries a token containing :APA91b, not the fcm-token-1
        // delivered earlier, and links it to user 2 on android.
        assertTrue(((String) devices.get(0).get("device_token")).contains(":APA91b"));
        assertEquals(2L, ((Number) devices.get(0).get("user_id")).longValue());
        assertEquals("android", devices.get(0).get("device_os"));
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));
        devices = server.records("device");
        // A new token while signed in adds a second record rather than replacing the first.
        assertEquals(2, devices.size());
        assertEquals("fcm-token-2", devices.get(1).get("device_token"));
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void marketingPushAndInAppMessageAreShownByTheMarketingSdk() throws Exception {
        String link = "https://wellelor.test/spring";
        // The start and end times bracket the run, the message is active, and the trigger is
        // launch, so it shows as soon as the app starts.
        server.add("inapp", BodyMapJobsTest.fields("cid", "spring-check", "status", "active", "version", 1,
                "display_trigger", "launch", "display_frequency", "once_per_session_until_cta",
                "start_time", "2024-01-01T00:00:00Z", "end_time", "2099-01-01T00:00:00Z", "layout", BodyMapJobsTest.fields(
                        "type", "layout1", "primary_text", inAppPart("text", "Spring skin check"),
                        "secondary_text", inAppPart("text", "Book your check this month"),
                        "primary_button", inAppPart("text", "Book now", "style", "style1", "color", "#2E7D32",
                                "gradient", false, "border", false, "action", BodyMapJobsTest.fields("android", link)))));
        // This makes an ACTION_VIEW intent for the link resolve to an activity, so the button's
        // start can be recorded.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);

        Activity login = launch();
        // The marketing library shows its in-app message as a platform fragment tagged mkto_inapp
        // on the launched activity.
        android.app.Fragment inApp = login.getFragmentManager().findFragmentByTag("mkto_inapp");
        assertEquals("Spring skin check", ((TextView) inApp.getView().findViewById(com.dorderia.R.id.mkto_inapp_title)).getText().toString());
        assertEquals("Book your check this month", ((TextView) inApp.getView().findViewById(com.dorderia.R.id.mkto_inapp_body)).getText().toString());
        // The primary button starts a view of the link and removes the fragment.
        inApp.getView().findViewById(com.dorderia.R.id.mkto_inapp_primary_button).performClick();
        settle();
        assertEquals(Uri.parse(link), shadowOf(login).getNextStartedActivity().getData());
        assertEquals(null, login.getFragmentManager().findFragmentByTag("mkto_inapp"));

        // A push with only a title and a message, and no diagnosis or action, becomes a system
        // notification with that title and text.
        deliver(receive("title", "Spring skin check", "message", "Book your check this month"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Book your check this month".contentEquals(shadowOf(n).getContentText())).findFirst().get();
        assertEquals("Spring skin check", shadowOf(shown).getContentTitle().toString());
    }

    @Test
    public void patientPushSyncsThePatientListInTheBackground() throws Exception {
        Activity patients = signIn(OMAR, OMAR_PASSWORD);
        assertFalse(names(patients).contains("Mia Park"));
        // The patient is added on the server after the list has loaded, so only a sync can bring
        // the name in.
        server.add("patient", BodyMapJobsTest.fields("first_name", "Mia", "last_name", "Park", "account_id", 12, "dob", "1991-02-03"));
        deliver(receive("pull_entity", "type_patient", "doctor_id", 2));

        // The push does not sync at once; it schedules a job, and the first pending job must
        // target SyncPushService.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(SyncPushService.class.getName(), job.getService().getClassName());
        // The work is handed straight to onHandleWork, with a push_data extra holding the same
        // pull_entity as a JSON string.
        Intent work = new Intent().putExtra("push_data", new JSONObject().put("pull_entity", "type_patient").toString());
        Robolectric.buildService(SyncPushService.class).create().get().onHandleWork(work);
        settle();
        assertTrue(names(patients).contains("Mia Park"));
    }

    @Test
    public void signInStoresTheDoctorsProfileFromTheService() throws Exception {
        Activity patients = signIn(OMAR, OMAR_PASSWORD);
        assertTrue(patients instanceof PatientListActivity);
        // The profile returned at sign-in is stored locally under doctor id 2.
        Doctor stored = new DoctorDatabase(patients).getDoctor(2);
        assertEquals("Omar", stored.getFirstName());
        assertEquals("Teledermatology", stored.getSpecialty());
        assertEquals("MD-51877", stored.getLicenseId());
        assertTrue(SessionState.getUser(patients).isTotalBodyTwo());
    }

    @Test
    @Category(Flavors.Patient.class)
    public void spotSavedOfflineIsQueuedThenPostedAndGetsItsServerId() throws Exception {
        Activity spots = signIn(LENA, LENA_PASSWORD);
        ConnectivityManager connectivity = (ConnectivityManager) spots.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app treats itself as offline; the previous info is kept so it
        // can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        spots.findViewById(R.id.menu_add_spot).performClick();
        BodyMapActivity map = (BodyMapActivity) startNext(spots);
        // A tap at the middle of the body map places a spot, and Next saves it.
        BodyMapJobsTest.tapBody(map, 0.5f, 0.5f);
        shadowOf(map).clickMenuItem(R.id.action_next);
        runBackgroundThreads();

        // The offline save is queued for user 3 and nothing reaches the server. Until it is
        // posted, the session mole's ssid is the queue item's id.
        List<UploadRequest> queued = SyncDatabaseHandler.getInstance(map).getItemsForUser(3);
        assertEquals(1, queued.size());
        assertTrue(server.records("mole").isEmpty());
        assertEquals(queued.get(0).getId(), SessionState.getMole(map).getSsid());

        // back online, the scheduler's next pass (every 20 s) posts the spot and gives it the server's id
        shadowOf(connectivity).setActiveNetworkInfo(online);
        syncQueue(map, 3);
        // The ssid the server gave the mole must now find the local mole, so the local record was
        // updated after the post.
        long serverId = ((Number) server.records("mole").get(0).get("ssid")).longValue();
        assertNotNull(MoleRepository.getInstance(map).getMoleBySsid((int) serverId));
    }

    @Test
    public void failedSignInIsLoggedToParseAndCrashlytics() throws Exception {
        // The count is taken first so only entries added by this sign-in are searched; if several
        // match, the last one is kept.
        int logged = savedLogs().size();
        signIn(OMAR, "not-the-password");

        Map<String, Object> entry = null;
        for (Map<String, Object> log : savedLogs().subList(logged, savedLogs().size())) {
            if ("The e-mail address or password is not correct.".equals(log.get("logMessage"))) entry = log;
        }
        assertNotNull(entry);
        assertEquals("failure", entry.get("result"));
        assertEquals("warning", entry.get("level"));
        assertEquals("logName", entry.get("className"));
        // Crashlytics breadcrumbs are read from its private logs field; one line must carry both
        // the result and the flag.
        List<String> breadcrumbs = field(FirebaseCrashlytics.class, "logs", FirebaseCrashlytics.getInstance());
        assertTrue(breadcrumbs.stream().anyMatch(line -> line.contains("result: failure") && line.contains("flag: warning")));
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void signInIsTrackedInMixpanelUxCamAndTheMarketingSdk() throws Exception {
        Activity home = signIn(LENA, LENA_PASSWORD);
        assertTrue(home instanceof PatientDashboardActivity);
        // The Mixpanel instance is read from a static field of SpotNavigator, and its queued
        // events from a private list.
        Object mixpanel = field(SpotNavigator.class, "mixpanel", null);
        List<JSONObject> events = field(mixpanel.getClass(), "queued", mixpanel);
        JSONObject loggedIn = events.stream().filter(e -> e.optString("event").equals("Logged In")).findFirst().get();
        assertEquals(LENA, loggedIn.getJSONObject("properties").getString("distinct_id"));
        assertEquals("Password", loggedIn.getJSONObject("properties").getString("AuthSource"));
        // UXCam holds the user id as the string "3" and the last screen name.
        assertEquals("3", field(UXCam.class, "userIdentity", null));
        assertEquals("App: Home", field(UXCam.class, "screenName", null));
        // The marketing library's reported actions must include an Account action containing
        // "login".
        List<String> actions = field(com.dorderia.Dorderia.class, "reportedActions", null);
        assertTrue(actions.stream().anyMatch(a -> a.startsWith("Account") && a.contains("\"login\"")));
    }

    // ---------------------------------------------------------------- helpers

    /** A push message as Firebase delivers it: the data pairs as extras of a RECEIVE intent. */
    private static Intent receive(Object... pairs) {
        // Every value is turned into a String with String.valueOf. A trailing key without a value
        // is dropped because the loop needs i + 1 < length, so receive("a", 1, "b") sets only
        // a="1".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sns");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            intent.putExtra((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return intent;
    }

    /** A part of an in-app message (text or button): the given fields and a plain text style. */
    private static Map<String, Object> inAppPart(Object... fields) {
        // The defaults are written first and putAll overrides them, so inAppPart("text", "Book
        // now") keeps text_size 16 and the other style defaults.
        Map<String, Object> part = BodyMapJobsTest.fields("text_size", 16, "text_color", "#212121", "bold", false,
                "italic", false, "underline", false);
        part.putAll(BodyMapJobsTest.fields(fields));
        return part;
    }

    /** Hands the intent to the messaging service the manifest registers for Firebase messaging events. */
    private static void deliver(Intent intent) throws Exception {
        // Only the app's own package is queried and the first match is used; if no service
        // matches, get(0) throws.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
        Class<? extends android.app.Service> service = Class.forName(services.get(0).serviceInfo.name).asSubclass(android.app.Service.class);
        // The intent goes to onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        settle();
    }

    /** Starts the activity the app (not an activity) last asked for, as the system would. */
    private static Activity startNextOfApp() throws Exception {
        // This reads the application's record, not an activity's, and fails if nothing was
        // started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** The app's background HandlerThreads start their work 100 ms later on the clock. */
    private static void runBackgroundThreads() throws Exception {
        // Three rounds of 200 ms each advance the clock 600 ms in all, covering the 100 ms delay
        // and the results those threads post back.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            settle();
        }
    }

    /** The feed row whose title shows this text. */
    private static View row(RecyclerView feed, String title) {
        // Only rows that are currently attached children are searched, so a row scrolled out of
        // view raises the AssertionError.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView text = feed.getChildAt(i).findViewById(R.id.text_view_title);
            if (title.contentEquals(text.getText())) return feed.getChildAt(i);
        }
        throw new AssertionError("no feed row " + title);
    }

    /**
     * Joins each row's name with ';', for example "Mia Park;". Rows without a list_name view are
     * skipped.
     */
    private static String names(Activity patients) {
        ListView list = patients.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_name);
            if (name != null) names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    private static List<Map<String, Object>> savedLogs() throws Exception {
        // A copy is returned, so later saves do not change a list already taken. Each call reads
        // the field afresh.
        return new ArrayList<>(NotificationJobsTest.<List<Map<String, Object>>>field(ParseObject.class, "saved", null));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name, Object of) throws Exception {
        // getDeclaredField looks only at owner itself, not its superclasses. A null of reads a
        // static field, and a wrong T fails only where the result is used.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(of);
    }
}
