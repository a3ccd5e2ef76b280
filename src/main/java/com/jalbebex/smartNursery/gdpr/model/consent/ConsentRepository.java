package com.jalbebex.smartNursery.gdpr.model.consent;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.m;
import android.util.Log;

import b.ad;

import com.jalbebex.smartNursery.gdpr.injection.GdprComponentHolder;

import io.b.h_2;

import javax.inject.Inject;

/**
 * Loads consents through the injected api into an observable holder, and passes saves straight
 * through.
 */
public class ConsentRepository {
    private static final String TAG = ConsentRepository.class.getSimpleName();
    private m<ConsentRecord[]> consents;
    @Inject
    ConsentApi api;

    public ConsentRepository() {
        // The api field is filled here. Without this call, both methods hit a null api.
        GdprComponentHolder.getInstance().getComponent().inject(this);
    }

    public LiveData<ConsentRecord[]> loadConsents(String apiKey) {
        // A fresh holder is created on every call, so observers must use the LiveData returned by
        // the latest call.
        consents = new m<>();
        api.getConsents(apiKey).a(new d.d_2<ConsentRecord[]>() {
            @Override
            public void a(d.b_2<ConsentRecord[]> call, d.m<ConsentRecord[]> response) {
                consents.setValue(response.d());
            }

            @Override
            public void a(d.b_2<ConsentRecord[]> call, Throwable t) {
                Log.d(TAG, "Error: " + t.getMessage());
                // A failure publishes null rather than an empty array, so observers must check for
                // null.
                consents.setValue(null);
            }
        });
        return consents;
    }

    public h_2<ad> saveConsents(String apiKey, ConsentRecord[] records) {
        // The call is returned as-is; nothing is sent until the caller subscribes.
        return api.saveConsents(apiKey, records);
    }
}
