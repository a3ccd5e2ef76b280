/*
 * Sends a Volley request with an optional UTF-8 text body and turns the reply into a T. The
 * constructor fixes the method, body, target class, headers and listener. Volley then asks
 * getHeaders and getBody while sending, parseNetworkResponse builds the result, and
 * deliverResponse hands it to the listener. Subclasses reuse gson and clazz and may replace the
 * body and content type.
 */
package com.jalbebex.framework.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request whose reply body is parsed by Gson into clazz. A String clazz gets the raw body.
 */
public class GsonRequest<T> extends Request<T> {

    protected final Gson gson = new Gson();
    protected final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final String requestBody;

    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A GET with no body: requestBody is null, so getBody returns null.
        this(Method.GET, url, null, clazz, headers, listener, errorListener);
    }

    public GsonRequest(int method, String url, String requestBody, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to the base Request headers instead of sending none.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (requestBody == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, with utf-8 when none is
            // given; e.g. "text/plain; charset=ISO-8859-1" decodes as Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result;
            // A String target skips Gson, so a plain-text or non-JSON reply still succeeds; the
            // cast cannot fail because clazz is String.class.
            if (clazz == String.class) {
                result = clazz.cast(json);
            } else {
                result = gson.fromJson(json, clazz);
            }
            // The reply's cache headers go with the parsed result, so Volley's cache can store and
            // reuse it.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
