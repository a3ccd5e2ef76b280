/*
 * Shows the weight readings stored for one scale profile and lets the user delete them, move them
 * to another profile of the same scale, or edit or delete the profile itself. Readings are fetched
 * page by page into eventDetailList, which backs the adapter. The adapter reports checkbox changes
 * through onCheckedChanged, and the resulting position-to-checked map drives both delete and move.
 * Moving is a chain: pick a target profile, fetch and decrypt that device's token, post copies of
 * the selected readings, then delete the originals through the same delete path. The loading
 * overlay is shown before server work and hidden when that chain finishes or fails.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.thermometer.util.DateFormatUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.adapter.EventHistoryScaleAdapter;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartScaleListActivity extends AppCompatActivity implements EventHistoryScaleAdapter.ItemCheckListener {
    private String TAG = "SmartScaleListActivity";
    /**
     * The fields below are filled by the binder and set back to null by its unbind, which is why
     * the server callbacks test them for null before use.
     */
    @BindView(R.id.tool_img_back)
    FrameLayout imgToolbar;
    @BindView(R.id.tv_toolbar_title)
    TextView tvTitle;
    @BindView(R.id.img_choose)
    ImageView imgChoose;
    @BindView(R.id.share_scale_history)
    ImageView imgShare;
    @BindView(R.id.delete_scale_history)
    ImageView imgDelete;
    @BindView(R.id.move_scale_history)
    ImageView imgMove;
    @BindView(R.id.swipe_refresh_list_event)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recycler_scale_history)
    RecyclerView recyclerView;
    @BindView(R.id.loading_layout)
    RelativeLayout animationLayout;
    @BindView(R.id.anim_image)
    ImageView animationView;

    @BindView(R.id.tv_connect_fail)
    TextView tvConnectFail;
    @BindView(R.id.checkbox_all_item)
    CheckBox checkbox_all_item;

    private LinearLayoutManager layoutManager;
    private EventHistoryScaleAdapter adapter;
    private com.jalbebex.smartNursery.songs.ScaleProfileDatabase database;
    /**
     * The profile whose readings are shown, taken from the launch intent. Its getStatus value is
     * passed as the device id in every request, and getNote serves as a second key for local
     * lookups.
     */
    private com.jalbebex.framework.service.model.DeviceProfile smartScaleProfile;

    private List<Event> scaleItems = new ArrayList<>();
    /**
     * Page to ask for next. It goes up with each page and is reset to 0 on refresh, and each page
     * that comes back is appended to eventDetailList.
     */
    private int pageIndex = 0;
    /**
     * The unit preference is read once in onCreate and handed to the adapter.
     */
    private String weightUnits = "";

    /**
     * Every reading loaded so far, in server order across pages. Positions in this list are the
     * keys of stateMap, so it must not be reordered while a selection is held.
     */
    private List<EventItem> eventDetailList = new ArrayList<>();
    /**
     * Checked state by list position, as reported by the adapter. An entry may be false, so the
     * delete and move loops test each value, not just whether the key is present.
     */
    private Map<Integer, Boolean> stateMap = new HashMap<>();

    /**
     * Profiles offered as move targets. Its indices line up with the rows of the move dialog.
     */
    private List<com.jalbebex.framework.service.model.DeviceProfile> smartScaleProfileArrayList = new ArrayList<>();

    /**
     * Decrypted token for the move target's device, overwritten on each move.
     */
    private String moveToken = "";
    /**
     * Ids of the readings sent in the current delete request, each mapped to true. It is cleared
     * after a successful delete.
     */
    private Map<Integer, Boolean> deletedList = new HashMap<>();

    /**
     * Local device store, used here only to drop a deleted profile's events.
     */
    private com.jalbebex.framework.service.database.DeviceDatabase profileDb;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "onCreate");
        setContentView(R.layout.activity_list_scale);
        ButterKnife.bind(this);

        // The launch intent must carry a serializable "Profile" extra, since its id is
        // dereferenced on the next line.
        smartScaleProfile = (com.jalbebex.framework.service.model.DeviceProfile) getIntent().getSerializableExtra("Profile");

        Log.d(TAG, smartScaleProfile.getProfileId());

        database = com.jalbebex.smartNursery.songs.ScaleProfileDatabase.getInstance();
        profileDb = com.jalbebex.framework.service.database.DeviceDatabase.getInstance();
        // A missing preference yields null, which is passed to the adapter unchanged.
        weightUnits = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        adapter = new EventHistoryScaleAdapter(this, weightUnits);

        setupViews();
    }

    private void setupViews() {
        // The overlay goes up before the first fetch, and the fetch callbacks take it down.
        showLoading(true);
        tvTitle.setText(smartScaleProfile.getTitle());
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The listener is registered before any items arrive, so no check change is missed.
        adapter.setListener(this::onCheckedChanged);
        fetchEventsFromServer(smartScaleProfile.getProfileId(), smartScaleProfile.getStatus());

        swipeRefreshLayout.setEnabled(this instanceof SmartScaleListActivity);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (SmartScaleListActivity.this instanceof SmartScaleListActivity) {
                    ((SmartScaleListActivity) SmartScaleListActivity.this).showLoading(true);
                    // Resetting the page and clearing the list before refetching keeps pages from
                    // being appended twice. The notify call drops the stale rows right away.
                    pageIndex = 0;
                    eventDetailList.clear();
                    adapter.notifyDataSetChanged();
                    fetchEventsFromServer(smartScaleProfile.getProfileId(), smartScaleProfile.getStatus());
                }
            }
        });

        // Select-all checks or unchecks every row through the adapter, then copies the adapter's
        // map into stateMap so delete and move see the new selection.
        checkbox_all_item.setOnClickListener(_v -> {
            if (adapter != null) {
                adapter.selectAll(checkbox_all_item.isChecked());
                stateMap = adapter.getCheckedStates();
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        ButterKnife.bind(this).unbind();
    }


    @OnClick({R.id.tool_img_back, R.id.img_choose, R.id.delete_scale_history, R.id.move_scale_history})
    public void onClick(View view) {
        // Dispatches by view id. Any id other than the four bound ones falls through to return.
        int id = view.getId();
        if (id != R.id.delete_scale_history) {
            if (id != R.id.img_choose) {
                if (id != R.id.move_scale_history) {
                    if (id != R.id.tool_img_back) {
                        return;
                    }
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                    return;
                }
                // Only an empty map is refused here. Individual values are tested later when the
                // entries are built.
                if (stateMap.isEmpty()) {
                    showToast(R.string.select_readings);
                    return;
                } else {
                    showMoveDialog();
                    return;

                }

            }
            // Anchors the profile menu to the choose icon at its end edge.
            PopupMenu popup = new PopupMenu(this, imgChoose, Gravity.END);
            popup.getMenuInflater().inflate(R.menu.poupup_profile, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.edit) {
                    Intent intent = new Intent(this, CreateProfileActivity.class);
                    intent.putExtra("SAVED_PROFILE_DETAILS", smartScaleProfile);
                    intent.putExtra("MODE", "UPDATE");
                    intent.putExtra("ORIGIN", "SCALE_DASHBOARD");
                    intent.putExtra("DEVICE_ID", smartScaleProfile.getStatus());
                    // Edit opens the profile form in update mode with request code 1001.
                    startActivityForResult(intent, 1001);

                } else if (item.getItemId() == R.id.delete) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.delete_scale_profile));
                    // The confirmation cannot be dismissed by tapping outside it, so the user must
                    // answer yes or no.
                    alert.setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, id1) -> {
                        String api_key = SharedPreferenceManager.getInstance().getString("api_key", null);
                        com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest deleteProfileReq =
                                new com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest(api_key, smartScaleProfile.getProfileId());
                        // The server delete comes first. The local profile and its events are
                        // removed only on success, after which the user goes to the profile list
                        // for the same device and this screen finishes.
                        com.jalbebex.framework.profile.api.ProfileApi.getInstance(SmartScaleListActivity.this).deleteProfile(deleteProfileReq, response -> {
                            database.deleteProfile(smartScaleProfile.getNote(), smartScaleProfile.getStatus(), smartScaleProfile.getProfileId());
                            profileDb.deleteEventsByValuePrefix(smartScaleProfile.getStatus(), smartScaleProfile.getNote(), smartScaleProfile.getProfileId());
                            dialog.dismiss();
                            Intent intentDash = new Intent(this, ScaleProfilesActivity.class);
                            intentDash.putExtra("DEVICE_ID", smartScaleProfile.getStatus());
                            intentDash.putExtra("DEVICE_NAME", smartScaleProfile.getTitle());
                            startActivity(intentDash);
                            finish();

                        }, error -> {
                            Log.d(TAG, "Profile delete Failed");
                            dialog.dismiss();
                            Toast.makeText(SmartScaleListActivity.this, "Profile delete Failed", Toast.LENGTH_SHORT).show();
                        });
                    }).setNegativeButton(getString(R.string.no), (dialog, id12) -> dialog.dismiss());

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
                // Returning true marks the click as handled for both menu items.
                return true;

            });
            popup.show();

        } else {

            // The same emptiness check as for move guards the delete confirmation.
            if (stateMap.isEmpty()) {
                showToast(R.string.select_readings);
                return;
            } else {
                confirmDeleteEvents();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-out transition is applied after finishing, on the same path as the back icon.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    /**
     * Loads one page of up to 100 readings at offset pageIndex. While the reported total page
     * count exceeds pageIndex, the success callback increments it and calls this method again, so
     * pages arrive one after another. With totalPages "2", requests go out at offsets 0, 1 and 2,
     * and their events are appended in that order.
     */
    private void fetchEventsFromServer(String profileCode, String deviceId) {
        AppLog.debug(TAG, "fetchEventFromServer " + deviceId);
        com.jalbebex.framework.api.request.DeviceSettingsRequest eventHistoryRequest = new com.jalbebex.framework.api.request.DeviceSettingsRequest(SharedPreferenceManager.getInstance().getString("api_key", null), deviceId);
        eventHistoryRequest.setOffset(pageIndex);
        eventHistoryRequest.setDescription(profileCode);
        eventHistoryRequest.setLimit(100);

        DeviceManager.getInstance(this).getEvents(eventHistoryRequest, response -> {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (tvConnectFail != null) {
                tvConnectFail.setVisibility(View.GONE);
            }
            // Each page's events are appended to what is already loaded rather than replacing it,
            // which is why refresh clears the list first.
            List<EventItem> result = new ArrayList<>(Arrays.asList(response.getEvents()));
            AppLog.debug(TAG, " eventDetailList:" + result.size());
            eventDetailList.addAll(result);
            adapter.setItems(eventDetailList);
            adapter.notifyDataSetChanged();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            showLoading(false);
            // keep loading pages until the server reports no more
            if (Integer.parseInt(response.getTotalPages()) > pageIndex) {
                pageIndex++;
                fetchEventsFromServer(profileCode, deviceId);
            }
        }, error -> {

            // On any error the list is hidden and the failure text is shown. Rows already loaded
            // stay in eventDetailList.
            showLoading(false);

            AppLog.error(TAG, error.getMessage());
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            showLoading(false);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (tvConnectFail != null) {
                tvConnectFail.setVisibility(View.VISIBLE);
            }
            if (error instanceof TimeoutError) {
                showToast(R.string.delete_event_time_out);
            } else {
                showToast(R.string.not_able_to_connect);
            }
        });
    }


    /**
     * Adopts the adapter's map and updates select-all. Any false entry unchecks it at once;
     * otherwise it is checked only when the map covers every loaded reading. With 3 readings,
     * {0:true, 1:true} gives count 2, not 3, so it is unchecked, while all three true checks it.
     */
    @Override
    public void onCheckedChanged(int _pos, Map<Integer, Boolean> _state) {
        stateMap = _state;
        int count = 0;
        for (Map.Entry<Integer, Boolean> entry : stateMap.entrySet()) {
            if (!entry.getValue()) {
                checkbox_all_item.setChecked(false);
                return;
            }
            count++;
        }
        if (count == stateMap.size() && count == eventDetailList.size()) {
            checkbox_all_item.setChecked(true);
        } else {
            checkbox_all_item.setChecked(false);
        }
    }

    /**
     * Asks before deleting. "No" only closes the dialog, and "yes" shows the overlay and then
     * deletes the selection.
     */
    private void confirmDeleteEvents() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.delete_from_log).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, (dialog, id) -> {
            showLoading(true);
            deleteSelectedEvents();
        }).create().show();
    }

    private void deleteSelectedEvents() {
        // Select-all is reset up front because the checked rows are about to go away.
        checkbox_all_item.setChecked(false);
        String token = SharedPreferenceManager.getInstance().get("api_key");
        com.jalbebex.framework.api.request.EventDeleteRequest deleteReq = new com.jalbebex.framework.api.request.EventDeleteRequest(token, smartScaleProfile.getStatus());
        StringBuilder eventCodeBuilder = new StringBuilder();
        // Builds a comma-separated id list from the checked positions and records each id in
        // deletedList. Keys are list positions and so are always below the list size, which means
        // every checked id gets a trailing comma.
        for (Map.Entry entry : stateMap.entrySet()) {
            Log.d(TAG, entry.getKey() + "/" + entry.getValue());
            if ((boolean) entry.getValue()) {
                Log.d("ArryList", "" + eventDetailList.get((int) entry.getKey()).getId());

                String eventCode = "" + eventDetailList.get((int) entry.getKey()).getId();
                deletedList.put(eventDetailList.get((int) entry.getKey()).getId(), true);
                eventCodeBuilder.append(eventCode);
            }
            if ((int) entry.getKey() != eventDetailList.size() && (boolean) entry.getValue()) {
                eventCodeBuilder.append(",");
            }

        }
        // Cutting at the last comma strips the trailing one. Checked positions 0 and 2 holding ids
        // 17 and 42 give "17,42,", which becomes "17,42".
        deleteReq.setEventIds(eventCodeBuilder.substring(0, eventCodeBuilder.lastIndexOf(",")).toString());
        AppLog.debug(TAG, "Event Code: " + deleteReq.getEventIds());
        // On success the recorded ids are removed from the list, the adapter is refreshed and its
        // selection cleared, and deletedList is emptied for the next request.
        DeviceManager.getInstance(this).deleteEvents(deleteReq, response -> {

            // Rows are matched by id rather than position, because positions shift as items are
            // removed.
            for (Map.Entry<Integer, Boolean> ent : deletedList.entrySet()) {
                if (ent.getValue()) {
                    for (int i = 0; i < eventDetailList.size(); i++) {
                        if(ent.getKey() == eventDetailList.get(i).getId()){
                            eventDetailList.remove(i);
                        }
                    }
                }
            }

            adapter.setItems(eventDetailList);
            adapter.notifyDataSetChanged();
            adapter.clearSelection();

            deletedList.clear();
            showLoading(false);
            showToast(R.string.move_reading_successful);

        }, error -> {
            AppLog.error(TAG, error.getMessage());
            showLoading(false);
            if (error instanceof TimeoutError) {
                showToast(R.string.delete_event_time_out);
            } else {
                showToast(R.string.delete_error);
            }
        });
    }

    /**
     * The resource-id overload is used for fixed messages, and the String overload below for raw
     * server error text.
     */
    public void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns at once after unbind has nulled the views. Otherwise it either shows the overlay and
     * spins the image, or stops the spin and hides the overlay.
     */
    public void showLoading(boolean enable) {
        if (animationLayout == null) {
            return;
        }
        if (enable) {
            animationLayout.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
            animationView.startAnimation(rotation);
        } else {
            animationView.clearAnimation();
            animationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Offers the other profiles of the same scale as move targets. Confirming a choice starts the
     * token, move and delete chain.
     */
    private void showMoveDialog() {
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(this, R.layout.single_choice_layout);
        int position = 0;
        // Loads every stored profile that shares this profile's note and status, so the list
        // includes the current profile.
        smartScaleProfileArrayList = database.getAllProfiles(smartScaleProfile.getNote(), smartScaleProfile.getStatus());
        for (int i = 0; i < smartScaleProfileArrayList.size(); i++) {
            com.jalbebex.framework.service.model.DeviceProfile profile = smartScaleProfileArrayList.get(i);
            if (profile.getProfileId().equals(smartScaleProfile.getProfileId())) {
                position = i;
            } else {
                scaleAdapter.add(profile.getTitle());
            }

        }

        // If the current profile is the only one, there is nowhere to move readings, so the user
        // is warned.
        if (scaleAdapter.getCount() == 0) {
            showToast(R.string.have_one_profile_warning);
            return;
        }else {
            // Removing the current profile lines the list up with the dialog rows. For [A,
            // current, B], the rows are A and B and the list becomes [A, B], so row 1 maps to B.
            smartScaleProfileArrayList.remove(position);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);
        // Row 0 starts checked. The empty click handler leaves the choice held only in the
        // dialog's list view.
        builder.setTitle(R.string.choose_profile_to_move).setSingleChoiceItems(scaleAdapter, 0, (dialog, which) -> {

        }).setPositiveButton(R.string.move, (dialogInterface, i) -> {
            checkbox_all_item.setChecked(false);
            // The choice is read from the dialog's list view at the moment the button is pressed.
            ListView listView = ((android.support.v7.app.AlertDialog) dialogInterface).getListView();
            int selectedProfile = listView.getCheckedItemPosition();
            com.jalbebex.framework.service.model.DeviceProfile selectedProfileId = smartScaleProfileArrayList.get(selectedProfile);

            Log.d(TAG, selectedProfileId.getProfileId() + selectedProfileId.getTitle());
            showLoading(true);
            requestMoveToken(selectedProfileId);
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Fetches the auth token for the target profile's device and decrypts it with that device id.
     * Success goes on to moveEvents; an error hides the overlay and shows a toast.
     */
    private void requestMoveToken(com.jalbebex.framework.service.model.DeviceProfile selectedProfileId) {

        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        String deviceId = selectedProfileId.getStatus();
        com.jalbebex.framework.api.request.AuthTokenRequest profileLookupRequest = new com.jalbebex.framework.api.request.AuthTokenRequest(apiKey, deviceId);
        DeviceManager.getInstance(this).getDeviceToken(profileLookupRequest, profileLookupReply -> {

            moveToken = profileLookupReply.decryptAuthToken(deviceId);
            Log.d(TAG, profileLookupReply.decryptAuthToken(deviceId));
            moveEvents(selectedProfileId, moveToken);

        }, error -> {

            showLoading(false);
            if (error instanceof TimeoutError) {
                showToast(R.string.connection_timeout);
            } else {
                showToast(error.getMessage());
                Log.d(TAG, error.getMessage());
            }
        });

    }

    /**
     * Builds one entry per checked position, carrying the fixed alert value "53", the target
     * profile id, the reading's value and its timestamp. The timestamp is reformatted from
     * "yyyy-MM-dd'T'HH:mm:ss'Z'" to the same pattern without the Z.
     */
    private void moveEvents(com.jalbebex.framework.service.model.DeviceProfile selectedProfileId, String moveToken) {

        ArrayList<com.jalbebex.framework.api.request.EventListRequest.EventEntry> readingItemArrayList = new ArrayList<>();

        for (Map.Entry entry : stateMap.entrySet()) {
            Log.d(TAG, entry.getKey() + "/" + entry.getValue());
            if ((boolean) entry.getValue()) {
                Log.d("ArryList", "" + eventDetailList.get((int) entry.getKey()).getId());

                // EventEntry is an inner class and needs an enclosing instance, so each entry is
                // created from a separate request object. The request actually sent is built after
                // the loop.
                com.jalbebex.framework.api.request.EventListRequest moveEventsRequest = new com.jalbebex.framework.api.request.EventListRequest();
                com.jalbebex.framework.api.request.EventListRequest.EventEntry moveReadingItem = moveEventsRequest.new EventEntry();
                moveReadingItem.setAlert("53");
                moveReadingItem.setProfileId(selectedProfileId.getProfileId());
                moveReadingItem.setValue(eventDetailList.get((int) entry.getKey()).getValue());
                moveReadingItem.setCapturedAt(DateFormatUtils.convert(eventDetailList.get((int) entry.getKey()).getTimeStamp(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"));
                readingItemArrayList.add(moveReadingItem);

            }
        }

        AppLog.debug(TAG, "Selected Item: " + eventDetailList.size());
        com.jalbebex.framework.api.request.EventListRequest moveEventsRequest = new com.jalbebex.framework.api.request.EventListRequest();
        moveEventsRequest.setEvents(readingItemArrayList);

        // Posting with the target device's token puts the copies under that device.
        DeviceManager.getInstance(this).postDeviceEvents(moveToken, moveEventsRequest, response -> {
            // Only status 200 goes on to delete the originals, reusing the same stateMap, so the
            // selection must stay unchanged from the dialog until here. Any other status only
            // hides the overlay.
            if (response.statusCode == 200) {
                AppLog.debug(TAG, response.message);
                // moved readings are removed from this profile afterwards
                deleteSelectedEvents();
            } else {
                showLoading(false);
            }
        }, error -> {
            AppLog.error(TAG, error.getMessage());
            showLoading(false);
            if (error instanceof TimeoutError) {
                showToast(R.string.delete_event_time_out);
            } else {
                showToast(R.string.move_reading_failed);
            }
        });

    }
}
