/*
 * Binds the fragment's annotated view fields each time its view is created and releases them when
 * the view is destroyed.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class BindingFragment extends Fragment {
    private Unbinder unbinder;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Null if onViewCreated never ran, leaving nothing to unbind.
        if (unbinder != null) {
            unbinder.unbind();
        }

    }
}
