/*
 * Robolectric tests, run with native graphics on a 640x360 landscape screen, for the life of a
 * picture: capture on the camera screen, listing in the gallery, sharing, deleting and editing a
 * picked picture. Pictures are put into the MediaStore by insert() using the bytes of the
 * Phone.FACE file. Results are checked through the rows and files that path() finds, the intents
 * each screen starts and the pixel comparison in diff(). Tests that open the camera screen pause
 * its controller in a finally block, so it is paused even when an assertion fails.
 */
package hftl.FaceLenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import hftl.FaceLenses.host.Host;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Capture, gallery, share, delete and edit: the pictures of the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AlbumTest {
    /**
     * Every control that a capture locks while the share screen is open. assertControls checks the
     * enabled state of each id listed here, so a control that joins the lock must be added here
     * too.
     */
    private static final int[] CONTROLS = {R.id.capture_button, R.id.mode_button, R.id.option_button, R.id.option_info,
            R.id.sidebar_button, R.id.flashlight_button, R.id.btn_facedetect};

    @Test
    public void captureSavesTheLensedPictureInTheAlbumOpensItsShareScreenAndLocksTheControlsTillBack() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        try {
            Phone.untilDetected(a);
            // A file where the album folder goes: the picture can't be saved, the controls unlock at once.
            File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + CameraActivity.APP_ALBUM_NAME);
            // mkdirs creates DCIM first, so createNewFile can place a plain file at the album's
            // path. The assertTrue fails the test if that path already exists.
            album.getParentFile().mkdirs();
            assertTrue(album.createNewFile());
            a.findViewById(R.id.capture_button).performClick();
            // With saving blocked, no activity may start, and the latest toast must be the
            // save_failed text.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
            assertControls(a, true);
            // Removing the blocking file frees the album path, so the second capture can save.
            assertTrue(album.delete());

            a.findViewById(R.id.capture_button).performClick();
            // The test reads the activity's field by reflection right after the click. The
            // assertion message names what is being checked.
            assertTrue("shutter sound", ((MediaPlayer) ReflectionHelpers.getField(a, "mp")).isPlaying());
            // A successful capture starts the share screen. The picture it shows must be in the
            // album, changed on the face and unchanged in the corners.
            assertLensedAlbumPicture(sharedPicture(shadowOf(a).getNextStartedActivity()));
            // While the share screen is in front, every control and the drawer stay locked.
            assertControls(a, false);

            // Only the return to the camera screen, through a full pause, stop, restart and
            // resume, unlocks the controls again.
            c.pause().stop().restart().resume();
            assertControls(a, true);
        } finally {
            c.pause();
        }
    }

    /** The camera screen's buttons and drawer: all unlocked, or all locked (the drawer closed). */
    private static void assertControls(CameraActivity a, boolean unlocked) {
        // Each message starts with the expected state and the view id, so a failure names the
        // control that is wrong.
        for (int id : CONTROLS) assertEquals((unlocked ? "unlocked " : "locked ") + id, unlocked, a.findViewById(id).isEnabled());
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // The drawer's lock mode is read for the navList drawer, because DrawerLayout keeps a lock
        // mode per drawer view.
        assertEquals(unlocked ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(a.findViewById(R.id.navList)));
    }

    @Test
    public void galleryListsOnlyTheAlbumNewestFirstAndATapOpensTheShareScreen() throws Exception {
        Host.setUp(Phone.FACE);
        // Two rows in the album with DATE_MODIFIED 1000 and 2000, and one outside it with 3000.
        // The 3000 row is the newest overall but must not be listed, and of the two listed rows
        // the 2000 one must come first.
        Uri older = insert("DCIM/FaceLenses", 1000);
        Uri newer = insert("DCIM/FaceLenses", 2000);
        insert("Pictures", 3000);
        ImageDisplayActivity gallery = Robolectric.buildActivity(ImageDisplayActivity.class).setup().get();

        GridView grid = gallery.findViewById(R.id.gridCaptureImages);
        // Only the two album rows count; the row in Pictures is left out.
        assertEquals(2, grid.getAdapter().getCount());
        // getView with a null convertView builds a new cell for position 0. Clicking that cell
        // starts the share screen for the row at that position.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(newer, sharedPicture(shadowOf(gallery).getNextStartedActivity()));
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals(older, sharedPicture(shadowOf(gallery).getNextStartedActivity()));
    }

    @Test
    public void shareAsksForPersonalRightsOnceThenOffersThePictureWithAShareText() throws Exception {
        Host.setUp(Phone.FACE);
        Uri picture = insert("DCIM/FaceLenses", 1000);
        // shareScreen starts the share screen with the picture's URI in "img_share", the same
        // extra that a capture sends.
        ImageShareActivity share = shareScreen(picture);
        // A non-null drawable shows that the share screen loaded the picture from its URI.
        assertNotNull(((ImageView) share.findViewById(R.id.imageShare)).getDrawable());

        share.findViewById(R.id.txtshare).performClick();
        AlertDialog rights = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) rights.findViewById(R.id.checkBoxAccept)).setChecked(true);
        ((CheckBox) rights.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
        // Both boxes are checked, so the positive button both accepts and asks that the dialog not
        // be shown again.
        press(rights, DialogInterface.BUTTON_POSITIVE);
        assertChooser(picture, shadowOf(share).getNextStartedActivity());
        // The "don't show again" choice is stored as true under personalrights_saved_show, in the
        // private preference file named by preference_file_key.
        assertTrue(share.getSharedPreferences(share.getString(R.string.preference_file_key), Activity.MODE_PRIVATE)
                .getBoolean(share.getString(R.string.personalrights_saved_show), false));

        share.findViewById(R.id.txtshare).performClick();
        // If the same dialog instance is still the latest one, no new rights dialog was built. The
        // second share therefore goes straight to the chooser.
        assertSame("no second dialog", rights, ShadowDialog.getLatestDialog());
        assertChooser(picture, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void shareWithoutAcceptingSharesNothingAndAsksAgain() throws Exception {
        Host.setUp(Phone.FACE);
        ImageShareActivity share = shareScreen(insert("DCIM/FaceLenses", 1000));

        share.findViewById(R.id.txtshare).performClick();
        AlertDialog rights = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) rights.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
        // Only "don't show again" is checked; the accept box stays unchecked.
        press(rights, DialogInterface.BUTTON_POSITIVE);
        // Without acceptance, no chooser is started.
        assertNull(shadowOf(share).getNextStartedActivity());

        share.findViewById(R.id.txtshare).performClick();
        // A new dialog is showing again, so the "don't show again" box has no lasting effect
        // unless the rights were accepted.
        assertNotSame(rights, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteAsksFirstKeepsThePictureOnNoAndRemovesItAndClosesOnYes() throws Exception {
        Host.setUp(Phone.FACE);
        Uri picture = insert("DCIM/FaceLenses", 1000);
        // The file is looked up through the row's DATA column before any delete, because once the
        // row is gone path() returns null.
        File file = new File(path(picture));
        ImageShareActivity share = shareScreen(picture);

        share.findViewById(R.id.delete_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from appcompat's alertTitle view, since the dialog is an androidx
        // AlertDialog.
        assertEquals(share.getString(R.string.delete_title),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // "No" must leave the file, the MediaStore row and the share screen in place.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());
        assertNotNull(path(picture));
        assertFalse(share.isFinishing());

        share.findViewById(R.id.delete_button).performClick();
        // "Yes" must remove the file and the row, then finish the share screen.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertNull(path(picture));
        assertTrue(share.isFinishing());
    }

    @Test
    public void editPutsTheLensOnAPickedPictureAndSavesItLikeACapture() throws Exception {
        ActivityController<CameraActivity> c = Phone.cameraScreen(Phone.FACE);
        CameraActivity a = c.get();
        try {
            // The picture is picked from Pictures, outside the album, so the edited result must
            // come back as a new row in DCIM/FaceLenses.
            Uri picked = insert("Pictures", 1000);
            ((ListView) a.findViewById(R.id.navList)).performItemClick(null, 3, 3);

            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(42, pick.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
            Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
            assertEquals("image/*", getContent.getType());

            // The picker's result is handed back with the picked URI as its data. The camera
            // screen then starts EditActivity with that URI and the current lens.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
            Intent edit = shadowOf(a).getNextStartedActivity();
            assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(picked.toString(), edit.getStringExtra("image_uri"));
            // No lens was chosen, so the mode sent is HORROR. The -1 default would show up if the
            // extra were missing.
            assertEquals(CameraActivity.HORROR, edit.getIntExtra("mode", -1));

            // setup runs onCreate. onCreate decodes the picked picture, applies the lens, saves it
            // and starts the share screen all in one step, so the started intent can be read at
            // once.
            EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
            assertLensedAlbumPicture(sharedPicture(shadowOf(editor).getNextStartedActivity()));
        } finally {
            c.pause();
        }
    }

    private static ContentResolver resolver() {
        // All helpers insert and query through the application's resolver, so the activities under
        // test see the same MediaStore rows.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Puts the face picture into the MediaStore stand-in. */
    private static Uri insert(String relativePath, long dateModified) throws Exception {
        ContentValues values = new ContentValues();
        // A name built from dateModified keeps each inserted row's display name distinct within a
        // test.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picture" + dateModified);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // DATE_MODIFIED is given explicitly, so the gallery's newest-first order is fixed by the
        // test and not by insert timing.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        Uri uri = resolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver().openOutputStream(uri)) {
            // The row gets real JPEG bytes, so the screens that read it can decode a picture with
            // a face.
            out.write(Files.readAllBytes(Paths.get(Phone.FACE)));
        }
        return uri;
    }

    /** The file of a picture's MediaStore row, or null without a row. */
    private static String path(Uri picture) {
        // The DATA column holds the file path. The extra "_id = ?" filter on the row's id gives an
        // empty cursor once the row has been deleted.
        try (Cursor row = resolver().query(picture, new String[]{MediaStore.MediaColumns.DATA}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(picture))}, null)) {
            // With no row, moveToFirst fails and null is returned. The delete test relies on this.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private static ImageShareActivity shareScreen(Uri picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShareActivity.class).putExtra("img_share", picture.toString());
        return Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
    }

    /** The picture that a started share screen shows. */
    private static Uri sharedPicture(Intent started) {
        // The started intent must target the share screen; the "img_share" string extra is then
        // parsed back into a URI.
        assertEquals(ImageShareActivity.class.getName(), started.getComponent().getClassName());
        return Uri.parse(started.getStringExtra("img_share"));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posted, so the dialog's
        // result has taken effect before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void assertChooser(Uri picture, Intent started) {
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be the same URI the share screen was opened with.
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
        android.content.Context any = RuntimeEnvironment.getApplication();
        // The share text may be any one of the four share_text strings; the test does not fix
        // which one is picked.
        assertTrue(Arrays.asList(any.getString(R.string.share_text_1), any.getString(R.string.share_text_2),
                any.getString(R.string.share_text_3), any.getString(R.string.share_text_4))
                .contains(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /**
     * A picture saved in the album (DCIM/FaceLenses of the MediaStore, so of external storage) whose
     * lens changed the face (about 154,88 225x225 in the 512x512 picture), not the far corners.
     */
    private static void assertLensedAlbumPicture(Uri picture) {
        File file = new File(path(picture));
        // The file's parent must be the DCIM/FaceLenses folder of external storage. This shows the
        // row was saved with that relative path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/FaceLenses"), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        Bitmap original = BitmapFactory.decodeFile(Phone.FACE);
        // The lens must keep the picture's size; the later pixel comparisons depend on it.
        assertEquals(original.getWidth(), saved.getWidth());
        assertEquals(original.getHeight(), saved.getHeight());
        // A 100x100 square at 216,150 lies inside the face. The two 40x40 squares at the far
        // corners of the 512x512 picture lie outside the lens.
        double face = diff(saved, original, 216, 150, 100);
        double topLeft = diff(saved, original, 0, 0, 40), bottomRight = diff(saved, original, 472, 472, 40);
        // A mean change above 20 per channel counts as lensed. Below 3 in the corners allows for
        // JPEG loss while still rejecting changes made outside the face.
        assertTrue("lens on the face: " + face, face > 20);
        assertTrue("corners kept: " + topLeft + ", " + bottomRight, topLeft < 3 && bottomRight < 3);
    }

    /** Mean difference per colour channel of two pictures in a square. */
    private static double diff(Bitmap a, Bitmap b, int x0, int y0, int size) {
        long sum = 0;
        for (int y = y0; y < y0 + size; y++) {
            for (int x = x0; x < x0 + size; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Shifts 0, 8 and 16 take blue, green and red from the ARGB int; alpha is left
                // out.
                for (int shift = 0; shift < 24; shift += 8) sum += Math.abs((p >> shift & 255) - (q >> shift & 255));
            }
        }
        // The sum covers three channels for each of size*size pixels. For size 100 it is divided
        // by 30,000, giving a mean from 0 to 255.
        return sum / (3.0 * size * size);
    }
}
