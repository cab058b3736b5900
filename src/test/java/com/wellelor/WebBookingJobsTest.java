/*
 * Signs in to the skin app, opens the booking web page and posts, as the page's script would, two
 * booking messages through its appInterface bridge. A message without
 * allow_image_upload_with_appointments opens no dialog, while one with it set does. Accepting that
 * dialog starts condition selection for the booked slot and takes the booking page away.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Skin app: an appointment is booked in the server's web page; its booking info offers photos for the slot. */
@RunWith(RobolectricTestRunner.class)
@Category(Flavors.SkinApp.class)
public class WebBookingJobsTest extends AppTest {

    @Test
    public void bookingInTheWebPageOffersPhotosForTheBookedSlot() throws Exception {
        Activity home = signIn("ana.silva@patient.wellelor.example.com", "Ana-Skin-2024");
        home.findViewById(R.id.bookAnAppointmentTextView).performClick();
        settle();
        // The booking page fragment is found by the tag string R.string.appointment.
        AppointmentBookedFragment page = (AppointmentBookedFragment) ((FragmentActivity) home)
                .getSupportFragmentManager().findFragmentByTag(home.getString(R.string.appointment));
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The page is loaded through the service's sign-on URL under baseUrl.
        assertTrue(url, url.startsWith(WelleLorApplication.baseUrl + "/sso/authorize/"));

        // what the page's script posts once the slot is booked: first without, then with the photo offer
        Object bridge = shadowOf(page.webView).getJavascriptInterface("appInterface");
        // The latest dialog is noted before posting, so assertSame can prove the first message
        // opened no new one.
        Dialog pageDialog = ShadowDialog.getLatestDialog();
        post(bridge, new JSONObject().put("type", "book_appointment_info")
                .put("data", new JSONObject().put("time_slot_id", 41).put("starts_at", "2027-01-12T10:30:00Z")));
        assertSame(pageDialog, ShadowDialog.getLatestDialog());
        post(bridge, new JSONObject().put("type", "book_appointment_info").put("data", new JSONObject().put("time_slot_id", 42)
                .put("starts_at", "2027-01-12T10:30:00Z").put("allow_image_upload_with_appointments", true)));
        Dialog booked = ShadowDialog.getLatestDialog();
        assertTrue(booked.isShowing());
        booked.findViewById(R.id.button_yes).performClick();
        settle();

        Intent conditions = shadowOf(home).getNextStartedActivity();
        assertEquals(ConditionSelectionActivity.class.getName(), conditions.getComponent().getClassName());
        // The slot id comes from the second message, 42, not from the first.
        assertEquals(42, conditions.getIntExtra(home.getString(R.string.time_slot_id), -1));
        // Either check passes, since the fragment may still be removing or already detached when
        // this runs.
        assertTrue(page.isRemoving() || !page.isAdded());
    }

    private static void post(Object bridge, JSONObject message) throws Exception {
        // The bridge is typed Object, so postMessage is found by reflection; the settle after it
        // lets the work the message queues on the main looper run.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        settle();
    }
}
