/*
 * Host side: what a phone gives the app before it starts. Grants the camera and storage
 * permissions, adds a back and a front camera, registers the MediaStore stand-in, gives
 * MediaPlayer the shutter sound's media info and points the stand-in camera at a picture.
 */
package hftl.FaceLenses.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.provider.MediaStore;

import hftl.FaceLenses.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@SuppressWarnings("deprecation")
public final class Host {

    /** @param picture the picture file that the camera sees */
    public static void setUp(String picture) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.shuttersound),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        System.setProperty("camera.picture", picture);
    }
}
