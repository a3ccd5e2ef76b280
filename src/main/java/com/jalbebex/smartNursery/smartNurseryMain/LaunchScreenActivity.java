/*
 * Shows the full-screen entry screen and routes its buttons. Sign up and log in replace this
 * screen, while exploring products opens on top of it, so Back returns here. A long press on the
 * logo opens a dialog that edits the server base URL, applying the new value to ServiceConfig at
 * once and storing it under the url_server preference.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class LaunchScreenActivity extends Activity implements OnClickListener {

    private Button loginButton;
    private Button signupButton;
    private TextView exploreProductsText;
    private TextView tagLineText;
    private ImageView logoImage;

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("App", "On Launch Screen Show");
        AppLog.logNavigation("LaunchScreenActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Both window requests have to come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launchscreen);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        loginButton = (Button) findViewById(R.id.btn_login);
        signupButton = (Button) findViewById(R.id.btn_signup);
        exploreProductsText = (TextView) findViewById(R.id.tv_launch_explore_products);
        tagLineText = (TextView) findViewById(R.id.tag_line);
        exploreProductsText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        logoImage = (ImageView) findViewById(R.id.imageView2);
        // A long press on the logo opens the server URL dialog
        logoImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showChangeUrlDialog();
                // Returning false leaves the long press unconsumed, so other handlers of the event
                // may still run.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Sign up and log in call finish, so Back from those screens does not return to the
            // launch screen.
            case R.id.btn_signup:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_login:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            // Not finished here, so Back from the products screen comes back to this one.
            case R.id.tv_launch_explore_products:
                intent = new Intent(this, SmartNurseryMainActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of a previous activity and then finishes, so
        // Back leaves the app rather than stepping through it.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("LaunchScreenActivity", "onDestroy");
        super.onDestroy();
    }

    private void showChangeUrlDialog() {
        final Dialog dialog = new Dialog(this);
        // Not cancelable, so only OK closes the dialog, and whatever text the field holds at that
        // moment is applied.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_url_dialog);
        final EditText edtText = (EditText) dialog.findViewById(R.id.edt_url);
        Button btnCofirm = (Button) dialog.findViewById(R.id.btn_ok);
        // Prefills the stored url_server value, or the current base URL when nothing has been
        // saved yet.
        edtText.setText(SharedPreferenceManager.getInstance().getString("url_server", ServiceConfig.getBaseUrl()));
        btnCofirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the URL to ServiceConfig for the running process and also persists it,
                // so the saved value is what the dialog shows next time.
                ServiceConfig.setBaseUrl(edtText.getText().toString());
                SharedPreferenceManager.getInstance().putString("url_server", edtText.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
