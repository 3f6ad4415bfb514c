/*
 * Stand-in for OpenCV's Android loader callback interface (org.opencv.android), which belongs to
 * OpenCV's Android side. Only what FaceLenses calls: the status codes and onManagerConnected.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** OpenCV's native library is loaded. */
    int SUCCESS = 0;
    /** OpenCV's native library could not be loaded. */
    int INIT_FAILED = 1;

    void onManagerConnected(int status);
}
