/*
 * Shows the profile setup screen and sends the user on to profile creation for either a baby or a
 * parent. onCreate binds the views and registers this activity as the single click listener for
 * all of them. onClick then maps each view id to a CreateProfileActivity launch whose ADD_PROFILE
 * extra is "children" or "parent". Entering and leaving play matching slide animations.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

/**
 * Acts as its own click listener, so every tappable part of both profile rows ends up in one
 * switch.
 */
public class SetupProfileActivity extends Activity implements View.OnClickListener{

    private TextView setProfileLabel;
    private LinearLayout babyProfileLayout;
    private ImageView babyProfileIcon;
    private TextView babyProfileLabel;
    private LinearLayout parentProfileLayout;
    private ImageView parentProfileIcon;
    private TextView parentProfileLabel;

    private TextView toolbarTitle;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super starts the finish, so it replaces the default exit transition; it is
        // the right-slide counterpart of the left-slide pair set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SetupProfileActivity", "onCreate");
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_setupprofile);
        toolbarTitle = (TextView)findViewById(R.id.tv_toolbar_title);
        setProfileLabel = (TextView)findViewById(R.id.setprofile);
        babyProfileLayout = (LinearLayout)findViewById(R.id.ll_addbabyprofile);
        babyProfileIcon = (ImageView)findViewById(R.id.iv_addbabyprofile);
        babyProfileLabel = (TextView)findViewById(R.id.tv_addbabyprofile);
        parentProfileLayout = (LinearLayout)findViewById(R.id.ll_addparentprofile);
        parentProfileIcon = (ImageView)findViewById(R.id.iv_addparentprofile);
        parentProfileLabel = (TextView)findViewById(R.id.tv_addparentprofile);

        // The label, the icon and the layout that encloses them each get the listener, so a tap
        // anywhere on a row reaches onClick.
        babyProfileLabel.setOnClickListener(this);
        babyProfileLayout.setOnClickListener(this);
        babyProfileIcon.setOnClickListener(this);
        parentProfileLabel.setOnClickListener(this);
        parentProfileLayout.setOnClickListener(this);
        parentProfileIcon.setOnClickListener(this);
        setProfileLabel.setOnClickListener(this);
        toolbarTitle.setText(getString(R.string.setup_device));
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("SetupProfileActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ids are grouped by row: any of the three baby-row views launches creation with
        // "children", and any parent-row view launches it with "parent"; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.iv_addbabyprofile:
            case R.id.tv_addbabyprofile:
            case R.id.ll_addbabyprofile:
                Intent babyIntent = new Intent(this, CreateProfileActivity.class);
                babyIntent.putExtra("ADD_PROFILE", "children");
                startActivity(babyIntent);
                break;
            case R.id.ll_addparentprofile:
            case R.id.tv_addparentprofile:
            case R.id.iv_addparentprofile:
                Intent parentIntent = new Intent(this, CreateProfileActivity.class);
                parentIntent.putExtra("ADD_PROFILE", "parent");
                startActivity(parentIntent);
                break;
        }
    }
}
