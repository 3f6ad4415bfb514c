/*
 * Stand-in for OpenCV's Android CameraBridgeViewBase (org.opencv.android), whose real class
 * needs OpenCV's Android native library. The view side of the camera: it hands each frame to
 * the listener and shows the Mat the listener returns, kept as a bitmap that the view draws.
 * Only the members FaceLenses calls.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface CvCameraViewFrame {
        /** The frame as a CV_8UC4 RGBA matrix. */
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        /** Returns what the view shows for this frame. */
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    /** Any camera: the first one. */
    protected int mCameraIndex = -1;
    /** 0 leaves that side unlimited. */
    protected int mMaxWidth, mMaxHeight;
    protected int mFrameWidth, mFrameHeight;
    private boolean mEnabled, mOnScreen, mStarted;
    private CvCameraViewListener2 mListener;
    private Bitmap mCacheBitmap;
    private boolean mFpsMeter;
    private int mFramesThisSecond, mFps;
    private long mSecondStart;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setWillNotDraw(false);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** The frames are scaled down to fit this size; takes effect at the next enableView. */
    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableFpsMeter() {
        mFpsMeter = true;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mOnScreen = true;
        checkCurrentState();
    }

    @Override
    protected void onDetachedFromWindow() {
        mOnScreen = false;
        checkCurrentState();
        super.onDetachedFromWindow();
    }

    /** The camera runs while the view is enabled and on screen, where its surface exists. */
    private void checkCurrentState() {
        boolean run = mEnabled && mOnScreen;
        if (run == mStarted) return;
        if (run) {
            mStarted = connectCamera(mMaxWidth, mMaxHeight);
            if (mStarted && mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        } else {
            mStarted = false;
            disconnectCamera();
            if (mListener != null) mListener.onCameraViewStopped();
        }
    }

    protected abstract boolean connectCamera(int maxWidth, int maxHeight);

    protected abstract void disconnectCamera();

    /** Runs the listener on a frame and keeps its result for drawing. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat shown = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (shown != null) {
            if (mCacheBitmap == null || mCacheBitmap.getWidth() != shown.cols() || mCacheBitmap.getHeight() != shown.rows()) {
                mCacheBitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(shown, mCacheBitmap);
        }
        long now = System.currentTimeMillis();
        if (now - mSecondStart >= 1000) {
            mFps = mFramesThisSecond;
            mFramesThisSecond = 0;
            mSecondStart = now;
        }
        mFramesThisSecond++;
        postInvalidate();
    }

    /** The last frame, scaled to fit the view and centred. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCacheBitmap == null) return;
        float scale = Math.min(getWidth() / (float) mCacheBitmap.getWidth(), getHeight() / (float) mCacheBitmap.getHeight());
        int w = (int) (mCacheBitmap.getWidth() * scale), h = (int) (mCacheBitmap.getHeight() * scale);
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        canvas.drawBitmap(mCacheBitmap, null, new Rect(left, top, left + w, top + h), mPaint);
        if (mFpsMeter) {
            mPaint.setColor(Color.YELLOW);
            mPaint.setTextSize(20);
            canvas.drawText(mFps + " FPS " + mFrameWidth + "x" + mFrameHeight, left + 10, top + 30, mPaint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
