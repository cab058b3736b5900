// Stand-in for OpenCV for Android's OpenCVLoader: loads the desktop OpenCV native library that the org.opencv
// Java classes (Debian's libopencv-java, /usr/share/java/opencv.jar) use: libopencv_java460 in /usr/lib/jni.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    private static boolean loaded;

    /** Loads the OpenCV native library; false when it cannot be found. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        return true;
    }
}
