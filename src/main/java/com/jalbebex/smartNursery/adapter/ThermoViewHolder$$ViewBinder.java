/*
 * Implements ButterKnife's ViewBinder for ThermoViewHolder. bind creates a Binding that looks up
 * each required view by id and assigns it to the holder's package-private fields. Unbinding nulls
 * those fields again.
 */
package com.jalbebex.smartNursery.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ThermoViewHolder$$ViewBinder<T extends ThermoViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new Binding<>(target, finder, source);
    }

    /**
     * Binds the views of the thermometer item and clears them again on unbind.
     */
    protected static class Binding<T extends ThermoViewHolder> implements Unbinder {
        protected T target;

        protected Binding(final T target, Finder finder, Object source) {

            this.target = target;

            // findRequiredView lookups fail with an exception naming the field when the id is
            // absent from the layout, so a layout change must keep all seven ids.
            target.name = finder.findRequiredViewAsType(source, R.id.name_thermo_device_item, "field 'name'", TextView.class);
            target.online = finder.findRequiredViewAsType(source, R.id.online_status_thermo, "field 'online'", TextView.class);
            target.battery = finder.findRequiredViewAsType(source, R.id.battery_status_thermo, "field 'battery'", TextView.class);
            target.setting = finder.findRequiredView(source, R.id.setting_thermo, "field 'setting'");
            target.image = finder.findRequiredViewAsType(source, R.id.image_thermo, "field 'image'", ImageView.class);
            target.reading = finder.findRequiredViewAsType(source, R.id.reading_thermo, "field 'reading'", TextView.class);
            target.bottomContainer = finder.findRequiredView(source, R.id.reading_device_item_container, "field 'bottomContainer'");
        }

        @Override
        public void unbind() {
            T target = this.target;
            // Target is cleared after the first unbind, so a second call fails instead of silently
            // doing nothing.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            target.name = null;
            target.online = null;
            target.battery = null;
            target.setting = null;
            target.image = null;
            target.reading = null;
            target.bottomContainer = null;

            this.target = null;
        }
    }
}
