package hftl.FaceLenses;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Size of the display that the app may use.
 */
public final class ScreensizeHelper {

    /**
     * @return the usable display size in pixels, from the WindowManager
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
