package com.jalbebex.smartNursery.gdpr.model.local;

import android.arch.b.b.f;

/**
 * Consent storage; consentDao() is its only accessor.
 */
public abstract class GDPRDatabase extends f {
    public abstract ConsentDao consentDao();
}
