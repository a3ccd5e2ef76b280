package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * An implementation of a class that helps to paginate recycler view's.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final String logTag = "EndlessRecycler";
    /**
     * onLoadMore fires when the last visible position plus 5 exceeds the item count. With 100
     * items that happens once position 96 is visible.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true so the first non-empty count is recorded as loaded before any threshold check.
     */
    private boolean loading = true;
    private int startingPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }


    /**
     * Returns the largest entry, or 0 for an empty array. Negative entries are kept, because the
     * first element seeds the maximum.
     */
    public int findMaxValue(int[] arr) {
        int maxValue = 0;
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                maxValue = arr[i];
            } else {
                if (arr[i] > maxValue) {
                    maxValue = arr[i];
                }
            }
        }
        return maxValue;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        // GridLayoutManager extends LinearLayoutManager, so it has to be tested before the
        // LinearLayoutManager branch.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions((int[]) null);
            // get maximum element within the list
            lastVisibleItemPosition = findMaxValue(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }


        // If the total item count is smaller than the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotal) {
            // A shrinking count means the list was replaced, so paging restarts. An empty list
            // waits until it grows again.
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the data set count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotal)) {
            // Growth past the recorded total ends the pending load.
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // loading stays true until the count grows, so repeated scroll events send only one
            // request.
            currentPage += 1;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int offset, int totalItemsCount, RecyclerView recyclerView);


    /**
     * With previousTotal at 0, the next non-empty count is taken as a fresh first page.
     */
    public void reset() {
        this.currentPage = this.startingPage;
        this.previousTotal = 0;
        this.loading = true;
    }
}
