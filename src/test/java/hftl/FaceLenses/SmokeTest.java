package hftl.FaceLenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class SmokeTest {
    @Test
    public void faceAndCapture() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        Phone.untilDetected(a);
        System.out.println("faces " + a.dt.faces.size() + " focus " + a.focus_x + "," + a.focus_y + " r " + a.ellipse_radius_x + "," + a.ellipse_radius_y);
        Bitmap b = Phone.shown(a);
        System.out.println("shown " + b.getWidth() + "x" + b.getHeight());
        a.findViewById(R.id.capture_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("next " + next);
        c.pause();
    }
}
