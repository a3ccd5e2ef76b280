/*
 * Changes how the framework's Gson request parses responses: it decodes the body as UTF-8 and maps
 * it with the inherited gson onto the inherited clazz. Cache metadata for a successful response
 * comes from the response headers.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends com.jalbebex.framework.net.GsonRequest {
    public GsonRequest(String url, Class clazz, Map headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, clazz, headers, listener, errorListener);
    }

    public GsonRequest(int method, String url, String requestBody, Class clazz, Map headers, Response.Listener<T> listener,
                 Response.ErrorListener errorListener) {
        super(method, url, requestBody, clazz, headers, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The body is always decoded as UTF-8, whatever charset the response headers declare.
            String data = new String(response.data, "utf-8");
            Object value = gson.fromJson(data, clazz);
            // An unchecked cast, so a clazz that does not match the listener's type is not caught
            // at this point.
            result = Response.success((T) value, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
