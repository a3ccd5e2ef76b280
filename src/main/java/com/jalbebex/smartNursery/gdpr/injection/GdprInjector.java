/*
 * Contract for filling the dependencies of GDPR objects that were created elsewhere. The
 * implementing component sets fields on the instance passed in rather than returning a new object.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModel;

import javax.inject.Singleton;

@Singleton
public interface GdprInjector {
    void injectFeatureStore(ConsentRepository consentRepository);

    void injectDao(ConsentLocalStore consentLocalStore);

    void injectViewModel(GDPRViewModel gdprViewModel);
}
