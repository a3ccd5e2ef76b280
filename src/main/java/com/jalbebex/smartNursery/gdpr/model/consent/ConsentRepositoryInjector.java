/*
 * Sets a repository's api field directly, bypassing the component injection done in its
 * constructor.
 */
package com.jalbebex.smartNursery.gdpr.model.consent;

public final class ConsentRepositoryInjector {

    public static void injectApi(ConsentRepository consentRepository, ConsentApi api) {
        consentRepository.api = api;
    }
}
