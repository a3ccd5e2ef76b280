/*
 * Fixes the screen orientation from a tablet resource flag and, while the activity is resumed,
 * polls internet connectivity and passes each result to the DeviceInfo singleton.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartnursery.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BaseActivity extends AppCompatActivity {

    private Disposable connectivityDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks right away and then every 30,000 ms by reaching a fixed host on port 80 with a
        // 2,000 ms timeout. The work runs on the io scheduler and results arrive on the main
        // thread.
        connectivityDisposable = ReactiveNetwork.observeInternetConnectivity(0, 30000, "www.baidu.com", 80, 2000)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        DeviceInfo.getInstance().setEnabled(aBoolean);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing stops polling while the activity is paused; each onResume creates a new
        // subscription.
        if (!connectivityDisposable.isDisposed()) {
            connectivityDisposable.dispose();
        }
    }
}
