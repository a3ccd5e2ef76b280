/*
 * Adds a header bar with back image, title and option-menu strip above the fragment container,
 * using its own layout and container id. Its setters let screens change the title, header colour
 * and back image and add action icons, each doing nothing when its view isn't bound. The option
 * menu is emptied and hidden on every resume, so actions must be added again after it.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartnursery.R;

public class ThermometerFragmentBasedWithHeaderActivity extends ThermometerFragmentBasedActivity {
    @BindView(R.id.imageViewBack)
    ImageView imvBack;

    @BindView(R.id.textViewTitle)
    TextView tvTitle;

    @BindView(R.id.header_fragment_activity)
    View vHeader;

    @BindView(R.id.view_option_menu)
    LinearLayout vOptionMenu;


    @Override
    public int getLayoutResId() {
        return R.layout.activity_fragment_based_with_header;
    }

    @Override
    public int getContainerId() {
        return R.id.frame_container_fragment_activity;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Empty or null titles don't reach the header, so its previous text stays.
        if (!TextUtils.isEmpty(title)) {
            setHeaderTitle(title.toString());
        }
    }

    public void setHeaderTitle(String title) {
        // Null becomes empty text before reaching setText.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setHeaderBackgroundColor(int backgroundColor) {
        if (vHeader != null) {
            vHeader.setBackgroundColor(backgroundColor);
        }
    }

    public void setBackScaleType(ImageView.ScaleType scaleType) {
        if (imvBack != null && scaleType != null) {
            imvBack.setScaleType(scaleType);
        }
    }

    public void setTitleRes(int titleRes) {
        if (imvBack != null) {
            // Sets the back image's drawable and shows it again, undoing hideBackButton.
            imvBack.setImageResource(titleRes);
            imvBack.setVisibility(View.VISIBLE);
        }
    }

    public void setHeaderAction(int iconRes, View.OnClickListener clickListener) {
        if (vOptionMenu != null) {
            vOptionMenu.setVisibility(View.VISIBLE);

            //create icon
            ImageView imvIcon = new ImageView(this);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams((int) Util.dpToPx(24), (int) Util.dpToPx(24));

            // Icons go in at index 0, so later ones sit to the left, and each one added to a
            // non-empty strip gets a 15dp right margin toward its neighbour; adding A then B gives
            // B, A with B's margin between them.
            if (vOptionMenu.getChildCount() > 0) {
                layoutParams.rightMargin = (int) Util.dpToPx(15);
            }

            imvIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imvIcon.setLayoutParams(layoutParams);
            imvIcon.setImageResource(iconRes);
            vOptionMenu.addView(imvIcon, 0);
            imvIcon.setOnClickListener(clickListener);
        }
    }

    public void hideBackButton() {
        if (imvBack != null) {
            // INVISIBLE, not GONE, so the image keeps its space in the layout.
            imvBack.setVisibility(View.INVISIBLE);
        }
    }

    public void clearOptionMenu() {
        if (vOptionMenu != null) {
            vOptionMenu.setVisibility(View.INVISIBLE);
            vOptionMenu.removeAllViews();
        }
    }

    @OnClick({R.id.imageViewBack})
    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //clear option menu
        clearOptionMenu();
    }

}
