/*
 * Status fields that Gson reads from the top level of each API reply; the response classes extend
 * it and add their own "data" object.
 */
package com.jalbebex.framework.api.base;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("status")
    private int status;

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only a JSON status of exactly 200 counts as success; a reply without a status field leaves
     * it at 0, which is not success.
     */
    public boolean isSuccess() {
        return status == 200;
    }
}
