/*
 * Stand-in for OpenCV's Android BaseLoaderCallback (org.opencv.android), which belongs to
 * OpenCV's Android side. Only what FaceLenses calls: a status other than SUCCESS ends the
 * activity that asked for OpenCV, since the app can't work without it.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
            if (mAppContext instanceof Activity) ((Activity) mAppContext).finish();
        }
    }
}
