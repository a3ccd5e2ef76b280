/*
 * Fetches and saves remote consent records through the injected ConsentApi. The constructor fills
 * api from the component, so both methods rely on that injection having run. Loads are
 * asynchronous and surface through LiveData, while saves return an Observable that the caller
 * subscribes to.
 */
package com.jalbebex.smartNursery.gdpr.model.consent;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import okhttp3.ResponseBody;

import com.jalbebex.smartNursery.gdpr.injection.GdprComponentHolder;

import io.reactivex.Observable;

import javax.inject.Inject;

public class ConsentRepository {
    private static final String TAG = ConsentRepository.class.getSimpleName();
    private MutableLiveData<ConsentRecord[]> consents;
    @Inject
    ConsentApi api;

    public ConsentRepository() {
        GdprComponentHolder.getInstance().getComponent().injectFeatureStore(this);
    }

    public LiveData<ConsentRecord[]> loadConsents(String apiKey) {
        consents = new MutableLiveData<>();
        api.getConsents(apiKey).enqueue(new retrofit2.Callback<ConsentRecord[]>() {
            @Override
            public void onResponse(retrofit2.Call<ConsentRecord[]> call, retrofit2.Response<ConsentRecord[]> response) {
                // For a non-success HTTP response Retrofit gives a null body, so observers see
                // null here as well as on failure.
                consents.setValue(response.body());
            }

            @Override
            public void onFailure(retrofit2.Call<ConsentRecord[]> call, Throwable t) {
                Log.d(TAG, "Error: " + t.getMessage());
                consents.setValue(null);
            }
        });
        return consents;
    }

    public Observable<ResponseBody> saveConsents(String apiKey, ConsentRecord[] records) {
        return api.saveConsents(apiKey, records);
    }
}
