/*
 * Shows a static about screen: onCreate sets the layout, then initUI looks up the views and wires
 * their clicks. This activity handles both clicks itself. The back image runs onBackPressed and
 * closes the screen, and the logo image opens a web address in a browser. The share text view is
 * hidden because this screen offers nothing to share.
 */
package hftl.FaceLenses;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutMeActivity extends Activity implements View.OnClickListener {

    ImageView imgBack, hftllogo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
        initUI();
    }

    private void initUI() {

        imgBack = (ImageView)findViewById(R.id.imgBack);
        hftllogo = (ImageView)findViewById(R.id.hftllogo) ;
        TextView txtShare = (TextView)findViewById(R.id.txtshare);
        imgBack.setOnClickListener(this);
        hftllogo.setOnClickListener(this);
        txtShare.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.hftllogo:
                openHfTL();
                break;
        }
    }
    /**
     * Builds a view intent from the add_desc string resource, so the address is changed there
     * rather than in code. The new-task flag starts the browser in its own task.
     */
    private  void openHfTL()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.add_desc)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


}
