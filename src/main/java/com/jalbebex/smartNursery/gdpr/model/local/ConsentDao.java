/*
 * Lists the local consent operations: batch insert and update, a lazily run lookup over two keys,
 * and a blocking lookup by one key.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

public interface ConsentDao {

    void insertConsents(ArrayList<ConsentEntity> consentEntities);

    void updateConsents(List<ConsentEntity> consentEntities);

    Maybe<List<ConsentEntity>> observeConsents(String apiKey, String linkedApiKey);

    List<ConsentEntity> getConsentsByApiKey(String apiKey);
}
