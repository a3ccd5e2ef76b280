/*
 * Holds the factory methods that build the GDPR dependencies; every call creates a new object, and
 * the module keeps no state of its own. Single shared instances come from the DoubleCheck
 * providers in GdprComponent. The API client is built on the lenient Gson, and the local store
 * wraps the Room database.
 */
package com.jalbebex.smartNursery.gdpr.injection;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentApi;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;
import com.jalbebex.smartNursery.gdpr.model.local.GDPRDatabase;

import retrofit2.Retrofit;

import javax.inject.Singleton;

public class GdprModule {
    @Singleton
    ConsentRepository provideFeatureStore() {
        return new ConsentRepository();
    }

    @Singleton
    com.google.gson.Gson provideGson() {
        // Lenient parsing accepts slightly malformed JSON in responses instead of throwing.
        return new com.google.gson.GsonBuilder().setLenient().create();
    }

    @Singleton
    ConsentApi provideApi(com.google.gson.Gson gson) {
        // The base URL is read from ServiceConfig when the client is built; the Gson converter
        // parses bodies, and the RxJava 2 adapter lets ConsentApi methods return Rx types.
        return new Retrofit.Builder()
                .baseUrl(ServiceConfig.getBaseUrl())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .build()
                .create(ConsentApi.class);
    }

    @Singleton
    GDPRDatabase provideDatabase() {
        // Opens the Room database file "gdpr-database"; allowMainThreadQueries stops Room from
        // throwing when ConsentLocalStore is called on the UI thread.
        return android.arch.persistence.room.Room.databaseBuilder(AppContext.getContext(),
                GDPRDatabase.class, "gdpr-database")
                .allowMainThreadQueries()
                .build();
    }

    @Singleton
    ConsentLocalStore provideDao(GDPRDatabase database) {
        return new ConsentLocalStore(database);
    }
}
