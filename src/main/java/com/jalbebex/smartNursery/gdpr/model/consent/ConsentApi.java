package com.jalbebex.smartNursery.gdpr.model.consent;

import b.ad;

import d.c.f;
import d.c.o;
import d.c.t;

import io.b.h_2;

public interface ConsentApi {

    /**
     * Both calls share this path and send the key as the "api_key" query parameter.
     */
    @f(a = "/v6/user_consents?")
    d.b_2<ConsentRecord[]> getConsents(@t(a = "api_key") String apiKey);

    @o(a = "/v6/user_consents?")
    h_2<ad> saveConsents(@t(a = "api_key") String apiKey, @d.c.a_2 ConsentRecord[] records);
}
