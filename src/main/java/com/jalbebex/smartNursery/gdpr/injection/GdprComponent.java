/*
 * Wires the GDPR objects together and fills the fields of objects the caller passes in. initialize
 * builds one provider chain per type from a single GdprModule, and the inject methods set the
 * results on a ConsentRepository or GDPRViewModel. Each provider is wrapped in DoubleCheck, so
 * each type is created once per component, on its first get, and later calls reuse that instance.
 * Create the component through GdprComponentBuilder, which supplies a default module when none was
 * set.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.consent.ConsentApi;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepositoryInjector;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;
import com.jalbebex.smartNursery.gdpr.model.local.GDPRDatabase;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModel;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModelInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GdprComponent implements GdprInjector {
    private Provider<com.google.gson.Gson> gsonProvider;
    private Provider<ConsentApi> apiProvider;
    private Provider<GDPRDatabase> databaseProvider;
    private Provider<ConsentLocalStore> daoProvider;
    private Provider<ConsentRepository> featureStoreProvider;

    private GdprComponent(GdprComponentBuilder gdprComponentBuilder) {
        initialize(gdprComponentBuilder);
    }

    public static GdprComponentBuilder builder() {
        return new GdprComponentBuilder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final GdprComponentBuilder builder) {
        // Order matters: gsonProvider and databaseProvider must be assigned before the providers
        // that take them, or those providers would capture null.
        gsonProvider = DoubleCheck.provider(GdprGsonProvider.create(builder.module));
        apiProvider = DoubleCheck.provider(GdprApiProvider.create(builder.module, gsonProvider));
        databaseProvider = DoubleCheck.provider(GdprDatabaseProvider.create(builder.module));
        daoProvider = DoubleCheck.provider(GdprDaoProvider.create(builder.module, databaseProvider));
        featureStoreProvider =
                DoubleCheck.provider(GdprFeatureStoreProvider.create(builder.module));
    }

    @Override
    public void injectFeatureStore(ConsentRepository consentRepository) {
        injectFeatureStoreImpl(consentRepository);
    }

    @Override
    public void injectDao(ConsentLocalStore consentLocalStore) {

    }

    @Override
    public void injectViewModel(GDPRViewModel gdprViewModel) {
        injectViewModelImpl(gdprViewModel);
    }

    private ConsentRepository injectFeatureStoreImpl(ConsentRepository instance) {
        // The first apiProvider.get here is what actually builds the Gson instance and the
        // Retrofit client.
        ConsentRepositoryInjector.injectApi(instance, apiProvider.get());
        return instance;
    }

    private GDPRViewModel injectViewModelImpl(GDPRViewModel instance) {
        // The first call here opens the Room database through databaseProvider, because the local
        // store is built from it.
        GDPRViewModelInjector.injectLocalRepository(instance, daoProvider.get());
        GDPRViewModelInjector.injectRemoteRepository(instance, featureStoreProvider.get());
        return instance;
    }

    public static final class GdprComponentBuilder {
        private GdprModule module;

        private GdprComponentBuilder() {
        }

        public GdprInjector build() {
            // With no module set, build falls back to a new default GdprModule, so calling module
            // is optional.
            if (module == null) {
                this.module = new GdprModule();
            }
            return new GdprComponent(this);
        }

        public GdprComponentBuilder module(GdprModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }
    }
}
