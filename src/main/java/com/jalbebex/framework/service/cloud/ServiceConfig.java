/*
 * Holds the base address for cloud service calls as static state, so one setBaseUrl call changes
 * what every later getBaseUrl caller in the process sees.
 */
package com.jalbebex.framework.service.cloud;

public class ServiceConfig {

    private static String baseUrl = "https://api.vendor.example";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        ServiceConfig.baseUrl = baseUrl;
    }

    private static String currencyUrl = "https://currency.vendorsite.example/currency/plans/recurly/ip/%s/planid/%s";
}
