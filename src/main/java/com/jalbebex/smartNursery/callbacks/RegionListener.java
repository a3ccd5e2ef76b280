package com.jalbebex.smartNursery.callbacks;

/**
 * Listen on set region from child
 */
public interface RegionListener {
    /**
     * Tell parent container the bounds of the region
     *
     * @param top    top of the region
     * @param left   left of the region
     * @param right  right of the region
     * @param bottom bottom of the region
     */
    void setBounds(int top, int left, int right, int bottom);
}
