/*
 * Mirrors one half of each camera frame onto the other around the lens centre, horizontally,
 * vertically or both. getEffectImage picks the preview or full-resolution geometry and buffer kept
 * by the base Effect, copies the Mat into that byte buffer, rewrites pixels in place and writes
 * them back. mirrorMode is chosen in a two-option dialog opened by onOptionsClick and is carried
 * across restarts through the Bundle, and it decides whether one axis or both are mirrored.
 */
package hftl.FaceLenses.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;

import hftl.FaceLenses.R;

import org.opencv.core.Mat;

public class EffectMirror extends Effect {
    /**
     * 0 mirrors along the ellipse's shorter radius only, 1 mirrors along both axes; the value is
     * the index of the dialog item picked.
     */
    private int mirrorMode = 0;

    public EffectMirror(Context context, Bundle savedInstances) {
        super(context, savedInstances);

        if (savedInstances != null) {
            // The key is prefixed with the class's simple name and must match the key written in
            // onSaveInstance.
            mirrorMode = savedInstances.getInt(this.getClass().getSimpleName() + ".mirrorMode", 0);
        }
    }

    @Override
    public String getName() {
        return context.getString(R.string.mode_5);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.info_title_mirror);
    }

    @Override
    public String getDescription() {
        return context.getString(R.string.info_msg_mirror);
    }

    @Override
    protected void resetPreviewFrame(Mat inputFrame) {
        // nothing to do here
    }

    @Override
    protected void resetFullFrame(Mat inputFrame) {
        // nothing to do here
    }

    @Override
    public void onSaveInstance(Bundle savedInstances) {
        savedInstances.putInt(this.getClass().getSimpleName() + ".mirrorMode", mirrorMode);
    }

    @Override
    public void onOptionsClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] modeOptions = new String[]{context.getString(R.string.mirror_option_1), context.getString(R.string.mirror_option_2)};
        builder.setTitle(context.getString(R.string.mirror_dialog_title));

        // The current mode is preselected, and the tapped index (0 or 1) becomes the new mode at
        // once before the dialog closes.
        builder.setSingleChoiceItems(modeOptions, mirrorMode, (dialog, index) -> {
            mirrorMode = index;
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection ConstantConditions
            alert.getWindow().setBackgroundDrawableResource(R.drawable.shape);
        }
        alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        alert.show();
    }

    @Override
    protected Mat getEffectImage(Mat input, boolean smallFrame, boolean lensMoving, boolean faceCheck, boolean isPortrait, int rotated) {
        final int lensX, lensY, width, height, stride, channels;
        final double radiusEllipseX, radiusEllipseY;
        final byte[] buf;

        if (smallFrame) {
            lensX = lensXPreview;
            lensY = lensYPreview;
            radiusEllipseX = ellipseRadiusXPreview;
            radiusEllipseY = ellipseRadiusYPreview;
            width = widthPreview;
            height = heightPreview;
            stride = stridePreview;
            channels = channelsPreview;
            buf = bufPreview;
        } else {
            lensX = lensXFull;
            lensY = lensYFull;
            radiusEllipseX = ellipseRadiusXFull;
            radiusEllipseY = ellipseRadiusYFull;
            width = widthFull;
            height = heightFull;
            stride = strideFull;
            channels = channelsFull;
            buf = bufFull;
        }

        // The whole Mat is copied into buf so that the loops can address pixels by row stride and
        // channel count.
        input.get(0, 0, buf);

        // mirror along the shorter radius
        // or force mirroring in both directions
        final boolean horizontalMirror = radiusEllipseX <= radiusEllipseY || mirrorMode == 1;
        // In mode 0 exactly one of horizontalMirror and verticalMirror is true, because their
        // radius conditions are complements; mode 1 makes both true.
        if (horizontalMirror) {
            // With the lens in the left half, columns [0, lensX) are rebuilt from column 2*lensX -
            // x, e.g. lensX=100: column 0 from 200, column 99 from 101. All sources lie right of
            // lensX, so none is overwritten before it is read.
            if (lensX < (width >> 1)) {
                for (int y = 0, offset = 0; y < height; ++y, offset += stride) {
                    for (int x = 0, i = offset; x < lensX; ++x, i += channels) {
                        int index = offset + (2 * lensX - x) * channels;
                        // Only the first three bytes of each pixel are copied; any further channel
                        // keeps its old value.
                        buf[i + 0] = buf[index + 0];
                        buf[i + 1] = buf[index + 1];
                        buf[i + 2] = buf[index + 2];
                    }
                }
            } else {
                final int offsetX = width & 1;
                for (int y = 0, offset = 0; y < height; ++y, offset += stride) {
                    for (int x = lensX + offsetX, i = offset + lensX * channels; x < width; ++x, i += channels) {
                        // The right side is rebuilt from the left: for an even width, column lensX
                        // reads lensX-1 and lensX+1 reads lensX-2, so the mirror line lies between
                        // those columns. For an odd width, offsetX=1 moves the source one column
                        // right.
                        int index = offset + (2 * lensX - x - 1 + offsetX) * channels;
                        buf[i + 0] = buf[index + 0];
                        buf[i + 1] = buf[index + 1];
                        buf[i + 2] = buf[index + 2];
                    }
                }
            }
        }

        // This pass runs after the horizontal one, so in mode 1 it reflects rows that have already
        // been mirrored.
        final boolean verticalMirror = radiusEllipseX > radiusEllipseY || mirrorMode == 1;
        if (verticalMirror) {
            // Top rows [0, lensY) take row 2*lensY - 2 - y, e.g. lensY=50: row 0 from row 98 and
            // row 49 from itself.
            if (lensY < (height >> 1)) {
                for (int y = 0, offset = 0; y < lensY; ++y, offset += stride) {
                    for (int x = 0, i = offset; x < width; ++x, i += channels) {
                        int index = (lensY - 1) * 2 * stride - offset + x * channels;
                        buf[i + 0] = buf[index + 0];
                        buf[i + 1] = buf[index + 1];
                        buf[i + 2] = buf[index + 2];
                    }
                }
            } else {
                final int offsetY = height & 1;
                for (int y = lensY + offsetY, offset = (lensY + offsetY) * stride; y < height; ++y, offset += stride) {
                    for (int x = 0, i = offset; x < width; ++x, i += channels) {
                        // Each bottom row takes row 2*lensY - y + offsetY - 1; for an even height,
                        // row lensY reads row lensY-1.
                        int index = 2 * lensY * stride - offset + (offsetY - 1) * stride + x * channels;
                        buf[i + 0] = buf[index + 0];
                        buf[i + 1] = buf[index + 1];
                        buf[i + 2] = buf[index + 2];
                    }
                }
            }
        }

        // The same Mat that came in is modified and returned.
        input.put(0, 0, buf);
        return input;
    }

    @Override
    public String getFileNamePostfix() {
        return "_mirror";
    }
}
