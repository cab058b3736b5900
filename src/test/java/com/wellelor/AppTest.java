package com.wellelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.drmolescope.R;
import com.facebook.AccessToken;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.WelleLorServer;

/** Base of the job tests: the server stand-in on a loopback port, the app pointed at it, the launcher started. */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class AppTest {
    protected WelleLorServer server;

    @Before
    public void startServer() throws Exception {
        server = WelleLorServer.start(0);
        WelleLorApplication.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The app keeps its session, open databases and singletons in static fields, which outlive a test (Robolectric
     * loads the app's classes once); they are cleared after each test, as a new process would start.
     */
    @After
    public void clearAppStatics() throws Exception {
        // the activities still open are closed, or a later test's layout pass draws them over its own data
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
        clearStatics(LoginActivity.class, "database");
        clearStatics(LoginFragment.class, "subdomainChanged");
        clearStatics(SessionState.class, "patient", "user", "mole", "checkup", "image", "diagnosis");
        clearStatics(StringUtils.class, "encryptionKey", "syncTask");
        clearStatics(HttpRequest.class, "sessionId", "sessionIdExpiry", "csrfToken", "csrfTokenExpiry", "cookieManager",
                "authFailed");
        for (Class<?> singleton : new Class<?>[]{DatabaseHandler.class, GalleryImageDatabaseHandler.class,
                BackgroundNotificationManager.class, CheckupDatabaseHandler.class, DiagnosisRepository.class,
                ItemRegistry.class, PermissionDatabase.class, SelfExamDatabase.class, ImageRepository.class,
                MoleRepository.class, SyncDatabaseHandler.class}) {
            clearStatics(singleton, "instance");
        }
        clearStatics(AppointmentStore.class, "instance");
        clearStatics(BodyPartDatabase.class, "instance");
        // FileProvider keeps the first test's files folder as its root; each test has a new one
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        clearStatics(ReminderScheduler.class, "context", "queryHandler", "store", "reminder");
        CookieHandler.setDefault(null);
        AccessToken.setCurrentAccessToken(null);
    }

    private static void clearStatics(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? (Object) false : type == long.class ? (Object) 0L
                    : type == int.class ? (Object) 0 : null);
        }
    }

    /** Starts the manifest's launcher activity with the launcher intent. */
    protected static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launcher);
        settle();
        return activity;
    }

    /** Activities started here; one that has finished is destroyed when the next starts, as the system does. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private static Activity start(Intent intent) throws Exception {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                started.remove(controller);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Re-creates a started activity with its saved state, as the system does on a rotation. */
    protected static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) return controller.recreate().get();
        }
        return null;
    }

    /** Lets background tasks (server calls) and the main looper run until they are done. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // then wait (up to a minute) until the AsyncTask pool and the app's plain threads (new Thread(...), named
        // "Thread-N") have been idle (no task; no such thread running), with the main looper idle, three times running
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 1200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.getName().matches("Thread-\\d+")
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Signs in from the launcher: types into the login form, clicks sign in and settles. Returns the activity the app
     * then started (set up and settled): the home screen of the role and app type, past the first-launch guide, which
     * it closes with its button. Returns the login screen itself when the app started nothing (a refused sign-in, or a
     * doctor of several clinics, who is asked to pick one there).
     */
    protected static Activity signIn(String email, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        return homeAfter(login);
    }

    /** After a sign-in on the login screen: the activity the app started, past the first-launch guide (or the login screen). */
    protected static Activity homeAfter(Activity login) throws Exception {
        Activity next = startNext(login);
        if (next instanceof GuideActivity) {
            next.findViewById(R.id.guide_done_button).performClick();
            settle();
            next = startNext(next);
        }
        return next != null ? next : login;
    }

    /** Waits (up to 30 s) until the app's sync has posted every upload the user has queued, then settles. */
    protected static void syncQueue(Activity activity, int userId) throws InterruptedException {
        for (int i = 0; i < 300 && !SyncDatabaseHandler.getInstance(activity).getItemsForUser(userId).isEmpty(); i++) {
            Thread.sleep(100);
        }
        settle();
    }

    /**
     * Takes a step whose background save queues an upload, with the network off until the screen has stored the
     * record (on a device the UI thread stores it before the upload returns; the local server answers at once), then
     * lets the app's sync post what the user has queued.
     */
    protected static void storeThenSync(Activity activity, int userId, Runnable step) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        step.run();
        inBackground();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        syncQueue(activity, userId);
    }

    /**
     * Work the app hands to a background HandlerThread named after the screen, which starts 100 ms later on the
     * clock: the clock is moved on, then the test waits (up to a minute) until those threads have ended.
     */
    protected static void inBackground() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 600 && backgroundRunning(); i++) {
            Thread.sleep(100);
        }
        settle();
    }

    private static boolean backgroundRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive() && thread.getName().matches("[A-Z]\\w*(Activity|Service)")) {
                return true;
            }
        }
        return false;
    }

    /** The next activity the given one started (permission requests skipped). */
    protected static Intent startedBy(Activity activity) throws Exception {
        for (int i = 0; i < 3; i++) {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) return next;
            }
            settle();
        }
        throw new AssertionError("Nothing started by " + activity);
    }

    /** Starts the next activity of this app that the given activity started (permission requests skipped), or null. */
    protected static Activity startNext(Activity activity) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(activity.getPackageName())));
        if (intent == null) {
            return null;
        }
        Activity next = start(intent);
        settle();
        return next;
    }

    /** The image that the server stand-in serves at this path (one the app uploaded). */
    protected static Bitmap served(Object path) throws Exception {
        try (InputStream in = new URL(WelleLorApplication.baseUrl + path).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
