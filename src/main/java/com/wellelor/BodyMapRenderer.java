/*
 * Draws a small coloured marker at each mole's 3D position on the body map with OpenGL ES 2.0. The
 * constructor compiles a flat-colour vertex and fragment shader into one program and loads vertex
 * buffers and vertex counts for three marker shapes from the BodyMap. Each draw call then handles
 * the moles one at a time: it picks a shape from the mole type, scales it by distance to the
 * camera, pulses the selected mole in red, turns type 1 and 2 shapes to the surface normal, and
 * issues one triangle draw. Both the constructor and draw make GLES20 calls, so they need a
 * current GL context on the calling thread.
 */
package com.wellelor;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.FloatBuffer;
import java.util.List;

public class BodyMapRenderer {
    /**
     * The vertex shader multiplies each position by uMVPMatrix, which draw fills with the full
     * per-mole matrix, so buffer vertices stay in the marker's own model space.
     */
    private final String vertexShaderSource =
            "uniform mat4 uMVPMatrix;   \n"
            + "attribute vec4 vPosition;"
            + "void main() {"
            + "\tgl_Position = uMVPMatrix * vPosition; \n"
            + "}";

    /**
     * Every fragment takes the single uColor value, so each marker is one flat colour and its
     * alpha only matters when blending is enabled.
     */
    private final String fragmentShaderSource =
            "precision mediump float;"
            + "uniform vec4 uColor;"
            + "void main() {"
            + "\tgl_FragColor = uColor;"
            + "}";

    private FloatBuffer activeBuffer;
    private int program;
    /**
     * These counts are static, so building a second renderer replaces the counts that every
     * instance draws with.
     */
    private static int moleVertexCount;
    private static int hairVertexCount;
    private static int generalVertexCount;

    private static int drawVertexCount;
    private FloatBuffer moleBuffer, hairBuffer, generalBuffer;

    /**
     * The program is linked once here and reused by every draw call; buffers are read as three
     * floats per vertex.
     */
    public BodyMapRenderer(BodyMap bodyMap) {
        program = GLES20.glCreateProgram();
        compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        GLES20.glLinkProgram(program);
        moleVertexCount = bodyMap.getBodymapVertexCount(4);
        moleBuffer = BodyMapGeometry.toFloatBuffer(bodyMap.getBodymapCoords(), 4);
        hairVertexCount = bodyMap.getBodymapVertexCount(5);
        hairBuffer = BodyMapGeometry.toFloatBuffer(bodyMap.getBodymapCoords(), 4);
        generalVertexCount = bodyMap.getBodymapVertexCount(6);
        generalBuffer = BodyMapGeometry.toFloatBuffer(bodyMap.getBodymapCoords(), 4);
    }

    /**
     * Must run after the program is created and before it is linked; deleting the shader right
     * after attaching it is allowed because GL only flags an attached shader and frees it once it
     * is detached.
     */
    private void compileShader(int shader, String src) {
        int shaderId = GLES20.glCreateShader(shader);
        GLES20.glShaderSource(shaderId, src);
        GLES20.glCompileShader(shaderId);
        GLES20.glAttachShader(program, shaderId);
        GLES20.glDeleteShader(shaderId);
    }

    public void draw(float[] mvpMatrix, float[] cameraPosition, List<Mole> moles, int selectedMoleIndex, boolean isPhotoFrontMode) {
        GLES20.glUseProgram(program);
        float[] red = {1.0f, 0.0f, 0.0f, 0.1f};

        int colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        int mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Each mole gets its own draw call with its own colour and matrix uniforms.
        for (int i = 0; i < moles.size(); i++) {
            Mole mole = moles.get(i);
            GLES20.glEnableVertexAttribArray(positionHandle);
            // Types 0, 1 and 2 choose the shape; any other value leaves the buffer and count from
            // the previous mole in place.
            switch (mole.getMoleType()) {
                case 0:
                    activeBuffer = moleBuffer;
                    drawVertexCount = moleVertexCount;
                    break;
                case 1:
                    activeBuffer = hairBuffer;
                    drawVertexCount = hairVertexCount;
                    break;
                case 2:
                    activeBuffer = generalBuffer;
                    drawVertexCount = generalVertexCount;
                    break;
            }
            // Three floats per vertex with a 12-byte stride, matching the tightly packed x, y, z
            // buffers.
            GLES20.glVertexAttribPointer(positionHandle,3,GLES20.GL_FLOAT,false,3*4, activeBuffer);

            float[] moleCoords = new float[]{mole.getX3d(), mole.getY3d(), mole.getZ3d()};

            // Normalize scale to match size of BodyMap
            float[] moleToCamera = BodyMapGeometry.subtract(cameraPosition, moleCoords);
            // Markers grow with distance so they keep a similar size on screen; at a distance of
            // 8.5 the multiplier is 0.8 + 0.07 = 0.87, giving axisLength 0.03 × 0.87 = 0.0261.
            float scaleMultiplier = (BodyMapGeometry.length(moleToCamera) * 0.8f) / 8.5f + 0.07f;
            float axisLength = 0.03f * scaleMultiplier;

            if (i == selectedMoleIndex) {
                GLES20.glUniform4f(colorHandle, red[0], red[1], red[2], red[3]);
                // The time in the current second maps 0 to 999 ms onto 0 to 333 degrees, and sin/6
                // scales the marker between about 0.83 and 1.17 of its size; at 270 ms the angle
                // is 90 degrees, so the factor is 1 + 1/6 ≈ 1.17.
                long time = SystemClock.uptimeMillis() % 1000L;
                float animateDegrees = time / 3.0f;
                double pulse = Math.sin(Math.toRadians(animateDegrees)) / 6;
                axisLength = (float) (pulse + 1.0) * 0.03f * scaleMultiplier;
            } else {
                float[] moleColor = mole.getColorRgb();
                GLES20.glUniform4f(colorHandle, moleColor[0], moleColor[1], moleColor[2], moleColor[3]);
            }

            float[] modelMatrix = new float[16];
            // The matrix starts from the MVP matrix rather than identity, so it ends up as MVP ×
            // translate × scale (× rotation), and each vertex is rotated, then scaled, then moved
            // to the mole.
            Matrix.translateM(modelMatrix, 0, mvpMatrix, 0, moleCoords[0], moleCoords[1], moleCoords[2]);
            Matrix.scaleM(modelMatrix, 0, axisLength, axisLength, axisLength);

            // Rotates the shape so its local y axis points along the mole's surface normal, by
            // angle acos(n·y) about y × n; for a normal (1, 0, 0) that is 90 degrees about (0, 0,
            // -1).
            if (mole.getMoleType() == 1 || mole.getMoleType() == 2) {
                float[] moleNormal = new float[] {mole.getXn(), mole.getYn(), mole.getZn()};
                float[] yAxis = new float[] {0.0f, 1.0f, 0.0f};
                float[] cross = new float[3];

                // Cross product doesn't work if values are +/- 1.0f
                if (moleNormal[1] == 1.0f || moleNormal[1] == -1.0f) {
                    cross[0] = 1.0f;
                    cross[1] = 0.0f;
                    cross[2] = 0.0f;
                } else {
                    cross = BodyMapGeometry.cross(yAxis, moleNormal);
                }
                float angle = (float)Math.acos(BodyMapGeometry.dot(moleNormal, yAxis));
                float[] rotationMatrix = new float[16];
                Matrix.setRotateM(rotationMatrix, 0, (float)Math.toDegrees(angle), cross[0], cross[1], cross[2]);
                // As the right-hand operand, the 90-degree turn about x is applied to type 2
                // vertices before the turn to the normal.
                if (mole.getMoleType() == 2) {
                    float[] fixMatrix = new float[16];
                    Matrix.setRotateM(fixMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
                    Matrix.multiplyMM(rotationMatrix, 0, rotationMatrix, 0, fixMatrix, 0);
                }
                Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, rotationMatrix, 0);
            }

            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelMatrix, 0);

            // Photo mode writes colour without blending and with the depth compare set to LESS;
            // otherwise markers are alpha-blended with the depth test off, so they show even where
            // body geometry lies in front.
            if (isPhotoFrontMode) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
                GLES20.glDepthFunc(GLES20.GL_LESS);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,drawVertexCount);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, drawVertexCount);
            }
        }
        // The attribute array is enabled on every pass but disabled only once, after the loop.
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
