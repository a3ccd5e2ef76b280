package com.jalbebex.smartNursery.thermometer.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the thermometer activity chain; the screens choose their transitions with
 * overridePendingTransition.
 */
public abstract class AnimationSupportActivity extends AppCompatActivity {
}
