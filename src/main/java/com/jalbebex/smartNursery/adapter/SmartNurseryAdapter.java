/*
 * Shows a list of FeatureItem entries as fixed-height rows in a RecyclerView. Rows are inflated
 * from smart_nursery_item through the inner holder, and each is filled with the text and
 * background of the item at its position. The list is kept as passed in, not copied, so changes to
 * it appear after the adapter is notified.
 */
package com.jalbebex.smartNursery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.smartNursery.smartNurseryMain.FeatureItem;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryMainFragment;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class SmartNurseryAdapter extends RecyclerView.Adapter<SmartNurseryAdapter.SmartNurseryViewHolder> {

    private List<FeatureItem> items;

    public SmartNurseryAdapter(List<FeatureItem> items) {
        this.items = items;
    }

    /**
     * Caches the row's views once per holder so that binding does not repeat the lookups.
     */
    public class SmartNurseryViewHolder extends RecyclerView.ViewHolder {
        TextView branch;
        TextView description;
        ImageView image;
        RelativeLayout layout;

        public SmartNurseryViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.smart_nursery_image);
            branch = (TextView) view.findViewById(R.id.smart_nursery_branch);
            description = (TextView) view.findViewById(R.id.smart_nursery_description);
            layout = (RelativeLayout) view.findViewById(R.id.smart_nursery_rl);
        }
    }

    @Override
    public SmartNurseryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.smart_nursery_item, viewGroup, false);
        return new SmartNurseryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SmartNurseryViewHolder smartNurseryViewHolder, int position) {
        // Each bind sets fresh layout params with full width and a height of a quarter of
        // SmartNurseryMainFragment.cardWidth, using integer division, so 1000 gives 250 and 1002
        // also gives 250. cardWidth is read at bind time, so rows bound before it changes keep
        // their old height.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = SmartNurseryMainFragment.cardWidth / 4;
        smartNurseryViewHolder.itemView.setLayoutParams(params);
        FeatureItem featureItem = items.get(position);
        smartNurseryViewHolder.branch.setText(featureItem.branch);
        smartNurseryViewHolder.description.setText(featureItem.description);
        smartNurseryViewHolder.layout.setBackgroundResource(featureItem.backgroundResId);
        // The image is hidden for every row, so only the text and background show.
        smartNurseryViewHolder.image.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
