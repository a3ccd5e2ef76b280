/*
 * Gson target for the certificate response: the JSON "data" object holds "mqtt_certificates" (CA
 * certificate, client certificate, client key) and "mqtt_server_host", and the getters reach
 * through those nested objects.
 */
package com.jalbebex.framework.mqtt2;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class MqttConfig extends BaseResponse {

    @SerializedName("data")
    private MqttData data;

    /**
     * Every getter dereferences data, and the certificate getters also certificates, so a response
     * missing either object makes them throw NullPointerException.
     */
    public String getCaCrt() {
        return data.certificates.caCrt;
    }

    public String getClientCrt() {
        return data.certificates.clientCrt;
    }

    public String getClientKey() {
        return data.certificates.clientKey;
    }

    public String getHost() {
        return data.host;
    }

    class Certificates {
        @SerializedName("ca_crt")
        private String caCrt;

        @SerializedName("client_crt")
        private String clientCrt;

        @SerializedName("client_key")
        private String clientKey;
    }

    class MqttData {

        @SerializedName("mqtt_certificates")
        private Certificates certificates;

        @SerializedName("mqtt_server_host")
        private String host;
    }
}
