/*
 * Supplies a ConsentLocalStore by taking a GDPRDatabase from the database provider and passing it
 * to GdprModule.provideDao; get only delegates to provideDao. Whether repeated calls share one
 * database depends on the provider passed in, which GdprComponent wraps in DoubleCheck.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;
import com.jalbebex.smartNursery.gdpr.model.local.GDPRDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unused")
public final class GdprDaoProvider implements Factory<ConsentLocalStore> {
    private final GdprModule module;
    private final Provider<GDPRDatabase> databaseProvider;

    @SuppressWarnings("unused")
    public GdprDaoProvider(GdprModule module, Provider<GDPRDatabase> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public ConsentLocalStore provideDao() {
        // If the module returns null, this throws a NullPointerException carrying this message
        // instead of returning null.
        return Preconditions.checkNotNull(
                this.module.provideDao(this.databaseProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ConsentLocalStore> create(GdprModule module,
                                                    Provider<GDPRDatabase> databaseProvider) {
        return new GdprDaoProvider(module, databaseProvider);
    }

    @Override
    public ConsentLocalStore get() {
        return provideDao();
    }
}
