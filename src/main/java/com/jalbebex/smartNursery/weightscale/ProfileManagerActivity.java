package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.ScaleOnboardingFeatures;
import com.jalbebex.smartNursery.weightscale.adapter.AddProfileAdapter2;
import com.jalbebex.smartnursery.R;

/**
 * Activity that lists profiles and allows adding more, up to ten.
 * When it is opened with the ADDPROFILE extra and the list has a single
 * entry, the get started button is shown and leads to the scale
 * onboarding features; otherwise a close button is shown.
 */
public class ProfileManagerActivity extends Activity implements
		View.OnClickListener {
	private Button getStartedButton;
	private TextView cancelText, addProfileText;
	private ImageView addProfileImage;
	private RecyclerView profileList;
	private TextView toolbarTitle;
	AddProfileAdapter2 adapter;
	String deviceId = null;
	int itemCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ProfileManagerActivity", "onCreate");
		// This must come before setContentView, or Android throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		setContentView(R.layout.activity_addnewprofile);
		getStartedButton = (Button) findViewById(R.id.btnGetStarted);
		cancelText = (TextView) findViewById(R.id.txtAddProfileCancel);
		addProfileText = (TextView) findViewById(R.id.txtAddNewProfile);
		addProfileImage = (ImageView) findViewById(R.id.imgAddNewProfile);
		profileList = (RecyclerView) findViewById(R.id.rv_addNewProfile);
		profileList.setLayoutManager(new LinearLayoutManager(this));

		toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
		toolbarTitle.setText(getString(R.string.profile));
		deviceId = getIntent().getStringExtra("DEVICE_ID");

		getStartedButton.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		addProfileText.setOnClickListener(this);
		addProfileImage.setOnClickListener(this);
		
		adapter = new AddProfileAdapter2(this);
		adapter.setSelectedKey(getIntent().getStringExtra("ORIGIN"));
		profileList.setAdapter(adapter);
		// The profiles are loaded here as well as in onResume, so the count read once here is the
		// device's; the button choice is never revisited after creation.
		adapter.loadProfiles(deviceId);
		itemCount = adapter.getItemCount();
		// Both conditions are needed. Without ADDPROFILE, or with any count other than one, the
		// close text is shown instead.
		if (getIntent().hasExtra("ADDPROFILE") && itemCount == 1) {
			// coming from the onboarding flow with a single entry: the
			// get started button has to be visible
			getStartedButton.setVisibility(View.VISIBLE);
			cancelText.setVisibility(View.INVISIBLE);
		} else {
			getStartedButton.setVisibility(View.GONE);
			cancelText.setVisibility(View.VISIBLE);
			cancelText.setText(getString(R.string.close_text));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This mirrors refresh(). Profiles are reloaded on every resume, so entries added in
		// CreateProfileActivity appear on return.
		if (adapter != null) {
			adapter.loadProfiles(deviceId);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		AppLog.logNavigation("ProfileManagerActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In the onboarding flow, back behaves like the close text: the task's activities are
		// finished and the dashboard is started fresh.
		if (getIntent().hasExtra("ADDPROFILE")) {
			Intent intent = new Intent(ProfileManagerActivity.this,
					DashBoardActivity.class);
			finishAffinity();
			startActivity(intent);
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) { 
		int id = view.getId();
		switch (id) {
		case R.id.btnGetStarted:
			Intent intent = new Intent(ProfileManagerActivity.this,ScaleOnboardingFeatures.class);
			// Get started also clears the task, so back from the onboarding features does not
			// return here.
			finishAffinity();
			startActivity(intent);
			break;
		case R.id.txtAddProfileCancel:
			if (getIntent().hasExtra("ADDPROFILE")) {
				Intent intent1 = new Intent(ProfileManagerActivity.this,
						DashBoardActivity.class);
				finishAffinity();
				startActivity(intent1);
			} else {
				finish();
			}
			break;
		case R.id.txtAddNewProfile:
		case R.id.imgAddNewProfile:
			// The limit of ten uses the adapter's current count. At ten or more only a toast is
			// shown.
			if (adapter.getItemCount() >= 10) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.max_profiles_added), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent2 = new Intent(ProfileManagerActivity.this, CreateProfileActivity.class);
				intent2.putExtra("DEVICE_ID", deviceId);
				// ORIGIN is always SCALE_DASHBOARD here, whatever ORIGIN this screen received.
				intent2.putExtra("ORIGIN", "SCALE_DASHBOARD");
				startActivity(intent2);
			}
			break;
		}
	}
	
	public void refresh() {
		if (adapter != null) {
			adapter.loadProfiles(deviceId);
			adapter.notifyDataSetChanged();
		}
    }
}
