package com.jalbebex.framework.service.cloud;

public class Constants {

    /**
     * The cloud API base URL; it follows ServiceConfig, which the url_server setting replaces.
     */
    public static String getApiBaseUrl() {
        return ServiceConfig.getBaseUrl();
    }
}
