package hftl.FaceLenses.effects;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.opencv.core.Mat;

/**
 * Abstract Base-Class for all Effects - every effect must implement this.
 * Holds and caches essential values for better performance.
 */
public abstract class Effect
{
    public static boolean faceC;

    protected Context context;
    protected int widthPreview = 0;
    protected int heightPreview = 0;
    protected int widthFull = 0;
    protected int heightFull = 0;
    protected int channelsPreview = 0;
    protected int channelsFull = 0;
    protected int sizePreview = 0;
    protected int sizeFull = 0;
    protected int stridePreview;
    protected int strideFull;
    protected int lensXPreview;
    protected int lensYPreview;
    protected int ellipseRadiusXPreview;
    protected int ellipseRadiusYPreview;
    protected int lensXFull;
    protected int lensYFull;
    protected int ellipseRadiusXFull;
    protected int ellipseRadiusYFull;
    protected int startXPreview;
    protected int endXPreview;
    protected int startYPreview;
    protected int endYPreview;
    protected int startXFull;
    protected int endXFull;
    protected int startYFull;
    protected int endYFull;
    protected double focusX = 0;
    protected double focusY = 0;
    protected double ellipseRadiusX = 0.0;
    protected double ellipseRadiusY = 0.0;

    protected byte[] bufPreview = null;
    protected byte[] bufFull = null;

    public Effect(Context context, Bundle effectParams)
    {
        this.context = context;
    }

    protected void resetPreviewFrameBase(Mat previewFrame)
    {
        widthPreview = previewFrame.width();
        heightPreview = previewFrame.height();
        channelsPreview = previewFrame.channels();
        sizePreview = widthPreview * heightPreview;
        stridePreview = widthPreview * channelsPreview;
        // One byte per channel per pixel, e.g. 640x480 with 3 channels gives 921600 bytes.
        bufPreview = new byte[sizePreview * channelsPreview];
        // Called last, so the subclass sees the new size, stride and buffer.
        resetPreviewFrame(previewFrame);
    }

    protected abstract void resetPreviewFrame(Mat previewFrame);

    protected void recalcPreviewValues()
    {
        // Focus and radii are fractions of the frame size. For example, focusX 0.5 and radiusX
        // 0.25 on a 640-wide preview give lensX 320 and a radius of 160, so x spans 160 to 480.
        lensXPreview = (int) (focusX * widthPreview);
        lensYPreview = (int) (focusY * heightPreview);
        ellipseRadiusXPreview = (int) (ellipseRadiusX * widthPreview);
        ellipseRadiusYPreview = (int) (ellipseRadiusY * heightPreview);

        // Bounds are clamped to the range 1 to size - 1, which keeps them inside the frame when
        // the lens reaches an edge.
        startXPreview = Math.max(1, lensXPreview - ellipseRadiusXPreview);
        startYPreview = Math.max(1, lensYPreview - ellipseRadiusYPreview);
        endXPreview = Math.min(widthPreview - 1, lensXPreview + ellipseRadiusXPreview);
        endYPreview = Math.min(heightPreview - 1, lensYPreview + ellipseRadiusYPreview);

        Log.d("FaceLenses",
                String.format("preview: width=%d, height=%d", widthPreview, heightPreview));
        Log.d("FaceLenses",
                String.format("    lensX=%d, lensY=%d, radiusX=%d, radiusY=%d", lensXPreview, lensYPreview, ellipseRadiusXPreview, ellipseRadiusYPreview));
        Log.d("FaceLenses",
                String.format("    lensX=%.2f, lensY=%.2f, radiusX=%.2f, radiusY=%.2f", focusX, focusY, ellipseRadiusX, ellipseRadiusY));
    }

    protected void resetFullFrameBase(Mat fullFrame)
    {
        widthFull = fullFrame.width();
        heightFull = fullFrame.height();
        channelsFull = fullFrame.channels();
        sizeFull = widthFull * heightFull;
        strideFull = widthFull * channelsFull;
        bufFull = new byte[sizeFull * channelsFull];
        resetFullFrame(fullFrame);
    }

    protected abstract void resetFullFrame(Mat fullFrame);

    protected void recalcFullValues()
    {
        // Relies on preview dimensions set by an earlier preview frame. The full frame is treated
        // as the same view at a different size and aspect ratio.
        double fs43 = (double) widthFull / (double) heightFull;
        double ps43 = (double) widthPreview / (double) heightPreview;

        if (fs43 <= ps43) // vertical limits so we add offset to y
        {
            lensXFull = (int) (focusX * widthFull);
            // Here the full frame is relatively taller than the preview, so the preview matches a
            // centred horizontal band of it and d is the surplus rows. Example: preview 640x360
            // and full 1600x1200 give a scale of 2.5, so d = 1200 - 900 = 300 and the band starts
            // at row 150.
            int d = (int) ((double) heightFull - (double) heightPreview * ((double) widthFull / (double) widthPreview));
            // The focus is placed inside the band: focusY 0.5 gives 150 + 0.5 * 900 = 600.
            lensYFull = (int) ((d >> 1) + (focusY * ((double) heightFull - (double) d)));
            ellipseRadiusXFull = (int) (ellipseRadiusX * widthFull);
            // The vertical radius is scaled by the band height, not the full height: 0.25 * 900 =
            // 225.
            ellipseRadiusYFull = (int) (ellipseRadiusY * ((double) heightFull - d));
        }
        else
        {
            lensYFull = (int) (focusY * heightFull);
            // Mirror case: the full frame is relatively wider, so the preview matches a centred
            // vertical band and d is the surplus columns.
            int d = (int) ((double) widthFull - (double) widthPreview * ((double) heightFull / (double) heightPreview));
            lensXFull = (int) ((d >> 1) + (focusX * ((double) widthFull - (double) d)));
            ellipseRadiusYFull = (int) (ellipseRadiusY * heightFull);
            ellipseRadiusXFull = (int) (ellipseRadiusX * ((double) widthFull - d));
        }

        startXFull = Math.max(1, lensXFull - ellipseRadiusXFull);
        startYFull = Math.max(1, lensYFull - ellipseRadiusYFull);
        endXFull = Math.min(widthFull - 1, lensXFull + ellipseRadiusXFull);
        endYFull = Math.min(heightFull - 1, lensYFull + ellipseRadiusYFull);

        Log.d("FaceLenses",
                String.format("outputFrame: width=%d, height=%d", widthFull, heightFull));
        Log.d("FaceLenses",
                String.format("    lensX=%d, lensY=%d, radiusX=%d, radiusY=%d", lensXFull, lensYFull, ellipseRadiusXFull, ellipseRadiusYFull));
        Log.d("FaceLenses",
                String.format("    lensX=%.2f, lensY=%.2f, radiusX=%.2f, radiusY=%.2f", focusX, focusY, ellipseRadiusX, ellipseRadiusY));
    }

    // abstract definitions
    public abstract String getDescription();

    public abstract String getFileNamePostfix();

    public abstract String getName();
    public abstract String getTitle();

    public abstract void onSaveInstance(Bundle instanceBundle);

    public abstract void onOptionsClick();


    public boolean hasOptions()
    {
        // Override me if the effect has no options.
        return true;
    }

    public double getMaxFrameSizeScaleFactor()
    {
        return 2.0 / 3.0;
    }


    /**
     * This is not a generic abstract method, every effect has to call this in
     * order to set the values of itself and then create the effect image.
     *
     * @param frame           the source frame to apply the effect on
     * @param x               current X position of the lens
     * @param y               current Y position of the lens
     * @param radiusX         current horizontal extension of the lens
     * @param radiusY         current vertical extension of the lens
     * @param isPreview       true if this is a preview frame, false if it's the fullscreen frame
     * @param lensMoving      true while a touch gesture moves or sizes the lens
     * @param faceCheck       true while face detection is on
     * @param isPortrait      true when the device is held in portrait
     * @param rotated         1 when the device is turned upside down, otherwise 0
     * @return                the frame with the effect applied
     */
    public Mat getImage(Mat frame, double x, double y, double radiusX, double radiusY, boolean isPreview,
                        boolean lensMoving, boolean faceCheck, boolean isPortrait, int rotated)
    {
        boolean frameChanged = false;

        if (isPreview)
        {
            if (frame.width() != widthPreview || frame.height() != heightPreview ||
                    frame.channels() != channelsPreview)
            {
                resetPreviewFrameBase(frame);
                frameChanged = true;
            }
        }
        else
        {
            if (frame.width() != widthFull || frame.height() != heightFull ||
                    frame.channels() != channelsFull)
            {
                resetFullFrameBase(frame);
                frameChanged = true;
            }
        }

        // Uses exact double comparison, so any change in lens position or size forces a
        // recalculation.
        if (focusX != x || focusY != y || ellipseRadiusX != radiusX || ellipseRadiusY != radiusY)
        {
            focusX = x;
            focusY = y;
            ellipseRadiusX = radiusX;
            ellipseRadiusY = radiusY;
            frameChanged = true;
        }

        // Preview values are recomputed only when the size, channels or lens changed. Full-frame
        // values are recomputed on every call.
        if (isPreview)
        {
            if (frameChanged)
                recalcPreviewValues();
        }
        else
        {
            recalcFullValues();
        }

        return getEffectImage(frame, isPreview, lensMoving, faceCheck, isPortrait, rotated);
    }


    /**
     * Implement to apply the effect to the image according to all supplied parameters.
     * Note that the parameters themselves have been modified at this point!
     * The ideal implementation just works with them in the class wide context without having to
     * take them as parameters here.
     *
     * @param previewFrame    the source frame to apply the effect on
     * @param isPreview       true if this is a preview frame, false if it's the fullscreen frame
     * @param lensMoving      true while a touch gesture moves or sizes the lens
     * @param faceCheck       true while face detection is on
     * @param isPortrait      true when the device is held in portrait
     * @param rotated         1 when the device is turned upside down, otherwise 0
     * @return                the modified preview frame.
     */
    protected abstract Mat getEffectImage(Mat previewFrame, boolean isPreview,
                                          boolean lensMoving, boolean faceCheck, boolean isPortrait, int rotated);


    /**
     * A Simple implementation to draw a very basic thin black-and-white rectangle around the currently
     * selected area, used with the Visual Indicators - note that this is called in the predefined Frame
     * size corresponding with the startX, startY, endX, etc. values.
     *
     * @param frame  Use this frame to draw the visual indicator into
     * @return  The Modified Frame (just a convenient return value)
     */
    public Mat drawFrame(Mat frame)
    {
        int count = frame.width() * frame.height();
        int channels = frame.channels();
        int stride = frame.width() * channels;
        // Always uses the preview bounds, so the frame must have the preview's size. It also needs
        // at least three channels, since three bytes per pixel are written.
        int startX = startXPreview;
        int endX = endXPreview;
        int startY = startYPreview;
        int endY = endYPreview;

        // The whole frame is copied out, edited in this buffer and written back with put.
        byte[] buffer = new byte[count * channels];
        frame.get(0, 0, buffer);

        // Byte offsets of the top and bottom edge rows, starting at startX.
        int sy = startY * stride + startX * channels;
        int ey = endY * stride + startX * channels;
        // Top and bottom edges: a black line on the edge row, with two white rows just inside it.
        for (int x0 = startX; x0 <= endX; x0++)
        {
            buffer[sy] = 0x00;
            buffer[sy + 1] = 0x00;
            buffer[sy + 2] = 0x00;
            buffer[ey] = 0x00;
            buffer[ey + 1] = 0x00;
            buffer[ey + 2] = 0x00;
            buffer[sy + stride] = (byte) 0xFF;
            buffer[sy + stride + 1] = (byte) 0xFF;
            buffer[sy + stride + 2] = (byte) 0xFF;
            buffer[ey - stride] = (byte) 0xFF;
            buffer[ey - stride + 1] = (byte) 0xFF;
            buffer[ey - stride + 2] = (byte) 0xFF;
            buffer[sy + stride * 2] = (byte) 0xFF;
            buffer[sy + stride * 2 + 1] = (byte) 0xFF;
            buffer[sy + stride * 2 + 2] = (byte) 0xFF;
            buffer[ey - stride * 2] = (byte) 0xFF;
            buffer[ey - stride * 2 + 1] = (byte) 0xFF;
            buffer[ey - stride * 2 + 2] = (byte) 0xFF;

            sy += channels;
            ey += channels;
        }
        // Left and right edges: a black column on each edge, with two white columns just inside
        // it.
        for (int y0 = startY; y0 <= endY; y0++)
        {
            int p0 = y0 * stride + startX * channels;
            int p1 = y0 * stride + endX * channels;

            buffer[p0] = 0x00;
            buffer[p0 + 1] = 0x00;
            buffer[p0 + 2] = 0x00;
            buffer[p1] = 0x00;
            buffer[p1 + 1] = 0x00;
            buffer[p1 + 2] = 0x00;
            buffer[p0 + channels] = (byte) 0xFF;
            buffer[p0 + channels + 1] = (byte) 0xFF;
            buffer[p0 + channels + 2] = (byte) 0xFF;
            buffer[p1 - channels] = (byte) 0xFF;
            buffer[p1 - channels + 1] = (byte) 0xFF;
            buffer[p1 - channels + 2] = (byte) 0xFF;
            buffer[p0 + channels * 2] = (byte) 0xFF;
            buffer[p0 + channels * 2 + 1] = (byte) 0xFF;
            buffer[p0 + channels * 2 + 2] = (byte) 0xFF;
            buffer[p1 - channels * 2] = (byte) 0xFF;
            buffer[p1 - channels * 2 + 1] = (byte) 0xFF;
            buffer[p1 - channels * 2 + 2] = (byte) 0xFF;
        }

        frame.put(0, 0, buffer);

        return frame;
    }

}
