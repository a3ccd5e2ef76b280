/*
 * Supplies a ConsentRepository from GdprModule.provideFeatureStore, which creates a new repository
 * on each call. One shared instance exists only because GdprComponent wraps this factory in
 * DoubleCheck.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("unused")
public final class GdprFeatureStoreProvider implements Factory<ConsentRepository> {
    private final GdprModule module;

    @SuppressWarnings("unused")
    public GdprFeatureStoreProvider(GdprModule module) {
        this.module = module;
    }

    public ConsentRepository provideFeatureStore() {
        // If the module returns null, this throws a NullPointerException with this message instead
        // of returning null.
        return Preconditions.checkNotNull(
                this.module.provideFeatureStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ConsentRepository> create(GdprModule module) {
        return new GdprFeatureStoreProvider(module);
    }

    @Override
    public ConsentRepository get() {
        return provideFeatureStore();
    }
}
