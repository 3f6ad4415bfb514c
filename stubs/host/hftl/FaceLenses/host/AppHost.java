/*
 * The start's host (not a *Test: surefire leaves it alone). Sets up the host's part, launches
 * CameraActivity with the launcher's MAIN intent, lets the camera frames run for a moment, writes
 * a screenshot of the window and prints the visible screen.
 */
package hftl.FaceLenses.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hftl.FaceLenses.CameraActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppHost {

    @Test
    public void run() throws Exception {
        Host.setUp(System.getProperty("camera.picture"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launcher).setup();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        View root = controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        String out = System.getProperty("app.screenshot");
        try (FileOutputStream png = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("APP: " + controller.get().getLocalClassName() + " " + root.getWidth() + "x" + root.getHeight() + ", screenshot " + out);
        print(root, "");
        controller.pause().stop().destroy();
    }

    /** Prints each visible view, with its id and text. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("APP: " + indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
