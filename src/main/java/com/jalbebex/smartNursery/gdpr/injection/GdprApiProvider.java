/*
 * Supplies the consent API client by getting a Gson instance from the Gson provider and passing it
 * to GdprModule.provideApi. get only delegates to provideApi, so the client is shared only when
 * the caller caches this factory, as GdprComponent does with DoubleCheck.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.consent.ConsentApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unused")
public final class GdprApiProvider implements Factory<ConsentApi> {
    private final GdprModule module;
    private final Provider<com.google.gson.Gson> gsonProvider;

    @SuppressWarnings("unused")
    public GdprApiProvider(GdprModule module, Provider<com.google.gson.Gson> gsonProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
    }

    public ConsentApi provideApi() {
        // If the module returns null, this throws a NullPointerException with this message instead
        // of passing null on to the caller.
        return Preconditions.checkNotNull(
                this.module.provideApi(this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ConsentApi> create(GdprModule module, Provider<com.google.gson.Gson> gsonProvider) {
        return new GdprApiProvider(module, gsonProvider);
    }

    @Override
    public ConsentApi get() {
        return provideApi();
    }
}
