/*
 * Shows a captured image, passed by its path in the "img_share" intent extra, and lets the user
 * share it, delete it or go back. initUI reads the extra and parses it into uri, which both the
 * display and the share intent use. It also picks a random ad title with matching text and routes
 * all clicks to onClick. Sharing goes through showPersonalRightsDialog, which asks for consent
 * until a preference records it, then opens an ACTION_SEND chooser with the image and a random
 * caption. Deletion asks for confirmation, removes the image through the content resolver or as a
 * file, and closes the screen.
 */
package hftl.FaceLenses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Objects;

/**
 * Zweiter Showscreen - bietet nun einige Aktionsmöglichkeiten für aufgenommenen Fotografien.
 * <p>
 * Über einen vorhergehenden Button ist es hier möglich Screencaps direkt mit anderen Apps teilen.
 */
public class ImageShareActivity extends Activity implements View.OnClickListener
{

    String imagePath;
    /**
     * Parsed form of imagePath; it stays null when the extra is missing, and onClick checks for
     * that before sharing.
     */
    Uri uri;

    ImageButton deleteButton;
    ImageView imageShare, imgBack;
    TextView txtshare;

    RelativeLayout layoutAdd;

    /**
     * These mirror the two dialog checkboxes; showPersonalRightsDialog resets both to false before
     * each dialog, because the fields outlive a single dialog.
     */
    private boolean accepted = false;
    private boolean dontShowAgain = true;

    /**
     * While this is false, initUI hides layoutAdd, so the ad title and text are filled in but not
     * shown.
     */
    boolean advertisement = false;

    /**
     * Initializes activity's layout and UI.
     *
     * @param savedInstanceState passed on to the superclass
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(R.style.AppTheme_NoActionBar);

        setContentView(R.layout.activity_imageshare);

        // initUI looks up views by id, so it needs the content view to be in place.
        initUI();
    }

    /**
     * Select a title of the advertisement randomly.
     */
    private String retrieveTitle(){
        // Yields 0 to 9 with equal odds: 1 and 2 pick ad_2, 3 and 4 pick ad_3, and the other six
        // values pick ad_1, so ad_1 is chosen about 60% of the time.
        int number = (int) (Math.random() * 10);

        if(number == 1 || number == 2){
            return getString(R.string.ad_2);
        } else if(number == 3 || number == 4){
            return getString(R.string.ad_3);
        } else {
            return getString(R.string.ad_1);
        }
    }

    /**
     * Select a text for the advertisement based on the title selected before.
     */
    private String getText(String title){
        String text = "";

        // The title is matched back to its string resource, so the text belongs to the title drawn
        // by retrieveTitle; if no title matches, the empty string is returned.
        if(title.equals(getString(R.string.ad_1))){
            // Gives 1 to 9, one value per case, so every draw sets a message; e.g. 0.5 * 9 = 4.5
            // becomes 4, then 5, which selects ad1_message_5.
            int number = (int) (Math.random() * 9) + 1;
            switch (number){
                case 1:
                    text = getString(R.string.ad1_message_1);
                    break;
                case 2:
                    text = getString(R.string.ad1_message_2);
                    break;
                case 3:
                    text = getString(R.string.ad1_message_3);
                    break;
                case 4:
                    text = getString(R.string.ad1_message_4);
                    break;
                case 5:
                    text = getString(R.string.ad1_message_5);
                    break;
                case 6:
                    text = getString(R.string.ad1_message_6);
                    break;
                case 7:
                    text = getString(R.string.ad1_message_7);
                    break;
                case 8:
                    text = getString(R.string.ad1_message_8);
                    break;
                case 9:
                    text = getString(R.string.ad1_message_9);
                    break;
            }
        } else if(title.equals(getString(R.string.ad_2))){
            text = getString(R.string.ad2_message);
        } else if (title.equals(getString(R.string.ad_3))){
            text = getString(R.string.ad3_message);
        }

        return text;
    }

    /**
     * Initialize the UI.
     */
    private void initUI(){
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        imagePath = extras.getString("img_share");
        // Without a path, no views are looked up and no listeners are set, so no button reacts and
        // uri stays null.
        if (imagePath == null)
        {
            return;
        }
        uri = Uri.parse(imagePath);
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        imageShare = findViewById(R.id.imageShare);

        imgBack = findViewById(R.id.imgBack);

        TextView textViewTitle = findViewById(R.id.textViewMsg);
        TextView textViewAdMessage = findViewById(R.id.textViewLink);

        txtshare = findViewById(R.id.txtshare);

        // The title is drawn first because getText chooses its text by comparing against it.
        String title = retrieveTitle();
        String text = getText(title);

        textViewTitle.setText(title);
        textViewAdMessage.setText(text);

        layoutAdd = findViewById(R.id.layoutAdd);
        if(!advertisement){
            layoutAdd.setVisibility(View.GONE);
        }

        txtshare.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        // Registered even when the layout is hidden; onClick sends these clicks to openHfTL.
        layoutAdd.setOnClickListener(this);

        // The same uri later goes into the share intent, so the image shown is the image shared.
        imageShare.setImageURI(uri);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // finish ends this activity; System.gc only requests a garbage collection.
        finish();
        System.gc();
    }

    /**
     * Opens the browser with a respective link when the ad icon is clicked.
     */
    private void openHfTL(){
        Intent httphftl = new Intent(Intent.ACTION_VIEW);
        // The target is read from the add_desc string resource and opened by whichever app handles
        // ACTION_VIEW for it.
        httphftl.setData(Uri.parse(getResources().getString(R.string.add_desc)));
        httphftl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(httphftl);
    }

    /**
     * Select a text randomly that is used for sharing.
     * @return  share text
     */
    private String getShareText(){
        String text = "";
        // Math.random() is below 1, so the expression gives 1 to 4 and every case can be reached.
        switch ((int) (Math.random() * 4) + 1){
            case 1:
                text =  getString(R.string.share_text_1);
                break;
            case 2:
                text =  getString(R.string.share_text_2);
                break;
            case 3:
                text =  getString(R.string.share_text_3);
                break;
            case 4:
                text =  getString(R.string.share_text_4);
                break;
        }
        return text;
    }

    /**
     * The sharing process will be interrupted in order to give information about copyright rights.
     * The user must agree to these in order to continue sharing.
     */
    private void showPersonalRightsDialog()
    {
        // Check preferences to see if the personal rights infoDialog has
        // been shown before. The info must not be repeated
        SharedPreferences sharedPref = getSharedPreferences(
                (getString(R.string.preference_file_key)), Context.MODE_PRIVATE);
        // The stored flag becomes true only after the user accepts with "don't show again"
        // checked; while it is false, the dialog appears on every share.
        if (!sharedPref.getBoolean(getString(R.string.personalrights_saved_show), false))
        {
            // show infoDialog with personal rights
            LayoutInflater inflater = LayoutInflater.from(this);
            View alertView = inflater.inflate(R.layout.layout_dialog_personalrights, null);

            // Reset each time, otherwise a checkbox state from an earlier dialog would carry over.
            accepted = false;
            CheckBox chkbAccept = alertView.findViewById(R.id.checkBoxAccept);
            chkbAccept.setOnCheckedChangeListener((buttonView, isChecked) ->
                    accepted = isChecked);

            dontShowAgain = false;
            CheckBox chkbDontShowAgain = alertView.findViewById(R.id.checkBoxDontShowAgain);
            chkbDontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) ->
                    dontShowAgain = isChecked);

            // The dialog is not cancelable, so it closes only through OK; pressing OK without the
            // accept box checked just dismisses it and shares nothing.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.personalrights_title);
            alertDialog.setView(alertView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                    {
                        dialog.dismiss();
                        if (accepted)
                        {
                            //check and save the users decision to prevent showing that message again
                            if (dontShowAgain)
                            {
                                // Writes true, since this branch runs only when dontShowAgain is
                                // true; apply saves the change asynchronously.
                                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                sharedPrefEditor.putBoolean(
                                        getString(R.string.personalrights_saved_show),
                                        dontShowAgain);
                                sharedPrefEditor.apply();
                            }

                            // open dialog for user to send image via email, app, etc
                            Intent shareScreenCap = new Intent();
                            // ACTION_SEND carries the image in EXTRA_STREAM and a random caption
                            // in EXTRA_TEXT; the chooser lets the user pick the receiving app.
                            shareScreenCap.setAction(Intent.ACTION_SEND);
                            shareScreenCap.putExtra(Intent.EXTRA_STREAM, uri);
                            shareScreenCap.setType("image/*");
                            shareScreenCap.putExtra(Intent.EXTRA_TEXT,  getShareText());
                            startActivity(Intent.createChooser(shareScreenCap, "Share Image"));
                        }
                    })
                    .show();
        }
        else
        {
            // user already clicked "don't show again", so we can share the
            // picture without bothering him with license stuff.
            Intent shareScreenCap = new Intent();
            // Same intent as in the dialog's OK handler, sent without asking again.
            shareScreenCap.setAction(Intent.ACTION_SEND);
            shareScreenCap.putExtra(Intent.EXTRA_STREAM, uri);
            shareScreenCap.setType("image/*");
            shareScreenCap.putExtra(Intent.EXTRA_TEXT, getShareText());
            startActivity(Intent.createChooser(shareScreenCap,  "Share Image"));
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each id wired in initUI is handled here; any other view, which here means imgBack, falls
        // to default and closes the screen like the back key.
        switch(v.getId()){
            case R.id.txtshare:
                if (uri != null)
                {
                    showPersonalRightsDialog();
                }
                break;
            case R.id.delete_button:
                deleteFile();
                break;
            case R.id.layoutAdd:
                openHfTL();
                break;
            default:
                onBackPressed();
        }
    }

    /**
     * User can delete saved screencaps (since he can also view them any time
     * in his gallery) with the delete_button.
     */
    private void deleteFile()
    {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_question))
                .setIcon(R.drawable.trashbin)
                .setPositiveButton(getString(R.string.delete_positive), (dialog, which) ->
                {
                    // Above Android 9 the extra is treated as a content URI and deleted through
                    // the content resolver, which returns the number of removed rows; on Android 9
                    // and below it is treated as a plain file path.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        // requireNonNull throws if the intent carries no extras.
                        int deleted = getContentResolver().delete(Uri.parse(Objects.requireNonNull(getIntent().getExtras()).getString("img_share")), null, null);
                        if(deleted > 0){
                            Log.d("Tag", "File deleted");
                        }
                    }else {
                        String file_path = Objects.requireNonNull(getIntent().getExtras()).getString("img_share");
                        if (file_path != null){
                            File file = new File(file_path);
                            boolean deleted = file.delete();
                            if (!deleted) {
                                Log.e("FaceLenses", "Deletion of file '" + file.getAbsolutePath() + "' failed");
                            }
                            // Asks the media scanner to rescan the path so the gallery drops the
                            // image; this broadcast is sent even when the deletion failed.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file_path))));
                        }
                    }
                    // Leaves the screen once the delete has been attempted, whether or not it
                    // succeeded.
                    onBackPressed();
                })
                .setNegativeButton(getString(R.string.delete_negative), (dialog, which) ->
                {
                    // Cancel only closes the dialog; the image and this screen stay as they are.
                    dialog.dismiss();
                })
                .create().show();
    }
}
