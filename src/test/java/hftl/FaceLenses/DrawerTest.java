/*
 * Robolectric tests drive the camera screen built by Phone through its side drawer, drawer rows,
 * options menu and start-up permission checks, then read the result from Robolectric shadows:
 * started intents, toasts, permission requests and dialogs. Each test advances frames with
 * Phone.frames before touching views and pauses its controller in a finally block. Drawer movement
 * only progresses while the window is drawn, so the drawer test waits through untilDrawerSettles.
 */
package hftl.FaceLenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import hftl.FaceLenses.host.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The side drawer, the about screen and the permissions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class DrawerTest {
    @Test
    public void sidebarButtonOpensAndClosesTheDrawer() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        try {
            Phone.frames(2);
            // The same button is clicked twice: the first click must leave the drawer open, the
            // second closed.
            for (boolean open : new boolean[]{true, false}) {
                a.findViewById(R.id.sidebar_button).performClick();
                // untilDrawerSettles returns the state it ended in, so a drawer that never settles
                // fails here with the actual state.
                assertEquals(open, untilDrawerSettles(a, open));
            }
        } finally {
            // Pausing in finally releases the activity even when an assertion throws.
            c.pause();
        }
    }

    @Test
    public void drawerRowsOpenTheGalleryAndTheAboutScreenAndSwitchFaceDetection() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        try {
            Phone.frames(2);
            ListView rows = a.findViewById(R.id.navList);
            // Positions 0, 1 and 2 are the gallery, about and face-detection rows; no row view is
            // needed, so null is passed with the position reused as id.
            rows.performItemClick(null, 0, 0);
            // getNextStartedActivity removes the intent it returns, so each check sees only what
            // the preceding click started.
            assertEquals(ImageDisplayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            rows.performItemClick(null, 1, 1);
            assertEquals(AboutMeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // The third row toggles: the first click reports detection off and the second reports
            // it on again.
            rows.performItemClick(null, 2, 2);
            assertEquals(a.getString(R.string.face_detect_off), ShadowToast.getTextOfLatestToast());
            rows.performItemClick(null, 2, 2);
            assertEquals(a.getString(R.string.face_detect_on), ShadowToast.getTextOfLatestToast());
        } finally {
            c.pause();
        }
    }

    @Test
    public void galleryRowAsksForStorageInsteadWhenItIsMissing() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        try {
            // Nothing has been requested before the denial, so the request checked below comes
            // from the row click.
            assertNull(shadowOf(a).getLastRequestedPermission());
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((ListView) a.findViewById(R.id.navList)).performItemClick(null, 0, 0);
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            // 111 is the request code the activity uses for its permission requests.
            assertEquals(111, asked.requestCode);
            assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // The permission request itself shows up as a started intent with this action; taking
            // it off the queue leaves a gallery intent, if one was started, next in line.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
            assertNull("no gallery", shadowOf(a).getNextStartedActivity());
        } finally {
            c.pause();
        }
    }

    @Test
    public void aboutScreenFromTheOptionsMenuGoesBackAndItsLogoOpensTheWebAddress() {
        ActivityController<CameraActivity> c = Phone.launch(Phone.FACE);
        try {
            // clickMenuItem returns true only when the activity handled the about item.
            assertTrue(shadowOf(c.get()).clickMenuItem(R.id.about_text));
            Intent about = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(AboutMeActivity.class.getName(), about.getComponent().getClassName());

            // The about screen is built from the captured intent, so it receives exactly what the
            // menu item sent.
            AboutMeActivity screen = Robolectric.buildActivity(AboutMeActivity.class, about).setup().get();
            screen.findViewById(R.id.hftllogo).performClick();
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            // The logo opens a view intent whose data is the add_desc string parsed as a Uri.
            assertEquals(Uri.parse(screen.getString(R.string.add_desc)), web.getData());
            // Checking that the screen is still alive first makes the back button the thing that
            // finishes it.
            assertFalse(screen.isFinishing());
            screen.findViewById(R.id.imgBack).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            c.pause();
        }
    }

    @Test
    public void startAsksForMissingPermissionsAndExplainsStorageWhenTheSystemSaysSo() {
        Host.setUp(Phone.FACE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The activity is built directly after Host.setUp, with the camera already denied, so the
        // permission check runs during setup.
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        try {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            assertEquals(111, asked.requestCode);
            // A single request under code 111 carries the camera permission and both storage
            // permissions.
            assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(List.of(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
            // The rationale flag is still unset, so no explanation dialog may appear.
            assertNull("no explanation unless the system asks for one", ShadowDialog.getLatestDialog());
        } finally {
            c.pause();
        }

        // Second phase: storage is denied too and the package manager is told a rationale should
        // be shown for it, which must make a fresh activity show the explanation dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        c = Robolectric.buildActivity(CameraActivity.class).setup();
        try {
            Dialog explanation = ShadowDialog.getLatestDialog();
            assertTrue(explanation.isShowing());
            assertEquals(c.get().getString(R.string.external_permission_title),
                    ((TextView) explanation.findViewById(R.id.txtInfoTitle)).getText().toString());
            assertEquals(c.get().getString(R.string.external_permission_msg),
                    ((TextView) explanation.findViewById(R.id.txtInfoMsg)).getText().toString());
            // The OK text view dismisses the dialog.
            explanation.findViewById(R.id.txtOk).performClick();
            assertFalse(explanation.isShowing());
        } finally {
            c.pause();
        }
    }

    /**
     * Lets frames run until the drawer is open or closed as expected (at most 2 s). Robolectric
     * lays the views out but draws them only when asked, and the drawer slides while it is drawn.
     */
    private static boolean untilDrawerSettles(CameraActivity a, boolean open) {
        // The canvas is sized from the drawer, so the drawer must already be laid out;
        // Bitmap.createBitmap rejects a zero width or height.
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        Canvas canvas = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 60 frames are run, and the loop stops as soon as the drawer reaches the wanted
        // state.
        for (int i = 0; i < 60 && drawer.isDrawerOpen(a.findViewById(R.id.navList)) != open; i++) {
            Phone.frames(1);
            // Drawing the decor view lets the drawer's slide make progress in that frame.
            a.getWindow().getDecorView().draw(canvas);
        }
        // The state is read again and returned even if it was never reached, so the caller's
        // assertion can report it.
        return drawer.isDrawerOpen(a.findViewById(R.id.navList));
    }
}
