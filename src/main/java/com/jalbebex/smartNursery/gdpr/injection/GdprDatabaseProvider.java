/*
 * Supplies the Room GDPRDatabase by calling GdprModule.provideDatabase on each get. Repeated calls
 * therefore build again unless the caller caches the result, as GdprComponent does through
 * DoubleCheck.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.local.GDPRDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("unused")
public final class GdprDatabaseProvider implements Factory<GDPRDatabase> {
    private final GdprModule module;

    @SuppressWarnings("unused")
    public GdprDatabaseProvider(GdprModule module) {
        this.module = module;
    }

    public GDPRDatabase provideDatabase() {
        // A null database from the module becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(
                this.module.provideDatabase(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<GDPRDatabase> create(GdprModule module) {
        return new GdprDatabaseProvider(module);
    }

    @Override
    public GDPRDatabase get() {
        return provideDatabase();
    }
}
