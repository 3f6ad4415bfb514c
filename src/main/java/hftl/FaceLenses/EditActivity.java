package hftl.FaceLenses;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import hftl.FaceLenses.effects.Effect;
import hftl.FaceLenses.effects.EffectCartoon;
import hftl.FaceLenses.effects.EffectHorror;
import hftl.FaceLenses.effects.EffectMirror;
import hftl.FaceLenses.effects.EffectPixelized;
import hftl.FaceLenses.effects.EffectVoodoo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Puts the camera screen's lens on a picture from the phone's gallery ("image_uri"), on the face
 * that the detector finds there, saves the result like a capture and opens the share screen.
 */
public class EditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenCVLoader.initDebug();
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("image_uri")))) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            Uri saved = saveImage(applyLens(picture, getIntent().getIntExtra("mode", CameraActivity.HORROR)));
            Intent imageShare = new Intent(this, ImageShareActivity.class);
            imageShare.putExtra("img_share", saved.toString());
            startActivity(imageShare);
        } catch (IOException e) {
            Log.e(CameraActivity.TAG, "picture could not be edited", e);
            new CustomToast(this, R.string.save_failed, Toast.LENGTH_LONG, 0);
        }
        finish();
    }

    /**
     * The lens sits on the first face found, sized as the camera screen sizes it from one face;
     * without a face it has the camera screen's default place and size.
     */
    private Bitmap applyLens(Bitmap picture, int mode) {
        Effect[] effects = {new EffectHorror(this, null), new EffectPixelized(this, null), new EffectMirror(this, null), new EffectCartoon(this, null), new EffectVoodoo(this, null)};
        Effect effect = effects[mode];
        double focusX = 0.5, focusY = 0.5;
        double radiusY = 0.375, radiusX = picture.getHeight() / (picture.getWidth() * 4.0);
        FaceDetector detector = new FaceDetector.Builder(getApplicationContext()).setTrackingEnabled(false).setMode(FaceDetector.FAST_MODE).setClassificationType(FaceDetector.NO_CLASSIFICATIONS).setLandmarkType(FaceDetector.NO_LANDMARKS).build();
        SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(picture).build());
        if (faces.size() > 0) {
            Face face = faces.valueAt(0);
            focusX = (face.getPosition().x + face.getWidth() / 2) / picture.getWidth();
            focusY = (face.getPosition().y + face.getHeight() / 2) / picture.getHeight();
            radiusX = 1.5 * face.getWidth() / 2 / picture.getWidth() * 0.55;
            radiusY = 1.5 * face.getHeight() / 2 / picture.getHeight() * 0.8;
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(picture, mat);
        // The effects take the full frame's proportions from an earlier preview frame.
        effect.getImage(mat.clone(), focusX, focusY, radiusX, radiusY, true, false, true, false, 0);
        mat = effect.getImage(mat, focusX, focusY, radiusX, radiusY, false, false, true, false, 0);
        Bitmap result = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, result);
        return result;
    }

    /**
     * Saves the picture through MediaStore into DCIM/FaceLenses, named by its time stamp.
     * @return the saved picture's URI
     */
    private Uri saveImage(Bitmap bitmap) throws IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + CameraActivity.APP_ALBUM_NAME);
        ContentResolver resolver = getContentResolver();
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri == null) throw new IOException("Failed to create new MediaStore record.");
        try (OutputStream fos = resolver.openOutputStream(imageUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            resolver.delete(imageUri, null, null); // no record without its picture
            throw e;
        }
        return imageUri;
    }
}
