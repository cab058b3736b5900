/*
 * Loads a body map mesh from the native "bodymap" library and draws it with OpenGL ES 2.0. Each
 * vertex is lit in the vertex shader as a sum of ambient, diffuse and specular terms, and the
 * fragment shader outputs that color unchanged. Mesh data sits in static fields shared by every
 * instance, so a new instance reuses the previous map's buffers unless it is given a different map
 * id or -1. Each instance still builds its own shader program, which draw binds along with
 * positions, normals, the light direction and the MVP matrix. isVisible tests the stored
 * coordinates against the frustum of a given matrix.
 */
package com.wellelor;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class BodyMap {

    private static int currentMapId = -1; // -1 = uninitialized
    private static FloatBuffer vertexBuffer;
    private static FloatBuffer normalBuffer;
    private static float[] coordinates;
    private static int vertexCount;
    /**
     * Each vertex color is 80/255 of a warm ambient tint, plus 150/255 white scaled by the
     * normal-light dot product clamped at zero, plus a 20/255 specular term using the fourth power
     * of the reflection-light dot product.
     */
    private final String vertexShaderSource = "uniform mat4 uMVPMatrix;   \nuniform vec4 uLight;attribute vec4 vPosition;attribute vec4 aNormal;varying vec4 vColor;void main() {vec4 normal = aNormal / length(aNormal);vec4 ambientColor = vec4(1.0, 0.8, 0.6, 1) * (80.0/255.0);vec4 diffuseColor = vec4(1.0, 1.0, 1.0, 1) * (150.0/255.0) *  max(0.0, dot(normal, uLight));vec4 reflection = reflect(-uLight, normal);float r = dot(reflection/length(reflection), uLight);vec4 specularColor = vec4(1.0, 0.9, 0.8, 1) * (20.0/255.0)* r*r*r*r;vColor = ambientColor + diffuseColor + specularColor;gl_Position = uMVPMatrix * vPosition; \n}";
    private final String fragmentShaderSource = "precision mediump float;varying vec4 vColor;void main() {gl_FragColor = vColor;}";
    private int programHandle;

    static {
        System.loadLibrary("bodymap");
    }

    public BodyMap(int bodyMapId) {
        // An id of -1 always reloads the mesh. Because currentMapId also starts at -1, that is
        // what triggers the first load when -1 is passed. Constructing with 5 and then 5 again
        // loads once and reuses the static buffers.
        if(currentMapId != bodyMapId || bodyMapId == -1){
            BodyMapGeometry.clearSelection();
            currentMapId = bodyMapId;
            // The count call is the only native call here that receives the id, and the
            // coordinates and normals are fetched right after it.
            vertexCount = getBodymapVertexCount(bodyMapId);
            coordinates = getBodymapCoords();
            float[] normals = getBodymapNormals();

            vertexBuffer = BodyMapGeometry.toFloatBuffer(coordinates, 4);
            normalBuffer = BodyMapGeometry.toFloatBuffer(normals, 4);
        }

        // The program is created and linked per instance even when the mesh is reused, so this
        // must run on a thread with a current GL context.
        programHandle = GLES20.glCreateProgram();
        compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        GLES20.glLinkProgram(programHandle);
    }

    private void compileShader(int type, String shaderSource) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(programHandle, shader);
        // Deleting after attaching only flags the shader, and GL keeps it alive while it is
        // attached to the program.
        GLES20.glDeleteShader(shader);
    }

    public void draw(float[] mvpMatrix, float[] LightVector) {
        GLES20.glUseProgram(programHandle);
        int posHandle = GLES20.glGetAttribLocation(programHandle, "vPosition");
        GLES20.glEnableVertexAttribArray(posHandle);
        // Three floats per vertex with a 12-byte stride means vertexBuffer is read as tightly
        // packed x, y, z triples. The normals below assume the same layout.
        GLES20.glVertexAttribPointer(posHandle, 3,
                GLES20.GL_FLOAT, false,
                12, vertexBuffer);

        int aNormalHandle =GLES20.glGetAttribLocation(programHandle, "aNormal");
        GLES20.glEnableVertexAttribArray(aNormalHandle);
        GLES20.glVertexAttribPointer(aNormalHandle, 3, GLES20.GL_FLOAT, false,
                12, normalBuffer);

        // Set the light direction
        int uLight = GLES20.glGetUniformLocation(programHandle, "uLight");
        // The fourth light component is fixed at 0.6 rather than taken from LightVector, so only
        // indices 0 to 2 of the array are read.
        GLES20.glUniform4f(uLight, LightVector[0],LightVector[1],LightVector[2], 0.6f);
        // Apply the projection and view transformation
        int mVPMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mVPMatrixHandle, 1, false, mvpMatrix, 0);
        // vertexCount vertices form vertexCount / 3 independent triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(posHandle);
        GLES20.glDisableVertexAttribArray(aNormalHandle);
    }

    // the following is in the native code
    public native float[] getIntersectionPoint(float Wx0, float Wy0, float Wz0, float Wx1, float Wy1, float Wz1);
    public native float[] getBodymapCoords();
    public native float[] getBodymapNormals();
    public native int getBodymapVertexCount(int bodyMapId);

    /**
     *  Inexact view frustum check of the bodymap.
     * @param m current transformation matrix
     * @return true if more than 1% of the vertices lie inside the view frustum, false otherwise.
     */
    public boolean isVisible(float[] m){
        // Create 6x4 matrix that will contain coeffecients of vectors along the
        // 6 planes of the view frustum
        float[] CoeffA = new float[6];
        float[] CoeffB = new float[6];
        float[] CoeffC = new float[6];
        float[] CoeffD = new float[6];

        // Get the transpose of the m matrix
        float m_t[] = new float[16];
        // Android matrices are column-major, so after transposing, m_t[0..3], m_t[4..7],
        // m_t[8..11] and m_t[12..15] are the matrix rows.
        Matrix.transposeM(m_t, 0, m, 0);

        // Calculate the coefficients
        CoeffA[0] = m_t[0] + m_t[12];
        // Each plane is the fourth row plus or minus one of the first three rows. Indices 0 and 1
        // bound x, 2 and 3 bound y, and 4 and 5 bound z.
        CoeffB[0] = m_t[1] + m_t[13];
        CoeffC[0] = m_t[2] + m_t[14];
        CoeffD[0] = m_t[3] + m_t[15];

        CoeffA[1] = -m_t[0] + m_t[12];
        CoeffB[1] = -m_t[1] + m_t[13];
        CoeffC[1] = -m_t[2] + m_t[14];
        CoeffD[1] = -m_t[3] + m_t[15];

        CoeffA[2] = m_t[4] + m_t[12];
        CoeffB[2] = m_t[5] + m_t[13];
        CoeffC[2] = m_t[6] + m_t[14];
        CoeffD[2] = m_t[7] + m_t[15];

        CoeffA[3] = -m_t[4] + m_t[12];
        CoeffB[3] = -m_t[5] + m_t[13];
        CoeffC[3] = -m_t[6] + m_t[14];
        CoeffD[3] = -m_t[7] + m_t[15];

        CoeffA[4] = m_t[8] + m_t[12];
        CoeffB[4] = m_t[9] + m_t[13];
        CoeffC[4] = m_t[10] + m_t[14];
        CoeffD[4] = m_t[11] + m_t[15];

        CoeffA[5] = -m_t[8] + m_t[12];
        CoeffB[5] = -m_t[9] + m_t[13];
        CoeffC[5] = -m_t[10] + m_t[14];
        CoeffD[5] = -m_t[11] + m_t[15];

        int totalVisibleVertex = 0;

        // Reads coordinates as x, y, z triples with w taken as 1. A point counts only if it is on
        // the non-negative side of all six planes, with the boundary included.
        for(int i = 0; i < vertexCount*3; i+=3 ) {
                float x = coordinates[i];
                float y = coordinates[i+1];
                float z = coordinates[i+2];
                boolean P0 = (CoeffA[0]*x + CoeffB[0]*y+ CoeffC[0]*z + CoeffD[0]) >= 0;
                boolean P1 = (CoeffA[1]*x + CoeffB[1]*y+ CoeffC[1]*z + CoeffD[1]) >= 0;
                boolean P2 = (CoeffA[2]*x + CoeffB[2]*y+ CoeffC[2]*z + CoeffD[2]) >= 0;
                boolean P3 = (CoeffA[3]*x + CoeffB[3]*y+ CoeffC[3]*z + CoeffD[3]) >= 0;
                boolean P4 = (CoeffA[4]*x + CoeffB[4]*y+ CoeffC[4]*z + CoeffD[4]) >= 0;
                boolean P5 = (CoeffA[5]*x + CoeffB[5]*y+ CoeffC[5]*z + CoeffD[5]) >= 0;

                if(P0 & P1 & P2 & P3 & P4 & P5){
                    totalVisibleVertex++;
                }
        }

        // return true if more than 1% of the vertices are visible
        if(totalVisibleVertex > vertexCount*0.01f){
            return true;
        } else{
            return false;
        }
    }
}
