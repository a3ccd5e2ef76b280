/*
 * Shows one page of a feature slideshow: newInstance stores a page index in the fragment
 * arguments, and onCreateView reads it back and sets the matching description text.
 */
package com.jalbebex.smartNursery.projector.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class SlideShowFeatureFragment extends Fragment {
    private TextView featureNumText;
    private TextView featureDescText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation("SlideShowFeatureFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.layout_slide_show_feature, container, false);

        featureNumText = (TextView) rootView.findViewById(R.id.textViewFeatureNum);
        featureDescText = (TextView) rootView.findViewById(R.id.textViewFeatureDescription);

        // Falls back to 0, the projection page, when the arguments hold no index.
        int index = getArguments().getInt("index", 0);

        showFeature(index);

        return rootView;
    }

    /**
     * Passing the index through arguments rather than a field lets it survive the fragment being
     * recreated by the system.
     */
    public static SlideShowFeatureFragment newInstance(int index){
        SlideShowFeatureFragment fragment = new SlideShowFeatureFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Indexes 0 to 4 select the projection, music, lighting, talkback and noise descriptions; any
     * other index leaves the text from the layout unchanged.
     */
    public void showFeature(int index){
        switch (index){
            case 0:
                featureDescText.setText(R.string.featuring_the_projection_functionality);
                break;
            case 1:
                featureDescText.setText(R.string.featuring_the_music_functionality);
                break;
            case 2:
                featureDescText.setText(R.string.featuring_the_lighting_functionality);
                break;
            case 3:
                featureDescText.setText(R.string.featuring_the_talkback_functionality);
                break;
            case 4:
                featureDescText.setText(R.string.featuring_the_noise_functionality);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("SlideShowFeatureFragment","onDestroy");

        super.onDestroy();
    }
}
