package com.jalbebex.smartNursery.thermometer.views.carouselpicker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Horizontal picker that shows its items side by side with the current one in the middle. Swiping
 * or tapping an item makes it current; the current item is drawn full size, the others smaller.
 */
public class CarouselPicker extends ViewPager {
    /**
     * Items shown at once: the current one and one on each side.
     */
    private static final int VISIBLE_ITEMS = 3;

    public CarouselPicker(Context context) {
        this(context, null);
    }

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setClipChildren(false);
        setOffscreenPageLimit(VISIBLE_ITEMS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side items live in the padding, so each page is a third of the width wide.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int sidePadding = width / VISIBLE_ITEMS;
        if (getPaddingLeft() != sidePadding || getPaddingRight() != sidePadding) {
            setPadding(sidePadding, getPaddingTop(), sidePadding, getPaddingBottom());
        }

        // Wrap content: as tall as the tallest item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * sidePadding), MeasureSpec.EXACTLY);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            height += getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * What one carousel page shows: an image, or the drawable when it has none, and a label.
     */
    public interface CarouselItem {
        int getDrawable();

        String getText();

        String getImagePath();
    }

    public static class SimpleCarouselItem implements CarouselItem {
        private final int drawable;
        private final String text;
        private final String imagePath;

        /**
         * @param drawable  shown when imagePath is empty, and while the image loads
         * @param text      label under the image
         * @param imagePath local path or URL of the image; may be empty
         */
        public SimpleCarouselItem(int drawable, String text, String imagePath) {
            this.drawable = drawable;
            this.text = text;
            this.imagePath = imagePath;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String getImagePath() {
            return imagePath;
        }
    }

    /**
     * Adapter over a list the caller keeps filling; call notifyDataSetChanged after changing it.
     */
    public static class CarouselAdapter extends PagerAdapter {
        private static final float UNSELECTED_SCALE = 0.75f;
        private static final float UNSELECTED_ALPHA = 0.6f;

        private final Context context;
        private final List<CarouselItem> items;
        private final SparseArray<View> views = new SparseArray<>();
        private int selectedItem;

        public CarouselAdapter(Context context, List<CarouselItem> items, int selectedItem) {
            this.context = context;
            this.items = items;
            this.selectedItem = selectedItem;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            CarouselItem item = items.get(position);
            float density = context.getResources().getDisplayMetrics().density;

            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);

            CircleImageView imageView = new CircleImageView(context);
            int imageSize = (int) (56 * density);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            if (TextUtils.isEmpty(item.getImagePath())) {
                imageView.setImageResource(item.getDrawable());
            } else {
                SmartNurseryApplication.loadImage(item.getImagePath(), imageView, item.getDrawable());
            }
            itemView.addView(imageView);

            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setText(item.getText());
            itemView.addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A tap on a side item brings it to the middle.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewPager) container).setCurrentItem(position, true);
                }
            });

            applySelection(itemView, position == selectedItem);
            views.put(position, itemView);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            views.remove(position);
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on notifyDataSetChanged, so refilled items show their new content.
            return POSITION_NONE;
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
            for (int i = 0; i < views.size(); i++) {
                applySelection(views.valueAt(i), views.keyAt(i) == selectedItem);
            }
        }

        private void applySelection(View view, boolean selected) {
            float scale = selected ? 1f : UNSELECTED_SCALE;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
        }
    }
}
