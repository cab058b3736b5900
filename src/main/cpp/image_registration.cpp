// Rigid image registration for com.wellelor.ImageRegistration. SetReferenceImage stores the
// reference; RegisterImage returns {dx, dy, angle}: the rotation (radians, about the top-left
// corner, positive turns x towards y, i.e. clockwise on screen) and translation (as fractions of
// the image width and height) that map the image's pixels onto the reference:
// p_ref = R(angle) p + (dx * width, dy * height).
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/video/tracking.hpp>
#include <algorithm>
#include <cmath>
#include <mutex>

using namespace cv;

namespace {
std::mutex lock;
Mat reference;  // grey, float, at most 256 pixels on its longer side

Mat prepare(const Mat& img, Size size) {
    Mat g = img;
    if (img.channels() == 3) cvtColor(img, g, COLOR_RGB2GRAY);
    else if (img.channels() == 4) cvtColor(img, g, COLOR_RGBA2GRAY);
    if (size.empty()) {
        double s = std::min(1.0, 256.0 / std::max(img.cols, img.rows));
        size = Size(std::max(1, int(img.cols * s)), std::max(1, int(img.rows * s)));
    }
    resize(g, g, size, 0, 0, INTER_AREA);
    g.convertTo(g, CV_32F, 1 / 255.0);
    return g;
}

// 2x3 matrix mapping the image onto the reference. A coarse search over rotations in 5 degree
// steps, each with its shift from phase correlation; the three best are refined by ECC
// (Euclidean motion) and the one that correlates best wins.
Mat align(const Mat& img) {
    Point2f centre(img.cols / 2.f, img.rows / 2.f);
    Mat window;
    createHanningWindow(window, img.size(), CV_32F);
    std::vector<std::pair<double, Mat>> candidates;
    for (int deg = 0; deg < 360; deg += 5) {
        Mat g = getRotationMatrix2D(centre, deg, 1.0), rotated;
        warpAffine(img, rotated, g, img.size(), INTER_LINEAR, BORDER_REFLECT);
        double response;
        // phaseCorrelate applies the window in place when no padding is needed, hence the clone
        Point2d shift = phaseCorrelate(reference.clone(), rotated, window, &response);
        g.at<double>(0, 2) -= shift.x;
        g.at<double>(1, 2) -= shift.y;
        candidates.emplace_back(response, g);
    }
    std::sort(candidates.begin(), candidates.end(), [](auto& a, auto& b) { return a.first > b.first; });
    Mat best = candidates[0].second;
    double bestCorrelation = -1;
    for (int i = 0; i < 3; ++i) {
        // ECC loses the sign of cos(angle) (it updates the angle through asin), so it refines
        // the image already turned by the candidate, leaving it only a small correction.
        Mat g = candidates[i].second, turned, valid, warp = Mat::eye(2, 3, CV_32F);
        warpAffine(img, turned, g, img.size());
        warpAffine(Mat(img.size(), CV_8U, Scalar(255)), valid, g, img.size(), INTER_NEAREST);
        try {
            double c = findTransformECC(reference, turned, warp, MOTION_EUCLIDEAN,
                                        TermCriteria(TermCriteria::COUNT | TermCriteria::EPS, 100, 1e-6), valid, 5);
            if (c <= bestCorrelation) continue;
            bestCorrelation = c;
            Mat a = Mat::eye(3, 3, CV_64F), b = Mat::eye(3, 3, CV_64F), back;
            invertAffineTransform(warp, back);  // warp maps reference points into `turned`
            back.convertTo(a.rowRange(0, 2), CV_64F);
            g.copyTo(b.rowRange(0, 2));
            best = Mat(a * b).rowRange(0, 2).clone();
        } catch (const cv::Exception&) {}  // did not converge from this start
    }
    best.convertTo(best, CV_64F);
    return best;
}

void throwCv(JNIEnv* env, const std::exception& e) {
    env->ThrowNew(env->FindClass("org/opencv/core/CvException"), e.what());
}
}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_wellelor_ImageRegistration_SetReferenceImage(JNIEnv* env, jobject, jlong addr) {
    try {
        std::lock_guard<std::mutex> guard(lock);
        reference = prepare(*reinterpret_cast<Mat*>(addr), Size());
    } catch (const std::exception& e) { throwCv(env, e); }
}

// Returns {0, 0, 0} when no reference has been set.
JNIEXPORT jdoubleArray JNICALL Java_com_wellelor_ImageRegistration_RegisterImage(JNIEnv* env, jobject, jlong addr) {
    jdouble t[3] = {0, 0, 0};
    try {
        std::lock_guard<std::mutex> guard(lock);
        if (!reference.empty()) {
            Mat m = align(prepare(*reinterpret_cast<Mat*>(addr), reference.size()));
            t[0] = m.at<double>(0, 2) / reference.cols;
            t[1] = m.at<double>(1, 2) / reference.rows;
            t[2] = std::atan2(m.at<double>(1, 0), m.at<double>(0, 0));
        }
    } catch (const std::exception& e) { throwCv(env, e); return nullptr; }
    jdoubleArray out = env->NewDoubleArray(3);
    if (out) env->SetDoubleArrayRegion(out, 0, 3, t);
    return out;
}

}  // extern "C"
