/*
 * Passes consent reads and writes straight to the DAO obtained from the injected GDPRDatabase,
 * adding no caching or threading of its own. observeConsents returns a deferred Maybe, while the
 * other three methods run on the caller's thread.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

import com.jalbebex.smartNursery.gdpr.injection.GdprComponentHolder;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A local store for storing and reading consents.
 */
public class ConsentLocalStore {
    private static final String TAG = ConsentLocalStore.class.getSimpleName();

    @Inject
    public ConsentLocalStore(GDPRDatabase database) {
        // injectDao runs before database is assigned, so at that moment this store's database
        // field is still null.
        GdprComponentHolder.getInstance().getComponent().injectDao(this);
        this.database = database;
    }

    private GDPRDatabase database;

    public Maybe<List<ConsentEntity>> observeConsents(String apiKey, String linkedApiKey){
        return database.consentDao().observeConsents(apiKey, linkedApiKey);
    }

    public List<ConsentEntity> getConsentsByApiKey(String apiKey){
        return database.consentDao().getConsentsByApiKey(apiKey);
    }

    public void insertConsents(ArrayList<ConsentEntity> consentEntities){
        database.consentDao().insertConsents(consentEntities);
    }

    public void updateConsents(List<ConsentEntity> consentEntities){
        database.consentDao().updateConsents(consentEntities);
    }
}
