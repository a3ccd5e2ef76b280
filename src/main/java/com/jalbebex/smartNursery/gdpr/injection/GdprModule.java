package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentApi;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;
import com.jalbebex.smartNursery.gdpr.model.local.GDPRDatabase;

import d.n;

import javax.inject.Singleton;

/**
 * Factory methods for the GDPR bindings. The results are cached only by the DoubleCheck wrappers
 * in GdprComponent, not by these methods.
 */
public class GdprModule {
    @Singleton
    ConsentRepository provideFeatureStore() {
        return new ConsentRepository();
    }

    @Singleton
    com.google.b.f provideGson() {
        return new com.google.b.g().c().d();
    }

    @Singleton
    ConsentApi provideApi(com.google.b.f gson) {
        // ServiceConfig.getBaseUrl() is read once, when the cached api is first built. Later
        // changes to it do not reach that instance.
        return new n.a_2()
                .a(ServiceConfig.getBaseUrl())
                .a(d.b.a.a_2.a(gson))
                .a(d.a.a.h.a())
                .a()
                .a(ConsentApi.class);
    }

    @Singleton
    GDPRDatabase provideDatabase() {
        // The file name "gdpr-database" identifies the stored consents. Renaming it makes the app
        // start from an empty database.
        return android.arch.b.b.e.a(AppContext.getContext(),
                GDPRDatabase.class, "gdpr-database")
                .a()
                .b();
    }

    @Singleton
    ConsentLocalStore provideDao(GDPRDatabase database) {
        return new ConsentLocalStore(database);
    }
}
