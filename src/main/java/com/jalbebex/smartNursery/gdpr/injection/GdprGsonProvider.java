/*
 * Supplies the lenient Gson built by GdprModule.provideGson, which creates a new instance on each
 * call. GdprComponent caches it with DoubleCheck and passes it to GdprApiProvider.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("unused")
public final class GdprGsonProvider implements Factory<com.google.gson.Gson> {
    private final GdprModule module;

    @SuppressWarnings("unused")
    public GdprGsonProvider(GdprModule module) {
        this.module = module;
    }

    public com.google.gson.Gson provideGson() {
        // A null Gson from the module becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(
                this.module.provideGson(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<com.google.gson.Gson> create(GdprModule module) {
        return new GdprGsonProvider(module);
    }

    @Override
    public com.google.gson.Gson get() {
        return provideGson();
    }
}
