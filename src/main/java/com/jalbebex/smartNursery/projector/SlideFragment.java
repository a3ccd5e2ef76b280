/*
 * Shows one feature slide as a description text and an image in an inflated layout. The slide is
 * chosen by an index stored in the fragment arguments, and slide 0 also slides both views in from
 * the right.
 */
package com.jalbebex.smartNursery.projector;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

public class SlideFragment extends Fragment {

	private ImageView imageView;
	private TextView descriptionView;
	
	@Override 
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		 ViewGroup rootView = (ViewGroup) inflater.inflate(
		            R.layout.layout_projector_slide_show, container, false);
		 
		 descriptionView = (TextView) rootView.findViewById(R.id.tv_des);
		 imageView = (ImageView) rootView.findViewById(R.id.img_type);
		 
		 // Falls back to slide 0 when the argument is missing; showSlide relies on the two views
		 // looked up just above.
		 int index = getArguments().getInt("index", 0);
		 showSlide(index);
		 return rootView;
	}
	
	/**
	 * The value is stored under "index" and read back in onCreateView as the slide number.
	 */
	public static SlideFragment newInstance(int imageResId) {
		SlideFragment fragment = new SlideFragment();

		Bundle args = new Bundle();
		args.putInt("index", imageResId);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Index 0 keeps the image from the layout; 1 and 2 set their own image; any other index leaves
	 * both views as inflated.
	 */
	public void showSlide(int index){
		switch (index){
		case 0:
			descriptionView.setText(getString(R.string.colorful_and_engaging));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int[] descriptionLocation = new int[2];
			imageView.getLocationOnScreen(descriptionLocation);

			// Example: on a 1080-pixel-wide screen the image starts 590 and the description 740
			// pixels to the right, and both glide back to 0 over 1000 ms after a 1200 ms delay.
			int transX = metrics.widthPixels / 2;
			imageView.setTranslationX(transX + 50);
			descriptionView.setTranslationX(transX + 200);

			descriptionView.animate()
					.translationX(0)
					.setDuration(1000)
					.setStartDelay(1200);
			imageView.animate()
					.translationX(0)
					.setDuration(1000)
					.setStartDelay(1200);
			break;
		case 1:
			descriptionView.setText(getString(R.string.magic_mood_lights));
			imageView.setImageResource(R.drawable.light_fe);

			break;
		case 2:
			descriptionView.setText(getString(R.string.smoothing_lul_for));
			imageView.setImageResource(R.drawable.music_fe);

			break;
		default:
			break;
		}
	}

}
