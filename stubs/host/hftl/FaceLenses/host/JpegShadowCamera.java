/*
 * Host side (Android's camera hardware): a Robolectric shadow of android.hardware.Camera whose
 * takePicture hands the JPEG of what the stand-in camera sees (the picture named by the system
 * property "camera.picture", at its full size) to the jpeg callback. Robolectric's own
 * ShadowCamera hands an empty array.
 */
package hftl.FaceLenses.host;

import android.hardware.Camera;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class JpegShadowCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(seenJpeg(), camera);
    }

    private static byte[] seenJpeg() {
        OpenCVLoader.initDebug();
        Mat seen = Imgcodecs.imread(System.getProperty("camera.picture", ""));
        if (seen.empty()) seen = new Mat(480, 640, CvType.CV_8UC3, Scalar.all(0));
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", seen, jpeg);
        return jpeg.toArray();
    }
}
