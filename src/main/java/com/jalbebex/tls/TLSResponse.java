package com.jalbebex.tls;

import android.support.annotation.Keep;

/**
 * Response returned by the TLS library.
 */
@Keep
public class TLSResponse {

    /**
     * Local codes; -10 and -11 lie outside -0x42 to -0x52, the range of TLSPSK's constants.
     */
    private static final int UNSUPPORTED_COMMAND = -10;
    private static final int INVALID_COMMAND = -11;

    private int code;
    private String response;

    /**
     * Constructor
     *
     * @param code sent by the TLS library as defined in {@link com.jalbebex.tls.TLSPSK}
     * @param response response data, may be {@code null}; an "Unsupported command" or
     *                 "Invalid command" reply overrides the code.
     */
    public TLSResponse(int code, String response) {
        this.code = code;
        this.response = response;
        if (response != null) {
            // Trimmed first so leading whitespace cannot hide the prefix; the stored response
            // keeps it.
            String pre = response.trim();
            if (pre.startsWith("Unsupported command")) {
                this.code = UNSUPPORTED_COMMAND;
            } else if (pre.startsWith("Invalid command")) {
                this.code = INVALID_COMMAND;
            }
        }
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        if (this.response != null)
            return this.response.trim();
        else
            return this.response;
    }

    @Override
    public String toString() {
        if (this.response != null)
            this.response = this.response.trim();
        return "Response code: " + this.code + ", response data: \"" + this.response + "\"";
    }
}
