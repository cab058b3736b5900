/*
 * Draws small marker shapes at 3D points on a body model with OpenGL ES 2.0, and every GL call
 * here needs a current GL context. The constructor compiles and links a flat-colour shader
 * program, then reads vertex counts and coordinate buffers from the body map once. Each call to
 * draw goes through the list: it picks a buffer and count from the item's type, sizes the marker
 * by its distance from the camera, and for two types turns it to face along the stored normal. It
 * then uploads one matrix and draws one triangle batch per item, with the item at
 * selectedMolePosition drawn red and pulsing.
 */
package com.wellelor;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.FloatBuffer;
import java.util.List;

public class BodyMapMarker {

    private FloatBuffer vertexBuffer;
    private FloatBuffer vertexBufferMole;
    private FloatBuffer vertexBufferHair;
    private FloatBuffer vertexBufferGeneral;
    /**
     * These counts are static, so all instances share them and the last instance built sets them,
     * while each instance has its own buffers.
     */
    private static int vertexCountMole;
    private static int vertexCountHair;
    private static int vertexCountGeneral;
    /**
     * vertexBuffer and vertexCount hold the choice for the item being drawn; a type outside 0 to 2
     * keeps the previous item's choice.
     */
    private static int vertexCount;
    /**
     * Every vertex is multiplied by the per-marker matrix that draw uploads to uMVPMatrix.
     */
    private final String vertexShaderCode =
                    // This matrix member variable provides a hook to manipulate
                    // the coordinates of the objects that use this vertex shader
                    "uniform mat4 uMVPMatrix;   \n" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "\tgl_Position = uMVPMatrix * vPosition; \n" + "}";
    private final String fragmentShaderCode =
                    "precision mediump float;" +     //we have to set the precision
                    "uniform vec4 uColor;" +
                    "void main() {" +
                    "\tgl_FragColor = uColor;" +  // colour
                    "}";
    private int program;
    // Number of coordinates per vertex in this array
    private static final int COORDS_PER_VERTEX = 3;
    /**
     * Indexes into the 3-element location, normal and axis arrays.
     */
    private static final int x = 0, y = 1, z = 2;
    // Bytes per float
    private static final int BYTES_PER_FLOAT = 4;
    /**
     * Type codes passed to the body map when fetching counts and buffers; the markers themselves
     * carry type values 0 to 2, which draw switches on.
     */
    private static final int MARKER_TYPE_GENERAL = 6;
    private static final int MARKER_TYPE_HAIR = 5;
    private static final int MARKER_TYPE_MOLE = 4;

    public BodyMapMarker(BodyMap bodyMap) {
        // The program has to exist before loadShader runs, because loadShader attaches each
        // compiled shader to it.
        program = GLES20.glCreateProgram();
        loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        GLES20.glLinkProgram(program);

        vertexCountMole = bodyMap.getBodymapVertexCount(MARKER_TYPE_MOLE);
        vertexBufferMole = BodyMapUtils.setBuffer(bodyMap.getBodymapCoords(), MARKER_TYPE_MOLE);
        vertexCountHair = bodyMap.getBodymapVertexCount(MARKER_TYPE_HAIR);
        vertexBufferHair = BodyMapUtils.setBuffer(bodyMap.getBodymapCoords(), MARKER_TYPE_MOLE);
        vertexCountGeneral = bodyMap.getBodymapVertexCount(MARKER_TYPE_GENERAL);
        vertexBufferGeneral = BodyMapUtils.setBuffer(bodyMap.getBodymapCoords(), MARKER_TYPE_MOLE);
    }

    private void loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        // add the shader to program (vertex & fragment)
        GLES20.glAttachShader(program, shader);
        // Deleting after attaching only flags the shader, and GL frees it once it is detached from
        // the program.
        GLES20.glDeleteShader(shader);
    }

    public void draw(float[] mvpMatrix, float[] cameraPosition, List<Wound> moleList, int selectedMolePosition, boolean isBack) {
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);

        // Alpha is 0.1, which only shows as translucency on the front path, where blending uses
        // source alpha.
        float[] colorRed = { 1.0f, 0.0f, 0.0f, 0.1f };
        float[] colorWhite =  { 0.6f, 0.4f, 0.2f, 0.1f };

        // The names looked up here must match the uniform and attribute names in the shader
        // strings above.
        int colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

        for(int i=0; i < moleList.size(); ++i) {
            Mole mole = moleList.get(i);

            float[] moleLocation = { mole.getX3d(), mole.getY3d(), mole.getZ3d() };
            GLES20.glEnableVertexAttribArray(positionHandle);
            // Marker type: 0 mole, 1 hair, 2 general
            switch (mole.getType()) {
                case 0:
                    vertexBuffer = vertexBufferMole;
                    vertexCount = vertexCountMole;
                    break;
                case 1:
                    vertexBuffer = vertexBufferHair;
                    vertexCount = vertexCountHair;
                    break;
                case 2:
                    vertexBuffer = vertexBufferGeneral;
                    vertexCount = vertexCountGeneral;
                    break;
            }

            // Prepare the mole coordinate data
            GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * BYTES_PER_FLOAT, vertexBuffer);

            // Change color and pulse size if selected
            float size, cameraDistance = BodyMapUtils.length(BodyMapUtils.subtract(cameraPosition, moleLocation));
            // Grows linearly with camera distance, for example a distance of 8.5 gives 8.5 * 0.8 /
            // 8.5 + 0.07 = 0.87, so an unselected marker ends up at 0.0261.
            size = (cameraDistance * 0.8f / 8.5f + 0.07f);
            if (i == selectedMolePosition) {
                GLES20.glUniform4f(colorHandle, colorRed[0], colorRed[1], colorRed[2], colorRed[3]);
                // uptimeMillis % 1000 / 3 sweeps 0 to about 333 degrees each second, so sin/6 + 1
                // swings between 5/6 and 7/6, and at 270 ms the angle is 90 degrees, giving a
                // factor of 7/6.
                size = (float) (Math.sin(Math.toRadians(SystemClock.uptimeMillis() % 1000L / 3.0f)) / 6.0 + 1.0) * 0.03f * size;
            } else {
                GLES20.glUniform4f(colorHandle, colorWhite[0], colorWhite[1], colorWhite[2], colorWhite[3]);
                size = size * 0.03f;
            }

            float[] scratch = new float[16];
            // The result is mvp * translate * scale, so vertices are scaled about the marker's own
            // origin before being moved to the location.
            Matrix.translateM(scratch, 0, mvpMatrix, 0, moleLocation[x], moleLocation[y], moleLocation[z]);
            Matrix.scaleM(scratch, 0, size, size, size);

            // Set the angle
            if (mole.getType() == 1 || mole.getType() == 2) {
                float[] currentMoleNormal = { mole.getXn(), mole.getYn(), mole.getZn() };
                float[] up = { 0.0f, 1.0f, 0.0f };
                float[] moleRotateAxis = new float[3];
                // If moleNormalVector is same with up, any vector can be rotation axis
                if (currentMoleNormal[y] != 1.0f && currentMoleNormal[y] != -1.0f)
                    moleRotateAxis = BodyMapUtils.crossProduct(up, currentMoleNormal); // order does matter here!
                else {
                    // A normal with y = ±1 gives a zero cross product with up, so the x axis is
                    // used instead, and for y = -1 the 180 degree turn about x flips up to down.
                    moleRotateAxis[x] = 1.0f;
                    moleRotateAxis[y] = 0.0f;
                    moleRotateAxis[z] = 0.0f;
                }
                // acos of the dot product is the angle between the normal and up, which is only
                // right for a unit normal; for example, normal (1,0,0) gives axis (0,0,-1) and 90
                // degrees, which carries up onto the normal.
                float rotationAngle = (float) Math.acos(BodyMapUtils.dot(currentMoleNormal, up)); // No need to change order here
                float[] rotationMatrix = new float[16];

                Matrix.setRotateM(rotationMatrix, 0, (float) Math.toDegrees(rotationAngle), moleRotateAxis[0], moleRotateAxis[1], moleRotateAxis[2]);

                // General markers are rotated a further 90 degrees about the x axis
                if (mole.getType() == 2) {
                    float[] additionalAxisRotationMatrix = new float[16];
                    Matrix.setRotateM(additionalAxisRotationMatrix, 0, (float) 90.0f, 1.0f, 0f, 0f);
                    // Multiplying on the right applies the 90 degree x turn to the vertices first,
                    // before the normal alignment.
                    Matrix.multiplyMM(rotationMatrix, 0, rotationMatrix, 0, additionalAxisRotationMatrix, 0);
                }

                // Appended last, so the rotation acts in model space ahead of the scale and
                // translate.
                Matrix.multiplyMM(scratch, 0, scratch, 0, rotationMatrix, 0);
            }

            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, scratch, 0);

            // Draw the individual mole
            if (isBack) {
                // The values 1 and 0 are GL_ONE and GL_ZERO, so the marker overwrites the pixel,
                // and GL_LESS lets the body's depth hide markers behind it.
                GLES20.glBlendFunc(1, 0);
                GLES20.glDepthFunc(GLES20.GL_LESS);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
            } else {
                // The values 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which blend
                // the marker by its alpha, and with depth testing off it is drawn over the body.
                GLES20.glBlendFunc(770, 771);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
            }
        }

        // Enabled once per item inside the loop but disabled only once here, after the last draw.
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
