/*
 * A view model that passes consent reads and writes to a local store and a remote repository. The
 * constructor injects both repositories, so they are set before any other method can run. Local
 * calls return consent entities, either as a Maybe or as a plain list. Remote calls return
 * LiveData holding a record array, or an Observable of the raw response body.
 */
package com.jalbebex.smartNursery.gdpr.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import okhttp3.ResponseBody;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.gdpr.injection.GdprComponentHolder;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRecord;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentEntity;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class GDPRViewModel extends ViewModel {

    @Inject
    ConsentLocalStore localRepository;

    @Inject
    ConsentRepository remoteRepository;

    /**
     * Needs the holder's component to be built before the view model is created, because both
     * repository fields stay null until this call fills them.
     */
    public GDPRViewModel() {
        // Injects the local and remote repositories
        GdprComponentHolder.getInstance().getComponent().injectViewModel(this);
    }

    public Maybe<List<ConsentEntity>> observeLocalConsents(final String APIKey, final String feature) {
        return localRepository.observeConsents(APIKey, feature);
    }

    public List<ConsentEntity> getLocalConsents(final String APIKey){
        return localRepository.getConsentsByApiKey(APIKey);
    }

    public LiveData<ConsentRecord[]> getUserConsent(final String APIKey) {

        AppLog.debug("GDPRViewModel", "get Consent from user: " + APIKey);
        return remoteRepository.loadConsents(APIKey);
    }

    /**
     * The insert path for new entities, while saveLocalConsentList below goes through the store's
     * update call instead.
     */
    public void saveLocalConsents(ArrayList<ConsentEntity> consentEntities) {
        localRepository.insertConsents(consentEntities);
    }

    public Observable<ResponseBody> updateConsent(final String APIKey, final ConsentRecord[] records) {
        // A null records array throws here, in the log line, before the remote call is made.
        AppLog.debug("GDPRViewModel", "Feature len: " + records.length);
        return remoteRepository.saveConsents(APIKey, records);
    }

    public void saveLocalConsentList(List<ConsentEntity> consents) {
        localRepository.updateConsents(consents);
    }
}
