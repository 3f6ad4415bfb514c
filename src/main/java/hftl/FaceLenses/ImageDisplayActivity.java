/*
 * Shows the pictures found in the app's picture folder as a grid of tiles, with one randomly
 * chosen promotional title and a matching message line. initUI binds the views, picks the text
 * through retrieveTitle and then getText, hides the banner unless advertisement is set, and fills
 * the grid through getFolderImages. It runs from onCreate and again from onResume. Tapping a tile
 * opens ImageShareActivity with that picture's URI or path, and tapping the banner opens a web
 * address.
 */
package hftl.FaceLenses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hftl.FaceLenses.fileDirectory.FolderNameFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImageDisplayActivity extends Activity implements View.OnClickListener {

    TextView txtshare, txtviewmsg,txtviewlink;
    GridView gridCaptureImages;
    ImageView imgBack;
    RelativeLayout layoutAdd;
    WindowManager windowManager;
    /**
     * While false, initUI hides the banner layout, so it can't be tapped.
     */
    boolean advertisement = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.layout_capture_image_display);
        initUI();
    }

    private void initUI() {
        txtshare = (TextView)findViewById(R.id.txtshare);
        gridCaptureImages = (GridView)findViewById(R.id.gridCaptureImages);
        imgBack = (ImageView)findViewById(R.id.imgBack) ;
        layoutAdd = (RelativeLayout)findViewById(R.id.layoutAdd);
        txtviewmsg = (TextView)findViewById(R.id.textViewMsg);
        txtviewlink = (TextView)findViewById(R.id.textViewLink);
        String msg = retrieveTitle();
        String link = getText(msg);

        txtviewmsg.setText(msg);
        txtviewlink.setText(link);
        txtshare.setVisibility(View.GONE);
        imgBack.setOnClickListener(this);
        layoutAdd.setOnClickListener(this);
        if(!advertisement)
        {
            layoutAdd.setVisibility(View.GONE);
        }

        getFolderImages();

    }

    /**
     * getText(String) is this method, while getText(int) in the later branches is Activity's
     * resource lookup returning a CharSequence, which is why those branches compare with
     * contentEquals. A title matching none of the three resources gives an empty message.
     */
    private String getText(String title) {
        String retstring = "";
        if(title.equals(getString(R.string.ad_1))) {
            // Math.random lies in [0, 1), so the cast gives 1 to 8 with equal odds. Example: 0.99
            // * 8 + 1 = 8.92 becomes 8.
            int random = (int) (Math.random() * 8 + 1);
            switch (random) {
                case 1:
                    retstring = getString(R.string.ad1_message_1);
                    break;
                case 2:
                    retstring = getString(R.string.ad1_message_2);
                    break;
                case 3:
                    retstring = getString(R.string.ad1_message_3);
                    break;
                case 4:
                    retstring = getString(R.string.ad1_message_4);
                    break;
                case 5:
                    retstring = getString(R.string.ad1_message_5);
                    break;
                case 6:
                    retstring = getString(R.string.ad1_message_6);
                    break;
                case 7:
                    retstring = getString(R.string.ad1_message_7);
                    break;
                case 8:
                    retstring = getString(R.string.ad1_message_8);
                    break;
                default:
                    retstring = "";
                    break;
            }
        }
        else if (title.contentEquals(getText(R.string.ad_2))){
            retstring =  getString(R.string.ad2_message);
        }
        else if (title.contentEquals(getText(R.string.ad_3))){
            retstring =  getString(R.string.ad3_message);
        }
        return retstring;
    }

    /**
     * Splits one random draw into 60 percent ad_1 (above 0.4), 20 percent ad_2 (above 0.2 up to
     * 0.4) and 20 percent ad_3. Example: 0.3 picks ad_2.
     */
    private String retrieveTitle()  {

        String retstring = "";
        double d = Math.random();

        if (d > 0.4)
        {
            retstring = getString(R.string.ad_1);
        }
        else if(d > 0.2)
        {
            retstring = getString(R.string.ad_2);
        }
        else
        {
            retstring = getString(R.string.ad_3);
        }

        return retstring;
    }


    /**
     * Chooses by API level how to find the pictures. The grid gets content URI strings on newer
     * devices and absolute file paths on older ones.
     */
    private void getFolderImages() {
        String mPath;
        ArrayList<String> paths = new ArrayList<>();

        // Above Android 9 it reads the media store instead of the file system. It selects images
        // whose relative path contains DCIM/FaceLenses, newest modified first, and turns each into
        // a content URI by appending its _ID. The adapter is set even when nothing matched, giving
        // an empty grid.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            String mFolderName = "DCIM/FaceLenses";
            String selection = MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
            String [] selectionArgs = new String[]{"%" + mFolderName + "%"};
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media._ID};
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

            final Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            while (cursor.moveToNext()) {
                final Uri realUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumnIndex));
                mPath =  realUri.toString();
                paths.add(mPath);
            }
            cursor.close();
            GridAdapter adp = new GridAdapter(paths);
            gridCaptureImages.setAdapter(adp);

        }else {

            // On Android 9 and below, the folder comes from FolderNameFactory, keyed with this
            // class's name. A null result leaves the grid without an adapter.
            File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File SubDir = FolderNameFactory.getAppAlbumStorageDir(pictureDir, this.getClass().getName());
            if (SubDir != null) {
                if (SubDir.isDirectory()) {
                    File list[] = SubDir.listFiles();
                    for (int i = 0; i < list.length; i++) {
                        // Zero-length files are deleted while listing, so they never appear as
                        // blank tiles.
                        if (list[i].length() > 0) {
                            mPath = list[i].getAbsolutePath();
                            paths.add(mPath);
                        } else {
                            list[i].delete();
                        }
                    }
                }
                if (paths.size() > 0) {
                    // Sorting then reversing gives descending lexical order of full paths, for
                    // example .../b.jpg before .../a.jpg. Nothing is shown when the folder held no
                    // non-empty file.
                    Collections.sort(paths);
                    Collections.reverse(paths);
                    GridAdapter adp = new GridAdapter(paths);
                    gridCaptureImages.setAdapter(adp);

                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initUI();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.imgBack:
                onBackPressed();
                break;

            case R.id.layoutAdd:
                openHfTL();
                break;
        }
    }


    /**
     * Same browser launch as the about screen, using the add_desc resource as the address.
     */
    private  void openHfTL()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.add_desc)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Adapter over the list of URI or path strings; getItem returns the position itself rather
     * than the string.
     */
    public class GridAdapter extends BaseAdapter
    {
        ArrayList<String> folderPath;

        public GridAdapter(ArrayList<String> paths)
        {
            folderPath = paths;
        }

        @Override
        public int getCount() {
            return folderPath.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewgroup) {
            ImageView imageView;
            Point size = new Point();
            // Half the screen width by a third of the screen height. Example: 1080x1920 gives
            // 540x640 px.
            getWindowManager().getDefaultDisplay().getSize(size);
            int imageWidth = size.x / 2;
            int imageHeight = size.y / 3;
            if(view==null)
            {
                imageView = new ImageView(getApplicationContext());
                imageView.setLayoutParams(new GridView.LayoutParams(imageWidth,imageHeight));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else
            {
                imageView = (ImageView)view;
            }
            imageView.setImageURI(Uri.parse(folderPath.get(i)));
            imageView.setOnClickListener(view1 -> {
                Intent shareIntent = new Intent(ImageDisplayActivity.this,ImageShareActivity.class);
                shareIntent.putExtra("img_share",folderPath.get(i));
                startActivity(shareIntent);

            });
            return imageView;
        }
    }

}
