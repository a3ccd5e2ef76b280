/*
 * Sends a file's bytes as a PUT body and reports only the reply's status code. getBody reads the
 * file in full each time Volley asks for the body, and getBodyContentType takes a caller's
 * Content-Type header or falls back to a binary type. parseNetworkResponse turns the status into a
 * T through Gson before deliverResponse passes it to the listener.
 */
package com.jalbebex.framework.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Uploads a file as the raw body of a PUT (e.g. to a pre-signed storage URL). The reply carries no
 * JSON, so clazz is filled from the HTTP status code as {"status": code}.
 */
public class UploadFileRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final File file;

    public UploadFileRequest(String url, Class<T> clazz, Map<String, String> headers,
                             Response.Listener<T> listener, Response.ErrorListener errorListener, File file) {
        super(Method.PUT, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.file = file;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map falls back to the base Request headers.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // e.g. headers {"Content-Type": "image/jpeg"} give image/jpeg; a null map or a missing key
        // gives application/octet-stream.
        if (headers != null && headers.get("Content-Type") != null) {
            return headers.get("Content-Type");
        }
        return "application/octet-stream";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole file is loaded into one array sized from file.length().
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            // read can return fewer bytes than asked, so the loop keeps reading until the array is
            // full or the stream ends.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            // Failures are rethrown as AuthFailureError because that is the only checked exception
            // getBody may throw.
            throw new AuthFailureError("Cannot read " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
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
            JsonObject status = new JsonObject();
            status.addProperty("status", response.statusCode);
            // e.g. a 204 reply becomes {"status": 204}, which Gson copies into clazz's status
            // field; a clazz without such a field gets none of it.
            return Response.success(gson.fromJson(status, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
