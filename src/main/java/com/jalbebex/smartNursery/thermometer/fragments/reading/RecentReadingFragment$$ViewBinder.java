/*
 * Binds the RecyclerView of the recent reading screen to a RecentReadingFragment through
 * ButterKnife's ViewBinder contract. The binding looks the view up once and clears it on unbind,
 * which throws if called a second time.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class RecentReadingFragment$$ViewBinder<T extends RecentReadingFragment> implements ViewBinder<T>
{

    public RecentReadingFragment$$ViewBinder()
    {
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source)
    {
        return new RecentReadingBinding<>(target, finder, source);
    }

    protected static class RecentReadingBinding<T extends RecentReadingFragment>
        implements Unbinder
    {

        protected T target;

        protected RecentReadingBinding(T target, Finder finder, Object source)
        {
            this.target = target;
            // The lookup fails with ButterKnife's error if the layout lacks this id or the view is
            // not a RecyclerView.
            target.mRecyclerView = (RecyclerView)finder.findRequiredViewAsType(source, R.id.recycler_view_recent_reading, "field 'mRecyclerView'", RecyclerView.class);
        }

        @Override
        public void unbind()
        {
            T t = target;
            // target is the only state here, so a null target means unbind already ran.
            if (t == null)
            {
                throw new IllegalStateException("Bindings already cleared.");
            }
            else
            {
                t.mRecyclerView = null;
                target = null;
                return;
            }
        }
    }

}
