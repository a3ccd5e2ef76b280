/*
 * Sends a multipart POST whose body and Content-Type both come from the entity, while reply
 * parsing, header fallback and delivery are inherited from GsonRequest.
 */
package com.jalbebex.framework.net;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs a multipart entity and parses the JSON reply like GsonRequest.
 */
public class MultipartRequest<T> extends GsonRequest<T> {

    private final MultipartEntity entity;

    public MultipartRequest(String url, Class<T> clazz, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener,
                            MultipartEntity entity) {
        // requestBody is null because getBody below serializes the entity instead.
        super(Method.POST, url, null, clazz, headers, listener, errorListener);
        this.entity = entity;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The entity's content type carries the part boundary, so it replaces the JSON one.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        // Copying first leaves the caller's header map unchanged, and this put overrides any
        // Content-Type it already held.
        headers.put("Content-Type", getBodyContentType());
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole entity is buffered in memory, so file parts are held as bytes before
            // sending.
            entity.writeTo(out);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return out.toByteArray();
    }
}
