/*
 * Pixelates the face region. The frame between the start and end bounds is cut into square blocks,
 * and every block whose top-left pixel lies inside a slightly enlarged face ellipse is filled with
 * that pixel's colour. pixelMode (1 to 9) is set with a slider dialog, scales the block size
 * relative to the frame width, and is kept in the Bundle and in the saved file name.
 * getEffectImage chooses the preview or full-size geometry from the base Effect, works on a byte
 * copy of the Mat and writes it back.
 */
package hftl.FaceLenses.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import hftl.FaceLenses.R;

import org.opencv.core.Mat;

public class EffectPixelized extends Effect {
    /**
     * Default 3; the slider keeps it between 1 and 9.
     */
    private int pixelMode = 3;

    public EffectPixelized(Context context, Bundle savedInstances) {
        super(context, savedInstances);

        if (savedInstances != null) {
            pixelMode = savedInstances.getInt(this.getClass().getSimpleName() + ".pixelMode", 3);
        }
    }

    @Override
    public String getName() {
        return context.getString(R.string.mode_2);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.info_title_pixelized);
    }

    @Override
    public String getDescription() {
        return context.getString(R.string.info_msg_pixelized);
    }

    @Override
    public String getFileNamePostfix() {
        // E.g. pixelMode 3 gives "3_block".
        return pixelMode + "_block";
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
        savedInstances.putInt(this.getClass().getSimpleName() + ".pixelMode", pixelMode);
    }

    @Override
    public void onOptionsClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.samplenhold_dialog_title);

        // create linear layout
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // ... and add text showing the current value
        final TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.current_value, pixelMode));
        tv.setPadding(10, 10, 10, 10);

        // block size
        final SeekBar sb = new SeekBar(context);
        sb.setMax(8);
        sb.setPadding(10, 10, 10, 10);
        sb.setKeyProgressIncrement(1);
        // Progress 0..8 maps to pixelMode 1..9. The progress is set before any listener is
        // attached, so the text keeps its "current value" wording until the user moves the slider.
        sb.setProgress(pixelMode - 1);

        // add change listener for textbox and value store
        // runs every time the slider value changes
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is stored while sliding; there is no path that restores the old value
                // when the dialog closes.
                pixelMode = progress + 1;
                tv.setText(context.getString(R.string.chosen_value, pixelMode));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }
        });

        linearLayout.addView(tv);
        linearLayout.addView(sb);
        builder.setView(linearLayout);
        // OK only closes the dialog, since pixelMode has already been updated by the listener.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());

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
        final int lensX, lensY, radiusEllipseX, radiusEllipseY, width, height, startX, startY, endX, endY, stride, channels;
        final byte[] buf;

        if (smallFrame) {
            lensX = lensXPreview;
            lensY = lensYPreview;
            radiusEllipseX = ellipseRadiusXPreview;
            radiusEllipseY = ellipseRadiusYPreview;
            width = widthPreview;
            height = heightPreview;
            startX = startXPreview;
            startY = startYPreview;
            endX = endXPreview;
            endY = endYPreview;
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
            startX = startXFull;
            startY = startYFull;
            endX = endXFull;
            endY = endYFull;
            stride = strideFull;
            channels = channelsFull;
            buf = bufFull;
        }

        // minimum 2 pixels and max 1/4 of displayed resolution
        final int exponent = 1024;
        // Block size grows with width and mode: width 640, pixelMode 3 gives (19200 + 32) / 1024 =
        // 18, which lies between the floor of 2 and the cap of 640/4 = 160.
        int blockSize = Math.min(Math.max((width * 10 * pixelMode + exponent / 32) / exponent, 2), width / 4);

        // only shift half the block size, direction depends on the orientation
        final int offsetX, offsetY;
        // In portrait the ellipse centre moves up by half a block, otherwise it moves left.
        // This shifts the block grid relative to the face.
        if (isPortrait) {
            offsetX = 0;
            offsetY = blockSize >> 1;
        } else {
            offsetX = blockSize >> 1;
            offsetY = 0;
        }

        // These are the byte steps for moving one block down and one block right in buf.
        final int blockOffsetStride = blockSize * stride;
        final int blockOffsetChannels = blockSize * channels;

        // The 1.1 factor widens each radius by about 5 percent (the square root of 1.1). The
        // radius squared is an int product before it is scaled.
        final double rEllipseX = 1.0 / (radiusEllipseX * radiusEllipseX * 1.1);
        final double rEllipseY = 1.0 / (radiusEllipseY * radiusEllipseY * 1.1);

        // make sure full image is present even on the border
        input.get(0, 0, buf);

        // The grid is anchored at startX/startY rather than at 0, and endY and endX are inclusive.
        for (int y = startY, startBlockOffset = y * stride; y <= endY; y += blockSize, startBlockOffset += blockOffsetStride) {
            final double yTermEllipse = (y - lensY + offsetY) * (y - lensY + offsetY) * rEllipseY;
            for (int x = startX, blockOffset = startBlockOffset + x * channels; x <= endX; x += blockSize, blockOffset += blockOffsetChannels) {
                final double xTermEllipse = (x - lensX + offsetX) * (x - lensX + offsetX) * rEllipseX;
                // Only the block's top-left pixel is tested, so a block on the ellipse edge is
                // filled either whole or not at all.
                if (xTermEllipse + yTermEllipse < 1) {
                    // copy values to all the neighbours in the block (block average would just flatten face and no longer recognizable)
                    for (int yBlock = 0, yBlockStride = blockOffset; yBlock < blockSize && y + yBlock < height; ++yBlock, yBlockStride += stride) {
                        // The loop bounds clip blocks at the right and bottom frame edges. Each
                        // pixel receives the first three bytes of the block's top-left pixel.
                        for (int xBlock = 0, blockI = yBlockStride; xBlock < blockSize && x + xBlock < width; ++xBlock, blockI += channels) {
                            buf[blockI + 0] = buf[blockOffset + 0];
                            buf[blockI + 1] = buf[blockOffset + 1];
                            buf[blockI + 2] = buf[blockOffset + 2];
                        }
                    }
                }
            }
        }

        // Pixels outside the ellipse blocks were loaded unchanged, so writing the whole buffer
        // back leaves them intact.
        input.put(0, 0, buf);
        return input;
    }
}
