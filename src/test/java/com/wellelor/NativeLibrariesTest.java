package com.wellelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The JNI libraries built from src/main/cpp, driven through the app's classes on inputs made here. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {
    private static final int SKIN = Color.rgb(225, 190, 170), LESION = Color.rgb(90, 50, 40);
    private static final int W = 160, H = 120;

    @Before
    public void loadOpenCv() {
        assertTrue(OpenCVLoader.initDebug());  // as the app does before it makes any Mat
    }

    @Test
    public void rayAtTheChestHitsTheBodyAndOneBesideItMisses() {
        BodyMap body = new BodyMap(0);
        float[] hit = body.getIntersectionPoint(0f, 0.65f, 2f, 0f, 0.65f, 1f);
        assertEquals(0.65f, hit[1], 1e-4f);
        assertTrue(hit[2] > 0.03f && hit[2] < 0.15f);  // on the front of the chest
        assertTrue(hit[5] > 0.9f);                     // the normal faces the ray
        assertArrayEquals(new float[6], body.getIntersectionPoint(0.4f, 0.65f, 2f, 0.4f, 0.65f, 1f), 0f);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertTrue(body.isVisible(identity));          // the body fits in the unit cube
        assertEquals(3 * body.getBodymapVertexCount(0), body.getBodymapNormals().length);
    }

    @Test
    public void drawnLesionIsSegmentedMeasuredAndJudgedForSymmetry() {
        MolePacs pacs = new MolePacs();
        Bitmap segmented = pacs.segmentLesion(lesion(0));
        assertEquals(Color.WHITE, segmented.getPixel(5, 5));  // skin painted white
        assertEquals(LESION, segmented.getPixel(100, 100));   // lesion kept
        Bitmap disk = pacs.evaluateLesion(segmented, 'A');
        assertEquals(0, count(disk, Color.RED));               // both axes drawn green
        assertTrue(count(disk, Color.GREEN) > 0);
        assertTrue(count(pacs.evaluateLesion(lesion(25), 'A'), Color.RED) > 0);

        Mat mat = new Mat(200, 200, CvType.CV_8UC3, new Scalar(170, 190, 225));
        Imgproc.circle(mat, new Point(100, 100), 40, new Scalar(40, 50, 90), -1);
        assertEquals(Math.PI * 1600, pacs.getLesionSize(mat.getNativeObjAddr()), 0.03 * Math.PI * 1600);
    }

    @Test
    public void turnedAndShiftedCopyIsRegisteredOntoTheReference() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The registration task shows and hides this spinner while it runs.
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(activity);
        refresh.setId(R.id.swipeRefreshLayout);
        activity.setContentView(refresh);
        ImageRegistration registration = new ImageRegistration(activity, new ArrayList<>());
        registration.addReferenceImage(texture(0, 0, 0));
        registration.addImage(texture(0.2, 9, -6));

        // The copy is the reference turned by 0.2 rad about its centre c, then moved by d, so
        // p_ref = R(-0.2) p + c - R(-0.2) (c + d).
        double[] t = registration.getTransform(1);
        double cos = Math.cos(-0.2), sin = Math.sin(-0.2), x = W / 2.0 + 9, y = H / 2.0 - 6;
        assertEquals(W / 2.0 - (cos * x - sin * y), t[0] * W, 1.0);
        assertEquals(H / 2.0 - (sin * x + cos * y), t[1] * H, 1.0);
        assertEquals(-0.2, t[2], 0.005);
        assertEquals(-Math.toDegrees(0.2), registration.getRotationDegrees().get(1), 0.3);
    }

    /** 200x200 skin with a dark disk of radius 40 and, if lobe > 0, a smaller disk joined to it. */
    private static Bitmap lesion(int lobe) {
        int[] px = new int[200 * 200];
        for (int i = 0; i < px.length; i++) {
            int x = i % 200, y = i / 200;
            px[i] = sq(x - 90) + sq(y - 100) < 1600 || sq(x - 145) + sq(y - 100) < lobe * lobe ? LESION : SKIN;
        }
        return Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /** Grey blobs, turned by angle (radians, about the centre) and then moved by (dx, dy). */
    private static Bitmap texture(double angle, double dx, double dy) {
        Random random = new Random(3);
        double[][] blobs = new double[40][];
        for (int k = 0; k < blobs.length; k++)
            blobs[k] = new double[] {(random.nextDouble() * 1.4 - 0.2) * W, (random.nextDouble() * 1.4 - 0.2) * H, 0.3 + random.nextDouble()};
        double c = Math.cos(angle), s = Math.sin(angle), g;
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {
            double u = i % W - W / 2.0 - dx, v = i / W - H / 2.0 - dy, qx = c * u + s * v + W / 2.0, qy = -s * u + c * v + H / 2.0;
            g = 30;
            for (double[] b : blobs) g += 120 * b[2] * Math.exp(-(sq(qx - b[0]) + sq(qy - b[1])) / 120);
            px[i] = Color.rgb((int) Math.min(g, 255), (int) Math.min(g, 255), (int) Math.min(g, 255));
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    private static double sq(double v) { return v * v; }

    private static int count(Bitmap bitmap, int color) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : px) n += p == color ? 1 : 0;
        return n;
    }
}
