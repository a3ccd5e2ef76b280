/*
 * Lets a caller reset, set icon and title, toggle, and show or hide an icon control.
 */
package com.jalbebex.smartNursery.callbacks;

import android.graphics.drawable.Drawable;

public interface IconStateListener {
    void reset();

    void setIcon(Drawable drawable);

    void setTitle(String title);

    boolean toggle(boolean status);

    void setVisible(boolean b);
}
