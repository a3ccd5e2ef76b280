/*
 * Holds a user's id, session token and expiry, and serves as a UvExpiredEvent whose registration
 * id is the user id. Token and expiry have setters but no getters here.
 */
package com.jalbebex.smartNursery.event;

public class SessionInfo implements UvExpiredEvent {
    private String userId;
    private String sessionToken;
    private long expiry;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    @Override
    public String getRegId() {
        return userId;
    }
}
