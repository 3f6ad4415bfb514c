package hftl.FaceLenses;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import hftl.FaceLenses.host.Host;

import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Drives CameraActivity the way a user and the host's camera do. */
final class Phone {
    static final String PICTURES = System.getProperty("facelenses.pictures");
    /** One frontal face at about 154,88, 225x225 px. */
    static final String FACE = PICTURES + "/grace_hopper_512x512.jpg";
    /** No face. */
    static final String ICE = PICTURES + "/640px-IceBlockNearJoekullsarlon.jpg";

    /** Launches the app on a phone whose camera sees the picture: the start screen. */
    static ActivityController<CameraActivity> launch(String picture) {
        Host.setUp(picture);
        return Robolectric.buildActivity(CameraActivity.class).setup();
    }

    /** Launches and taps the start screen: the camera screen in the Horror lens. */
    static ActivityController<CameraActivity> cameraScreen(String picture) {
        ActivityController<CameraActivity> controller = launch(picture);
        View surface = controller.get().findViewById(R.id.surface_view);
        touch(surface, MotionEvent.ACTION_DOWN, 10, 10);
        touch(surface, MotionEvent.ACTION_UP, 10, 10);
        return controller;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lets the camera deliver about n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
    }

    /** Lets frames run until the detector has looked at the picture. */
    static void untilDetected(CameraActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && (activity.dt == null || activity.dt.faces == null); i++) {
            frames(1);
            Thread.sleep(10);
        }
        assertTrue("the detector ran", activity.dt != null && activity.dt.faces != null);
        frames(2);
    }

    /** The picture as the camera delivers it at the given frame size, RGBA. */
    static Mat seen(String picture, int width, int height) {
        Mat rgba = new Mat();
        Imgproc.cvtColor(Imgcodecs.imread(picture), rgba, Imgproc.COLOR_BGR2RGBA);
        if (rgba.cols() != width || rgba.rows() != height) {
            Imgproc.resize(rgba, rgba, new Size(width, height), 0, 0, Imgproc.INTER_AREA);
        }
        return rgba;
    }

    /** Picks a lens in the mode dialog. */
    static void chooseLens(CameraActivity activity, int index) {
        activity.findViewById(R.id.mode_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** A copy of the frame that the camera view shows now. */
    static Bitmap shown(CameraActivity activity) {
        Bitmap shown = ReflectionHelpers.getField(activity.findViewById(R.id.surface_view), "mCacheBitmap");
        return shown.copy(Bitmap.Config.ARGB_8888, false);
    }
}
