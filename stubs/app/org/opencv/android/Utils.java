/*
 * Stand-in for OpenCV's Android Utils (org.opencv.android), whose real class copies pixels in
 * OpenCV's Android native library. Only the two conversions FaceLenses calls; they copy the
 * pixels for real, through the bitmap's ARGB colours and the Mat's RGBA bytes.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Makes mat a CV_8UC4 RGBA copy of the bitmap. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] colours = new int[width * height];
        bmp.getPixels(colours, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[colours.length * 4];
        for (int i = 0, j = 0; i < colours.length; i++, j += 4) {
            rgba[j] = (byte) (colours[i] >> 16);
            rgba[j + 1] = (byte) (colours[i] >> 8);
            rgba[j + 2] = (byte) colours[i];
            rgba[j + 3] = (byte) (colours[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Copies a grey, RGB or RGBA mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows() + " does not fit bitmap " + width + "x" + height);
        }
        Mat rgbaMat = mat;
        if (mat.channels() == 1) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        }
        byte[] rgba = new byte[width * height * 4];
        rgbaMat.get(0, 0, rgba);
        int[] colours = new int[width * height];
        for (int i = 0, j = 0; i < colours.length; i++, j += 4) {
            colours[i] = (rgba[j + 3] & 0xFF) << 24 | (rgba[j] & 0xFF) << 16 | (rgba[j + 1] & 0xFF) << 8 | (rgba[j + 2] & 0xFF);
        }
        bmp.setPixels(colours, 0, width, 0, 0, width, height);
    }
}
