/*
 * Starts a local server, writes its address into the app's base-URL setting and only then builds
 * the launcher activity, so the activity's first requests reach that server. It runs queued work
 * for about two seconds and prints the app name, its type and every visible non-empty text. It
 * saves a PNG of the window. The server is stopped in finally even when a step throws.
 */
package com.wellelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmolescope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.WelleLorServer;

/**
 * The start command (README), not a test: `mvn -q test -Dtest=LaunchApp [-Dflavor=patient|dermtech|skin]`.
 * Starts the server stand-in on a loopback port, points the app's base-URL setting at it, starts the
 * manifest's launcher activity with the launcher intent, prints what it shows and writes
 * target/launch-FLAVOR.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        WelleLorServer server = WelleLorServer.start(0);
        try {
            // The URL uses the port the server reports through getPort, not the 0 passed to start.
            WelleLorApplication.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getPort());
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class is read from the launch intent's component, so whichever activity
            // the manifest marks as launcher is built. setup drives it through create, start,
            // resume and visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            // Each round runs what the main looper has queued, then sleeps 100 ms so other threads
            // can post their results; 20 rounds give about two seconds.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("App: " + activity.getString(R.string.app_name) + " (" + WelleLorApplication.appType + ")");
            System.out.println("Activity: " + activity.getClass().getName());
            printTexts(root);
            // The size is read after layout; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // With no basedir property the parent is null and the path resolves against the
            // working directory. Without -Dflavor the file is named launch-doctor.png.
            File png = new File(System.getProperty("basedir"), "target/launch-" + System.getProperty("flavor", "doctor") + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * A pre-order walk: a view that is not shown is skipped together with its whole subtree, and
     * each non-empty TextView prints its simple class name and its text.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
