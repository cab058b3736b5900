// Lesion image routines for com.wellelor.MolePacs. Each works in place on the 8-bit BGR cv::Mat
// whose address Java passes (Mat.getNativeObjAddr()). Annotations use fixed colours: green for a
// finding within normal limits, red for a suspicious one, blue for the lesion outline and black
// for the score text.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <cstdio>
#include <vector>

using namespace cv;

namespace {
const Scalar kGreen(0, 255, 0), kRed(0, 0, 255), kBlue(255, 0, 0), kBlack(0, 0, 0);

// Rethrown in Java as org.opencv.core.CvException, which MolePacs already handles.
#define JNI_BODY(fallback, ...) \
    try { __VA_ARGS__ } catch (const std::exception& e) { \
        env->ThrowNew(env->FindClass("org/opencv/core/CvException"), e.what()); return fallback; }

Mat& mat(jlong addr) {
    Mat& m = *reinterpret_cast<Mat*>(addr);
    CV_Assert(m.type() == CV_8UC3);
    return m;
}

int lineWidth(const Mat& m) { return std::max(1, std::min(m.rows, m.cols) / 200); }

// The lesion is the dark part: Otsu on a blurred grey image, then the largest dark blob,
// preferring blobs that do not touch the border (dark corners of a dermatoscope). Filled mask.
Mat lesionMask(const Mat& img, std::vector<Point>& contour) {
    Mat g;
    cvtColor(img, g, COLOR_BGR2GRAY);
    double s = std::max(1.0, std::min(g.rows, g.cols) / 150.0);
    GaussianBlur(g, g, Size(), s);
    threshold(g, g, 0, 255, THRESH_BINARY_INV | THRESH_OTSU);
    int k = 2 * int(s) + 1;
    morphologyEx(g, g, MORPH_OPEN, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    std::vector<std::vector<Point>> cs;
    findContours(g, cs, RETR_EXTERNAL, CHAIN_APPROX_NONE);
    double best = 0;
    contour.clear();
    for (auto& c : cs) {
        Rect r = boundingRect(c);
        bool border = r.x == 0 || r.y == 0 || r.br().x == g.cols || r.br().y == g.rows;
        double score = contourArea(c) * (border ? 0.01 : 1);
        if (score > best) { best = score; contour = c; }
    }
    Mat mask = Mat::zeros(img.size(), CV_8U);
    if (!contour.empty()) drawContours(mask, std::vector<std::vector<Point>>{contour}, 0, 255, FILLED);
    return mask;
}

// Centroid and the two principal axes (unit vectors) of the mask.
void axes(const Mat& mask, Point2d& c, Point2d ax[2]) {
    Moments mo = moments(mask, true);
    c = Point2d(mo.m10 / mo.m00, mo.m01 / mo.m00);
    double th = 0.5 * std::atan2(2 * mo.mu11, mo.mu20 - mo.mu02);
    ax[0] = Point2d(std::cos(th), std::sin(th));
    ax[1] = Point2d(-std::sin(th), std::cos(th));
}

void drawAxis(Mat& m, Point2d c, Point2d u, double len, bool bad) {
    line(m, c - u * len, c + u * len, bad ? kRed : kGreen, lineWidth(m));
}

void label(Mat& m, const char* text) {
    int t = lineWidth(m);
    putText(m, text, Point(4 * t, 16 * t), FONT_HERSHEY_SIMPLEX, 0.5 * t, kBlack, t, LINE_AA);
}

double extent(const std::vector<Point>& contour) {
    Rect r = boundingRect(contour);
    return 0.6 * std::max(r.width, r.height);
}
}  // namespace

extern "C" {

// A: mirrors the lesion mask across each principal axis; the score per axis is the area that does
// not overlap its mirror image over twice the lesion area (0 symmetric, 1 no overlap). Axes with a
// score above 0.1 are drawn red, the others green.
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateLesionReflectionAsymmetry(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(, {
        Mat& m = mat(addr);
        std::vector<Point> contour;
        Mat mask = lesionMask(m, contour);
        if (contour.empty()) return;
        Point2d c, ax[2];
        axes(mask, c, ax);
        double score[2];
        for (int i = 0; i < 2; ++i) {
            Point2d u = ax[i];  // reflection p' = c + (2uu^T - I)(p - c)
            Matx22d r(2 * u.x * u.x - 1, 2 * u.x * u.y, 2 * u.x * u.y, 2 * u.y * u.y - 1);
            Point2d t = c - r * c;
            Mat mirrored, diff;
            Matx23d affine(r(0, 0), r(0, 1), t.x, r(1, 0), r(1, 1), t.y);
            warpAffine(mask, mirrored, affine, mask.size(), INTER_NEAREST);
            bitwise_xor(mask, mirrored, diff);
            score[i] = countNonZero(diff) / (2.0 * countNonZero(mask));
        }
        drawContours(m, std::vector<std::vector<Point>>{contour}, 0, kBlue, lineWidth(m));
        for (int i = 0; i < 2; ++i) drawAxis(m, c, ax[i], extent(contour), score[i] > 0.1);
        char text[64];
        std::snprintf(text, sizeof text, "A: %.2f / %.2f", score[0], score[1]);
        label(m, text);
    })
}

// B: compactness of the outline, perimeter^2 / (4 pi area): 1 for a circle, larger for ragged or
// notched borders. Above 1.3 the outline is drawn red, otherwise green; the convex hull in blue.
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateStructuralShapeIrregularity(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(, {
        Mat& m = mat(addr);
        std::vector<Point> contour, smooth, hull;
        lesionMask(m, contour);
        if (contour.empty()) return;
        approxPolyDP(contour, smooth, 1.0, true);  // drops the pixel staircase
        double p = arcLength(smooth, true), irregularity = p * p / (4 * M_PI * contourArea(smooth));
        convexHull(contour, hull);
        drawContours(m, std::vector<std::vector<Point>>{hull}, 0, kBlue, lineWidth(m));
        drawContours(m, std::vector<std::vector<Point>>{contour}, 0, irregularity > 1.3 ? kRed : kGreen, lineWidth(m));
        char text[64];
        std::snprintf(text, sizeof text, "B: %.2f", irregularity);
        label(m, text);
    })
}

// C: splits the lesion along each principal axis and compares the mean CIELAB colour of the two
// halves (Delta E). Axes with Delta E above 8 are drawn red, the others green.
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateColorAsymmetry(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(, {
        Mat& m = mat(addr);
        std::vector<Point> contour;
        Mat mask = lesionMask(m, contour), lab;
        if (contour.empty()) return;
        Point2d c, ax[2];
        axes(mask, c, ax);
        m.convertTo(lab, CV_32F, 1 / 255.0);
        cvtColor(lab, lab, COLOR_BGR2Lab);
        double dE[2];
        for (int i = 0; i < 2; ++i) {
            Vec3d sum[2];
            double n[2] = {0, 0};
            for (int y = 0; y < m.rows; ++y)
                for (int x = 0; x < m.cols; ++x) {
                    if (!mask.at<uchar>(y, x)) continue;
                    int side = (x - c.x) * -ax[i].y + (y - c.y) * ax[i].x > 0;
                    sum[side] += Vec3d(lab.at<Vec3f>(y, x));
                    n[side]++;
                }
            dE[i] = (n[0] && n[1]) ? norm(sum[0] / n[0] - sum[1] / n[1]) : 0;
        }
        drawContours(m, std::vector<std::vector<Point>>{contour}, 0, kBlue, lineWidth(m));
        for (int i = 0; i < 2; ++i) drawAxis(m, c, ax[i], extent(contour), dE[i] > 8);
        char text[64];
        std::snprintf(text, sizeof text, "C: %.1f / %.1f", dE[0], dE[1]);
        label(m, text);
    })
}

// D: returns the lesion area in pixels (0 if none found) and draws its enclosing circle.
JNIEXPORT jdouble JNICALL Java_com_wellelor_MolePacs_getLesionSize(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(0, {
        Mat& m = mat(addr);
        std::vector<Point> contour;
        double area = countNonZero(lesionMask(m, contour));
        if (contour.empty()) return 0;
        Point2f c;
        float r;
        minEnclosingCircle(contour, c, r);
        circle(m, c, int(r), kBlue, lineWidth(m));
        char text[64];
        std::snprintf(text, sizeof text, "D: %.0f px, %.0f px wide", area, 2.0 * r);
        label(m, text);
        return area;
    })
}

// Crops to a square twice the lesion's larger side, centred on the lesion and kept inside the
// image. Returns 1 when cropped, 0 when no lesion was found and the image is left unchanged.
JNIEXPORT jint JNICALL Java_com_wellelor_MolePacs_LoadAndCrop(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(0, {
        Mat& m = mat(addr);
        std::vector<Point> contour;
        lesionMask(m, contour);
        if (contour.empty()) return 0;
        Rect r = boundingRect(contour);
        int side = std::min({2 * std::max(r.width, r.height), m.cols, m.rows});
        int x = std::clamp(r.x + r.width / 2 - side / 2, 0, m.cols - side);
        int y = std::clamp(r.y + r.height / 2 - side / 2, 0, m.rows - side);
        m = m(Rect(x, y, side, side)).clone();
        return 1;
    })
}

// Contrast enhancement: CLAHE on the lightness channel, colours kept.
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_AutoEnhanceImage(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(, {
        Mat& m = mat(addr);
        Mat lab;
        cvtColor(m, lab, COLOR_BGR2Lab);
        std::vector<Mat> ch;
        split(lab, ch);
        createCLAHE(2.0, Size(8, 8))->apply(ch[0], ch[0]);
        merge(ch, lab);
        cvtColor(lab, m, COLOR_Lab2BGR);
    })
}

// Keeps the lesion's pixels and paints everything else white.
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_AutoSegmentation(JNIEnv* env, jobject, jlong addr) {
    JNI_BODY(, {
        Mat& m = mat(addr);
        std::vector<Point> contour;
        Mat mask = lesionMask(m, contour);
        if (!contour.empty()) m.setTo(Scalar::all(255), mask == 0);
    })
}

}  // extern "C"
