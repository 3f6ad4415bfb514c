/*
 * Robolectric tests, run with native graphics on a 640x360 landscape screen, for the live camera
 * screen. They cover the start screen, lens and option dialogs, face boxes and lens tracking, drag
 * and pinch, the flash and selfie buttons, and restoring state after recreate. Each test drives
 * frames through Phone and reads the frame the screen shows as an OpenCV Mat. It compares that Mat
 * with Phone.seen, the camera picture at the same size, and reads the lens state from focus_x,
 * focus_y and the ellipse radii as fractions of the frame. Every test pauses its controller in a
 * finally block.
 */
package hftl.FaceLenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.vision.face.Face;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen: start screen, lens choice, face tracking, touch, flash, camera switch, restore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class CameraScreenTest {
    /**
     * Positions in the mode dialog's list, whose order is Horror, Pixel, Mirror, Cartoon, Voodoo.
     * Pixel is 1 and Cartoon is 3.
     */
    private static final int PIXEL = 1, CARTOON = 3;

    @Test
    public void startScreenShowsBrightenedPictureAndFirstTapOpensHorror() throws Exception {
        ActivityController<CameraActivity> c = Phone.launch(Phone.FACE);
        try {
            CameraActivity a = c.get();
            // At launch the start picture and all three start-screen texts must be visible.
            for (int id : new int[]{R.id.imageViewStart, R.id.textView_startscreen1, R.id.textView_startscreen2, R.id.textView_startscreen3}) {
                assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
            }
            Phone.frames(2);
            Mat shown = mat(Phone.shown(a));
            Mat brightened = new Mat();
            // Adding 100 to each of R, G and B and 0 to alpha gives the expected start-screen
            // frame. NORM_INF of 0 then demands an exact match on every pixel and channel.
            Core.add(Phone.seen(Phone.FACE, shown.cols(), shown.rows()), new Scalar(100, 100, 100, 0), brightened); // saturates at 255
            assertEquals(0, Core.norm(brightened, shown, Core.NORM_INF), 0);
            // Leaving and coming back must not skip the start screen.
            c.pause().stop().restart().resume(); // leaving and coming back keeps the start screen
            assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewStart).getVisibility());

            View surface = a.findViewById(R.id.surface_view);
            // One tap anywhere on the surface leaves the start screen. The start image is then
            // removed from the layout, which is why findViewById returns null.
            Phone.touch(surface, MotionEvent.ACTION_DOWN, 10, 10);
            Phone.touch(surface, MotionEvent.ACTION_UP, 10, 10);
            assertNull(a.findViewById(R.id.imageViewStart));
            assertEquals(View.VISIBLE, a.findViewById(R.id.capture_button).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.option_button).getVisibility());
            // The first tap also opens the info dialog for the first lens, Horror.
            assertEquals(a.getString(R.string.info_title_horror), infoDialogTitle(a));
        } finally {
            c.pause();
        }
    }

    @Test
    public void modeDialogListsTheFiveLensesAndSwitchesTheLens() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            AlertDialog dialog = modeDialog(a);
            assertEquals(Arrays.asList("Horror", "Pixel", "Mirror", "Cartoon", "Voodoo"), items(dialog.getListView()));
            // Horror, at position 0, is checked in the dialog before any choice is made.
            assertEquals(0, dialog.getListView().getCheckedItemPosition());

            shadowOf(dialog).clickOnItem(PIXEL);
            // Choosing an item closes the dialog at once.
            assertFalse(dialog.isShowing());
            // Every lens has options, so the option button shows, and it opens the Pixel lens's options.
            assertEquals(View.VISIBLE, a.findViewById(R.id.option_button).getVisibility());
            a.findViewById(R.id.option_button).performClick();
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.samplenhold_dialog_title), shadowOf(options).getTitle().toString());
            options.dismiss();
            // Reopening the dialog must show Pixel checked, so the choice was stored.
            assertEquals(PIXEL, modeDialog(a).getListView().getCheckedItemPosition());
        } finally {
            c.pause();
        }
    }

    @Test
    public void infoDialogDescribesTheCurrentLensAndOkClosesIt() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.chooseLens(a, CARTOON);
            a.findViewById(R.id.option_info).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            // The title and message must both be the Cartoon texts, because the info dialog
            // follows the current lens.
            assertEquals(a.getString(R.string.info_title_cartoon), ((TextView) info.findViewById(R.id.txtInfoTitle)).getText().toString());
            assertEquals(a.getString(R.string.info_msg_cartoon), ((TextView) info.findViewById(R.id.txtInfoMsg)).getText().toString());
            // The dialog's own OK text view closes it.
            info.findViewById(R.id.txtOk).performClick();
            assertFalse(info.isShowing());
        } finally {
            c.pause();
        }
    }

    @Test
    public void lensFollowsTheFaceAndTheFaceBoxIsDrawn() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            // The FACE picture must give exactly one face.
            assertEquals(1, a.dt.faces.size());
            Mat shown = mat(Phone.shown(a));
            Face face = a.dt.faces.valueAt(0);
            double w = shown.cols(), h = shown.rows();
            // The lens centre must lie inside the face's box, with both the centre and the box
            // given as fractions of the frame.
            assertTrue(a.focus_x > face.getPosition().x / w && a.focus_x < (face.getPosition().x + face.getWidth()) / w);
            assertTrue(a.focus_y > face.getPosition().y / h && a.focus_y < (face.getPosition().y + face.getHeight()) / h);
            // The detector's half face size is 1.5 * face / 2; the ellipse takes 0.55 of its width, 0.8 of its height.
            assertEquals(0.75 * face.getWidth() / w * 0.55, a.ellipse_radius_x, 1e-6);
            assertEquals(0.75 * face.getHeight() / h * 0.8, a.ellipse_radius_y, 1e-6);
            assertBoxDrawn(a, shown, Phone.seen(Phone.FACE, shown.cols(), shown.rows()), face);
        } finally {
            c.pause();
        }
    }

    @Test
    public void noFaceLabelShowsAfterMoreThanSixtyFramesWithoutAFace() throws Exception {
        ActivityController<CameraActivity> c = Phone.launch(Phone.ICE);
        try {
            CameraActivity a = c.get();
            // The detector starts on the start screen, where frames are not counted.
            for (int i = 0; i < 100 && a.dt == null; i++) Phone.frames(1);
            // Detection runs off the main thread, so the test waits up to 10 seconds for a result
            // before checking that none was found.
            for (int i = 0; i < 1000 && a.dt.faces == null; i++) Thread.sleep(10);
            assertEquals(0, a.dt.faces.size());
            View surface = a.findViewById(R.id.surface_view);
            Phone.touch(surface, MotionEvent.ACTION_DOWN, 10, 10);
            Phone.touch(surface, MotionEvent.ACTION_UP, 10, 10);
            View label = a.findViewById(R.id.noFace);
            // Frames are counted only after the start screen is gone. After 60 frames without a
            // face the label is still hidden, and the 61st frame shows it.
            Phone.frames(60);
            assertEquals(View.INVISIBLE, label.getVisibility());
            Phone.frames(1);
            assertEquals(View.VISIBLE, label.getVisibility());
        } finally {
            c.pause();
        }
    }

    // With several faces the detector follows the one near the touched focus.
    @Test
    public void twoFacesGetTwoBoxesAndTheLensFollowsTheTouchedOne() throws Exception {
        OpenCVLoader.initDebug();
        // The face and its mirror image are placed side by side, so one picture holds two faces.
        Mat face = Imgcodecs.imread(Phone.FACE), mirrored = new Mat(), both = new Mat();
        Core.flip(face, mirrored, 1);
        Core.hconcat(Arrays.asList(face, mirrored), both);
        File twoFaces = File.createTempFile("twofaces", ".png");
        // The temporary PNG is removed when the JVM exits.
        twoFaces.deleteOnExit();
        Imgcodecs.imwrite(twoFaces.getPath(), both);

        ActivityController<CameraActivity> c = Phone.cameraScreen(twoFaces.getPath());
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            // Both faces must be detected.
            assertEquals(2, a.dt.faces.size());
            Mat shown = mat(Phone.shown(a)), seen = Phone.seen(twoFaces.getPath(), shown.cols(), shown.rows());
            Face left = a.dt.faces.valueAt(0), right = a.dt.faces.valueAt(1);
            // The SparseArray is not assumed to be in left-to-right order, so the faces are sorted
            // by x here.
            if (left.getPosition().x > right.getPosition().x) {
                Face f = left;
                left = right;
                right = f;
            }
            // Each face gets its own box, and each box is checked outside the lens.
            assertBoxDrawn(a, shown, seen, left);
            assertBoxDrawn(a, shown, seen, right);
            // Neither face is near the lens yet, so the lens stays where it was.
            assertEquals(0.5, a.focus_x, 0);
            assertEquals(0.5, a.focus_y, 0);

            // The right face is tapped first and then the left one, so the lens has to move in
            // both directions.
            for (Face touched : new Face[]{right, left}) {
                // Tapping the centre of the touched face's box sets the focus the detector should
                // follow.
                double fx = (touched.getPosition().x + touched.getWidth() / 2) / shown.cols();
                double fy = (touched.getPosition().y + touched.getHeight() / 2) / shown.rows();
                tap(a, shown, fx, fy);
                // Runs up to 300 frames, with 10 ms sleeps, until a.dt.xf and a.dt.yf are both
                // within 0.01 of the tapped point. Three more frames then give the lens time to
                // reach it.
                for (int i = 0; i < 300 && !(Math.abs(a.dt.xf - fx) < 0.01 && Math.abs(a.dt.yf - fy) < 0.01); i++) {
                    Phone.frames(1);
                    Thread.sleep(10);
                }
                Phone.frames(3);
                // The lens centre must end within 0.01 of the tapped face's centre.
                assertEquals(fx, a.focus_x, 0.01);
                assertEquals(fy, a.focus_y, 0.01);
            }
        } finally {
            c.pause();
        }
    }

    @Test
    public void faceDetectionButtonPausesAndResumesTheDetector() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.ICE);
        try {
            CameraActivity a = c.get();
            View label = a.findViewById(R.id.noFace), button = a.findViewById(R.id.btn_facedetect);
            // No detector exists before the first frame.
            assertNull("no frame yet", a.dt);
            // The first click turns detection off, so two frames must not create the detector.
            button.performClick();
            Phone.frames(2);
            assertNull("no detector while off", a.dt);
            // The second click turns detection back on. With the no-face picture, 61 frames make
            // the "no face" label visible.
            button.performClick();
            Phone.untilDetected(a);
            Phone.frames(61);
            assertEquals(View.VISIBLE, label.getVisibility());

            // Turning detection off pauses the existing detector. It swaps the icon, shows the
            // "off" toast and hides the label.
            button.performClick();
            assertTrue(a.dt.pause);
            assertEquals(R.drawable.ic_facedetectionoff, shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(a.getString(R.string.face_detect_off), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, label.getVisibility());
            // While paused, frames are not counted, so even 70 frames leave the label hidden.
            Phone.frames(70);
            assertEquals(View.INVISIBLE, label.getVisibility());

            // Turning detection on again resumes the same detector, with the "on" icon and toast.
            button.performClick();
            assertFalse(a.dt.pause);
            assertEquals(R.drawable.ic_facedetection, shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(a.getString(R.string.face_detect_on), ShadowToast.getTextOfLatestToast());
        } finally {
            c.pause();
        }
    }

    // The 240x240 frame is shown as 360x360 at x offset 140 on the 640x360 screen.
    @Test
    public void dragAndPinchMoveAndSizeTheLens() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.frames(1);
            // Detection is turned off first; the trailing comment gives the reason.
            a.findViewById(R.id.btn_facedetect).performClick(); // else the detector moves the lens back to the face
            View surface = a.findViewById(R.id.surface_view);

            // Dragging from (200,60) to (320,240) spans a box. Its centre is (260,150) and its
            // half sides are 60 and 90, all in screen pixels. With the 140 offset and the 360
            // scale that becomes ((260-140)/360, 150/360, 60/360, 90/360).
            Phone.touch(surface, MotionEvent.ACTION_DOWN, 200, 60);
            Phone.touch(surface, MotionEvent.ACTION_MOVE, 320, 240);
            assertLens(a, (260 - 140) / 360.0, 150 / 360.0, 60 / 360.0, 90 / 360.0);
            Phone.touch(surface, MotionEvent.ACTION_UP, 320, 240);
            Phone.frames(3);
            // The lens must keep its place and size after the finger lifts and frames pass.
            assertLens(a, (260 - 140) / 360.0, 150 / 360.0, 60 / 360.0, 90 / 360.0);

            touch(surface, MotionEvent.ACTION_DOWN, 400, 100);
            // Two fingers at (400,100) and (160,300) span a box centred at (280,200) with half
            // sides 120 and 100. The lens takes that box as soon as the second finger lands.
            touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 100, 160, 300);
            assertLens(a, (280 - 140) / 360.0, 200 / 360.0, 120 / 360.0, 100 / 360.0);
            // Moving the fingers to (440,80) and (140,320) gives the centre (290,200) and half
            // sides 150 and 120. That is the lens that stays after both fingers lift.
            touch(surface, MotionEvent.ACTION_MOVE, 440, 80, 140, 320);
            touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 440, 80, 140, 320);
            touch(surface, MotionEvent.ACTION_UP, 440, 80);
            Phone.frames(3);
            assertLens(a, (290 - 140) / 360.0, 200 / 360.0, 150 / 360.0, 120 / 360.0);

            // Lifted near the second finger: the first stays the anchor, and a later tap is placed alone.
            touch(surface, MotionEvent.ACTION_DOWN, 400, 100);
            touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 100, 160, 300);
            touch(surface, MotionEvent.ACTION_POINTER_UP, 400, 100, 160, 300);
            touch(surface, MotionEvent.ACTION_UP, 170, 290);
            // After that pinch, a single tap at (320,180) places the lens centre at
            // ((320-140)/360, 180/360). Only the focus is checked here, not the radii.
            Phone.touch(surface, MotionEvent.ACTION_DOWN, 320, 180);
            Phone.touch(surface, MotionEvent.ACTION_UP, 320, 180);
            assertEquals((320 - 140) / 360.0, a.focus_x, 1e-9);
            assertEquals(180 / 360.0, a.focus_y, 1e-9);
        } finally {
            c.pause();
        }
    }

    @Test
    public void flashlightButtonCyclesAutoOnOff() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            View button = a.findViewById(R.id.flashlight_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            // The flash starts in auto mode.
            assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera(a).getParameters().getFlashMode());
            String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO};
            int[] icons = {R.drawable.flashlight, R.drawable.ic_flashlightoff, R.drawable.ic_flashlightauto};
            int[] toasts = {R.string.flashlight_on, R.string.flashlight_off, R.string.flashlight_auto};
            // Each click moves one step through on, off, auto, back to the start. The three arrays
            // give the flash mode, icon and toast expected after each step.
            for (int i = 0; i < 3; i++) {
                button.performClick();
                assertEquals(modes[i], camera(a).getParameters().getFlashMode());
                assertEquals(icons[i], shadowOf(button.getBackground()).getCreatedFromResId());
                assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            c.pause();
        }
    }

    // A camera without flash. Robolectric's cameras keep one Parameters object per camera id,
    // so the back camera is made to report no flash and then restarted by a lens change.
    @Test
    public void flashlightButtonHiddenWithoutFlash() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        Camera.Parameters params = camera(c.get()).getParameters();
        try {
            // Removing the flash keys from the shared Parameters makes the camera report no flash
            // modes. The lens change then restarts the camera with these values.
            params.remove("flash-mode-values");
            params.remove("flash-mode");
            Phone.chooseLens(c.get(), PIXEL);
            assertEquals(View.GONE, c.get().findViewById(R.id.flashlight_button).getVisibility());
        } finally {
            // The finally block puts back the three flash modes and auto mode even if an assertion
            // fails, so the Parameters object ends as the other tests expect it.
            shadowOf(params).setSupportedFlashModes("auto", "on", "off");
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            c.pause();
        }
    }

    @Test
    public void selfieButtonSwitchesToTheMirroredFrontCameraAndBack() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.frames(1);
            // Detection is turned off, so no face box or lens move changes the columns being
            // compared.
            a.findViewById(R.id.btn_facedetect).performClick(); // no face boxes; the lens stays put
            View selfie = a.findViewById(R.id.selfie_button);
            assertEquals(View.VISIBLE, selfie.getVisibility());
            Phone.frames(2);
            Mat back = mat(Phone.shown(a)), seen = Phone.seen(Phone.FACE, back.cols(), back.rows()), flipped = new Mat();
            Core.flip(seen, flipped, 1);
            // Columns left of the lens show the camera picture unchanged.
            Range clear = new Range(0, (int) ((a.focus_x - a.ellipse_radius_x) * back.cols()) - 2);
            assertTrue(clear.end > 20);
            assertEquals(0, Core.norm(seen.colRange(clear), back.colRange(clear), Core.NORM_INF), 0);
            // The picture must differ from its mirror image in these columns. Otherwise the later
            // checks could not tell the two cameras apart.
            assertNotEquals(0, Core.norm(flipped.colRange(clear), back.colRange(clear), Core.NORM_INF), 0);

            selfie.performClick();
            Phone.frames(2);
            // The selfie button opens camera 1, and its frames are shown mirrored.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertEquals(0, Core.norm(flipped.colRange(clear), mat(Phone.shown(a)).colRange(clear), Core.NORM_INF), 0);

            selfie.performClick();
            Phone.frames(2);
            // A second click goes back to camera 0, and the frames are no longer mirrored.
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertEquals(0, Core.norm(seen.colRange(clear), mat(Phone.shown(a)).colRange(clear), Core.NORM_INF), 0);
        } finally {
            c.pause();
        }
    }

    @Test
    public void recreateRestoresLensSettingsCameraAndLensPosition() {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.frames(1);
            Phone.chooseLens(a, PIXEL);
            a.findViewById(R.id.option_button).performClick();
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            // The options dialog's seek bar is set and confirmed with the positive button, so the
            // lens stores the value.
            seekBar(options).setProgress(6); // block size 7
            options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            a.findViewById(R.id.btn_facedetect).performClick();
            View surface = a.findViewById(R.id.surface_view);
            Phone.touch(surface, MotionEvent.ACTION_DOWN, 200, 60);
            Phone.touch(surface, MotionEvent.ACTION_MOVE, 320, 240);
            Phone.touch(surface, MotionEvent.ACTION_UP, 320, 240);
            // Before recreate, the state holds the Pixel lens with changed options, detection off,
            // a dragged lens and the front camera.
            a.findViewById(R.id.selfie_button).performClick();
            double fx = a.focus_x, fy = a.focus_y, rx = a.ellipse_radius_x, ry = a.ellipse_radius_y;

            c.recreate();
            CameraActivity b = c.get();
            assertNotSame(a, b);
            // The recreated screen skips the start screen and shows the capture button at once.
            assertEquals(View.VISIBLE, b.findViewById(R.id.capture_button).getVisibility());
            assertLens(b, fx, fy, rx, ry);
            // The front camera is opened again after recreate.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            AlertDialog modes = modeDialog(b);
            assertEquals(PIXEL, modes.getListView().getCheckedItemPosition());
            modes.dismiss();
            b.findViewById(R.id.option_button).performClick();
            // The seek bar opens at the progress value that was saved.
            assertEquals(6, seekBar(ShadowAlertDialog.getLatestAlertDialog()).getProgress());
            Phone.frames(2);
            // A frame is drawn again after recreate.
            assertNotNull(Phone.shown(b));
        } finally {
            c.pause();
        }
    }

    private static AlertDialog modeDialog(CameraActivity a) {
        a.findViewById(R.id.mode_button).performClick();
        // The list dialog opened by the mode button is the latest AlertDialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static java.util.List<String> items(ListView list) {
        String[] items = new String[list.getAdapter().getCount()];
        // Items are compared by their toString, which gives the names shown in the list.
        for (int i = 0; i < items.length; i++) items[i] = list.getAdapter().getItem(i).toString();
        return Arrays.asList(items);
    }

    private static String infoDialogTitle(CameraActivity a) {
        a.findViewById(R.id.option_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.txtInfoTitle)).getText().toString();
        // The info dialog is closed, so later lookups of the latest dialog do not find it.
        info.dismiss();
        return title;
    }

    private static SeekBar seekBar(AlertDialog options) {
        // Child 1 of the options dialog's view is the seek bar in the tests' use.
        return (SeekBar) ((ViewGroup) shadowOf(options).getView()).getChildAt(1);
    }

    private static Camera camera(CameraActivity a) {
        // The surface view's camera is read by reflection from its mCamera field.
        return ReflectionHelpers.getField(a.findViewById(R.id.surface_view), "mCamera");
    }

    private static void assertLens(CameraActivity a, double x, double y, double rx, double ry) {
        // A tolerance of 1e-9 requires the lens values to match the computed fractions exactly,
        // except for floating-point rounding.
        assertEquals(x, a.focus_x, 1e-9);
        assertEquals(y, a.focus_y, 1e-9);
        assertEquals(rx, a.ellipse_radius_x, 1e-9);
        assertEquals(ry, a.ellipse_radius_y, 1e-9);
    }

    /** Taps the screen where the frame point (fx, fy), given as fractions, is shown. */
    private static void tap(CameraActivity a, Mat frame, double fx, double fy) {
        View surface = a.findViewById(R.id.surface_view);
        // The frame is scaled to fit 640x360 and centred. A 240x240 frame gives a scale of 1.5, a
        // 360x360 image and an x offset of (640-360)/2 = 140, so fx = 0.5 becomes x = 320.
        double scale = Math.min(640.0 / frame.cols(), 360.0 / frame.rows());
        int w = (int) (frame.cols() * scale), h = (int) (frame.rows() * scale);
        float x = (float) ((640 - w) / 2.0 + fx * w), y = (float) ((360 - h) / 2.0 + fy * h);
        Phone.touch(surface, MotionEvent.ACTION_DOWN, x, y);
        Phone.touch(surface, MotionEvent.ACTION_UP, x, y);
    }

    /** A touch event with one or two fingers at (x, y) pairs. */
    private static void touch(View view, int action, float... xy) {
        // Pointer i takes the pair at 2i and 2i+1 with id i. Two pairs therefore make pointers 0
        // and 1, which the pointer-index bits in the action refer to.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Both down time and event time are set to now. A pressure and size of 1 and a precision
        // of 1 keep the coordinates unchanged.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The left edge of the face's box is inverted against the camera picture (outside the lens). */
    private static void assertBoxDrawn(CameraActivity a, Mat shown, Mat seen, Face face) {
        int left = (int) face.getPosition().x, top = (int) face.getPosition().y, bottom = (int) (face.getHeight() + top);
        // The lens's left and right columns are truncated separately, as pixel counts from the
        // centre. The box edge must lie outside this span, where the lens does not cover it.
        int lensStart = (int) (a.focus_x * shown.cols()) - (int) (a.ellipse_radius_x * shown.cols());
        int lensEnd = (int) (a.focus_x * shown.cols()) + (int) (a.ellipse_radius_x * shown.cols());
        assertTrue("box edge outside the lens", left < lensStart || left > lensEnd);
        // The rows strictly between top and bottom skip the corner pixels. Each of the first three
        // channels must equal 255 minus the camera picture's value.
        for (int y = top + 1; y < bottom; y++) {
            double[] s = shown.get(y, left), p = seen.get(y, left);
            for (int ch = 0; ch < 3; ch++) assertEquals("pixel " + left + "," + y, 255 - p[ch], s[ch], 0);
        }
    }

    private static Mat mat(Bitmap bitmap) {
        Mat m = new Mat();
        // Utils.bitmapToMat gives a four-channel RGBA Mat.
        Utils.bitmapToMat(bitmap, m);
        return m;
    }
}
