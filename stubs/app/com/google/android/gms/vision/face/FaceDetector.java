/*
 * Stand-in for Google Play services' FaceDetector (com.google.android.gms.vision.face), which
 * runs inside Google Play services on a phone. Detection is real: OpenCV's CascadeClassifier
 * with the frontal face cascade of Debian's opencv-data. Only the members FaceLenses calls.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {
    public static final int FAST_MODE = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int NO_LANDMARKS = 0;

    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private final CascadeClassifier mClassifier;

    private FaceDetector(CascadeClassifier classifier) {
        mClassifier = classifier;
    }

    /** False when the face cascade could not be loaded. */
    public boolean isOperational() {
        return mClassifier != null && !mClassifier.empty();
    }

    /** The faces in the frame's bitmap, keyed 0..n-1; none when the detector isn't operational. */
    public synchronized SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (!isOperational() || bitmap == null) return faces;
        Mat rgba = new Mat(), grey = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(grey, grey);
        MatOfRect found = new MatOfRect();
        mClassifier.detectMultiScale(grey, found, 1.1, 5, 0, new Size(30, 30), new Size());
        Rect[] boxes = found.toArray();
        for (int i = 0; i < boxes.length; i++) {
            faces.append(i, new Face(boxes[i].x, boxes[i].y, boxes[i].width, boxes[i].height));
        }
        rgba.release();
        grey.release();
        return faces;
    }

    /** One cascade serves every mode; there is no tracking, classification or landmark step. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            if (!OpenCVLoader.initDebug()) return new FaceDetector(null);
            CascadeClassifier classifier = new CascadeClassifier();
            classifier.load(CASCADE);
            return new FaceDetector(classifier);
        }
    }
}
