package com.jalbebex.smartNursery;

import com.jalbebex.smartnursery.R;

/**
 * Attribute arrays of the custom views (declared in res/values/attrs.xml). The views read them by
 * index, in the order the attributes are declared there.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class Attrs {

        public static final int[] AirQualityHistoryView = R.styleable.AirQualityHistoryView;

        public static final int[] CustomEditText = R.styleable.CustomEditText;

        public static final int[] IndicatorBar = R.styleable.IndicatorBar;

        public static final int[] StateView = R.styleable.StateView;

        public static final int[] TimerSlider = R.styleable.TimerSlider;

        public static final int[] wave = R.styleable.wave;

        private Attrs() {
        }
    }
}
