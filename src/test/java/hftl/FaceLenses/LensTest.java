/*
 * Checks the lenses two ways. Screen tests open the camera screen through Phone, wait for a face,
 * choose a lens, change it through its options dialog and compare the shown bitmap with the
 * unprocessed camera frame that camera() rebuilds, both inside the lens ellipse and in the
 * corners. The last four tests call Effect.getImage on OpenCV Mats directly, first on a preview
 * and then on a full frame, and read private fields or pixels afterwards. The pixel helpers take
 * their ellipse from the activity's focus and radius fractions. The effect's file-name postfix
 * confirms that slider moves reached the effect.
 */
package hftl.FaceLenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import hftl.FaceLenses.effects.Effect;
import hftl.FaceLenses.effects.EffectHorror;
import hftl.FaceLenses.effects.EffectPixelized;
import hftl.FaceLenses.effects.EffectVoodoo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The five lenses on the live picture, with their options, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class LensTest {

    @Test
    public void horrorLensAndItsOptions() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            // The shown frame is taken after detection; raw is the same camera picture at the same
            // size with no lens applied.
            Bitmap shown = Phone.shown(a), raw = camera(shown);
            // More than 90 % of the pixels in the inner ellipse must differ from the camera frame.
            assertTrue("the lens changes the face", changedInside(a, shown, raw) > 0.9);
            assertTrue("the corners stay as the camera sees them", cornersSame(shown, raw));

            List<SeekBar> bars = seekBars(options(a));
            assertEquals("colour, blur, gradient", 3, bars.size());
            // Traced from the moves below: bar 0 drives c (50 to 54), bar 2 drives g (200 to 100)
            // and bar 1 drives b (22 to 44 at progress 33).
            assertEquals("_b22_c50_g200", postfix(a));
            bars.get(0).setProgress(54);
            bars.get(2).setProgress(100);
            assertEquals("_b22_c54_g100", postfix(a));
            // Two frames let the new settings reach the shown picture.
            Phone.frames(2);
            // With colour 54 and gradient 100 not a single inner pixel may change, so the delta is
            // zero.
            assertEquals("near-neutral settings leave the picture as is", 0, changedInside(a, Phone.shown(a), raw), 0);

            bars.get(0).setProgress(80);
            bars.get(1).setProgress(33);
            assertEquals("_b44_c80_g100", postfix(a));
            Phone.frames(2);
            assertTrue("blur and colour change the face", changedInside(a, Phone.shown(a), raw) > 0.9);
        } finally {
            c.pause();
        }
    }

    @Test
    public void pixelLensMakesBlocksOfTheChosenSize() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            lens(a, CameraActivity.SAMPLENHOLD);
            SeekBar bar = seekBars(options(a)).get(0);
            // Progress 0..8 stands for block sizes 1..9, so progress 8 yields "9_block".
            assertEquals("block size 1..9", 8, bar.getMax());
            assertEquals("3_block", postfix(a));
            assertCentreBlock(a, 3);
            bar.setProgress(8);
            assertEquals("9_block", postfix(a));
            Phone.frames(2);
            assertCentreBlock(a, 9);
        } finally {
            c.pause();
        }
    }

    @Test
    public void mirrorLensMirrorsOneOrBothAxes() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            lens(a, CameraActivity.MIRROR);
            Bitmap shown = Phone.shown(a), raw = camera(shown);
            // The lens centre in pixels of the shown frame, kept to check the later frame against
            // the same axes.
            int lensX = (int) (a.focus_x * shown.getWidth()), lensY = (int) (a.focus_y * shown.getHeight());
            // lensY of -1 means rows are not mirrored, only columns.
            assertMirrored(shown, raw, lensX, -1);

            AlertDialog options = (AlertDialog) options(a);
            assertEquals("one axis, both axes", 2, options.getListView().getCount());
            // Item 1 is the both-axes choice.
            shadowOf(options).clickOnItem(1);
            Phone.frames(2);
            assertMirrored(Phone.shown(a), raw, lensX, lensY);
        } finally {
            c.pause();
        }
    }

    @Test
    public void cartoonLensAndItsFourSliders() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            lens(a, CameraActivity.CARTOON);
            Bitmap shown = Phone.shown(a), raw = camera(shown);
            assertTrue("the corners stay as the camera sees them", cornersSame(shown, raw));
            // The core of the lens (limit 0.5) must hold fewer than half as many distinct colours
            // as the camera frame there.
            assertTrue("fewer colours in the lens", colours(a, shown, 0.5) < colours(a, raw, 0.5) / 2);

            List<SeekBar> bars = seekBars(options(a));
            assertEquals("intensity, colours, contour strength, contour amount", 4, bars.size());
            // The expected maximum of each slider, in the order the dialog lists them.
            int[] max = {10, 10, 8, 10};
            for (int i = 0; i < 4; i++) {
                assertEquals(max[i], bars.get(i).getMax());
                bars.get(i).setProgress(0);
            }
            Phone.frames(2);
            shown = Phone.shown(a);
            // With every slider at zero the very centre (limit 0.05) may hold at most 8 colours.
            assertTrue("one luminance and one colour class, no contours", colours(a, shown, 0.05) <= 8);
            assertEquals("no dark contours", 0, dark(a, shown));

            // Contour strength and amount at their maxima must yield more than 20 dark pixels.
            bars.get(2).setProgress(8);
            bars.get(3).setProgress(10);
            Phone.frames(2);
            assertTrue("dark contours", dark(a, Phone.shown(a)) > 20);
        } finally {
            c.pause();
        }
    }

    @Test
    public void voodooLensOffersItsWarps() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        try {
            CameraActivity a = c.get();
            Phone.untilDetected(a);
            lens(a, CameraActivity.VOODOO);
            AlertDialog options = (AlertDialog) options(a);
            assertEquals("ten warps with face detection", 10, options.getListView().getCount());
            // Item 9 is the last warp; reopening the dialog shows it checked, so the choice
            // persists.
            shadowOf(options).clickOnItem(9);
            options = (AlertDialog) options(a);
            assertEquals("the chosen warp", 9, options.getListView().getCheckedItemPosition());
            // The dialog is closed before frames run and the picture is compared.
            options.dismiss();
            Phone.frames(2);
            Bitmap shown = Phone.shown(a), raw = camera(shown);
            assertTrue("the warp changes the face", changedInside(a, shown, raw) > 0.5);
            assertTrue("the corners stay as the camera sees them", cornersSame(shown, raw));

            // Turning face detection off cuts the list to seven warps.
            a.findViewById(R.id.btn_facedetect).performClick();
            options = (AlertDialog) options(a);
            assertEquals("seven warps without face detection", 7, options.getListView().getCount());
        } finally {
            c.pause();
        }
    }

    /** A capture puts the preview's lens on a full frame of another aspect ratio: the preview is its centred band. */
    @Test
    public void fullFrameLensFollowsThePreviewBand() {
        // Loads the native OpenCV library before any Mat is created.
        OpenCVLoader.initDebug();
        // No settings bundle is passed, so the effect starts with its own defaults.
        Effect e = new EffectPixelized(RuntimeEnvironment.getApplication(), null);
        // Full frame taller than the preview: 640x360 is the band of rows 150..1049 of 1600x1200.
        capture(e, 640, 360, 1600, 1200);
        // First case: scale is 1600 / 640 = 2.5, band height 360 * 2.5 = 900, offset (1200 - 900)
        // / 2 = 150; focus 0.25 gives x 400 and y 150 + 225.
        assertEquals(400, (int) ReflectionHelpers.getField(e, "lensXFull"));
        assertEquals(400, (int) ReflectionHelpers.getField(e, "ellipseRadiusXFull"));
        assertEquals(150 + 225, (int) ReflectionHelpers.getField(e, "lensYFull"));
        assertEquals(225, (int) ReflectionHelpers.getField(e, "ellipseRadiusYFull"));
        // Full frame wider: 640x480 is the band of columns 240..1679 of 1920x1080.
        capture(e, 640, 480, 1920, 1080);
        // Second case: scale is 1080 / 480 = 2.25, band width 640 * 2.25 = 1440, offset (1920 -
        // 1440) / 2 = 240; focus 0.25 gives x 240 + 360 and y 270.
        assertEquals(240 + 360, (int) ReflectionHelpers.getField(e, "lensXFull"));
        assertEquals(360, (int) ReflectionHelpers.getField(e, "ellipseRadiusXFull"));
        assertEquals(270, (int) ReflectionHelpers.getField(e, "lensYFull"));
        assertEquals(270, (int) ReflectionHelpers.getField(e, "ellipseRadiusYFull"));
    }

    /** Blur 0.5 is an 11 px box on the preview, so 22 px on a full frame twice as wide. */
    @Test
    public void horrorBlurScalesWithTheFullFrame() {
        OpenCVLoader.initDebug();
        Bundle settings = new Bundle();
        // A gradient of 0 leaves blur as the only change, so the result can be compared with a
        // plain box blur.
        settings.putDouble("EffectHorror.horrorBlurVal", 0.5);
        settings.putDouble("EffectHorror.horrorGradient", 0.0);
        Effect e = new EffectHorror(RuntimeEnvironment.getApplication(), settings);
        Mat full = Phone.seen(Phone.FACE, 512, 512), preview = Phone.seen(Phone.FACE, 256, 256), blurred = new Mat(), diff = new Mat();
        Imgproc.blur(full, blurred, new Size(22, 22));
        // The preview call comes first; the full-frame call (first flag false) then scales the
        // blur from it.
        e.getImage(preview, 0.5, 0.5, 0.25, 0.25, true, false, true, false, 0);
        e.getImage(full, 0.5, 0.5, 0.25, 0.25, false, false, true, false, 0);
        // An 80 px square around the lens centre (256, 256), well inside the 128 px radius, where
        // the whole blur box stays within the lens.
        Rect centre = new Rect(216, 216, 80, 80);
        Core.absdiff(full.submat(centre), blurred.submat(centre), diff);
        // Only the three colour channels are summed; alpha is not compared, and any colour
        // difference fails.
        assertEquals(0, Core.sumElems(diff).val[0] + Core.sumElems(diff).val[1] + Core.sumElems(diff).val[2], 0);
    }

    /** A weak gradient (0 to 0.1) blends by its size, so bright pixels stay bright and do not wrap to dark. */
    @Test
    public void weakHorrorGradientKeepsBrightPixelsBright() {
        OpenCVLoader.initDebug();
        Bundle settings = new Bundle();
        settings.putInt("EffectHorror.horrorColour", 80); // else the settings count as neutral and nothing is done
        settings.putDouble("EffectHorror.horrorGradient", 0.05);
        Effect e = new EffectHorror(RuntimeEnvironment.getApplication(), settings);
        // A flat near-white frame with one black 10 px square at 150..159, the only edge in it.
        Mat bright = new Mat(240, 240, CvType.CV_8UC4, new Scalar(250, 250, 250, 255));
        bright.submat(new Rect(150, 150, 10, 10)).setTo(new Scalar(0, 0, 0, 255)); // the edge that sets the gradient scale
        Mat out = e.getImage(bright, 0.5, 0.5, 0.25, 0.25, true, false, true, false, 0);
        for (int c = 0; c < 3; c++) {
            Mat channel = new Mat();
            // The 40 px square around the lens centre (120, 120) lies inside the 60 px radius.
            Core.extractChannel(out.submat(new Rect(100, 100, 40, 40)), channel, c);
            // Each colour channel must keep its minimum above 200, so no pixel turned dark.
            assertTrue("channel " + c, Core.minMaxLoc(channel).minVal > 200);
        }
    }

    /** Voodoo copies a full frame with its own channel count, also after a preview with fewer. */
    @Test
    public void voodooFullFrameKeepsItsOwnChannels() {
        OpenCVLoader.initDebug();
        Bundle settings = new Bundle();
        settings.putInt("EffectVoodoo.voodooMode", 1); // inflate smooth
        Effect e = new EffectVoodoo(RuntimeEnvironment.getApplication(), settings);
        // raw is cloned before any call, so the comparison keeps an untouched copy of the full
        // frame.
        Mat preview = new Mat(), full = Phone.seen(Phone.FACE, 512, 512), raw = full.clone();
        // The preview is turned into 3 channels while the full frame keeps 4, so the full-frame
        // call follows a preview with fewer channels.
        Imgproc.cvtColor(Phone.seen(Phone.FACE, 256, 256), preview, Imgproc.COLOR_RGBA2RGB);
        e.getImage(preview, 0.5, 0.7, 0.25, 0.25, true, false, true, false, 0);
        Mat out = e.getImage(full, 0.5, 0.7, 0.25, 0.25, false, false, true, false, 0);
        // Focus y 0.7 puts the lens centre near row 358 of 512, inside this 192 by 150 area, so a
        // zero norm would mean no warp.
        assertNotEquals("the warp changes the face", 0, Core.norm(out.submat(new Rect(160, 300, 192, 150)), raw.submat(new Rect(160, 300, 192, 150))), 0);
    }

    private static void capture(Effect e, int previewW, int previewH, int fullW, int fullH) {
        // The Mat contents are left uninitialised: callers read only the geometry fields, which
        // depend on sizes and focus alone.
        e.getImage(new Mat(previewH, previewW, CvType.CV_8UC4), 0.25, 0.25, 0.25, 0.25, true, false, true, false, 0);
        e.getImage(new Mat(fullH, fullW, CvType.CV_8UC4), 0.25, 0.25, 0.25, 0.25, false, false, true, false, 0);
    }

    /** The unprocessed frame the camera delivers, at the size of the shown frame. */
    private static Bitmap camera(Bitmap like) {
        Bitmap raw = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        // Phone.seen renders the camera's picture at the requested size; matToBitmap copies it
        // into the bitmap.
        Utils.matToBitmap(Phone.seen(Phone.FACE, like.getWidth(), like.getHeight()), raw);
        return raw;
    }

    private static void lens(CameraActivity a, int item) {
        Phone.chooseLens(a, item);
        // Three frames let the chosen lens appear in the shown picture.
        Phone.frames(3);
    }

    private static Dialog options(CameraActivity a) {
        a.findViewById(R.id.option_button).performClick();
        // The latest dialog is the one the option button has just opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String postfix(CameraActivity a) {
        // currentEffect is private, so it is read by reflection.
        return ReflectionHelpers.<Effect>getField(a, "currentEffect").getFileNamePostfix();
    }

    private static List<SeekBar> seekBars(Dialog d) {
        List<SeekBar> bars = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(d.getWindow().getDecorView());
        // Breadth-first walk: children are appended while the list is walked, so an index loop is
        // used; bars come back in that order, which the tests index.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof SeekBar) bars.add((SeekBar) v);
            else if (v instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
        }
        return bars;
    }

    /** The pixels of the inner part of the lens ellipse (clear of the face box): those with (dx/rx)^2 + (dy/ry)^2 < limit. */
    private static List<int[]> inside(CameraActivity a, Bitmap b, double limit) {
        int w = b.getWidth(), h = b.getHeight();
        // The radii are fractions of the frame, scaled by width and height separately.
        double rx = a.ellipse_radius_x * w, ry = a.ellipse_radius_y * h;
        List<int[]> points = new ArrayList<>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = (x - a.focus_x * w) / rx, dy = (y - a.focus_y * h) / ry;
                // A limit of 0.5 keeps pixels within about 0.71 of the ellipse radii; 0.05 keeps
                // about 0.22.
                if (dx * dx + dy * dy < limit) points.add(new int[]{x, y});
            }
        return points;
    }

    private static double changedInside(CameraActivity a, Bitmap shown, Bitmap raw) {
        List<int[]> points = inside(a, shown, 0.5);
        int changed = 0;
        for (int[] p : points) if (shown.getPixel(p[0], p[1]) != raw.getPixel(p[0], p[1])) changed++;
        // With no points this is 0 / 0.0, which is NaN and fails every comparison made on it.
        return changed / (double) points.size();
    }

    private static int colours(CameraActivity a, Bitmap b, double limit) {
        Set<Integer> colours = new HashSet<>();
        for (int[] p : inside(a, b, limit)) colours.add(b.getPixel(p[0], p[1]));
        return colours.size();
    }

    /** Pixels of the inner lens darker than a quarter of full brightness. */
    private static int dark(CameraActivity a, Bitmap b) {
        int n = 0;
        // 0xC0C0C0 keeps the top two bits of red, green and blue; zero means each channel is below
        // 64.
        for (int[] p : inside(a, b, 0.5)) if ((b.getPixel(p[0], p[1]) & 0xC0C0C0) == 0) n++;
        return n;
    }

    private static boolean cornersSame(Bitmap shown, Bitmap raw) {
        int w = shown.getWidth(), h = shown.getHeight();
        // A 20 by 20 square at each of the four corners must match the camera frame exactly.
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++)
                for (int[] p : new int[][]{{x, y}, {w - 1 - x, y}, {x, h - 1 - y}, {w - 1 - x, h - 1 - y}})
                    if (shown.getPixel(p[0], p[1]) != raw.getPixel(p[0], p[1])) return false;
        return true;
    }

    /** The block that holds the lens centre is one colour, that of its top-left pixel, over the size the code computes. */
    private static void assertCentreBlock(CameraActivity a, int pixelMode) {
        Bitmap shown = Phone.shown(a), raw = camera(shown);
        int w = shown.getWidth(), h = shown.getHeight();
        // Worked: w = 640, mode 3 gives (19200 + 32) / 1024 = 18 px; mode 9 gives 56 px; the
        // result is kept between 2 and w / 4.
        int size = Math.min(Math.max((w * 10 * pixelMode + 32) / 1024, 2), w / 4);
        int lensX = (int) (a.focus_x * w), lensY = (int) (a.focus_y * h);
        // The lens box starts one radius left of and above the centre, never before pixel 1.
        int startX = Math.max(1, lensX - (int) (a.ellipse_radius_x * w)), startY = Math.max(1, lensY - (int) (a.ellipse_radius_y * h));
        // Blocks are counted from startX and startY: for startX 100, lensX 250 and size 18, 150 /
        // 18 = 8 blocks, so x0 = 244.
        int x0 = startX + (lensX - startX) / size * size, y0 = startY + (lensY - startY) / size * size;
        int colour = raw.getPixel(x0, y0);
        Set<Integer> rawColours = new HashSet<>();
        for (int y = y0; y < y0 + size; y++)
            for (int x = x0; x < x0 + size; x++) {
                assertEquals("pixel " + x + "," + y + " of a " + size + " px block", colour, shown.getPixel(x, y));
                rawColours.add(raw.getPixel(x, y));
            }
        // A camera block with more than one colour shows the lens flattened it, not that the area
        // was flat already.
        assertTrue("the camera's block has many colours", rawColours.size() > 1);
        assertNotEquals("the next block has its own colour", colour, shown.getPixel(x0 + size, y0));
    }

    /**
     * Columns on the far side of lensX show the near side mirrored (lens in the left half: x takes 2*lensX - x;
     * right half: x takes 2*lensX - 1 - x); with lensY >= 0 rows likewise (upper half: y takes 2*lensY - 2 - y;
     * lower half: y takes 2*lensY - 1 - y), all over the frame.
     */
    private static void assertMirrored(Bitmap shown, Bitmap raw, int lensX, int lensY) {
        int w = shown.getWidth(), h = shown.getHeight();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Lens in the left half, lensX 200: x 150 reads column 250; right half, lensX 400:
                // x 450 reads column 349.
                int fromX = lensX < w / 2 ? (x < lensX ? 2 * lensX - x : x) : (x >= lensX ? 2 * lensX - 1 - x : x);
                // The row rule mirrors the column rule but with offset 2 in the upper half; with
                // lensY below zero rows are read unchanged.
                int fromY = lensY < 0 ? y : lensY < h / 2 ? (y < lensY ? 2 * lensY - 2 - y : y) : (y >= lensY ? 2 * lensY - 1 - y : y);
                if (shown.getPixel(x, y) != raw.getPixel(fromX, fromY))
                    fail("pixel " + x + "," + y + " is not mirrored from " + fromX + "," + fromY + " (lens " + lensX + "," + lensY + ")");
            }
    }
}
