/*
 * Callback contract that reports sync completion, sync failure and saved profile images.
 */
package com.jalbebex.smartNursery.profilesync;

public interface ProfileSyncListener {

    void onSyncComplete(String profileId);
    
    void onSyncError();
    
    void onImageSaved(String profileId);
}
