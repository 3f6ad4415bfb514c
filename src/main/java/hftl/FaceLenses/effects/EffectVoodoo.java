/*
 * Applies one of up to ten face distortions to camera frames by inverse mapping: each output pixel
 * in a region around the lens is copied from a computed position in an unaltered copy of the
 * frame. The chosen mode lives in voodooMode. It is picked at random at construction, restored
 * from and saved to a Bundle, and changed through a single-choice dialog whose item index is the
 * mode constant. getEffectImage takes preview or full-size geometry and buffers from the base
 * class, reshapes the lens for the nose, brain and chin modes, runs that mode's warp loop and
 * writes the bytes back into the given frame. resetPreviewFrame and resetFullFrame must size the
 * second buffers before a frame of that kind is processed.
 */
package hftl.FaceLenses.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import hftl.FaceLenses.R;

import java.util.Random;

import org.opencv.core.Mat;

public class EffectVoodoo extends Effect {
    /**
     * Mode constants double as positions in the options dialog lists: the item the user taps is
     * stored as voodooMode unchanged, so the order of voodoo_option_1..10 must stay in step with
     * these values 0..9.
     */
    public static final int LENS_GRIM = 0;
    public static final int LENS_INFLATE_SMOOTH = 1;
    public static final int LENS_STUPIDO = 2;
    public static final int LENS_ALIEN = 3;
    public static final int LENS_SQUARED = 4;
    public static final int HEARTY_MOUTH = 5;
    public static final int SUPER_CHIN = 6;
    public static final int SUPER_BRAIN = 7;
    public static final int SUPER_NOSE = 8;
    public static final int LENS_INFLATE = 9;

    /**
     * nextInt(7) yields 0..6, so a fresh instance starts in one of the first seven modes, the ones
     * the back-camera list also offers.
     */
    private int voodooMode = new Random().nextInt(7);
    /**
     * Scales every warp factor and cut strength below; nothing in this class changes it after
     * construction, so it stays 1 unless a saved Bundle holds another value.
     */
    private double lensStrength = 1;

    /**
     * Second byte buffers hold the unmodified source pixels that the warp samples from, while the
     * base class buffers receive the result; one pair serves preview frames and the other
     * full-size frames.
     */
    private byte[] bufPreview2 = null;
    private byte[] bufFull2 = null;

    /**
     * Restores mode and strength only when a Bundle is given, using the same class-name-prefixed
     * keys that onSaveInstance writes; without a Bundle the random field initialiser stands.
     */
    public EffectVoodoo(Context context, Bundle savedInstanceState){
        super(context, savedInstanceState);
        if(savedInstanceState != null)
        {
            // The fallback nextInt(6) only applies when the Bundle lacks the key, and gives 0..5.
            this.voodooMode = savedInstanceState.getInt(this.getClass().getSimpleName()+".voodooMode", new Random().nextInt(6));
            this.lensStrength = savedInstanceState.getDouble(this.getClass().getSimpleName()+".lensStrength", 1);
        }
    }

    @Override
    public String getName() {
        return context.getString(R.string.mode_3);
    }

    @Override
    public String getTitle() { return context.getString(R.string.info_title_voodoo); }

    @Override
    public String getDescription() {
        return context.getString(R.string.info_msg_voodoo);
    }

    @Override
    public void onSaveInstance(Bundle savedInstanceState) {
        // Keys are built from the runtime simple class name, so they match the constructor's keys
        // only for the same class.
        savedInstanceState.putInt(this.getClass().getSimpleName()+".voodooMode", this.voodooMode);
        savedInstanceState.putDouble(this.getClass().getSimpleName()+".lensStrength", this.lensStrength);
    }

    /**
     * Shows a single-choice list whose checked item is the current mode; tapping an item stores
     * its index as voodooMode and closes the dialog, so the next processed frame uses the new
     * mode.
     */
    @Override
    public void onOptionsClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String[] items;

        //front
        if(faceC)
        {
            // The faceC list has ten entries, indexes 0..9, covering every mode constant including
            // SUPER_BRAIN, SUPER_NOSE and LENS_INFLATE.
            items = new String[] {
                    context.getString(R.string.voodoo_option_1),
                    context.getString(R.string.voodoo_option_2),
                    context.getString(R.string.voodoo_option_3),
                    context.getString(R.string.voodoo_option_4),
                    context.getString(R.string.voodoo_option_5),
                    context.getString(R.string.voodoo_option_6),
                    context.getString(R.string.voodoo_option_7),
                    context.getString(R.string.voodoo_option_8),
                    context.getString(R.string.voodoo_option_9),
                    context.getString(R.string.voodoo_option_10)
            };

            builder.setTitle(context.getString(R.string.voodoo_options));

            // which is the zero-based position of the tapped item, stored directly as the mode
            // constant.
            builder.setSingleChoiceItems(items, voodooMode, (dialog, which) -> {
                voodooMode = which;
                dialog.dismiss();
            });
        }
        //back
        else {
            // This list has only seven entries, so from here only modes 0..6 can be chosen;
            // SUPER_BRAIN, SUPER_NOSE and LENS_INFLATE are reachable only through the ten-item
            // list or a restored Bundle.
            items = new String[] {
                    context.getString(R.string.voodoo_option_1),
                    context.getString(R.string.voodoo_option_2),
                    context.getString(R.string.voodoo_option_3),
                    context.getString(R.string.voodoo_option_4),
                    context.getString(R.string.voodoo_option_5),
                    context.getString(R.string.voodoo_option_6),
                    context.getString(R.string.voodoo_option_7)
            };

            builder.setTitle(context.getString(R.string.voodoo_options));

            builder.setSingleChoiceItems(items, voodooMode, (dialog, which) -> {
                voodooMode = which;
                dialog.dismiss();
            });
        }

        AlertDialog dialog = builder.create();

        // The custom background drawable is applied only on API 21 and later; older devices keep
        // the default dialog window background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape);

        // Gravity is set on the window's attribute object obtained before show().
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;

        dialog.show();
    }

    @Override
    protected void resetPreviewFrame(Mat frame)
    {
        // Allocates the source-copy buffer at one byte per channel per pixel; getEffectImage reads
        // it, so this must run for the current preview size before a preview frame is warped.
        bufPreview2 = new byte[sizePreview * channelsPreview];
    }

    @Override
    protected void resetFullFrame(Mat frame)
    {
        // Same sizing rule as the preview buffer, for full-size frames.
        bufFull2 = new byte[sizeFull * channelsFull];
    }

    /**
     * Warps frame in place and returns it. Data path: frame bytes fill the working buffer, a
     * clone's bytes fill the source buffer, the mode loop overwrites working bytes from source
     * positions, and the working buffer is put back into frame.
     */
    @Override
    protected Mat getEffectImage(Mat frame, boolean isPreview, boolean lensMoving, boolean faceCheck, boolean isPortrait, int rotated) {
        Mat mOut = null;

        // rotated 0 gives dir -1 and rotated 1 gives +1. dir flips which way the lens centre is
        // moved and which way the mouth and chin cuts push pixels. Every rotated == 0 test below
        // treats any other value like 1.
        int dir = (rotated*2-1);
        // dx and dy are reused by each mode, either as pixel offsets from the lens centre or as
        // offsets from a box edge in the cut modes.
        double dx;
        double dy;

        int lensXFXC;
        int lensYFXC;
        int ellipseRadiusXFXC;
        int ellipseRadiusYFXC;
        int widthFXC;
        int heightFXC;
        int strideFXC;
        int channelsFXC;

        byte[] bufPreviewFX;
        byte[] bufPreviewFX2;

        // All geometry and both buffers are taken as one matching set for preview or full size, so
        // the mode loops below never mix strides or sizes from different resolutions.
        if(isPreview)
        {
            lensXFXC = lensXPreview;
            lensYFXC = lensYPreview;
            ellipseRadiusXFXC = ellipseRadiusXPreview;
            ellipseRadiusYFXC = ellipseRadiusYPreview;
            widthFXC = widthPreview;
            heightFXC = heightPreview;
            strideFXC = stridePreview;
            channelsFXC = channelsPreview;

            // bufPreviewFX is the output written pixel by pixel; bufPreviewFX2 is the read-only
            // source, so each sample sees original pixels regardless of loop order.
            bufPreviewFX = bufPreview;
            bufPreviewFX2 = bufPreview2;
        }
        else
        {
            lensXFXC = lensXFull;
            lensYFXC = lensYFull;
            ellipseRadiusXFXC = ellipseRadiusXFull;
            ellipseRadiusYFXC = ellipseRadiusYFull;
            widthFXC = widthFull;
            heightFXC = heightFull;
            strideFXC = strideFull;
            channelsFXC = channelsFull;

            bufPreviewFX = bufFull;
            bufPreviewFX2 = bufFull2;
        }

        // Reshape and move the lens for the three face-part modes before the inverse radii and
        // bounding box are derived from it. The isPortrait branches do the same on the other
        // axis.
        switch (voodooMode) {
            case SUPER_NOSE:
                if(!isPortrait)
                {
                    // The centre moves by 0.2 of the unscaled radius because the radius is shrunk
                    // afterwards; for example radius Y 100 and dir -1 move the centre +20 before
                    // the ellipse becomes 70 by 50.
                    lensYFXC = (int)(lensYFXC - dir*0.2*ellipseRadiusYFXC);
                    ellipseRadiusXFXC = (int) (ellipseRadiusXFXC * 0.7);
                    ellipseRadiusYFXC = (int) (ellipseRadiusYFXC * 0.5);
                }
                else
                {
                    lensXFXC = (int)(lensXFXC - dir*0.2*ellipseRadiusXFXC);
                    ellipseRadiusXFXC = (int) (ellipseRadiusXFXC * 0.5);
                    ellipseRadiusYFXC = (int) (ellipseRadiusYFXC * 0.7);
                }
                break;
            // The brain lens is widened 1.4 across and moved 0.7 radius along the other axis, then
            // that radius shrinks to 0.7; with radius 100 and dir 1 the centre moves +70 and the
            // new radius is 70.
            case SUPER_BRAIN:
                if(!isPortrait)
                {
                    ellipseRadiusXFXC = (int) (ellipseRadiusXFXC * 1.4);
                    lensYFXC = (int)(lensYFXC + dir*0.7*ellipseRadiusYFXC);
                    ellipseRadiusYFXC = (int) (ellipseRadiusYFXC * 0.7);
                }
                else
                {
                    ellipseRadiusYFXC = (int) (ellipseRadiusYFXC * 1.4);
                    lensXFXC = (int)(lensXFXC + dir*0.7*ellipseRadiusXFXC);
                    ellipseRadiusXFXC = (int) (ellipseRadiusXFXC * 0.7);
                }
                break;
            // The chin lens is widened 1.3 across and pushed 0.2 radius opposite to dir; the cut
            // loops further down start from the box edge derived from this moved lens.
            case SUPER_CHIN:
                if(!isPortrait)
                {
                    ellipseRadiusXFXC = (int) (ellipseRadiusXFXC * 1.3);
                    lensYFXC = (int)(lensYFXC - dir*0.2*ellipseRadiusYFXC);
                }
                else
                {
                    ellipseRadiusYFXC = (int) (ellipseRadiusYFXC * 1.3);
                    lensXFXC = (int)(lensXFXC - dir*0.2*ellipseRadiusXFXC);
                }
                break;
        }

        // Inverse squared radii turn the ellipse test into distR2 = dx²/rx² + dy²/ry², which is
        // below 1 strictly inside; with rx 80 and ry 100, a pixel at dx 40, dy 0 gives 1600/6400 =
        // 0.25.
        double ellR2 = 1.0/(ellipseRadiusXFXC*ellipseRadiusXFXC);
        double ellT2 = 1.0/(ellipseRadiusYFXC*ellipseRadiusYFXC);

        double warpFactor;
        double lastWarpFactor;
        double ellSum;

        // The clone only serves to fill the source buffer with the same bytes as frame; it is
        // released once the warp is written back.
        mOut = frame.clone();

        // Both buffers start identical, so pixels that no mode touches keep their original value
        // when the working buffer is put back.
        frame.get(0, 0, bufPreviewFX);
        mOut.get(0, 0, bufPreviewFX2);

        // The box is clamped to rows 1..height-1, so row 0 and a box partly off-frame are never
        // processed; the same holds for columns below.
        int lensYMin = Math.max(1, lensYFXC - ellipseRadiusYFXC);
        int lensYMax = Math.min(heightFXC - 1, lensYFXC + ellipseRadiusYFXC);

        int lensXMin = Math.max(1, lensXFXC - ellipseRadiusXFXC);
        int lensXMax = Math.min(widthFXC - 1, lensXFXC + ellipseRadiusXFXC);

        int maxBufferCompare;

        int idx;
        double xCompare;
        double yCompare;

        // Each mode maps an output pixel to a source position; a positive factor multiplied by dx
        // and dy samples nearer the centre, which magnifies the middle of the lens.
        switch (voodooMode) {
            case LENS_GRIM:
                // Each pixel of the box outline is colour-inverted after any warp, in preview
                // only, and here also not while the lens is being moved. Since samples come from
                // the untouched copy, the inverted outline never gets pulled into the warped area.
                for(int y = lensYMin, x; y <= lensYMax; ++y)
                {
                    dy = y - lensYFXC;
                    ellSum = dy*dy* ellT2;

                    idx = lensXMin*channelsFXC+y*strideFXC;

                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        double distR2 = dx*dx*ellR2;
                        distR2+=ellSum;
                        if(distR2 < 1)
                        {
                            // sin(pi·d) is zero at the centre and on the ellipse and peaks at d
                            // 0.5, giving 0.3; at dx 40, rx 80, dy 0, d is 0.25, the factor is
                            // about 0.212 and the sample lies 8.5 pixels nearer the centre,
                            // floored to x-9.
                            warpFactor = Math.sin(Math.PI * distR2) * 0.3 * lensStrength;
                            xCompare =  x - dx*warpFactor;
                            yCompare =  y - dy*warpFactor;
                            // Source coordinates are floored and clamped to 0..width-2 and
                            // 0..height-2, so a position pushed off the frame samples the nearest
                            // allowed pixel.
                            xCompare = Math.max(0, Math.min((int)Math.floor(xCompare),widthFXC-2));
                            yCompare = Math.max(0, Math.min((int)Math.floor(yCompare),heightFXC-2));

                            // Byte offset uses the row stride rather than width times channels, so
                            // row padding in the Mat layout is respected.
                            maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                            // Only the first three bytes of each pixel are copied, so frames need
                            // at least three channels; a fourth channel keeps its original value.
                            bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(!faceCheck && (
                                x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                        x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                        y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                        y == lensYMax && x >= lensXMin && x <= lensXMax)
                                && isPreview && !lensMoving)
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
            case LENS_INFLATE:
                for(int y = lensYMin, x; y <= lensYMax; ++y)
                {
                    dy = y - lensYFXC;
                    //corner buffer offset
                    ellSum = dy*dy* ellT2;

                    idx = lensXMin*channelsFXC+y*strideFXC;

                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        double distR2 = dx*dx*ellR2;
                        distR2+=ellSum;
                        if(distR2 < 1)
                        {
                            // cos(pi/2·d) gives 0.3 at the centre falling to 0 on the ellipse; at
                            // d 0.25 the factor is about 0.277, so dx 40 samples 11.1 pixels
                            // inward, floored to x-12.
                            warpFactor = 0.3 * Math.cos(Math.PI/2 * distR2) * lensStrength;
                            xCompare =  x - dx*warpFactor;
                            yCompare =  y - dy*warpFactor;
                            xCompare = Math.max(0, Math.min((int)Math.floor(xCompare),widthFXC-2));
                            yCompare = Math.max(0, Math.min((int)Math.floor(yCompare),heightFXC-2));
                            maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                            bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(!faceCheck && (
                                x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                        x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                        y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                        y == lensYMax && x >= lensXMin && x <= lensXMax)
                                && isPreview)
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
            case LENS_STUPIDO:

                // Scales the ring-shaped factor below, whose peak at d 0.5 is 2 times this value,
                // 0.3 at strength 1.
                lastWarpFactor = 0.15;
                for(int y = lensYMin, x; y <= lensYMax; ++y)
                {
                    dy = y - lensYFXC;
                    //corner buffer offset
                    ellSum = dy*dy* ellT2;

                    idx = lensXMin*channelsFXC+y*strideFXC;

                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        double distR2 = dx*dx*ellR2;
                        distR2+=ellSum;
                        if(distR2 < 1)
                        {
                            // 1-cos(2pi·d) is zero at the centre and on the ellipse and 2 at d
                            // 0.5, so the middle ring of the lens is magnified while centre and
                            // rim stay put.
                            warpFactor = (1-Math.cos(2 * Math.PI * distR2))* lastWarpFactor*lensStrength;
                            xCompare =  x - dx*warpFactor;
                            yCompare =  y - dy*warpFactor;
                            xCompare = Math.max(0, Math.min((int)Math.floor(xCompare),widthFXC-2));
                            yCompare = Math.max(0, Math.min((int)Math.floor(yCompare),heightFXC-2));
                            maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                            bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(!faceCheck && (
                                x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                        x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                        y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                        y == lensYMax && x >= lensXMin && x <= lensXMax)
                                && isPreview)
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
            case LENS_ALIEN:

                // Peak factor here is 0.2, reached at d 0.5.
                lastWarpFactor = 0.1;
                for(int y = lensYMin, x; y <= lensYMax; ++y)
                {
                    dy = y - lensYFXC;
                    //corner buffer offset
                    ellSum = dy*dy* ellT2;

                    idx = lensXMin*channelsFXC+y*strideFXC;

                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        double distR2 = dx*dx*ellR2;
                        distR2+=ellSum;
                        if(distR2 < 1)
                        {
                            warpFactor = (1-Math.cos(2 * Math.PI * distR2))* lastWarpFactor*lensStrength;
                            // The offset is a fixed-size step of rx·factor toward the centre on
                            // each axis, not proportional to distance; with rx 80 the peak step is
                            // 16 pixels, and on the centre row or column signum is zero so that
                            // axis is not moved.
                            xCompare =  x - Math.signum(dx)*ellipseRadiusXFXC*warpFactor;
                            // The vertical step also uses the horizontal radius, so the
                            // displacement is the same size on both axes.
                            yCompare =  y - Math.signum(dy)*ellipseRadiusXFXC*warpFactor;
                            xCompare = Math.max(0, Math.min((int)Math.floor(xCompare),widthFXC-2));
                            yCompare = Math.max(0, Math.min((int)Math.floor(yCompare),heightFXC-2));
                            maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                            bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(!faceCheck && (
                                x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                        x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                        y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                        y == lensYMax && x >= lensXMin && x <= lensXMax)
                                && isPreview)
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
            case LENS_SQUARED:
                // Every frame row is processed, not just the box rows, so the columnar squeeze
                // runs the full frame height within the box's column range.
                for(int y = 0, x; y < heightFXC; ++y)
                {
                    idx = lensXMin*channelsFXC+y*strideFXC;
                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        if(Math.abs(dx) < ellipseRadiusXFXC) {
                            // The factor depends only on dx: with rx 80 it is 0 at dx 0, 80 at dx
                            // 20 and 160 at dx 40, giving inward shifts of 0, 8 and 16 pixels
                            // after the 0.1 scale below.
                            warpFactor = (1 - Math.cos(2 * Math.PI * dx / ellipseRadiusXFXC)) * ellipseRadiusXFXC * lensStrength;
                            xCompare = x - Math.signum(dx) * warpFactor * 0.1;
                            xCompare = Math.max(0, Math.min((int) Math.floor(xCompare), widthFXC - 2));

                            // Samples come from the same row y, so this mode moves pixels only
                            // horizontally.
                            maxBufferCompare = (int) (xCompare * channelsFXC + y * strideFXC);

                            bufPreviewFX[idx] = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(
                                !faceCheck && (
                                        x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                                x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                                y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                                y == lensYMax && x >= lensXMin && x <= lensXMax
                                )
                                        && isPreview
                        )
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
            case HEARTY_MOUTH:
                //horizontal?
                if(isPortrait)
                {
                    // With rx 100 the cut runs 90 pixels inside the box edge and 30 beyond it,
                    // with base amplitude 20; these three values shape both ramps below.
                    int minCutIndex = (int) (ellipseRadiusXFXC*0.3);
                    int maxCutIndex = (int) (ellipseRadiusXFXC*0.9);
                    double cutAmpBase = ellipseRadiusXFXC*0.2;

                    int cutRight;
                    int cutLeft;

                    //right to left or left to right?
                    if(rotated == 0)
                    {
                        // With rotated 0 the cut spans from maxCutIndex inside the box's right edge to
                        // minCutIndex beyond it. Otherwise it is the mirror image around the left
                        // edge. Only the outer end is clamped to the frame.
                        cutRight = lensXMax-maxCutIndex;
                        // Only the outer end is clamped to the frame; the inner end lies inside
                        // the box.
                        cutLeft = Math.min(widthFXC-1, lensXMax+minCutIndex);
                    }
                    else
                    {
                        cutRight = Math.max(0, lensXMin-minCutIndex);
                        cutLeft = lensXMin+maxCutIndex;
                    }

                    double b2;
                    double cutAmp;
                    // Column byte offset only; the row offset is added per row in the inner loop.
                    int bufferIdx = cutRight*channelsFXC;
                    for(int x = cutRight; x <= cutLeft; bufferIdx+=channelsFXC, ++x)
                    {
                        if(rotated == 0)
                        {
                            // b2 rises linearly from 0 at the inner end of the cut to ry at the
                            // box edge and falls back to 0 at the outer end, in integer
                            // arithmetic; with ry 80 and maxCut 90, a column 45 pixels in gives
                            // 45·80/90 = 40.
                            if(x < lensXMax)
                                b2 = Math.max(0, (x-(lensXMax-maxCutIndex))*ellipseRadiusYFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, ((lensXMax+minCutIndex)-x)*ellipseRadiusYFXC/minCutIndex);
                            dx = x-lensXMax;
                            // The cosine term is 2·cutAmpBase at the box edge and 0 at maxCut
                            // inside; with base 20, dx 0 gives 40, dx -45 gives 20. Past the edge
                            // it is reduced linearly and can go negative, e.g. dx 30 gives 30-40 =
                            // -10.
                            cutAmp = (1+Math.cos(2 * Math.PI * dx/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if(x > lensXMax)
                                cutAmp -= (dx*2)*cutAmpBase/(double)minCutIndex;
                        }
                        else
                        {
                            if(x > lensXMin)
                                b2 = Math.max(0, ((lensXMin+maxCutIndex)-x)*ellipseRadiusYFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, (x-(lensXMin-minCutIndex))*ellipseRadiusYFXC/minCutIndex);
                            dx = x-lensXMin;
                            cutAmp = (1+Math.cos(2 * Math.PI * dx/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if(x < lensXMin)
                                cutAmp -= (-dx*2)*cutAmpBase/(double)minCutIndex;
                        }
                        // mB2 sets the vertical pull strength for this column, which the row loop
                        // scales by a cosine of dy.
                        double mB2 = b2 * lensStrength;

                        int iBufPreview = bufferIdx + lensYMin*strideFXC;
                        for(int y = lensYMin; y <= lensYMax; iBufPreview += strideFXC, ++y)
                        {
                            dy = y - lensYFXC;

                            //visible y section?
                            if(Math.abs(dy) < ellipseRadiusYFXC)
                            {
                                // The factor is zero at the lens centre row and peaks halfway to
                                // the vertical radius; the sample is moved by 0.2 of it away from
                                // the centre row.
                                warpFactor = (1 - Math.cos(2 * Math.PI * dy / ellipseRadiusYFXC)) * mB2;
                                yCompare = y - warpFactor*0.2*Math.signum(dy);
                                yCompare = Math.max(0, Math.min((int)Math.floor(yCompare), heightFXC-2));
                                // shift sideways, strongest at the vertical center of the lens
                                xCompare = (int)Math.max(0.0, (ellipseRadiusYFXC - Math.abs(dy))*cutAmp/ellipseRadiusYFXC)*dir + x;
                                // The sideways shift is cutAmp at the centre row, shrinking
                                // linearly to 0 at |dy| = ry, and negative cutAmp is clipped to 0;
                                // dir points the sample toward the box interior, so face content
                                // is dragged outward across the edge, e.g. 40 pixels at the centre
                                // row.
                                maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                                bufPreviewFX[iBufPreview]     = bufPreviewFX2[maxBufferCompare];
                                bufPreviewFX[iBufPreview + 1] = bufPreviewFX2[maxBufferCompare + 1];
                                bufPreviewFX[iBufPreview + 2] = bufPreviewFX2[maxBufferCompare + 2];
                            }

                            //border
                            if(!faceCheck && (
                                    x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                            x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                            y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                            y == lensYMax && x >= lensXMin && x <= lensXMax)
                                    && isPreview)
                            {
                                //color inverse
                                bufPreviewFX[iBufPreview] ^= 0xFF;
                                bufPreviewFX[iBufPreview + 1] ^= 0xFF;
                                bufPreviewFX[iBufPreview + 2] ^= 0xFF;
                            }
                        }
                    }
                }
                //up to down?
                else
                {
                    // Same cut as the other branch with the axes swapped: it straddles the bottom
                    // box edge for rotated 0 and the top edge otherwise, scaled by the vertical
                    // radius.
                    int minCutIndex = (int) (ellipseRadiusYFXC*0.3);
                    int maxCutIndex = (int) (ellipseRadiusYFXC*0.9);
                    double cutAmpBase = ellipseRadiusYFXC*0.2;

                    int cutTop;
                    int cutBottom;

                    //up to down or down to up
                    if(rotated == 0)
                    {
                        // With ry 100 the rows run from 90 above lensYMax to 30 below it, the
                        // lower end clamped to the frame.
                        cutTop = lensYMax-maxCutIndex;
                        cutBottom = Math.min(heightFXC-1, lensYMax+minCutIndex);
                    }
                    else
                    {
                        cutTop = Math.max(0, lensYMin-minCutIndex);
                        cutBottom = lensYMin+maxCutIndex;
                    }

                    double b2;
                    double cutAmp;
                    // Row byte offset, advanced by one stride per row together with y.
                    int ymask = cutTop*strideFXC;
                    for(int y = cutTop, x; y <= cutBottom; ymask += strideFXC, ++y)
                    {
                        if(rotated == 0)
                        {
                            if( y < lensYMax)
                                b2 = Math.max(0, (y-(lensYMax-maxCutIndex))*ellipseRadiusXFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, ((lensYMax+minCutIndex)-y)*ellipseRadiusXFXC/minCutIndex);
                            dy = y-lensYMax;
                            cutAmp = (1+Math.cos(2 * Math.PI * dy/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if( y > lensYMax)
                                cutAmp -= (dy*2)*cutAmpBase/(double)minCutIndex;
                        }
                        else
                        {
                            if(y > lensYMin)
                                b2 = Math.max(0, ((lensYMin+maxCutIndex)-y)*ellipseRadiusXFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, (y-(lensYMin-minCutIndex))*ellipseRadiusXFXC/minCutIndex);
                            dy = y-lensYMin;
                            cutAmp = (1+Math.cos(2 * Math.PI * dy/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if(y < lensYMin)
                                cutAmp -= (-dy*2)*cutAmpBase/(double)minCutIndex;
                        }

                        idx = lensXMin*channelsFXC+ymask;
                        // The 0.2 scale is folded into mB2 here, while the other branch applies it
                        // when computing the sample position; both give the same pull for equal
                        // b2.
                        double mB2 = b2*(lensStrength*0.2);
                        for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                        {
                            dx = x - lensXFXC;
                            //visible x section?
                            if(Math.abs(dx) < ellipseRadiusXFXC)
                            {
                                // Horizontal pull toward the centre column, zero at dx 0 and
                                // peaking at half the horizontal radius.
                                warpFactor = (1 - Math.cos(2 * Math.PI * dx / ellipseRadiusXFXC)) * mB2;
                                xCompare = x - warpFactor*Math.signum(dx);
                                xCompare = Math.max(0, Math.min((int)Math.floor(xCompare), widthFXC-2));
                                // shift vertically, strongest at the horizontal center of the lens
                                yCompare = (int)Math.max(0.0, (ellipseRadiusXFXC - Math.abs(dx))*cutAmp/ellipseRadiusXFXC)*dir + y;
                                // The vertical shift is cutAmp at the centre column, fading to 0
                                // at |dx| = rx, and pulls rows from the box interior across the
                                // edge.
                                maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                                bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                                bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                                bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                            }

                            //border
                            if(
                                    !faceCheck && (
                                            x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                                    x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                                    y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                                    y == lensYMax && x >= lensXMin && x <= lensXMax)
                                            && isPreview
                            )
                            {
                                //color inverse
                                bufPreviewFX[idx]     ^= 0xFF;
                                bufPreviewFX[idx + 1] ^= 0xFF;
                                bufPreviewFX[idx + 2] ^= 0xFF;
                            }
                        }
                    }
                }
                break;
            // Same cut geometry and loops as the mouth, but the ramps and the sideways profile
            // differ, giving a rounder, longer extension past the edge.
            case SUPER_CHIN:
                //horizontal?
                if(isPortrait)
                {
                    int minCutIndex = (int) (ellipseRadiusXFXC*0.3);
                    int maxCutIndex = (int) (ellipseRadiusXFXC*0.9);
                    double cutAmpBase = ellipseRadiusXFXC*0.2;

                    int cutRight;
                    int cutLeft;

                    if(rotated == 0)
                    {
                        cutRight = lensXMax-maxCutIndex;
                        cutLeft = Math.min(widthFXC-1, lensXMax+minCutIndex);
                    }
                    else
                    {
                        cutRight = Math.max(0, lensXMin-minCutIndex);
                        cutLeft = lensXMin+maxCutIndex;
                    }

                    double b2;
                    double cutAmp;
                    int bufferIdx = cutRight*channelsFXC;
                    for(int x = cutRight; x <= cutLeft; bufferIdx+=channelsFXC, ++x)
                    {
                        if(rotated == 0)
                        {
                            // b2 here is computed in double arithmetic without the zero clamp; the
                            // column range keeps it between 0 and ry when the outer end is not
                            // clamped by the frame.
                            if(x < lensXMax)
                                b2 = (double)ellipseRadiusYFXC*(x-(lensXMax-maxCutIndex))/maxCutIndex;
                            else
                                b2 = (double)ellipseRadiusYFXC*((lensXMax+minCutIndex)-x)/minCutIndex;
                            dx = x-lensXMax;
                            cutAmp = (1+Math.cos(2 * Math.PI * dx/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            // Past the edge cutAmp is scaled down linearly to 0 at the outer end
                            // instead of having an amount subtracted, so it stays non-negative; 15
                            // pixels into a 30-pixel overhang halves it.
                            if(x > lensXMax)
                                cutAmp = cutAmp*((lensXMax+minCutIndex)-x)/minCutIndex;
                        }
                        else
                        {
                            if(x > lensXMin)
                                b2 = (double)ellipseRadiusYFXC*((lensXMin+maxCutIndex)-x)/maxCutIndex;
                            else
                                b2 = (double)ellipseRadiusYFXC*(x-(lensXMin-minCutIndex))/minCutIndex;
                            dx = x-lensXMin;
                            cutAmp = (1+Math.cos(2 * Math.PI * dx/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if(x < lensXMin)
                                cutAmp = cutAmp*(dx+minCutIndex)/minCutIndex;
                        }
                        double mB2 = b2 * lensStrength;

                        int iBufPreview = bufferIdx + lensYMin*strideFXC;
                        for(int y = lensYMin; y <= lensYMax; iBufPreview += strideFXC, ++y)
                        {
                            dy = y - lensYFXC;

                            //visible y section?
                            if(Math.abs(dy) < ellipseRadiusYFXC)
                            {
                                // phase/ry gives a full cosine cycle over the radius for the
                                // vertical pull; phase/(4·ry) is a quarter cycle, so the sideways
                                // shift is cutAmp·cos at the centre row, about 0.707·cutAmp at
                                // half radius and 0 at the radius.
                                double phase = 2 * Math.PI * dy;
                                warpFactor = (1 - Math.cos(phase / ellipseRadiusYFXC)) * mB2;
                                yCompare = y - warpFactor*0.2*Math.signum(dy);
                                yCompare = Math.max(0, Math.min((int)Math.floor(yCompare), heightFXC-2));
                                xCompare = (int)Math.max(0.0, Math.cos(phase / (ellipseRadiusYFXC*4))*cutAmp)*dir + x;
                                maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                                bufPreviewFX[iBufPreview]     = bufPreviewFX2[maxBufferCompare];
                                bufPreviewFX[iBufPreview + 1] = bufPreviewFX2[maxBufferCompare + 1];
                                bufPreviewFX[iBufPreview + 2] = bufPreviewFX2[maxBufferCompare + 2];
                            }

                            //border
                            if(!faceCheck && (
                                    x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                            x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                            y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                            y == lensYMax && x >= lensXMin && x <= lensXMax)
                                    && isPreview)
                            {
                                //color inverse
                                bufPreviewFX[iBufPreview]     ^= 0xFF;
                                bufPreviewFX[iBufPreview + 1] ^= 0xFF;
                                bufPreviewFX[iBufPreview + 2] ^= 0xFF;
                            }
                        }
                    }
                }
                //vertical
                else
                {
                    // Vertical form of the chin cut over rows around the bottom or top box edge;
                    // unlike the other branch, b2 here uses integer division with a zero clamp, as
                    // the mouth does.
                    int minCutIndex = (int) (ellipseRadiusYFXC*0.3);
                    int maxCutIndex = (int) (ellipseRadiusYFXC*0.9);
                    double cutAmpBase = ellipseRadiusYFXC*0.2;

                    int cutTop;
                    int cutBottom;

                    if(rotated == 0)
                    {
                        cutTop = lensYMax-maxCutIndex;
                        cutBottom = Math.min(heightFXC-1, lensYMax+minCutIndex);
                    }
                    else
                    {
                        cutTop = Math.max(0, lensYMin-minCutIndex);
                        cutBottom = lensYMin+maxCutIndex;
                    }

                    double b2;
                    double cutAmp;
                    int ymask = cutTop*strideFXC;
                    for(int y = cutTop, x; y <= cutBottom; ymask += strideFXC, ++y)
                    {
                        if(rotated == 0)
                        {
                            if(y < lensYMax)
                                b2 = Math.max(0, (y-(lensYMax-maxCutIndex))*ellipseRadiusXFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, ((lensYMax+minCutIndex)-y)*ellipseRadiusXFXC/minCutIndex);
                            dy = y-lensYMax;
                            cutAmp = (1+Math.cos(2 * Math.PI * dy/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            // Linear taper to 0 at the outer end, as in the other branch.
                            if(y > lensYMax)
                                cutAmp = cutAmp*((lensYMax+minCutIndex)-y)/minCutIndex;
                        }
                        else
                        {
                            if(y > lensYMin)
                                b2 = Math.max(0, ((lensYMin+maxCutIndex)-y)*ellipseRadiusXFXC/maxCutIndex);
                            else
                                b2 = Math.max(0, (y-(lensYMin-minCutIndex))*ellipseRadiusXFXC/minCutIndex);
                            dy = y-lensYMin;
                            cutAmp = (1+Math.cos(2 * Math.PI * dy/(double)(maxCutIndex+maxCutIndex)))*cutAmpBase;
                            if(y < lensYMin)
                                cutAmp = cutAmp*(dy+minCutIndex)/minCutIndex;
                        }

                        idx = lensXMin*channelsFXC+ymask;
                        double mB2 = b2*(lensStrength*0.2);
                        for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                        {
                            dx = x - lensXFXC;
                            //visible x section?
                            if(Math.abs(dx) < ellipseRadiusXFXC)
                            {
                                double phase = 2 * Math.PI * dx;
                                warpFactor = (1 - Math.cos(phase / ellipseRadiusXFXC)) * mB2;
                                xCompare = x - warpFactor*Math.signum(dx);
                                xCompare = Math.max(0, Math.min((int)Math.floor(xCompare), widthFXC-2));
                                // Vertical shift is cos(pi·dx/(2·rx))·cutAmp, full at the centre
                                // column and 0 at the horizontal radius, toward the box interior
                                // via dir.
                                yCompare = (int)Math.max(0.0, Math.cos(phase / (ellipseRadiusXFXC*4))*cutAmp)*dir + y;
                                maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                                bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                                bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                                bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                            }

                            //border
                            if(!faceCheck && (
                                    x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                            x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                            y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                            y == lensYMax && x >= lensXMin && x <= lensXMax)
                                    && isPreview)
                            {
                                //color inverse
                                bufPreviewFX[idx]     ^= 0xFF;
                                bufPreviewFX[idx + 1] ^= 0xFF;
                                bufPreviewFX[idx + 2] ^= 0xFF;
                            }
                        }
                    }
                }
                break;
            // The three cases share one inflate warp; nose and brain differ only through the lens
            // reshaping done before the bounding box was computed.
            case LENS_INFLATE_SMOOTH:
            case SUPER_BRAIN:
            case SUPER_NOSE:
                for(int y = lensYMin, x; y <= lensYMax; ++y)
                {
                    dy = y - lensYFXC;
                    ellSum = dy*dy* ellT2;

                    idx = lensXMin*channelsFXC+y*strideFXC;

                    for(x = lensXMin; x <= lensXMax; idx += channelsFXC, ++x)
                    {
                        dx = x - lensXFXC;
                        double distR2 = dx*dx*ellR2;
                        distR2+=ellSum;
                        if(distR2 < 1)
                        {
                            // The factor is 0.4 at the centre and 0 on the ellipse; at d 0.25 it
                            // is about 0.341, so dx 40 samples 13.7 pixels inward, floored to
                            // x-14.
                            warpFactor = (1+Math.cos(Math.PI * distR2)) * 0.2 * lensStrength;
                            xCompare =  x - dx*warpFactor;
                            yCompare =  y - dy*warpFactor;
                            xCompare = Math.max(0, Math.min((int)Math.floor(xCompare),widthFXC-2));
                            yCompare = Math.max(0, Math.min((int)Math.floor(yCompare),heightFXC-2));
                            maxBufferCompare = (int) (xCompare * channelsFXC + yCompare * strideFXC);

                            bufPreviewFX[idx]     = bufPreviewFX2[maxBufferCompare];
                            bufPreviewFX[idx + 1] = bufPreviewFX2[maxBufferCompare + 1];
                            bufPreviewFX[idx + 2] = bufPreviewFX2[maxBufferCompare + 2];
                        }
                        //border
                        if(!faceCheck && (
                                x == lensXMin && y >= lensYMin && y <= lensYMax ||
                                        x == lensXMax && y >= lensYMin && y <= lensYMax ||
                                        y == lensYMin && x >= lensXMin && x <= lensXMax ||
                                        y == lensYMax && x >= lensXMin && x <= lensXMax)
                                && isPreview)
                        {
                            //color inverse
                            bufPreviewFX[idx]     ^= 0xFF;
                            bufPreviewFX[idx + 1] ^= 0xFF;
                            bufPreviewFX[idx + 2] ^= 0xFF;
                        }
                    }
                }
                break;
        }
        // The working buffer, holding warped pixels and any inverted outline, overwrites the input
        // frame's data.
        frame.put(0, 0, bufPreviewFX);

        // The clone is only needed to fill the source buffer, so it is released here.
        mOut.release();

        // The input Mat is returned as the result, so callers receive the same object they passed
        // in, now modified.
        return frame;
    }

    /**
     * Fixed suffix identifying this effect.
     */
    @Override
    public String getFileNamePostfix(){ return "_voodoo"; }
}
