/*
 * Shows a device's daily air-quality history for the current month as a grid. onCreate binds the
 * views and builds the grid, then reads the API key from preferences and the device id from the
 * launching intent. Every onResume and every pull-to-refresh calls loadHistory, which requests the
 * events summary. On the UI thread, loadHistory converts the daily summaries through toRecords and
 * toRecord and hands them to the adapter. showLoading toggles a rotating overlay around each
 * request.
 */
package com.jalbebex.smartNursery.airPurifier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.DailyStatsResponse.DailySummary;
import com.jalbebex.framework.api.response.DailyStatsResponse.DayStats;
import com.jalbebex.smartNursery.airPurifier.adapter.AirHistoryAdapter;
import com.jalbebex.smartNursery.airPurifier.status.AirQualityData;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.util.ListSorter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AirHistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "AirHistoryActivity";

    //--------------------------------------------------------------------------------
    // Instance Variables.
    //--------------------------------------------------------------------------------

    @BindView(R.id.rcv_air_quality_history)
    RecyclerView rcvAirQualityHistory;

    private View loadingView;

    /**
     * Replaced wholesale on each successful load and never appended to.
     */
    private List<AirQualityData> records = new ArrayList<>();

    private String apiKey;
    private String regId;
    private AirHistoryAdapter adapter;
    private TextView statusText;
    private ImageView loadingIcon;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler;

    //--------------------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------------------

    public AirHistoryActivity() {
    }

    //--------------------------------------------------------------------------------
    // Overridden Methods.
    //--------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "onCreate");
        AppLog.logNavigation(TAG, "onCreate");
        setContentView(R.layout.activity_air_purifier_history);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Must run before the RecyclerView is used below, because ButterKnife fills
        // rcvAirQualityHistory.
        ButterKnife.bind(this);

        rcvAirQualityHistory.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        adapter = new AirHistoryAdapter(this);
        rcvAirQualityHistory.setAdapter(adapter);

        loadingView = findViewById(R.id.layout_loading);
        statusText = (TextView) findViewById(R.id.tv_status);

        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        refreshLayout.setOnRefreshListener(this);
        handler = new Handler();

        // Null when no key is stored, and loadHistory then does nothing.
        apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves regId null, which also blocks loading.
            regId = intent.getStringExtra("reg_id_extra");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        // Reloads every time the screen comes to the front, including the first time after
        // onCreate.
        loadHistory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

    //--------------------------------------------------------------------------------
    // Private Methods.
    //--------------------------------------------------------------------------------

    private void loadHistory() {
        DateTime today = DateTime.now();
        AppLog.debug(TAG, "apiKey: " + (apiKey != null ? "<set>" : "null") + ", regId: " + regId + ", month: " + today.getMonthOfYear());
        // Without both values no request is sent and the overlay never appears, so the list stays
        // as it was.
        if (apiKey == null || regId == null) {
            return;
        }
        DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, regId);
        // The page index is the Joda month number, 1 to 12, so a March date requests page 3.
        request.setPageIndex(today.getMonthOfYear());
        showLoading(true);
        // Both callbacks move to the UI thread with runOnUiThread before they touch any views.
        DeviceManager.getInstance(this).getEventsSummary(request, response -> runOnUiThread(() -> {
            showLoading(false);
            records = toRecords(response.getDailySummaries());
            adapter.setItems(records);
            // The status text appears only when the converted list is empty, for example when no
            // summaries came back.
            if (records.size() > 0) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.VISIBLE);

            }
        }), error -> runOnUiThread(() -> {
            // On failure the overlay is hidden, but the adapter keeps whatever it last showed.
            showLoading(false);
            AppLog.debug(TAG, "get air quality history error");
            error.printStackTrace();
        }));

    }

    /**
     * Days with stats get percentages, and days without stats but with a date become date-only
     * entries. Days lacking both are dropped, and a null array yields an empty list.
     */
    private List<AirQualityData> toRecords(DailySummary[] items) {
        List<AirQualityData> result = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].getFirstValue() != null) {
                    AirQualityData record = toRecord(items[i]);
                    if (record != null) {
                        result.add(record);
                    }

                } else {
                    // A day without stats is still listed with its date only
                    if (items[i].getDay() != null) {
                        result.add(new AirQualityData().load(items[i].getDay(), "yyyyMMdd"));
                    }

                }
            }
        }

        // Sorting after all entries are collected means the order comes from ListSorter, not from
        // the incoming array.
        ListSorter.sortByDateTimeDescending(result);
        return result;
    }

    /**
     * Returns null when the item or its first stats entry is missing, and toRecords skips nulls.
     * The day string is given with the yyyyMMdd pattern, and the very good, good and bad counts
     * are passed on for percentages.
     */
    private AirQualityData toRecord(DailySummary item) {
        AirQualityData result = null;
        if (item != null && item.getFirstValue() != null) {
            DayStats stats = item.getFirstValue();
            result = new AirQualityData();
            result.setDateStrings(stats.getDayOfYear(), "yyyyMMdd");
            result.setPercentages(stats.getVeryGoodCount(), stats.getGoodCount(), stats.getBadCount());
        }
        return result;
    }

    /**
     * Fits as many 85 dp columns as the screen width allows and truncates the remainder. If 85 dp
     * converts to 255 px, a 1080 px screen gives 1080 / 255 = 4.23, so 4 columns.
     */
    private int getSpanCount() {
        int minItemWidth = 85;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx = displayMetrics.widthPixels;
        return (int) (screenWidthPx / Util.dpToPx((float) minItemWidth));
    }

    //--------------------------------------------------------------------------------
    // Event Handlers.
    //--------------------------------------------------------------------------------

    @OnClick(R.id.layout_back)
    void onClickBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the finishing activity leaves with the right-side
        // animations, matching the left-side entry in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void showLoading(boolean isShowLoading) {
        Log.d(TAG, "animation: enable=" + isShowLoading);
        // Does nothing until onCreate has looked up both views.
        if (loadingView != null && loadingIcon != null) {
            if (isShowLoading) {
                Animation anim = AnimationUtils.loadAnimation(AirHistoryActivity.this, R.anim.image_rotate);
                // Skipping when the overlay is already visible keeps repeated calls from
                // restarting the rotation.
                if (anim != null && loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingIcon.startAnimation(anim);
                }
            } else {
                loadingIcon.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        loadHistory();
        // The swipe spinner is cleared after 100 ms whether or not the request has finished, while
        // the overlay tracks the request itself. The handler was created on the main thread, so
        // runOnUiThread here runs at once.
        handler.postDelayed(() -> runOnUiThread(() -> {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }), 100);
    }
}
