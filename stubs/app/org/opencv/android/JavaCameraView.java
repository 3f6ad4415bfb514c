/*
 * Stand-in for OpenCV's Android JavaCameraView (org.opencv.android): the camera device. It opens
 * android.hardware.Camera for the camera index, and what it sees is the picture file named by
 * the system property "camera.picture" (a black 640x480 frame when none is named). While the
 * view is enabled and on screen it delivers that picture, scaled down to fit the max frame
 * size, as RGBA frames on the main looper, about 30 a second.
 */
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("deprecation")
public class JavaCameraView extends CameraBridgeViewBase {
    private static final long FRAME_INTERVAL_MS = 33;

    protected Camera mCamera;
    private Mat mSeen;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            Mat rgba = mSeen.clone();
            deliverAndDrawFrame(() -> rgba);
            mHandler.removeCallbacks(this);
            if (mCamera != null) mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int maxWidth, int maxHeight) {
        OpenCVLoader.initDebug();
        mCamera = Camera.open(Math.max(0, mCameraIndex));
        Mat picture = Imgcodecs.imread(System.getProperty("camera.picture", ""));
        if (picture.empty()) {
            mSeen = new Mat(480, 640, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        } else {
            mSeen = new Mat();
            Imgproc.cvtColor(picture, mSeen, Imgproc.COLOR_BGR2RGBA);
        }
        double scale = 1;
        if (maxWidth > 0) scale = Math.min(scale, maxWidth / (double) mSeen.cols());
        if (maxHeight > 0) scale = Math.min(scale, maxHeight / (double) mSeen.rows());
        if (scale < 1) {
            Imgproc.resize(mSeen, mSeen, new Size((int) (mSeen.cols() * scale), (int) (mSeen.rows() * scale)), 0, 0, Imgproc.INTER_AREA);
        }
        mFrameWidth = mSeen.cols();
        mFrameHeight = mSeen.rows();
        mHandler.postDelayed(mNextFrame, FRAME_INTERVAL_MS);
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mHandler.removeCallbacks(mNextFrame);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
