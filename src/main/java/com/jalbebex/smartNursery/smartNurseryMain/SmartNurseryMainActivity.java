/*
 * Hosts SmartNurseryMainFragment under a header with a title view, sliding it in when opened and
 * out when going back. It shares the add_device_success preference flag with other screens:
 * onCreate clears it, and onResume finishes the activity once something has set it to true, so
 * returning here after a successful device add closes this screen.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class SmartNurseryMainActivity extends ThermometerFragmentBasedWithHeaderActivity {

    @BindView(R.id.textViewTitle)
    TextView tvTitle;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SmartNurseryMainActivity", "onCreate");
        // Clearing the flag on creation keeps a success left over from an earlier add from closing
        // this screen on its first onResume.
        SharedPreferenceManager.getInstance().remove2("add_device_success");//reset flag
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        showFragmentWithTitle(new SmartNurseryMainFragment(), SmartNurseryMainFragment.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        Log.e("ABC","resume");
        super.onResume();
        if ( SharedPreferenceManager.getInstance().getBoolean("add_device_success",false)){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("SmartNurseryMainActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Null or empty titles are shown as ""; if the title view is not bound yet, the call does
     * nothing.
     */
    public void setTitle2(String title) {

        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        // After the default back handling, the activity finishes once no fragment back-stack
        // entries remain.
        if (getSupportFragmentManager().getBackStackEntryCount()==0){
            finish();
        }
    }
}
