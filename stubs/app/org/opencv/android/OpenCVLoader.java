/*
 * Stand-in for OpenCV's Android OpenCVLoader (org.opencv.android), whose real class loads
 * OpenCV's Android native library. Here it loads the native library that the org.openpnp:opencv
 * package ships for this machine (System.loadLibrary does nothing inside Robolectric).
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_2_4_9 = "2.4.9";

    /** Loads OpenCV's native library in this class loader; true when it is there. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
            return false;
        }
    }

    /** There is no OpenCV manager to ask: reports the outcome of loading the library itself. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
