// Placeholder 3D body map: a plain human figure built from ellipsoids, plus three marker shapes.
// Units follow the Java side: y is up with the feet at 0 and the top of the head near 1, x is
// left/right (about +-0.2 with the arms), the front faces +z. Triangles are packed xyz, three
// vertices each, with one unit normal per vertex.
#include <jni.h>
#include <array>
#include <cmath>
#include <vector>

namespace {
struct Mesh { std::vector<float> xyz, normals; };
struct Ellipsoid { float cx, cy, cz, rx, ry, rz; };

// Body parts as (centre, radii). Arms and legs come in mirrored pairs (x and -x).
const Ellipsoid kBody[] = {
    {0, 0.925f, 0, 0.062f, 0.075f, 0.07f},      // head
    {0, 0.835f, 0, 0.035f, 0.04f, 0.035f},      // neck
    {0, 0.775f, 0, 0.16f, 0.045f, 0.055f},      // shoulders
    {0, 0.66f, 0, 0.125f, 0.17f, 0.07f},        // chest and belly
    {0, 0.5f, 0, 0.11f, 0.08f, 0.065f},         // pelvis
};
const Ellipsoid kLimbs[] = {
    {0.15f, 0.7f, 0, 0.032f, 0.11f, 0.032f},    // upper arm
    {0.16f, 0.52f, 0, 0.027f, 0.1f, 0.027f},    // forearm
    {0.165f, 0.405f, 0, 0.02f, 0.045f, 0.03f},  // hand
    {0.055f, 0.34f, 0, 0.05f, 0.15f, 0.055f},   // thigh
    {0.055f, 0.12f, 0, 0.037f, 0.13f, 0.04f},   // shin
    {0.055f, 0.02f, 0.03f, 0.03f, 0.02f, 0.06f},// foot
};

void addEllipsoid(Mesh& m, const Ellipsoid& e, int slices = 20, int stacks = 14) {
    auto vertex = [&](int i, int j) {
        float th = float(M_PI) * j / stacks, ph = 2 * float(M_PI) * i / slices;
        float ux = std::sin(th) * std::cos(ph), uy = std::cos(th), uz = std::sin(th) * std::sin(ph);
        m.xyz.insert(m.xyz.end(), {e.cx + e.rx * ux, e.cy + e.ry * uy, e.cz + e.rz * uz});
        float nx = ux / e.rx, ny = uy / e.ry, nz = uz / e.rz, l = std::sqrt(nx * nx + ny * ny + nz * nz);
        m.normals.insert(m.normals.end(), {nx / l, ny / l, nz / l});
    };
    // Counter-clockwise seen from outside, so GL back-face culling keeps the outer side. The
    // triangles that would collapse to a line at the poles are left out.
    for (int j = 0; j < stacks; ++j)
        for (int i = 0; i < slices; ++i) {
            if (j > 0) { vertex(i, j); vertex(i + 1, j); vertex(i + 1, j + 1); }
            if (j < stacks - 1) { vertex(i, j); vertex(i + 1, j + 1); vertex(i, j + 1); }
        }
}

// Built once, on first use (thread-safe static initialisation: GL and UI threads both call in).
const Mesh& body() {
    static const Mesh m = [] {
        Mesh b;
        for (const Ellipsoid& e : kBody) addEllipsoid(b, e);
        for (Ellipsoid e : kLimbs) { addEllipsoid(b, e); e.cx = -e.cx; addEllipsoid(b, e); }
        return b;
    }();
    return m;
}

// Markers are unit sized; the renderer scales them and turns their y axis along the surface
// normal: 4 = mole (ball), 5 = hair (pin along y), 6 = general (flat disc, lies on the skin
// after the renderer's extra 90 degree turn about x).
const Mesh& marker(int id) {
    static const std::array<Mesh, 3> m = [] {
        const Ellipsoid shapes[] = {{0, 0, 0, 1, 1, 1}, {0, 1, 0, 0.25f, 1, 0.25f}, {0, 0, 0, 1.2f, 1.2f, 0.2f}};
        std::array<Mesh, 3> r;
        for (int i = 0; i < 3; ++i) addEllipsoid(r[i], shapes[i], 12, 8);
        return r;
    }();
    return m[id - 4];
}

const Mesh* current = nullptr;

jfloatArray toJava(JNIEnv* env, const std::vector<float>& v) {
    jfloatArray a = env->NewFloatArray(jsize(v.size()));
    if (a) env->SetFloatArrayRegion(a, 0, jsize(v.size()), v.data());
    return a;
}

// Moller-Trumbore: distance t along d from o to the triangle, with barycentrics u, v.
bool hitTriangle(const float* o, const float* d, const float* a, const float* b, const float* c,
                 float& t, float& u, float& v) {
    float e1[3], e2[3], p[3], s[3], q[3];
    for (int k = 0; k < 3; ++k) { e1[k] = b[k] - a[k]; e2[k] = c[k] - a[k]; s[k] = o[k] - a[k]; }
    auto cross = [](const float* x, const float* y, float* r) {
        r[0] = x[1] * y[2] - x[2] * y[1]; r[1] = x[2] * y[0] - x[0] * y[2]; r[2] = x[0] * y[1] - x[1] * y[0];
    };
    auto dot = [](const float* x, const float* y) { return x[0] * y[0] + x[1] * y[1] + x[2] * y[2]; };
    cross(d, e2, p);
    float det = dot(e1, p);
    if (std::fabs(det) <= 1e-6f * std::sqrt(dot(e1, e1) * dot(p, p))) return false;  // parallel
    u = dot(s, p) / det;
    if (u < 0 || u > 1) return false;
    cross(s, e1, q);
    v = dot(d, q) / det;
    if (v < 0 || u + v > 1) return false;
    t = dot(e2, q) / det;
    return t >= 0;
}
}  // namespace

extern "C" {

// Selects the mesh that the next getBodymapCoords/getBodymapNormals return: 4, 5 and 6 are the
// markers, any other id the body. Returns its vertex count.
JNIEXPORT jint JNICALL Java_com_wellelor_BodyMap_getBodymapVertexCount(JNIEnv*, jobject, jint id) {
    current = (id >= 4 && id <= 6) ? &marker(id) : &body();
    return jint(current->xyz.size() / 3);
}

JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getBodymapCoords(JNIEnv* env, jobject) {
    return toJava(env, (current ? *current : body()).xyz);
}

JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getBodymapNormals(JNIEnv* env, jobject) {
    return toJava(env, (current ? *current : body()).normals);
}

// First hit of the ray from point 0 through point 1 with the body (never a marker). Returns six
// floats: hit point, then the unit surface normal there; all zeros when the ray misses.
JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getIntersectionPoint(
        JNIEnv* env, jobject, jfloat x0, jfloat y0, jfloat z0, jfloat x1, jfloat y1, jfloat z1) {
    const Mesh& m = body();
    const float o[3] = {x0, y0, z0}, d[3] = {x1 - x0, y1 - y0, z1 - z0};
    std::vector<float> out(6, 0.f);
    float best = INFINITY;
    for (size_t i = 0; i + 9 <= m.xyz.size(); i += 9) {
        float t, u, v;
        if (!hitTriangle(o, d, &m.xyz[i], &m.xyz[i + 3], &m.xyz[i + 6], t, u, v) || t >= best) continue;
        best = t;
        const float* n = &m.normals[i];
        float len = 0;
        for (int k = 0; k < 3; ++k) {
            out[k] = o[k] + t * d[k];
            out[3 + k] = (1 - u - v) * n[k] + u * n[3 + k] + v * n[6 + k];
            len += out[3 + k] * out[3 + k];
        }
        for (int k = 3; k < 6; ++k) out[k] /= std::sqrt(len);
    }
    return toJava(env, out);
}

}  // extern "C"
