/*
 * Extends the OpenCV camera preview view with still capture and flash control on the legacy camera
 * API, acting on the inherited mCamera, so every method here needs the camera to be open.
 * flashlight moves the flash to its next mode on each call, shows a rotated toast, swaps the
 * button icon and records the choice as a code in the flashMode field. refreshFlashMode later
 * reapplies that code to the camera parameters. flashAvailable and isFlashAutoAvailable only query
 * what the hardware supports.
 */
package hftl.FaceLenses;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.List;

import org.opencv.android.JavaCameraView;

public class CameraView extends JavaCameraView implements SurfaceHolder.Callback {
    /**
     * Log tag, also used by DetectorThread for its face count messages.
     */
    static final String TAG = "1234567654321";
    /**
     * Last flash choice: 1 on, 2 off, 3 auto. The initial 0 is treated as auto by
     * refreshFlashMode.
     */
    int flashMode;
    boolean noAutoModeFirstStart = true;

    public CameraView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Removes both preview frame callbacks before capture, then asks only for the JPEG result,
     * passing null for the shutter and raw callbacks.
     */
    public void takePicture(final Camera.PictureCallback callback) {
        mCamera.setPreviewCallback(null);
        mCamera.setOneShotPreviewCallback(null);
        mCamera.takePicture(null, null, callback);
    }

    public void flashlight(Context context, Activity activity, int tempOrientation) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // Local string that shadows the field of the same name; the int field is reached as
        // this.flashMode.
        String flashMode;


        // With on, off and auto all supported, the mode cycles auto to on, on to off, and anything
        // else, including off, to auto. Example: starting in auto, three calls store codes 1, 2
        // and then 3.
        if(flashModes.contains(Camera.Parameters.FLASH_MODE_ON)&&flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)&&flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
            flashMode = params.getFlashMode();
            if(Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)){
                // Turn flashlight on
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                mCamera.setParameters(params);
                new CustomToast(context,R.string.flashlight_on, Toast.LENGTH_SHORT, tempOrientation);
                activity.findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.flashlight);
                this.flashMode = 1;
            }
            else if(Camera.Parameters.FLASH_MODE_ON.equals(flashMode)){
                // Turn flashlight off
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
                new CustomToast(context,R.string.flashlight_off, Toast.LENGTH_SHORT, tempOrientation);
                activity.findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.ic_flashlightoff);
                this.flashMode = 2;
            }
            else{
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                mCamera.setParameters(params);
                new CustomToast(context,R.string.flashlight_auto, Toast.LENGTH_SHORT, tempOrientation);
                activity.findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.ic_flashlightauto);
                this.flashMode = 3;
            }
        }
        else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            flashMode = params.getFlashMode();
            if(!Camera.Parameters.FLASH_MODE_ON.equals(flashMode)){
                // Turn flashlight on
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                mCamera.setParameters(params);
                new CustomToast(context,R.string.flashlight_on, Toast.LENGTH_SHORT, tempOrientation);
                activity.findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.flashlight);
                this.flashMode = 1;
                // Cleared the first time flash is turned on in this two-mode case.
                noAutoModeFirstStart = false;
            }
            else{
                // Turn flashlight off
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
                new CustomToast(context,R.string.flashlight_off, Toast.LENGTH_SHORT, tempOrientation);
                activity.findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.ic_flashlightoff);
                this.flashMode = 2;
            }
        }
        else {
            new CustomToast(context, R.string.flashlight_unavailable, Toast.LENGTH_SHORT, tempOrientation);
        }
    }

    /**
     * Maps the stored code back to a camera mode: 1 gives on, 2 gives off, and anything else,
     * including 0 before any flashlight call, gives auto.
     */
    public void refreshFlashMode() {
        Camera.Parameters params = mCamera.getParameters();
        if(flashMode==1){
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            mCamera.setParameters(params);
        }
        else if(flashMode==2){
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }
        else{
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            mCamera.setParameters(params);
        }
    }

    /**
     * Scans the supported modes for on. A null list, which the legacy API returns when flash modes
     * can't be set, yields false.
     */
    public boolean flashAvailable() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if(flashModes == null)
            return false;
        for(String s : flashModes){
            if (Camera.Parameters.FLASH_MODE_ON.equals(s))
                return true;
        }
        return false;
    }

    /**
     * Same scan as flashAvailable, but looking for auto.
     */
    public boolean isFlashAutoAvailable() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if(flashModes == null)
            return false;
        for(String str : flashModes){
            if (Camera.Parameters.FLASH_MODE_AUTO.equals(str))
                return true;
        }
        return false;
    }
}
