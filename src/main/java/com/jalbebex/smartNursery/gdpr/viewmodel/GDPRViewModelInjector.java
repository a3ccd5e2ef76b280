/*
 * Sets each of the view model's two repository fields by direct assignment. This works because the
 * fields are package-visible and this class is in the same package.
 */
package com.jalbebex.smartNursery.gdpr.viewmodel;

import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRepository;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentLocalStore;

public final class GDPRViewModelInjector {
  public static void injectLocalRepository(GDPRViewModel instance, ConsentLocalStore localRepository) {
    instance.localRepository = localRepository;
  }
  public static void injectRemoteRepository(GDPRViewModel instance, ConsentRepository remoteRepository) {
    instance.remoteRepository = remoteRepository;
  }
}
