/*
 * One page of the scale setup instruction slideshow. newInstance stores the page index in the
 * fragment's arguments, onCreateView inflates the page and reads the index, and showStep fills the
 * picture and text for index 0 or 1, leaving any other index as the layout defines it. Creation
 * and destruction are logged as navigation events.
 */
package com.jalbebex.smartNursery.weightscale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class ScaleInstructionsSlideShowFragment extends Fragment {

	private TextView descriptionText;
	private ImageView image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ScaleInstructionsSlideShowFragment", "onCreate");
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.scale_instructtion_slide_show, container, false);
		
		
		image  = (ImageView) rootView.findViewById(R.id.iv_instructionimage);
		descriptionText  = (TextView) rootView.findViewById(R.id.textViewInstructionDescription);
		
		int position = 0;
		// getArguments returns null for a fragment not built through newInstance, so this call
		// needs the arguments that newInstance sets.
		position = getArguments().getInt("index", 0);
		showStep(position);
		return rootView;
	}

	/**
	 * Page index travels in the arguments Bundle so the fragment can read it again when it is
	 * recreated.
	 */
	public static ScaleInstructionsSlideShowFragment newInstance(int position) {
		ScaleInstructionsSlideShowFragment f = new ScaleInstructionsSlideShowFragment();
		Bundle b = new Bundle();
		b.putInt("index", position);
		f.setArguments(b);
		return f;
	}

	/**
	 * Uses the views found in onCreateView, so it only works after the view has been created.
	 */
	public void showStep(int position){
		switch (position) {
		case 0:
			image.setImageResource(R.drawable.instruction);
			descriptionText.setText(R.string.instruction_to_pair);
			break;
		case 1:
			
			image.setImageResource(R.drawable.instruction2);
			descriptionText.setText(getString(R.string.scale_setup_msg));
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		AppLog.logNavigation("ScaleInstructionsSlideShowFragment", "onDestroy");

		super.onDestroy();
	}

}
