/*
 * Sets the content view from getLayoutResId and binds views only when that id is positive, then
 * calls onContentViewCreated in either case. The binding is released in onDestroy before the
 * superclass teardown.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class ButterKnifeSupportActivity extends AnimationSupportActivity {

    private Unbinder butterKnifeUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass returning 0 skips both the layout and the binding, which leaves the unbinder
        // null; onDestroy checks for that.
        if (getLayoutResId() > 0) {
            setContentView(getLayoutResId());
            butterKnifeUnbinder = ButterKnife.bind(this);
        }
        onContentViewCreated();
    }

    protected void onContentViewCreated() {

    }

    public abstract int getLayoutResId();

    @Override
    protected void onDestroy() {
        if (butterKnifeUnbinder != null) {
            butterKnifeUnbinder.unbind();
        }
        super.onDestroy();
    }
}
