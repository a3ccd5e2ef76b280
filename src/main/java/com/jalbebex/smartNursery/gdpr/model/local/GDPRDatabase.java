/*
 * Declares the consent database, whose only DAO is obtained through consentDao.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

import android.arch.persistence.room.RoomDatabase;

public abstract class GDPRDatabase extends RoomDatabase {
    public abstract ConsentDao consentDao();
}
