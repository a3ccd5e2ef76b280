/*
 * Shows a row of humidity values read from the set_humidity integer array, one item per entry,
 * each a tenth of the given width. Every bind reads the selected index from the shared
 * SelectionHolder, so after the selection changes the items must be rebound for the highlight to
 * move. The selected position gets the blue current layout, positions below it a highlighted grey
 * layout and positions above it the grey layout's default look.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.smartNursery.humidifier.state.SelectionHolder;
import com.jalbebex.smartnursery.R;

public class HumiditySliderAdapter extends RecyclerView.Adapter {
	
	/**
	 * Its getSelected value is used as an index into humidityLevels, not as a humidity value.
	 */
	private SelectionHolder settings;
	
	private int width;
	
	/**
	 * Static, so every new adapter reloads it and all instances share the same array.
	 */
	public static int[] humidityLevels;
	
	/**
	 * Keeps only the most recently inflated item view.
	 */
	View inflatedView;
	
	/**
	 * Cached by the constructor and refreshed on every bind.
	 */
	private int currentHumidity = 0;
	
	public class SliderViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout currentLayout;
		public TextView blueText;
		public RelativeLayout greyLayout;
		public TextView greyText;
		public ImageView ovalImage;
		/**
		 * Captured at creation so the above-selection branch can restore the layout's own colours
		 * and drawable on a holder that was last drawn as below the selection.
		 */
		private ColorStateList defaultGreyTextColors;
		private Drawable defaultOvalDrawable;

		public SliderViewHolder(View v) {
			super(v);
			currentLayout = (RelativeLayout) v.findViewById(R.id.humidifier_slider_item_rl_current);
			blueText = (TextView) v.findViewById(R.id.humidifier_slider_item_tv_blue);
			greyLayout = (RelativeLayout) v.findViewById(R.id.humidifier_slider_item_rl_grey);
			greyText = (TextView) v.findViewById(R.id.humidifier_slider_item_tv_grey);
			ovalImage = (ImageView) v.findViewById(R.id.humidifier_slider_item_img_oval_grey);
			defaultGreyTextColors = greyText.getTextColors();
			defaultOvalDrawable = ovalImage.getDrawable();
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		updateSlider((SliderViewHolder) holder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateViewHolder(viewGroup, viewType);
	}
	
	/**
	 * Each item gets width / 10 using integer division, so a width of 1080 gives items of 108 and
	 * a width of 1085 also gives 108.
	 */
	public HumiditySliderAdapter(SelectionHolder settings, int width) {
		this.settings = settings;
		this.width = width;
		this.currentHumidity = settings.getSelected();
		humidityLevels = AppContext.getContext().getResources().getIntArray(R.array.set_humidity);
		Log.d(HumiditySliderAdapter.class.getName(), "width = " + width);
	}
	
	public SliderViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
		inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.humidifier_slider_item, viewGroup, false);
		return new SliderViewHolder(inflatedView);
	}

	public void updateSlider(SliderViewHolder viewHolder, int position) {
		currentHumidity = settings.getSelected();
		// With 3 selected, position 3 is drawn blue, positions 0 to 2 highlighted and positions 4
		// and up in the default look.
		if(currentHumidity == position) {
			viewHolder.greyLayout.setVisibility(View.GONE);
			viewHolder.currentLayout.setVisibility(View.VISIBLE);
			// Only the visible layout is resized, so hidden layouts keep whatever size they had.
			viewHolder.currentLayout.setLayoutParams(new FrameLayout.LayoutParams(width / 10, FrameLayout.LayoutParams.MATCH_PARENT));
			viewHolder.blueText.setText(String.valueOf(humidityLevels[position]));
		} else if(position < currentHumidity){
			// levels below the selected one are drawn highlighted
			viewHolder.greyLayout.setVisibility(View.VISIBLE);
			viewHolder.currentLayout.setVisibility(View.GONE);
			viewHolder.ovalImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_detail_oval));
			viewHolder.greyLayout.setLayoutParams(new FrameLayout.LayoutParams(width/10, FrameLayout.LayoutParams.MATCH_PARENT));
			viewHolder.greyText.setText(String.valueOf(humidityLevels[position]));
			viewHolder.greyText.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_color_blue));
		} else{
			// Restores the captured defaults because this holder may have been drawn below the
			// selection before being recycled.
			viewHolder.greyLayout.setVisibility(View.VISIBLE);
			viewHolder.currentLayout.setVisibility(View.GONE);
			viewHolder.greyLayout.setLayoutParams(new FrameLayout.LayoutParams(width/10, FrameLayout.LayoutParams.MATCH_PARENT));
			viewHolder.greyText.setText(String.valueOf(humidityLevels[position]));
			viewHolder.greyText.setTextColor(viewHolder.defaultGreyTextColors);
			viewHolder.ovalImage.setImageDrawable(viewHolder.defaultOvalDrawable);
		} 
	}

	@Override
	public int getItemCount() {
		// One item per array entry; a selected index outside 0 to length - 1 draws no item as
		// current, and one larger than every position draws them all as highlighted.
		return humidityLevels.length;
	}
	
}
