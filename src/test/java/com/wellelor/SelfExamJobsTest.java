package com.wellelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ABCD self exam on a spot photo. No screen of the app opens ABCDActivity (no Intent in the program); it
 * is started here from the photo viewer, whose session photo and visit it examines, as its own code expects.
 */
@RunWith(RobolectricTestRunner.class)
@Category(Flavors.Patient.class)
public class SelfExamJobsTest extends AppTest {

    @Test
    public void patientAnswersAbcdOnTheAnalysedPhotoAndTheResultIsStoredAndSent() throws Exception {
        ImageJobsTest.spotWithPhotos(this, ImageJobsTest.LENA, ImageJobsTest.MICRO, lesion());
        Activity exam = startExam();

        // step A: the analysed photo, with the symmetry axes drawn (red: the two halves differ)
        assertEquals(exam.getString(R.string.stepA), text(exam, R.id.summary));
        assertEquals(exam.getString(R.string.questionA), text(exam, R.id.questionView));
        ImageView photo = exam.findViewById(R.id.imageView);
        Bitmap analysed = shown(photo);
        assertTrue("red " + count(analysed, Color.RED) + " green " + count(analysed, Color.GREEN) + " size " + analysed.getWidth(),
                count(analysed, Color.RED) > 0);
        photo.performClick();
        assertNotSame(analysed, shown(photo));
        assertEquals(0, count(shown(photo), Color.RED));
        photo.performClick();
        assertSame(analysed, shown(photo));

        // examples of normal and abnormal spots come and go with the switch
        exam.findViewById(R.id.showExamplesText).performClick();
        assertEquals(1, ((LinearLayout) exam.findViewById(R.id.examplesNormal)).getChildCount());
        assertEquals(1, ((LinearLayout) exam.findViewById(R.id.examplesAbnormal)).getChildCount());
        assertTrue(exam.findViewById(R.id.labelAbnormal).isShown());
        exam.findViewById(R.id.showExamplesText).performClick();
        assertEquals(0, ((LinearLayout) exam.findViewById(R.id.examplesNormal)).getChildCount());

        answer(exam, R.id.yesButton);
        assertEquals(exam.getString(R.string.questionB), text(exam, R.id.questionView));
        answer(exam, R.id.noButton);
        answer(exam, R.id.notSureButton);
        assertEquals(exam.getString(R.string.stepD), text(exam, R.id.summary));
        answer(exam, R.id.yesButton);

        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        String flag = exam.getString(R.string.flag);
        assertEquals(flag + flag + flag + flag, text(result, R.id.result));
        Map<String, Object> sent = server.records("self_exam").get(0);
        assertEquals(List.of(2L, 0L, 1L, 2L), List.of(sent.get("step1"), sent.get("step2"), sent.get("step3"), sent.get("step4")));
        Checkup visit = SessionState.getCheckup(exam);
        assertEquals((long) visit.getSsid(), sent.get("checkup_id"));
        SelfExamRecord stored = SelfExamDatabase.getInstance(exam).getSelfExamList(visit).get(0);
        assertEquals((long) stored.getId(), sent.get("ssid"));
        assertEquals(List.of(2, 0, 1, 2), List.of(stored.getStep1(), stored.getStep2(), stored.getStep3(), stored.getStep4()));
        ((AlertDialog) result).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void selfExamAnsweredOfflineIsKeptAndQueued() throws Exception {
        ImageJobsTest.spotWithPhotos(this, ImageJobsTest.LENA, ImageJobsTest.MICRO, lesion());
        Activity exam = startExam();
        ConnectivityManager connectivity = (ConnectivityManager) exam.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        for (int answer : new int[]{R.id.noButton, R.id.noButton, R.id.noButton, R.id.noButton}) {
            answer(exam, answer);
        }

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.records("self_exam").isEmpty());
        List<UploadRequest> queued = SyncDatabaseHandler.getInstance(exam).getItemsForUser(ImageJobsTest.LENA);
        assertEquals(1, queued.size());
        SelfExamRecord stored = SelfExamDatabase.getInstance(exam).getSelfExamList(SessionState.getCheckup(exam)).get(0);
        assertEquals(List.of(0, 0, 0, 0), List.of(stored.getStep1(), stored.getStep2(), stored.getStep3(), stored.getStep4()));
    }

    /** Lena signs in, opens her spot's photo and, from the viewer's photo and visit, the self exam. */
    private Activity startExam() throws Exception {
        Activity viewer = ImageJobsTest.openFirstPhoto(signIn("lena.ortiz@patient.wellelor.example.com", "Lena-Skin-2024"));
        return ImageJobsTest.start(new Intent(viewer, ABCDActivity.class));
    }

    private static void answer(Activity exam, int button) throws Exception {
        exam.findViewById(button).performClick();
        settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Skin with a dark spot that has a lobe on its right: not symmetric. The spot lies in the photo's top-left
     * quarter, which is what Robolectric's legacy decoder keeps of a photo decoded with inSampleSize 2 (it crops
     * where a device scales), so the exam sees the whole spot here as it would on a device.
     */
    static Bitmap lesion() {
        int w = 320, h = 240;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            boolean spot = sq(x - 70) + sq(y - 60) < 20 * 20 || sq(x - 98) + sq(y - 60) < 12 * 12;
            px[i] = spot ? Color.rgb(90, 50, 40) : Color.rgb(225, 190, 170);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int sq(int v) {
        return v * v;
    }

    private static int count(Bitmap bitmap, int color) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : px) n += p == color ? 1 : 0;
        return n;
    }
}
