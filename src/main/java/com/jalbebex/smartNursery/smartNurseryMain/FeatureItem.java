package com.jalbebex.smartNursery.smartNurseryMain;

/**
 * One product card of the product list: name, description and background image.
 */
public class FeatureItem {

    public String branch;

    public String description;

    public int backgroundResId;

    public FeatureItem(String branch, String description, int backgroundResId) {
        this.branch = branch;
        this.description = description;
        this.backgroundResId = backgroundResId;
    }
}
