/*
 * Runs a face-detection loop on a background thread. Each pass converts the shared OpenCV frame to
 * a bitmap, detects faces with the Play services detector, and updates the focus and face-size
 * fields that other code reads. The volatile preview and running flags gate the loop. pause and
 * resume use this object's monitor to block and wake it between frames.
 */
package hftl.FaceLenses;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Background face tracker. It repeatedly reads matrix, finds faces, and keeps the focus point
 * (focusx, focusy) and face half-size (faceW, faceH) as fractions of the frame.
 */
class DetectorThread implements Runnable{

    Context context;
    Mat matrix;
    /**
     * When 1, each frame is flipped on both axes before detection and face centres are mirrored
     * back with 1 minus the fraction; 0 leaves both unchanged.
     */
    int rotated = 0;
    FaceDetector detector;
    Bitmap dBitmap;
    Frame frame;
    SparseArray<Face> faces;
    /**
     * x and y hold the centre of the last face examined, mapped back through rotated. xf and yf
     * hold the followed face's centre in the detected frame's own coordinates, so the two pairs
     * differ only when rotated is 1.
     */
    float x,y,xf,yf;
    double focusx,focusy;


    double faceH = 0.3;
    double faceW = 0.15;
    /**
     * Scale applied to the face box before halving. Example: a face 400 px tall in a 1000 px frame
     * gives faceH = 1.5 * 400 / 2 / 1000 = 0.3, the starting value.
     */
    double ffac = 1.5;

    boolean selfie = false;
    volatile boolean preview =true;
    volatile boolean pause = false;
    volatile boolean running = true;

    public DetectorThread(FaceDetector detector, Mat matrix, Context context, double focusx, double focusy){
        this.context = context;
        this.detector = detector;
        this.matrix = matrix;
        this.focusx=focusx;
        this.focusy=focusy;
        // Until a face near the focus is followed, several faces leave the lens where it is.
        xf=(float)focusx;
        yf=(float)focusy;

    }

    public void pause() {
        pause=true;
    }
    /**
     * Synchronized because notify may only be called while holding the monitor that run waits on.
     * pause needs no lock, since the loop rereads the volatile flag.
     */
    public synchronized void resume() {
        pause=false;
        notify();
    }


    @Override
    public void run() {

        // run returns only after preview is false and running is false; while preview stays true,
        // the inner loop keeps going.
        while(running) {
            while (preview) {
                // Frames are processed only once matrix has columns.
                if(matrix.cols() != 0){
                    // When rotated is 1, matrix is flipped on both axes in place.
                    if (rotated == 1) {
                        Core.flip(matrix, matrix, -1);
                    }

                    try {
                        // A new bitmap each frame lets its size follow the matrix. If creation or
                        // conversion throws, only a log line is written, and detection runs on
                        // whatever dBitmap then holds.
                        dBitmap = Bitmap.createBitmap(matrix.cols(), matrix.rows(), Bitmap.Config.RGB_565);
                        Utils.matToBitmap(matrix, dBitmap);

                    } catch (Exception e) {
                        Log.e("OpenCV Exception", "can be ignored");
                    }
                    frame = new Frame.Builder().setBitmap(dBitmap).build();

                    faces = detector.detect(frame);

                    Log.d(CameraView.TAG, "faces.size = " + faces.size());
                    for (int i = 0; i < faces.size(); i++) {
                        Face thisFace = faces.valueAt(i);
                        // Faces whose corner lies at or beyond the top or left edge are skipped.
                        if (thisFace.getPosition().x>0 && thisFace.getPosition().y>0) {
                            // Centre as a fraction of the frame, mirrored when rotated is 1.
                            // Example: a face at x 100 and 200 wide in a 1000 px bitmap has its
                            // centre at 0.2, so x is 0.2 unflipped or |1 - 0.2| = 0.8 flipped.
                            x = rotated - (thisFace.getPosition().x + thisFace.getWidth() / 2) / dBitmap.getWidth();
                            x=Math.abs(x);
                            y = rotated - (thisFace.getPosition().y + thisFace.getHeight() / 2) / dBitmap.getHeight();
                            y=Math.abs(y);
                            // With several faces, only follow the one close to the current focus
                            if (faces.size()==1 || (Math.abs((x-focusx))<0.1 && Math.abs((y-focusy))<0.1)) {
                                focusx=x;
                                focusy=y;
                                xf=(thisFace.getPosition().x + thisFace.getWidth() / 2) / dBitmap.getWidth();
                                yf=(thisFace.getPosition().y + thisFace.getHeight() / 2) / dBitmap.getHeight();
                                faceH = (ffac * thisFace.getHeight()) / 2 / dBitmap.getHeight();
                                faceW = (ffac * thisFace.getWidth()) / 2 / dBitmap.getWidth();
                            }
                        }
                    }

                    // The pause check comes after a frame is processed, so a pause takes effect
                    // once the current frame is done. wait releases the monitor so resume can take
                    // it.
                    synchronized (this){
                        while(pause){
                            try{
                                //Do nothing while pause
                                wait();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
