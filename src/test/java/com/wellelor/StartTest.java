/*
 * Launches the app in each flavour and checks its first screen, with the flavour picked by the
 * test's @Category and untagged tests running in the doctor app. Three flavours share one helper
 * that checks the app type, the sign-in screen and the service URL. The DermTech flavour instead
 * starts on a welcome screen that leads to sign-in.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.drmolescope.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each app starts from its launcher and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    /**
     * Beyond the first screen, this checks that launching set the static app type and pointed
     * baseUrl at the loopback port of the in-process service.
     */
    private void assertSignInShown(WelleLorApplication.AppType type) throws Exception {
        Activity activity = launch();
        assertEquals(type, WelleLorApplication.appType);
        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
        assertEquals("http://127.0.0.1:" + server.getPort(), WelleLorApplication.baseUrl);
    }

    @Test
    public void doctorAppShowsSignIn() throws Exception {
        assertSignInShown(WelleLorApplication.AppType.DERMENGINE);
    }

    @Test
    @Category(Flavors.Patient.class)
    public void patientAppShowsSignIn() throws Exception {
        assertSignInShown(WelleLorApplication.AppType.WELLELOR);
    }

    @Test
    @Category(Flavors.SkinApp.class)
    public void skinAppShowsSignIn() throws Exception {
        assertSignInShown(WelleLorApplication.AppType.SKIN_APP);
    }

    @Test
    @Category(Flavors.DermTech.class)
    public void dermTechAppWelcomesOnFirstLaunch() throws Exception {
        Activity activity = launch();
        assertEquals(WelleLorApplication.AppType.DERM_TECH, WelleLorApplication.appType);
        View getStarted = activity.findViewById(R.id.button_get_started);
        assertTrue(getStarted.isShown());
        // Get started reveals the sign-in button within the same activity; no new activity is
        // fetched.
        getStarted.performClick();
        settle();
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
    }
}
