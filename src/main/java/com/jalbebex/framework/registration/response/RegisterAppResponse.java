/*
 * Response to both registration calls, wrapping the registration record found under the JSON
 * "data" key. toString renders that record's fields as one line of text.
 */
package com.jalbebex.framework.registration.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class RegisterAppResponse extends BaseResponse {

    @SerializedName("data")
    RegistrationData data;

    public RegistrationData getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append(" name : ").append(data.getAppName());
        stringBuilder.append(" , software version:-").append(data.getSoftwareVersion());
        stringBuilder.append(" , notification type:-").append(data.getNotificationType());
        stringBuilder.append(" , app regId :- ").append(data.getRegistrationId());
        stringBuilder.append(" , sns endpoint :-").append(data.getSnsEndpoint());
        stringBuilder.append(" , device code:- ").append(data.getDeviceCode());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
