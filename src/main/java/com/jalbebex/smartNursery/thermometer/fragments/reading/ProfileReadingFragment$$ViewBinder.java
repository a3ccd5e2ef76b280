/*
 * Wires the views of the profile reading screen into a ProfileReadingFragment through
 * ButterKnife's ViewBinder contract, and sends their events back to the fragment. bind creates a
 * ProfileReadingBinding. Its constructor looks up each required view in source, assigns it to the
 * fragment's package-visible field and attaches listeners that call the fragment's handlers.
 * unbind undoes all of this, and a second unbind on the same binding throws.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ProfileReadingFragment$$ViewBinder<T extends ProfileReadingFragment> implements ViewBinder<T>
{

    public ProfileReadingFragment$$ViewBinder()
    {
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source)
    {
        // Each call builds a new binding, and the caller must keep it so that it can unbind later.
        return new ProfileReadingBinding<>(target, finder, source);
    }

    protected static class ProfileReadingBinding<T extends ProfileReadingFragment>
        implements Unbinder
    {

        protected T target;
        /**
         * These views are kept only so that unbind can detach their listeners. The fragment's own
         * fields are nulled separately.
         */
        private View checkBoxView;
        private View deleteView;
        private View saveView;

        protected ProfileReadingBinding(final T target, Finder finder, Object source)
        {
            this.target = target;
            // The description string is used in the error ButterKnife raises when the view is
            // missing or is not a TextView.
            target.mNameTextView = (TextView)finder.findRequiredViewAsType(source, R.id.name_profile_reading, "field 'mNameTextView'", TextView.class);
            // The checkbox is both a field and a listener source, so it is looked up once and the
            // view is reused for the cast and the listener.
            View view = finder.findRequiredView(source, R.id.checkbox_profile_reading, "field 'mCheckBox' and method 'onCheckedChange'");
            target.mCheckBox = (AppCompatCheckBox)finder.castView(view, R.id.checkbox_profile_reading, "field 'mCheckBox'");
            checkBoxView = view;
            ((CompoundButton)view).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
                {
                    // Only the new checked state is passed on, and the fragment applies it to
                    // every row.
                    target.onCheckedChange(flag);
                }
            });
            view = finder.findRequiredView(source, R.id.save_profile_reading, "field 'mSaveImageView' and method 'onSaveSelectedClick'");
            target.mSaveImageView = (ImageView)finder.castView(view, R.id.save_profile_reading, "field 'mSaveImageView'");
            saveView = view;
            // ButterKnife's DebouncingOnClickListener ignores a second click that arrives right
            // after the first, so a quick double tap opens one confirmation dialog, not two.
            view.setOnClickListener(new DebouncingOnClickListener() {

                @Override
                public void doClick(View view1)
                {
                    target.onSaveSelectedClick();
                }
            });
            view = finder.findRequiredView(source, R.id.delete_profile_reading, "field 'mDeleteImageView' and method 'onDeleteSelectedClick'");
            target.mDeleteImageView = (ImageView)finder.castView(view, R.id.delete_profile_reading, "field 'mDeleteImageView'");
            deleteView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {

                @Override
                public void doClick(View view1)
                {
                    target.onDeleteSelectedClick();
                }
            });
            target.mRecyclerView = (RecyclerView)finder.findRequiredViewAsType(source, R.id.recycler_view_profile_reading, "field 'mRecyclerView'", RecyclerView.class);
        }

        @Override
        public void unbind()
        {
            T t = target;
            // target doubles as the "still bound" flag, so a repeated unbind fails loudly instead
            // of doing nothing.
            if (t == null)
            {
                throw new IllegalStateException("Bindings already cleared.");
            }
            else
            {
                t.mNameTextView = null;
                t.mCheckBox = null;
                t.mSaveImageView = null;
                t.mDeleteImageView = null;
                t.mRecyclerView = null;
                ((CompoundButton)checkBoxView).setOnCheckedChangeListener(null);
                checkBoxView = null;
                saveView.setOnClickListener(null);
                saveView = null;
                deleteView.setOnClickListener(null);
                deleteView = null;
                // Clearing target last marks this binding as spent for the check above.
                target = null;
                return;
            }
        }
    }

}
