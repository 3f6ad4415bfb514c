/*
 * Shows a short message as a toast the moment one is constructed, turning and placing it to match
 * the device orientation passed in degrees; the constructed object holds nothing. One constructor
 * takes a string resource id and the other a literal string, and both run the same placement
 * steps.
 */
package hftl.FaceLenses;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class CustomToast {

    public CustomToast(Context context, int resID, int length, int tempOrientation) {
        Toast toast = Toast.makeText(context, resID, length);
        View view = toast.getView();

        // Elevation needs API 21. Below that, or for 0 or any other angle, the toast keeps its
        // default place and upright text. At 90 it sits 750 px left of centre, at 270 750 px right
        // of centre, and at 180 at the top centre.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (tempOrientation == 90) {
                toast.setGravity(Gravity.CENTER_VERTICAL, -750, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            } else if (tempOrientation == 270) {
                toast.setGravity(Gravity.CENTER_VERTICAL, 750, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            } else if (tempOrientation == 180) {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            }
        }
        toast.show();
    }

    /**
     * Same placement as the resource constructor, for text built at run time.
     */
    public CustomToast(Context context, String string, int length, int tempOrientation) {
        Toast toast = Toast.makeText(context, string, length);
        View view = toast.getView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (tempOrientation == 90) {
                toast.setGravity(Gravity.CENTER_VERTICAL, -750, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            } else if (tempOrientation == 270) {
                toast.setGravity(Gravity.CENTER_VERTICAL, 750, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            } else if (tempOrientation == 180) {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                view.setRotation(tempOrientation);
                view.setElevation(100);
            }
        }
        toast.show();
    }
}
