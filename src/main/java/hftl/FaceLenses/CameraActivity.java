/*
 * Runs a live OpenCV camera preview through one of five selectable face effects and saves a
 * processed photo on request. onCameraFrame starts a DetectorThread on the first frame and copies
 * its face position and size into the shared focus and ellipse fields. It then passes each frame
 * to processImage, which hands a copy back to the detector, applies the current Effect and draws
 * inverted face boxes. Touch gestures overwrite the same fields. An orientation listener keeps
 * isPortrait, camOrientation and the detector's rotation flag current, and onPictureTaken uses
 * camOrientation to flip or transpose the photo before saveImage stores it.
 */
package hftl.FaceLenses;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import hftl.FaceLenses.effects.Effect;
import hftl.FaceLenses.effects.EffectCartoon;
import hftl.FaceLenses.effects.EffectHorror;
import hftl.FaceLenses.effects.EffectMirror;
import hftl.FaceLenses.effects.EffectPixelized;
import hftl.FaceLenses.effects.EffectVoodoo;
import hftl.FaceLenses.fileDirectory.FolderNameFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import static android.hardware.SensorManager.SENSOR_DELAY_NORMAL;
import static java.lang.Math.abs;
import static java.lang.Math.max;

/**
 * Registers itself as touch listener on the camera view and as click listener for every button in
 * buttonIds; onClick dispatches by view id.
 */
public class CameraActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    public static final String TAG = "FaceLenses";
    public ProgressBar progressbar;
    /**
     * Set by a one- or two-finger gesture spanning more than a tenth of the displayed width,
     * except in MIRROR mode, and cleared when a finger lifts. processImage passes it to the effect
     * and, with face detection off, uses it to have the effect draw its frame.
     */
    public boolean actionMove_flag = false;
    /**
     * Built once in onCreate and shared with the DetectorThread created on the first camera frame.
     */
    public FaceDetector detector;
    static final String APP_ALBUM_NAME = "FaceLenses";
    /**
     * Created on the first camera frame while face detection is on; until then runningthread is
     * false, and every use of dt in this class is guarded by that flag or by a path only reached
     * after it.
     */
    DetectorThread dt;
    Thread t;
    /**
     * xOff and yOff are the margins, in screen pixels, between the usable screen and the scaled
     * camera frame; focus_x and focus_y are the lens centre as fractions of the displayed frame,
     * 0.5 meaning the middle.
     */
    double xOff, yOff, focus_x = 0.5, focus_y = 0.5;
    /**
     * runningthread becomes true once the detector thread is started and no code here sets it
     * back; isPortrait is written by the orientation listener and decides whether detector
     * coordinates are swapped.
     */
    boolean runningthread = false, isPortrait = false;
    /**
     * Lens half-axes as fractions of the displayed frame width and height; a pinch 400 px wide on
     * a 1920 px frame gives 0.5 * 400 / 1920, about 0.104.
     */
    double ellipse_radius_y, ellipse_radius_x;
    private CameraView cameraView;
    private int _cameraId = 0;
    /**
     * Index into effectList for a lens, or STARTSCREEN before the first tap; saved and restored
     * across recreation.
     */
    private int mode = STARTSCREEN;
    /**
     * Usable screen size in pixels, read only in the camera-layout branch of initUI, so it is zero
     * on the start screen.
     */
    private int display_width, display_height;
    /**
     * Screen positions of the first and second pointer; a second pointer at 0,0 counts as absent
     * when ACTION_UP is handled.
     */
    private int touch_down_x1, touch_down_y1, touch_down_x2, touch_down_y2;
    /**
     * Factor that fits the camera frame into the display while keeping its aspect ratio.
     */
    private double mScale;
    private int maxFrameWidth = 0;
    private int maxFrameHeight = 0;
    /**
     * Frame size after scaling by mScale; touch coordinates are normalized against this area.
     */
    private int displayedWidth, displayedHeight;
    private MediaPlayer mp;
    /**
     * One of the BACKCAM_/FRONTCAM_ constants; it stays 0 until the orientation listener first
     * fires, and with 0 onPictureTaken leaves the photo unrotated.
     */
    private int camOrientation;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Rotation in degrees last applied to the buttons, drawer list and no-face hint; also passed
     * to CustomToast.
     */
    private int currentOrientation = 0;
    private OrientationEventListener orientationEventListener;
    /**
     * Face detection switch; while false the detector thread is paused, touch input alone places
     * the lens and no boxes are drawn.
     */
    private boolean faceCheck = true;
    /**
     * Count of consecutive zero-face reports, updated on the UI thread; the no-face hint appears
     * from the 61st.
     */
    private int noFace;

    /**
     * Buttons that are enabled, rotated and locked together. The selfie button is listed only when
     * the device has more than one camera, so on a single-camera device initUI hides it and
     * nothing shows it again.
     */
    private int[] buttonIds = Camera.getNumberOfCameras() > 1 ? new int[]{R.id.option_button, R.id.option_info, R.id.mode_button, R.id.sidebar_button, R.id.capture_button, R.id.selfie_button, R.id.flashlight_button, R.id.btn_facedetect} :
            new int[]{R.id.option_button, R.id.option_info, R.id.mode_button, R.id.sidebar_button, R.id.capture_button, R.id.flashlight_button, R.id.btn_facedetect};

    /**
     * Views of the start screen layout that initUI makes visible.
     */
    private int[] startScreenViews = {R.id.imageViewStart, R.id.textView_startscreen1, R.id.textView_startscreen2, R.id.textView_startscreen3};

    /**
     * Filled in loadEffects in the order of the HORROR to VOODOO constants, which serve as indexes
     * into it.
     */
    private List<Effect> effectList = new ArrayList<>();
    private Effect currentEffect = null;

    /**
     * Indexes into effectList and the checked item of the mode dialog; index 1 holds the
     * EffectPixelized instance. STARTSCREEN lies outside the list, so no effect is chosen for it.
     */
    static final int HORROR = 0;
    static final int SAMPLENHOLD = 1;
    static final int MIRROR = 2;
    static final int CARTOON = 3;
    static final int VOODOO = 4;
    static final int STARTSCREEN = 10;

    /**
     * Request code that ties the gallery chooser result to onActivityResult.
     */
    static final int REQUEST_SELECTED_IMAGE = 42;

    /**
     * Camera and device pose, set from the sensor angle by the orientation listener, swapped by
     * the camera switch and read by onPictureTaken to choose flips and transposes for the saved
     * photo.
     */
    static final int BACKCAM_LANDSCAPE = 1;
    static final int BACKCAM_SPINNED_LANDSCAPE = 2;
    static final int BACKCAM_PORTRAIT = 3;
    static final int FRONTCAM_LANDSCAPE = 4;
    static final int FRONTCAM_SPINNED_LANDSCAPE = 5;
    static final int FRONTCAM_PORTRAIT = 6;
    static final int BACKCAM_SPINNED_PORTRAIT = 7;
    static final int FRONTCAM_SPINNED_PORTRAIT = 8;


    /**
     * Enables the camera view once OpenCV is ready; it is called directly when the libraries are
     * already loaded, otherwise by the asynchronous loader. Any other status is handed to the base
     * class.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i("OpenCV.mLoaderCallback", "cameraView.enableView()");
                    if (cameraView != null) cameraView.enableView();
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys control the music stream while this activity is in front.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mp = MediaPlayer.create(this, R.raw.shuttersound);
        // Fast mode with tracking, landmarks and classification turned off, so detections carry
        // only position and size.
        detector = new FaceDetector.Builder(getApplicationContext()).setTrackingEnabled(false).setMode(FaceDetector.FAST_MODE).setClassificationType(FaceDetector.NO_CLASSIFICATIONS).setLandmarkType(FaceDetector.NO_LANDMARKS).build();
        // A detector that is not operational only produces a message and a log entry; the activity
        // keeps running.
        if (!detector.isOperational()) {
            new CustomToast(this, "Error. Could not initialize FaceDetector!", Toast.LENGTH_LONG, currentOrientation);
            Log.e(TAG, "facedetector initialisation failed!");
        }
        // Camera and mode are restored first, because the layout choice and loadEffects both
        // depend on mode.
        if (savedInstanceState != null) {
            _cameraId = savedInstanceState.getInt("camera");
            mode = savedInstanceState.getInt("mode");
        }
        // A restored lens mode comes back on the camera screen, whose views initUI looks up.
        setContentView(mode == STARTSCREEN ? R.layout.startscreen : R.layout.activity_main);

        // Permission requests are answered asynchronously; setup continues without waiting for the
        // answer.
        getPermissions();

        // Effects must exist before initUI, which reads currentEffect to show or hide the option
        // button.
        loadEffects(savedInstanceState);
        initUI();

        // On a first start the start screen stays up until the first tap, which sets the preview
        // size itself. The lens position and size are restored after initUI, which sets defaults.
        if (savedInstanceState != null) {
            cameraView.setCameraIndex(_cameraId);
            focus_x = savedInstanceState.getDouble("focus_x");
            focus_y = savedInstanceState.getDouble("focus_y");
            ellipse_radius_x = savedInstanceState.getDouble("ellipse_radius_x");
            ellipse_radius_y = savedInstanceState.getDouble("ellipse_radius_y");
            setPreviewSize();
        }
    }

    /**
     * Setup all UI stuff.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initUI() {
        // Both branches end by wiring the camera view below. The start-screen branch zeroes the
        // offsets because the display size is not read there.
        if (mode == STARTSCREEN) {
            Log.d(TAG, "initUI in STARTSCREEN");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // fullscreen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // prevent screen from going to sleep
            for (int id : startScreenViews) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
            xOff = 0;
            yOff = 0;

        } else {
            Log.d(TAG, "initUI in any mode");
            progressbar = findViewById(R.id.progressbar);
            progressbar.setVisibility(View.GONE);

            // The screen size is read before the camera starts, since onCameraViewStarted scales
            // the frame against it.
            this.display_width = ScreensizeHelper.getAppUsableScreenSize(this).x;
            this.display_height = ScreensizeHelper.getAppUsableScreenSize(this).y;

            // Side bar setup
            drawerLayout = findViewById(R.id.drawerLayout);
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);


                }
            });
            drawerList = findViewById(R.id.navList);
            ArrayList<NavItem> navItems = new ArrayList<NavItem>();
            navItems.add(new NavItem(getString(R.string.navItem_2_title), getString(R.string.navItem_2_description), R.drawable.gallery));
            navItems.add(new NavItem(getString(R.string.navItem_3_title), getString(R.string.navItem_3_description), R.drawable.about));
            navItems.add(new NavItem(getString(R.string.navItem_4_title), getString(R.string.navItem_4_description), R.drawable.facedetect));
            navItems.add(new NavItem(getString(R.string.navItem_5_title), getString(R.string.navItem_5_description), R.drawable.edit));

            // Set the adapter for the list view
            DrawerListAdapter adapter = new DrawerListAdapter(this, navItems);
            drawerList.setAdapter(adapter);
            // Set the list's click listener
            drawerList.setOnItemClickListener((parent, view, position, id) -> {
                if(position > 0) onClickDrawerItem(position);
                if(position == 0) {

                    if(checkPermission()){
                        onClickDrawerItem(0);
                    }else{
                        getPermissions();
                    }
                }
            });

            // UI buttons
            // selfie button is hidden
            findViewById(R.id.selfie_button).setVisibility(View.GONE);

            // configure UI buttons
            for (int id : buttonIds) {
                // Every listed button is shown and enabled, except the option button, which
                // appears only when the current effect has options. Because the selfie button is
                // in buttonIds on multi-camera devices, this loop makes it visible again there.
                ImageButton button = findViewById(id);
                if (id == R.id.option_button) {
                    if (currentEffect == null || !currentEffect.hasOptions()) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                        button.setEnabled(true);
                    }
                } else {
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                }
                button.setOnClickListener(this);
            }
            // Recreated on every camera-layout initUI; the helper disables any earlier listener
            // first.
            initialiseOEListener();
            // Default lens: centred, with radii derived from the displayed frame. In landscape
            // with a 1920x1080 frame, radius_x is 1080 / (1920 * 4) = 0.140625, about 270 px, and
            // radius_y is 0.375 of 1080, about 405 px.
            focus_x = 0.5;
            focus_y = 0.5;
            if (isPortrait) {
                ellipse_radius_y = 0.25;
                ellipse_radius_x = (displayedHeight * 3) / (displayedWidth * 8.0);
            } else {
                ellipse_radius_y = 0.375;
                ellipse_radius_x = (displayedHeight) / (displayedWidth * 4.0);
            }
        }

        // Setup camera view

        cameraView = findViewById(R.id.surface_view);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.setCvCameraViewListener(new CvCameraViewListener2() {

            public void onCameraViewStopped() {
                Log.d(TAG, "onCameraViewStopped()");
            }

            public void onCameraViewStarted(int width, int height) {
                Log.d(TAG, "onCameraViewStarted()");

                // Fits the frame into the display without stretching and centres it. Example: a
                // 1920x1080 frame on a 2340x1080 screen gives mScale = min(1.21875, 1.0) = 1.0, a
                // displayed size of 1920x1080, xOff (2340 - 1920) / 2 = 210 and yOff 0.
                maxFrameWidth = width;
                maxFrameHeight = height;

                if (display_width > 0 && display_height > 0) {
                    // mScale to view width and height
                    mScale = Math.min(display_width / (double) width, display_height / (double) height);
                    displayedWidth = (int) (maxFrameWidth * mScale);
                    displayedHeight = (int) (maxFrameHeight * mScale);
                    xOff = (display_width - displayedWidth) * 0.5;
                    yOff = (display_height - displayedHeight) * 0.5;
                    // The flash button follows the camera's flash support; when flash exists
                    // without an auto mode, the plain flashlight icon is set on first start.
                    if (!cameraView.flashAvailable()) {
                        findViewById(R.id.flashlight_button).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.flashlight_button).setVisibility(View.VISIBLE);
                        cameraView.refreshFlashMode();

                        if (!cameraView.isFlashAutoAvailable() && cameraView.noAutoModeFirstStart) {
                            findViewById(R.id.flashlight_button).setBackgroundResource(R.drawable.flashlight);
                        }
                    }
                } else {
                    // Without a known display size, as on the start screen, the frame is used
                    // unscaled and the offsets come out as minus half the frame size.
                    mScale = 1;
                    displayedWidth = width;
                    displayedHeight = height;
                    xOff = (display_width - displayedWidth) * 0.5;
                    yOff = (display_height - displayedHeight) * 0.5;
                }
                cameraView.enableFpsMeter();
            }

            public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
                Log.d(TAG, "onCameraFrame()");
                // Face data replaces the lens fields only while detection is on; otherwise the
                // values last set by touch stay.
                if (faceCheck) {
                    Mat mat = inputFrame.rgba();
                    // create detector thread for first camera frame
                    Log.d(TAG, "runningthread = " + runningthread);
                    // The thread is started once, with the first frame and the current focus;
                    // later frames reach it through dt.matrix, set in processImage.
                    if (!runningthread) {
                        dt = new DetectorThread(detector, mat, getApplicationContext(), focus_x, focus_y);
                        t = new Thread(dt);
                        t.start();
                        runningthread = true;
                    }
                    // The detector is told on every frame whether the front camera, index 1, is
                    // active.
                    dt.selfie = _cameraId == 1;
                    // In portrait the detector works on a transposed copy, so its x and y and its
                    // width and height are swapped back here. One face uses dt.x and dt.y, more
                    // than one uses dt.xf and dt.yf, and zero faces leave the previous lens in
                    // place. Half-axes are 0.55 of face width and 0.8 of face height.
                    if (isPortrait) {
                        if (dt.faces != null) {
                            if (dt.faces.size() == 1) {
                                focus_x = dt.y;
                                focus_y = dt.x;
                                ellipse_radius_x = dt.faceH * 0.8;
                                ellipse_radius_y = dt.faceW * 0.55;
                            } else if (dt.faces.size() > 1) {
                                focus_x = dt.yf;
                                focus_y = dt.xf;
                                ellipse_radius_x = dt.faceH * 0.8;
                                ellipse_radius_y = dt.faceW * 0.55;
                            }
                        }
                    } else {//is Landscape Mode
                        if (dt.faces != null) {
                            if (dt.faces.size() == 1) {
                                focus_x = dt.x;
                                focus_y = dt.y;
                                ellipse_radius_x = dt.faceW * 0.55;
                                ellipse_radius_y = dt.faceH * 0.8;
                            } else if (dt.faces.size() > 1) {
                                focus_x = dt.xf;
                                focus_y = dt.yf;
                                ellipse_radius_x = dt.faceW * 0.55;
                                ellipse_radius_y = dt.faceH * 0.8;
                            }
                        }
                    }
                }
                // onLivePreview is true here, which tells the effect this is a preview frame
                // rather than a captured photo.
                return processImage(inputFrame.rgba(), mode, focus_x, focus_y, ellipse_radius_x, ellipse_radius_y, true);
            }
        });
        cameraView.setOnTouchListener(this);
    }

    /**
     * draw as inverted color rectangle in frame
     *
     * @param faces : List of faces detected in current frame
     * @param mat   : current camera frame matrix
     */
    public void drawFaceBoxes(SparseArray<Face> faces, Mat mat) {
        // Returns at once while a photo is being captured, so the saved picture carries no boxes;
        // onPictureTaken clears dt.preview and sets it again afterwards.
        if (!dt.preview) return;
        // The whole frame is copied into a byte array, edited there and written back with put;
        // each row is scanLineSize bytes long.
        int numPixels = mat.height() * mat.width();
        int channels = mat.channels();
        int scanLineSize = mat.width() * channels;
        byte[] data = new byte[numPixels * channels];
        if (faces != null) {
            int numFaces = faces.size();
            // The no-face hint is updated on the UI thread: it appears once noFace, counted per
            // call, has passed 60 consecutive zero-face reports, and any face resets both.
            runOnUiThread(() -> {
                if (runningthread && dt.faces != null && dt.faces.size() == 0) {
                    if (noFace++ > 59) {
                        findViewById(R.id.noFace).setVisibility(View.VISIBLE);
                    }
                } else {
                    noFace = 0;
                    findViewById(R.id.noFace).setVisibility(View.INVISIBLE);
                }
            });
            for (int i = 0; i < numFaces; i++) {
                Face face = faces.valueAt(i);
                // Faces with a position at or below zero on either axis are not boxed.
                if (face.getPosition().x > 0 && face.getPosition().y > 0) {
                    mat.get(0, 0, data);

                    int right, bottom, left, top;
                    // In portrait the detector worked on a transposed frame, so its x is a frame
                    // row and its y a column.
                    if (isPortrait) {
                        left = (int) face.getPosition().y;
                        top = (int) face.getPosition().x;
                        right = (int) (face.getHeight() + left);
                        bottom = (int) (face.getWidth() + top);
                    } else {
                        left = (int) face.getPosition().x;
                        top = (int) face.getPosition().y;
                        right = (int) (face.getWidth() + left);
                        bottom = (int) (face.getHeight() + top);
                    }

                    // Mirrors the box through the frame centre when the device is upside down.
                    // Example: width 640 gives r = 639, so columns 100 to 200 become 439 to 539.
                    if (dt.rotated == 1) {
                        int r = mat.width() - 1;
                        int b = mat.height() - 1;
                        int t = b - top;
                        top = b - bottom;
                        bottom = t;
                        int l = r - right;
                        right = r - left;
                        left = l;
                    }

                    // From here on top and bottom are byte offsets of their rows rather than row
                    // numbers.
                    top *= scanLineSize;
                    bottom *= scanLineSize;

                    // A box that would reach past the buffer or start outside the frame is skipped
                    // rather than clipped.
                    if (right >= mat.width()
                            || bottom >= data.length
                            || left < 0
                            || top < 0) continue;


                    // XOR with 0xFF inverts the first three channels and leaves alpha. This loop
                    // draws the top and bottom edges along their rows; the loop below walks the
                    // left and right columns one row at a time.
                    for (int a = left; a <= right; a++) {
                        data[top + a * channels] ^= 0xFF;
                        data[1 + top + a * channels] ^= 0xFF;
                        data[2 + top + a * channels] ^= 0xFF;

                        data[bottom + a * channels] ^= 0xFF;
                        data[1 + bottom + a * channels] ^= 0xFF;
                        data[2 + bottom + a * channels] ^= 0xFF;
                    }
                    while (top <= bottom) {
                        data[top + left * channels] ^= 0xFF;
                        data[1 + top + left * channels] ^= 0xFF;
                        data[2 + top + left * channels] ^= 0xFF;

                        data[top + right * channels] ^= 0xFF;
                        data[1 + top + right * channels] ^= 0xFF;
                        data[2 + top + right * channels] ^= 0xFF;

                        top += scanLineSize;
                    }
                    mat.put(0, 0, data);
                }
            }
        }
    }

    /**
     * touch event for editing the current filter, e.g. recognize touches / swipes for moving magnifying glass in mirror filter
     * @param v : view of the touch event
     * @param e : actual MotionEvent
     * @return : true if event was processed
     */
    public boolean onTouch(View v, MotionEvent e) {
        // Consumes every event. Screen pixels become lens fractions by subtracting xOff or yOff,
        // clamping at zero and dividing by the displayed size.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mode != STARTSCREEN) {
                    // Anchor for the drag that ends in ACTION_UP.
                    touch_down_x1 = (int) e.getX();
                    touch_down_y1 = (int) e.getY();
                }
                break;

            case MotionEvent.ACTION_UP:

                actionMove_flag = false;
                // The first tap on the start screen picks the first effect, swaps in the camera
                // layout and starts the preview with that effect's frame size.
                if (mode == STARTSCREEN) {
                    mode = HORROR;
                    currentEffect = effectList.get(HORROR);
                    setContentView(R.layout.activity_main);
                    initUI();
                    setPreviewSize();
                } else {
                    int x = (int) e.getX(), y = (int) e.getY(), move_x1, move_y1, move_x2, move_y2;
                    // After a pinch, whichever earlier pointer lies farther from the lifting
                    // finger becomes the anchor, and the second pointer is cleared.
                    if ((touch_down_x2 + touch_down_y2) > 0) {
                        if ((Math.abs(x - touch_down_x1) + Math.abs(y - touch_down_y1)) < (Math.abs(x - touch_down_x2) + Math.abs(y - touch_down_y2))) {
                            touch_down_x1 = touch_down_x2;
                            touch_down_y1 = touch_down_y2;
                        }
                        touch_down_x2 = 0;
                        touch_down_y2 = 0;
                    }
                    move_x1 = touch_down_x1;
                    move_x2 = x;
                    move_y1 = touch_down_y1;
                    move_y2 = y;

                    // The lens centre becomes the midpoint of anchor and lift point. Example:
                    // anchor x 400, lift x 1000, xOff 210 and width 1920 give (700 - 210) / 1920,
                    // about 0.255.
                    focus_x = Math.max(0, 0.5 * (move_x1 + move_x2) - xOff);
                    focus_x /= displayedWidth;
                    focus_y = Math.max(0, 0.5 * (move_y1 + move_y2) - yOff);
                    focus_y /= displayedHeight;
                        // The detector gets the new focus in its own axes, swapped in portrait
                        // just as onCameraFrame swaps them back.
                        if (runningthread) {
                            if(isPortrait){
                                dt.focusy = focus_x;
                                dt.focusx = focus_y;
                            }else {
                                dt.focusx = focus_x;
                                dt.focusy = focus_y;
                            }
                        }
                    }

                break;


            // Two fingers set the lens from both pointers: centre at their midpoint and half-axes
            // from half their spacing.
            case MotionEvent.ACTION_POINTER_DOWN:
                int dx, dy;
                if (mode != STARTSCREEN) {
                    touch_down_x1 = (int) e.getX(0);
                    touch_down_y1 = (int) e.getY(0);
                    touch_down_x2 = (int) e.getX(1);
                    touch_down_y2 = (int) e.getY(1);
                    dy = abs(touch_down_y1 - touch_down_y2);
                    dx = abs(touch_down_x1 - touch_down_x2);
                    // Spans up to a tenth of the displayed width are ignored; past that, each axis
                    // is raised to at least a tenth of its dimension. Example on 1920x1080: dx 400
                    // and dy 100 give min 192, dy raised to 108, radius_x 0.5 * 400 / 1920, about
                    // 0.104, and radius_y 0.5 * 108 / 1080 = 0.05.
                    int min = displayedWidth / 10;
                    if (max(dy, dx) > min) {
                        if (mode != MIRROR) actionMove_flag = true;
                        int real_size_x = dx < min ? min : dx;
                        int real_size_y = dy < displayedHeight / 10 ? displayedHeight / 10 : dy;
                        ellipse_radius_x = 0.5 * real_size_x / displayedWidth;
                        ellipse_radius_y = 0.5 * real_size_y / displayedHeight;

                        focus_x = Math.max(0, 0.5 * (touch_down_x1 + touch_down_x2) - xOff);
                        focus_x /= displayedWidth;
                        focus_y = Math.max(0, 0.5 * (touch_down_y1 + touch_down_y2) - yOff);
                        focus_y /= displayedHeight;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving two fingers repeats the pinch sizing with the current pointer positions.
                if (e.getPointerCount() > 1) {
                    if (mode != STARTSCREEN) {
                        touch_down_x1 = (int) e.getX(0);
                        touch_down_y1 = (int) e.getY(0);
                        touch_down_x2 = (int) e.getX(1);
                        touch_down_y2 = (int) e.getY(1);
                        dy = abs(touch_down_y1 - touch_down_y2);
                        dx = abs(touch_down_x1 - touch_down_x2);
                        int min = displayedWidth / 10;
                        if (max(dy, dx) > min) {
                            if (mode != MIRROR) actionMove_flag = true;
                            int real_size_x = dx < min ? min : dx;
                            int real_size_y = dy < displayedHeight / 10 ? displayedHeight / 10 : dy;
                            ellipse_radius_x = 0.5 * real_size_x / displayedWidth;
                            ellipse_radius_y = 0.5 * real_size_y / displayedHeight;

                            focus_x = Math.max(0, 0.5 * (touch_down_x1 + touch_down_x2) - xOff);
                            focus_x /= displayedWidth;
                            focus_y = Math.max(0, 0.5 * (touch_down_y1 + touch_down_y2) - yOff);
                            focus_y /= displayedHeight;
                        }
                    }
                } else {
                    // One finger drags a box from the touch-down point: its corner-to-corner span
                    // sets the radii and its midpoint the centre.
                    if (mode != STARTSCREEN) {
                        int move_x = (int) e.getX(0), move_y = (int) e.getY(0);

                        dy = abs(touch_down_y1 - move_y);
                        dx = abs(touch_down_x1 - move_x);
                        int min = displayedWidth / 10;
                        if (max(dy, dx) > min) {
                            if (mode != MIRROR) actionMove_flag = true;
                            int real_size_x = dx < min ? min : dx;
                            int real_size_y = dy < displayedHeight / 10 ? displayedHeight / 10 : dy;
                            ellipse_radius_x = 0.5 * real_size_x / displayedWidth;
                            ellipse_radius_y = 0.5 * real_size_y / displayedHeight;

                            focus_x = Math.max(0, 0.5 * (touch_down_x1 + move_x) - xOff);
                            focus_x /= displayedWidth;
                            focus_y = Math.max(0, 0.5 * (touch_down_y1 + move_y) - yOff);
                            focus_y /= displayedHeight;
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Check current orientation of the device / camera and rotate UI accordingly
     */
    private void initialiseOEListener() {
        // Only one listener stays active.
        if (orientationEventListener != null) orientationEventListener.disable();
        orientationEventListener = new OrientationEventListener(this, SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                try {
                    // Rounds the sensor angle to the nearest multiple of 90: 100 gives 145 / 90 *
                    // 90 = 90, while 10 and 350 give 0 and 360, which fall to the default. Each
                    // quadrant maps to a UI rotation in degrees, a portrait flag and a
                    // camOrientation for the active camera.
                    switch ((orientation + 45) / 90 * 90) {
                        case 90:
                            orientation = 180;
                            isPortrait = false;
                            if (_cameraId == 0) {
                                camOrientation = BACKCAM_SPINNED_LANDSCAPE;
                            } else {
                                camOrientation = FRONTCAM_SPINNED_LANDSCAPE;
                            }
                            break;

                        case 180:
                            orientation = 90;
                            isPortrait = true;
                            if (_cameraId == 0) {
                                camOrientation = BACKCAM_SPINNED_PORTRAIT;
                            } else {
                                camOrientation = FRONTCAM_SPINNED_PORTRAIT;
                            }
                            break;

                        case 270:
                            orientation = 0;
                            isPortrait = false;
                            if (_cameraId == 0) {
                                camOrientation = BACKCAM_LANDSCAPE;
                            } else {
                                camOrientation = FRONTCAM_LANDSCAPE;
                            }
                            break;

                        default:
                            orientation = 270;
                            isPortrait = true;
                            if (_cameraId == 0) {
                                camOrientation = BACKCAM_PORTRAIT;
                            } else {
                                camOrientation = FRONTCAM_PORTRAIT;
                            }
                            break;
                    }
                    // Views are rotated only when the quadrant changes.
                    if (orientation != currentOrientation) {
                        for (int id : buttonIds) {
                            ImageButton button = findViewById(id);
                            button.setRotation(orientation);
                        }
                        drawerList.setRotation(orientation);
                        currentOrientation = orientation;
                        findViewById(R.id.noFace).setRotation(orientation);

                    }
                } catch (Exception e) {
                    Log.e("orien exc", "exception", e);
                }
                //rotate face detection if the device is spinned
                if (runningthread) dt.rotated = (orientation == 180 || orientation == 90) ? 1 : 0;
            }
        };
        // Without an orientation sensor the activity shows a message and finishes.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            new CustomToast(this, "Error! Restart", Toast.LENGTH_LONG, currentOrientation);
            this.finish();
        }
    }

    private void onClickDrawerItem(int position){
        // Positions follow the order of navItems in initUI: 0 opens ImageDisplayActivity, 1
        // AboutMeActivity, 2 toggles face detection and 3 starts the image chooser. The drawer is
        // closed first in each case.
        switch (position) {
            case 0: {
                drawerLayout.closeDrawers();
                Intent imageDisplayActivity = new Intent(this, ImageDisplayActivity.class);
                startActivity(imageDisplayActivity);
                break;
            }
            case 1: {
                drawerLayout.closeDrawers();
                Intent aboutMeIntent = new Intent(this, AboutMeActivity.class);
                startActivity(aboutMeIntent);
                break;
            }
            case 2: {
                drawerLayout.closeDrawers();
                onClickBtnFaceDetect();
                break;
            }
            case 3: {
                drawerLayout.closeDrawers();
                onClickBtnEditImage();
            }
        }
    }


    /**
     * recieves result from picture select intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Passes the chosen image's URI as a string, with the current mode, to EditActivity. A
        // missing result intent ends in the outer catch with a log entry; missing data ends in the
        // inner one.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECTED_IMAGE) {
                try {
                    Uri selectedImage = resultIntent.getData();
                    try {
                        Intent editorIntent = new Intent(this, EditActivity.class);
                        editorIntent.putExtra("image_uri", selectedImage.toString());
                        editorIntent.putExtra("mode", mode);
                        startActivity(editorIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.e("permissionException", "permission not granted yet");
                }
            }
        }
        // OpenCV is set up again on every return, with the same direct-or-async choice as
        // onResume.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_9, this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Stop camera view when destroying activity
     */
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera view, the sensor listener and the shutter sound player.
        if (cameraView != null) cameraView.disableView();
        if (orientationEventListener != null) orientationEventListener.disable();
        if (mp != null) mp.release();
    }

    /**
     * resume face detect thread
     */
    public void onResume() {
        // The detector thread is resumed while holding its monitor; the camera view is then
        // enabled through the loader callback.
        super.onResume();
        if (runningthread) {
            synchronized (dt) {
                dt.resume();
            }
        }
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_9, this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Stop camera preview and stop face detect thread
     */
    @Override
    public void onPause() {
        super.onPause();
        // The detector thread is paused under its monitor before the camera view stops.
        if (runningthread) {
            synchronized (dt) {
                dt.pause();
            }
        }
        if (cameraView != null) cameraView.disableView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate; only the current effect adds its own state
        // to the bundle.
        super.onSaveInstanceState(outState);
        outState.putInt("camera", _cameraId);
        outState.putInt("mode", mode);
        outState.putDouble("focus_x", focus_x);
        outState.putDouble("focus_y", focus_y);
        outState.putDouble("ellipse_radius_x", ellipse_radius_x);
        outState.putDouble("ellipse_radius_y", ellipse_radius_y);
        if (currentEffect != null) {
            currentEffect.onSaveInstance(outState);
        }
    }

    /**
     * click listener action for "camera" button
     */
    private void onClickBtnCapture() {
        // All buttons and the drawer stay locked from here until onRestart, the storage warning
        // dialog or a failed save releases them, so a second capture cannot start mid-save.
        for (int id : buttonIds) {
            ImageButton ib = findViewById(id);
            ib.setEnabled(false);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        progressbar.setVisibility(View.VISIBLE);
        // play a short tone before taking the picture
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        tg.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 200);
        // The callback runs onPictureTaken, and the tone generator is released after the save
        // attempt.
        cameraView.takePicture((data, cam) -> {
                    try {
                        onPictureTaken(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Not saved: unlock what onClickBtnCapture locked and say so.
                        unlockControls();
                        if (runningthread) dt.preview = true;
                        new CustomToast(this, R.string.save_failed, Toast.LENGTH_LONG, currentOrientation);
                    }
                    tg.release();
                }
        );
    }

    /**
     * click listener action for "side drawer" button
     */
    private void onClickBtnSideBar() {
        // Toggles the drawer between open and closed.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            drawerLayout.openDrawer(drawerList);
        }
    }

    /**
     * click listener action for "mode switch" button
     */
    private void onClickBtnMode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Dialog items come from effectList in index order, so the chosen position is also the new
        // mode.
        String[] items = new String[effectList.size()];
        for (int i = 0; i < effectList.size(); i++) {
            items[i] = effectList.get(i).getName();
        }

        builder.setTitle(getString(R.string.mode_title));
        builder.setSingleChoiceItems(items, mode, (dialog, item) -> {
            mode = item;
            currentEffect = effectList.get(item);

            View optionButton = findViewById(R.id.option_button);

            if (!currentEffect.hasOptions()) {
                optionButton.setVisibility(View.GONE);
            } else {
                optionButton.setVisibility(View.VISIBLE);
            }
            // A new effect can have a different frame size limit, so the preview is restarted.
            setPreviewSize();
            dialog.dismiss();
        });

        AlertDialog builderAlert = builder.create();
        // Size of ModeDialog for different versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builderAlert.getWindow().setBackgroundDrawableResource(R.drawable.shape);
        }
        Window window = builderAlert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        builderAlert.show();
    }

    /**
     * click listener action for "Info" button, opening up a description dialog of the current effect
     */
    private void onClickBtnOptionInfo() {
        Dialog dialog = new Dialog(this);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.layout_dialog_mode);

        // Looks up the platform title divider by name; where it exists, it is made transparent.
        int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        TextView header = dialog.findViewById(R.id.txtInfoTitle);
        TextView message = dialog.findViewById(R.id.txtInfoMsg);
        TextView ok = dialog.findViewById(R.id.txtOk);
        ImageView bedienung = dialog.findViewById(R.id.bedienung);

        header.setText(currentEffect.getTitle());
        message.setText(currentEffect.getDescription());

        // The bedienung image is shown only for effects that have options.
        if (!currentEffect.hasOptions()) {
            bedienung.setVisibility(View.GONE);
        } else {
            bedienung.setVisibility(View.VISIBLE);
        }

        ok.setOnClickListener((view) -> dialog.dismiss());

        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.show();
    }

    /**
     * click listener action for "option" button, notifying the current effect that the options button has been pressed
     */
    private void onClickBtnOption() {
        if (currentEffect != null && currentEffect.hasOptions()) {
            // Effect.faceC is a static field shared by all effects; it receives the current face
            // detection state before the effect handles the click.
            Effect.faceC = faceCheck;
            currentEffect.onOptionsClick();
        }
    }

    /**
     * click listener action for "front/back cam switch" button
     */
    private void onClickBtnSelfie() {
        _cameraId ^= 1; // binary XOR, xor flips front - back cam id
        // Swaps the camera part of camOrientation. The two spinned portrait values have no case
        // here and keep their old camera until the orientation listener maps the pose again with
        // the new _cameraId.
        switch (camOrientation) {
            case BACKCAM_LANDSCAPE:
                camOrientation = FRONTCAM_LANDSCAPE;
                break;
            case BACKCAM_SPINNED_LANDSCAPE:
                camOrientation = FRONTCAM_SPINNED_LANDSCAPE;
                break;
            case BACKCAM_PORTRAIT:
                camOrientation = FRONTCAM_PORTRAIT;
                break;
            case FRONTCAM_LANDSCAPE:
                camOrientation = BACKCAM_LANDSCAPE;
                break;
            case FRONTCAM_SPINNED_LANDSCAPE:
                camOrientation = BACKCAM_SPINNED_LANDSCAPE;
                break;
            case FRONTCAM_PORTRAIT:
                camOrientation = BACKCAM_PORTRAIT;
                break;
        }
        // The view is stopped before the index changes and restarted afterwards.
        cameraView.disableView();
        cameraView.setCameraIndex(_cameraId);
        cameraView.enableView();

    }

    /**
     * action for button click to open gallery for editing image
     */
    public void onClickBtnEditImage() {
        // Offers any image type through a chooser; the result comes back in onActivityResult under
        // REQUEST_SELECTED_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "select picture"), REQUEST_SELECTED_IMAGE);
    }

    /**
     * action for button click to toggle face detection on / off
     */
    public void onClickBtnFaceDetect() {
        // Turning detection on resumes an existing detector thread, or the next frame starts one.
        // Turning it off pauses the thread and resets the no-face hint and counter.
        if (!faceCheck) {
            faceCheck = true;
            if (runningthread) {
                synchronized (dt) {
                    dt.resume();
                }
            }
            findViewById(R.id.btn_facedetect).setBackgroundResource(R.drawable.ic_facedetection);
            new CustomToast(this, R.string.face_detect_on, Toast.LENGTH_LONG, currentOrientation);
        } else {
            faceCheck = false;
            if (runningthread) {
                synchronized (dt) {
                    dt.pause();
                }
            }
            findViewById(R.id.noFace).setVisibility(View.INVISIBLE);
            noFace = 0;
            findViewById(R.id.btn_facedetect).setBackgroundResource(R.drawable.ic_facedetectionoff);
            new CustomToast(this, R.string.face_detect_off, Toast.LENGTH_LONG, currentOrientation);
        }
    }

    /**
     * click listener action for "flashlight" button
     */
    private void onClickBtnFlashlight() {
        cameraView.flashlight(getApplicationContext(), this, currentOrientation);
    }

    /**
     * central onclick handler, delegates onclick event from each ui button to its method
     * @param v : view of the clicked button
     */
    public void onClick(View v) {
        // Each id in buttonIds has a case here; any other view id is ignored.
        switch (v.getId()) {
            case R.id.selfie_button:
                onClickBtnSelfie();
                break;
            case R.id.capture_button:
                onClickBtnCapture();
                break;
            case R.id.option_button:
                onClickBtnOption();
                break;
            case R.id.option_info:
                onClickBtnOptionInfo();
                break;
            case R.id.mode_button:
                onClickBtnMode();
                break;
            case R.id.sidebar_button:
                onClickBtnSideBar();
                break;
            case R.id.flashlight_button:
                onClickBtnFlashlight();
                break;
            case R.id.btn_facedetect:
                onClickBtnFaceDetect();
                break;
        }
    }

    /**
     * get needed permissions for camera and storage usage
     */
    private void getPermissions() {
        // Three independent checks, each of which may issue its own request with code 111; a
        // missing camera permission asks for both storage permissions as well.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
            // When the system says a reason should be given for storage access, a dialog with the
            // storage message is shown alongside the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Dialog dialog = new Dialog(this);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.permission_dialog);
                int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View titleDivider = dialog.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                TextView header = dialog.findViewById(R.id.txtInfoTitle);
                TextView message = dialog.findViewById(R.id.txtInfoMsg);
                TextView ok = dialog.findViewById(R.id.txtOk);

                header.setText(R.string.external_permission_title);
                message.setText(R.string.external_permission_msg);

                ok.setOnClickListener((view) -> dialog.dismiss());
                dialog.show();
            }
        }
    }

    /**
     * check if the needed permission has been acquired
     * @return true if permission is available
     */
    private boolean checkPermission() {
        // Only write-storage is checked; drawer position 0 depends on it.
        return ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemid = item.getItemId();
        if (itemid == R.id.about_text) {
            Intent aboutMeIntent = new Intent(this, AboutMeActivity.class);
            startActivity(aboutMeIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * adjust the size of the camera preview depending on the chosen effect
     */
    public void setPreviewSize() {
        // Stops the view, sets the frame limit and starts it again. Example: a 2340x1080 display
        // with a scale factor of 0.5 caps frames at 1170x540; with no effect, as on the start
        // screen, the full display size is used.
        cameraView.disableView();
        if (currentEffect != null) {
            cameraView.setMaxFrameSize((int) (display_width * currentEffect.getMaxFrameSizeScaleFactor()), (int) (display_height * currentEffect.getMaxFrameSizeScaleFactor()));
        } else {
            cameraView.setMaxFrameSize(display_width, display_height);
        }
        cameraView.enableView();
    }

    /**
     * increases light on the current image
     * @param mat: bitmap matrix of the image
     * @return matrix with increased light
     */
    private Mat getEnlightenedImage(Mat mat) {
        // Steps four bytes per pixel, so it expects RGBA. Each of the first three channels gains
        // 100, capped at 255, while alpha is untouched: 50 becomes 150 and 200 becomes 255. The &
        // 0xff reads the signed byte as 0 to 255.
        byte[] buffer = new byte[(int) (mat.total() * mat.channels())];
        mat.get(0, 0, buffer);
        for (int i = 0; i < buffer.length; i += 4) {
            buffer[i] = (byte) Math.min(255, Math.max(0, (buffer[i] & 0xff) + 100));
            buffer[i + 1] = (byte) Math.min(255, Math.max(0, (buffer[i + 1] & 0xff) + 100));
            buffer[i + 2] = (byte) Math.min(255, Math.max(0, (buffer[i + 2] & 0xff) + 100));
        }
        mat.put(0, 0, buffer);
        return mat;
    }

    /**
     * applies the effect to the taken picture, orients it and saves it
     * @param data : the image as bytearray from the camera
     * @throws IOException : error when accessing saved file
     */
    public void onPictureTaken(byte[] data) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Clearing preview makes drawFaceBoxes return early for the rest of this capture, so the
        // processed photo gets no boxes.
        if (runningthread) dt.preview = false;
        options.inScreenDensity = 1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Shutter sound at full player volume.
        mp.setVolume(1.0f, 1.0f);
        mp.start();
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3, new Scalar(3));
        // bitmapToMat reallocates mat as a four-channel RGBA matrix, the layout processImage and
        // saveImage expect.
        Utils.bitmapToMat(bitmap, mat);
        // Same effect and lens as the preview, with onLivePreview false; focus and radii are
        // fractions of the frame, so they apply to the larger photo unchanged.
        mat = processImage(mat, mode, focus_x, focus_y, ellipse_radius_x, ellipse_radius_y, false);

        Mat temp_dst;
        // Flip code 0 flips top to bottom, 1 mirrors left to right and -1 does both, a 180 degree
        // turn. Transpose followed by flip 1 turns the image 90 degrees clockwise; followed by
        // flip 0, counterclockwise. BACKCAM_LANDSCAPE and an unset camOrientation leave the photo
        // as it is.
        switch (camOrientation) {
            case FRONTCAM_SPINNED_LANDSCAPE:
                temp_dst = new Mat(mat.size(), mat.type());
                // Flip the matrix along X-axis (0)
                Core.flip(mat, temp_dst, 0);
                mat = temp_dst;
                break;
            case FRONTCAM_LANDSCAPE:
                temp_dst = new Mat(mat.size(), mat.type());
                // Flip the matrix along Y-axis (1)
                Core.flip(mat, temp_dst, 1);
                mat = temp_dst;
                break;
            case BACKCAM_SPINNED_LANDSCAPE:
                temp_dst = new Mat(mat.size(), mat.type());
                // Flip the matrix along X-Axis (0), then along Y-Axis (1)
                Core.flip(mat, temp_dst, -1);
                mat = temp_dst;
                break;
            case BACKCAM_PORTRAIT:
                mat = transposeMat(mat);

                temp_dst = new Mat(mat.size(), mat.type()); //transpose and flip matrix
                Core.flip(mat, temp_dst, 1);
                mat = temp_dst;
                break;
            case FRONTCAM_PORTRAIT:
                mat = transposeMat(mat);
                break;
            case BACKCAM_SPINNED_PORTRAIT:
                mat = transposeMat(mat);

                temp_dst = new Mat(mat.size(), mat.type());
                // Flip the matrix along X-axis (0)
                Core.flip(mat, temp_dst, 0);
                mat = temp_dst;
                break;
            // Transpose, then a flip on both axes done as two separate flips, with mat reused as
            // the target of the second.
            case FRONTCAM_SPINNED_PORTRAIT:
                mat = transposeMat(mat);

                temp_dst = new Mat(mat.size(), mat.type());
                // Flip the matrix along X-axis (0)
                Core.flip(mat, temp_dst, 0);
                // Flip the  matrix along Y-axis (1)
                Core.flip(temp_dst, mat, 1);
                break;
        }

        // save matrix to file
        saveImage(mat);
            // Reached only when saveImage returns normally; a thrown IOException skips these
            // lines, and the capture callback restores the controls instead.
            progressbar.setVisibility(View.GONE);
            if(runningthread) dt.preview = true;
    }

    /**
     * transposes a mat
     * @param input : currect mat
     * @return : transposed mat
     */
    private Mat transposeMat(Mat input) {
        // Swaps height and width: a 1920x1080 frame becomes 1080x1920. Core.transpose gives the
        // output the input's type, so a four-channel frame stays four-channel.
        Mat temp_dst;
        Size size = new Size(input.height(), input.width());
        temp_dst = new Mat(size, CvType.CV_8UC3, new Scalar(3));
        Core.transpose(input, temp_dst);
        return temp_dst;
    }

    /**
     * saves image as a file on external storage
     * @param rgbaMat : current camera frame matrix
     * @throws IOException : error while accessing saved image
     */
    public void saveImage(Mat rgbaMat) throws IOException {
        // A three-channel BGR copy for Imgcodecs.imwrite, which expects blue-green-red order; only
        // the older-API branch writes it, while the MediaStore branch encodes rgbaMat through a
        // Bitmap. A failed conversion is only printed.
        Mat mat = new Mat();
        try {
            Imgproc.cvtColor(rgbaMat, mat, Imgproc.COLOR_RGBA2BGR, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OutputStream fos = null;

        // API levels above P go through MediaStore with a relative path under DCIM; older ones
        // write a file directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Bitmap bitmap = Bitmap.createBitmap(rgbaMat.cols(), rgbaMat.rows(), Bitmap.Config.ARGB_8888); // consider alpha (transparency)
            Utils.matToBitmap(rgbaMat, bitmap);

            ContentValues contentValues = new ContentValues();
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String fileName = timeStampFormat.format(new Date());
            // The display name is only the timestamp, without the effect postfix or extension used
            // in the file branch.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + APP_ALBUM_NAME);

            Uri imageUri = null;
            ContentResolver resolver = getContentResolver();
            try {
                // insert enough information into media store, can modify later directly, since media store already knows about it
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // A null URI or stream becomes an IOException, so the catch below can remove the
                // half-made record.
                if (imageUri == null) {
                    Log.d("error", "Failed to create new  MediaStore record.");
                    throw new IOException("Failed to create new MediaStore record.");
                }

                fos = resolver.openOutputStream(imageUri);
                if (fos == null) {
                    Log.d("error", "Failed to get output stream.");
                    throw new IOException("Failed to get output stream.");
                }
                getPermissions();

                // JPEG at quality 100. On success the content URI goes to ImageShareActivity as a
                // string; on failure initUI rebuilds the camera screen.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    Log.d("error", "Failed to save bitmap.");
                    initUI();
                } else {
                    Intent imageShare = new Intent(this, ImageShareActivity.class);
                    imageShare.putExtra("img_share", imageUri.toString());
                    startActivity(imageShare);
                }
            } catch (IOException e) {
                // remove the incomplete media store record
                if (imageUri != null) {
                    resolver.delete(imageUri, null, null);
                }
                // Rethrown so the capture callback can unlock the controls and report the failure.
                throw e;
            } finally {
                // An opened stream is closed on every path out of the try.
                if (fos != null) {
                    fos.close();
                }
            }

        } else { // if SDK < Android Q:
            // Album folder under the public pictures directory; null means external media is
            // unavailable, and then the dialog's OK button does the unlocking that onRestart would
            // otherwise do.
            File albumStorageDir = FolderNameFactory.getAppAlbumStorageDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getClass().getName());
            if (albumStorageDir == null) {
                // external media not mounted
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dlg_storagewarn_title)
                        .setMessage(R.string.dlg_storagewarn_message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            for (int id : buttonIds) {
                                ImageButton ib = findViewById(id);
                                ib.setEnabled(true);
                            }
                            progressbar.setVisibility(View.GONE);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        });
                builder.show();
                return;
            }

            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String fileName = timeStampFormat.format(new Date());
            // The name is the timestamp, then the effect's postfix, then .jpg.
            fileName += currentEffect.getFileNamePostfix();
            fileName += ".jpg";

            final String path = albumStorageDir.toString() + File.separator + fileName;

            Log.d(TAG, "saving picture file '" + path + "'");
            // needs WRITE_EXTERNAL_STORAGE

            getPermissions();

            // imwrite reports success as a boolean instead of throwing; the media scanner is asked
            // to index the path in either case.
            final boolean bSuccess = Imgcodecs.imwrite(path, mat);
            MediaScannerConnection.scanFile(this, new String[]{path}, null, null);

            // Success opens ImageShareActivity with the file path; failure rebuilds the camera
            // screen through initUI.
            if (bSuccess) {
                Intent imageShare = new Intent(this, ImageShareActivity.class);
                imageShare.putExtra("img_share", path);
                startActivity(imageShare);
            } else {
                initUI();
            }
        }
    }

    /**
     * applies the selected effect to the image
     * @param mRgba : matrix of the current camera frame
     * @param mode : effect mode
     * @param focus_x : x pos of face center
     * @param focus_y : y pos of face center
     * @param ellipse_radius_x : radius of horizontal ellipse around face
     * @param ellipse_radius_y : radius of vertical ellipse around face
     * @param onLivePreview : decides if the current frame is the live preview (true) or if it has been taken as a picture (false)
     * @return : current frame processed by the effect
     */
    public Mat processImage(Mat mRgba, int mode, double focus_x, double focus_y, double ellipse_radius_x, double ellipse_radius_y, boolean onLivePreview) {
        // Front camera frames are mirrored in place before anything else, so detector, effect and
        // saved photo all see the mirrored image.
        if (_cameraId == 1)
            Core.flip(mRgba, mRgba, 1); // flip
        Mat temp;
        // The detector gets its own copy, transposed in portrait; this also happens for the
        // captured photo, not only for preview frames.
        if (runningthread) {
            temp = mRgba.clone();
            if (isPortrait) {
                dt.matrix = transposeMat(temp);
                temp.release();
            } else {
                dt.matrix = temp; // camera frame
            }
        }

        // The start screen shows the brightened raw frame and no effect.
        if (mode == STARTSCREEN) {
            return getEnlightenedImage(mRgba);
        }
        // The rotation flag passed is 0 until the detector thread exists.
        temp = currentEffect.getImage(mRgba, focus_x, focus_y, ellipse_radius_x, ellipse_radius_y, onLivePreview, actionMove_flag, faceCheck, isPortrait, runningthread ? dt.rotated : 0);

        // With face detection off and a drag in progress, the result is replaced by what the
        // effect's drawFrame returns for the frame.
        if (actionMove_flag && !faceCheck) {
            temp = currentEffect.drawFrame(mRgba);
        }
        // Face boxes are skipped in MIRROR mode and whenever no detector thread runs yet.
        if (faceCheck) {
            if (runningthread) {
                if (dt.faces != null && mode != MIRROR) {
                    drawFaceBoxes(dt.faces, temp);
                }
            }
        }
        return temp;
    }

    /**
     * unlocks UI stuff / interactable elements of UI after coming from another activity
     */
    protected void onRestart(){
        super.onRestart();
        // The start screen has none of these views.
        if (mode == STARTSCREEN) return;
        unlockControls();
    }

    /**
     * enables the buttons and the drawer and hides the progressbar, as onClickBtnCapture left them
     */
    private void unlockControls() {
        for (int id : buttonIds) {
            ImageButton ib = findViewById(id);
            ib.setEnabled(true);
        }
        progressbar.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void loadEffects(Bundle savedInstanceState) {
        // Order must match the HORROR to VOODOO constants. Every effect receives the saved bundle,
        // while onSaveInstanceState lets only the current effect write into it.
        effectList.add(new EffectHorror(this, savedInstanceState));
        effectList.add(new EffectPixelized(this, savedInstanceState));
        effectList.add(new EffectMirror(this, savedInstanceState));
        effectList.add(new EffectCartoon(this, savedInstanceState));
        effectList.add(new EffectVoodoo(this, savedInstanceState));
        // On a first start, or with an out-of-range mode, currentEffect stays null until the first
        // tap or a mode choice sets it.
        if (mode != STARTSCREEN && mode >= 0 && mode < effectList.size()) {
            currentEffect = effectList.get(mode);
        }
    }

    /**
     * Title, subtitle and icon resource for one drawer row.
     */
    static class NavItem{
        String mTitle;
        String mSubtitle;
        int mIcon;

        public NavItem(String title, String subtitle, int icon){
            mTitle = title;
            mSubtitle = subtitle;
            mIcon = icon;
        }
    }

    /**
     * Binds the NavItem list to drawer_item rows for the side drawer.
     */
    static class DrawerListAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<NavItem> mNavItems;

        public DrawerListAdapter(Context context, ArrayList<NavItem> navItems){
            mContext = context;
            mNavItems = navItems;
        }

        @Override
        public int getCount(){
            return mNavItems.size();
        }
        @Override
        public Object getItem(int position){
            return mNavItems.get(position);
        }
        @Override
        public long getItemId(int position) {
            // All rows report id 0; the click listener in initUI uses only the position.
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A recycled row is reused as is, and only its texts and icon are bound again.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.drawer_item, parent, false);

            }
            TextView titleView = convertView.findViewById(R.id.title);
            TextView subtitleView = convertView.findViewById(R.id.subTitle);
            ImageView iconView = convertView.findViewById(R.id.icon);

            titleView.setText(mNavItems.get(position).mTitle);
            subtitleView.setText(mNavItems.get(position).mSubtitle);
            iconView.setImageResource(mNavItems.get(position).mIcon);

            return convertView;
        }

    }
}
