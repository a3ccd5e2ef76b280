/*
 * Wraps the device cloud service's HTTP endpoints in one process-wide object that builds Volley
 * requests and adds them to a shared queue. Most methods join ServiceConfig.getBaseUrl() with a
 * path, fill in ids and query parameters from a request object or plain arguments, and may
 * serialize a body with Gson. They then enqueue a GsonRequest whose parsed result or error reaches
 * the caller's listeners later, so no method returns data. setCameraSetting uses a plain
 * StringRequest, and uploadToS3 sends a file to a URL the caller supplies. Many methods share one
 * headers map, so each removes Content-Length first and re-adds it only for its own JSON body.
 */
package com.jalbebex.framework.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.request.DeviceRegistrationRequest;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.request.EventDeleteRequest;
import com.jalbebex.framework.api.request.EventListRequest;
import com.jalbebex.framework.api.request.FileRegistrationRequest;
import com.jalbebex.framework.api.request.FileUploadRequest;
import com.jalbebex.framework.api.response.AuthTokenResponse;
import com.jalbebex.framework.api.response.DailyStatsResponse;
import com.jalbebex.framework.api.response.DataArrayResponse;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.api.response.DeviceListResponse;
import com.jalbebex.framework.api.response.DeviceStatusResponse;
import com.jalbebex.framework.api.response.EmptyResponse;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.api.response.FileListResponse;
import com.jalbebex.framework.api.response.RegistrationResponse;
import com.jalbebex.framework.api.response.StatusResponse;
import com.jalbebex.framework.api.response.UrlResponse;
import com.jalbebex.framework.api.base.ApiKeyBase;
import com.jalbebex.framework.api.base.BaseResponse;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.UploadFileRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.ErrorLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so the only way in is getInstance, and every caller in the process
 * shares one headers map and one request queue.
 */
public class DeviceManager {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DeviceManager instance;
    /**
     * The Context passed to the first getInstance call; here it is used only to obtain the Volley
     * queue manager.
     */
    private Context context;
    /**
     * Header map reused by most request methods. Content-Type is set once and never removed.
     * Content-Length is removed at the start of each call and re-added only when that call has a
     * JSON body, so a length from an earlier POST does not carry over to a later GET or DELETE.
     */
    private Map<String, String> headers;
    /**
     * Supplies the request queue that every method adds its request to.
     */
    private VolleyQueueManager volleyManager;
    /**
     * Serializer for request bodies; downloadResourceAudio creates and uses its own local instance
     * instead.
     */
    private final Gson gson = new Gson();

    private DeviceManager(Context context) {
        this.context = context;
        volleyManager = VolleyQueueManager.getInstance(this.context);
        headers = new HashMap<>();
        // Because this entry is never removed, every request built with the shared map declares a
        // JSON body type, including requests that send no body.
        headers.put("Content-Type", "application/json");
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances. Only the first
     * call's context is used; later calls return the same object and ignore their argument.
     */
    public synchronized static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public void registerDevice(String apiKey,
                               DeviceRegistrationRequest requestObject,
                               Response.Listener<RegistrationResponse> responseListener,
                               Response.ErrorListener errorListener) {
        // The api key goes in the query string, and the Gson-serialized registration object is
        // POSTed as the body; the reply is parsed into RegistrationResponse.
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/register.json?api_key=" + apiKey;
        String payload = null;

        try {
            // If serialization throws, the message is logged and payload stays null, so the
            // request is still sent, but with no body and no Content-Length.
            payload = gson.toJson(requestObject);
        } catch (Exception e) {
            ErrorLogger.logError(e.getMessage());
        }
        headers.remove("Content-Length");
        if (payload != null) {
            try {

                // The length is counted in UTF-8 bytes, not characters: the body {"n":"é"} has 9
                // characters but is 10 bytes long, because é encodes as two bytes.
                headers.put("Content-Length", "" + payload.getBytes("UTF-8").length);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // This constructor form takes the method, URL, body, response class, headers and both
        // listeners.
        GsonRequest<RegistrationResponse> request = new GsonRequest<RegistrationResponse>(
                Request.Method.POST,
                url,
                payload,
                RegistrationResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void getDevices(ApiKeyBase baseObject,
                           Response.Listener<DeviceListResponse> responseListener,
                           Response.ErrorListener errorListener) {
        // Without a baseObject, the URL carries no api_key at all.
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/own.json";
        if (baseObject != null) {
            url = ServiceConfig.getBaseUrl() + "/v1/devices/own.json" + String.format("?api_key=%s", baseObject.getApiKey());
        }
        // Masks the key before logging. The regex replaces everything after api_key= up to the
        // next & or the end, so ".../own.json?api_key=abc123" is logged as
        // ".../own.json?api_key=***".
        AppLog.info("DeviceManager", "Load devices url: " + url.replaceAll("api_key=[^&]*", "api_key=***"));

        headers.remove("Content-Length");
        // This constructor form has no method or body argument; the other no-body queries in this
        // class use it too.
        GsonRequest<DeviceListResponse> request = new GsonRequest<DeviceListResponse>(
                url,
                DeviceListResponse.class,
                headers,
                responseListener,
                errorListener);

        // The arguments are the timeout, the maximum retries and the backoff multiplier. The first
        // attempt may take 15 000 ms. A multiplier of 1 grows the timeout by its own size, so the
        // single retry may take 30 000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 1, 1);
        request.setRetryPolicy(policy);

        volleyManager.getRequestQueue().add(request);
    }

    public void getEvents(DeviceSettingsRequest settingsRequest, Response.Listener<EventsResponse> responseListener, Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl() + "/v2/devices/%s/events.json";
        if (settingsRequest != null) {
            // The device id fills the %s in the path, and the query then starts with api_key, so
            // every later parameter is joined with &.
            url = String.format(url, settingsRequest.getDeviceId()) + String.format("?api_key=%s", settingsRequest.getApiKey());
            if (settingsRequest.getAlerts() != null)
                url += String.format("&alerts=%s", settingsRequest.getAlerts());
            if (settingsRequest.getEventCode() != null)
                url += String.format("&event_code=%s", settingsRequest.getEventCode());
            // Page and size are added only when positive, so page 0 is left out here, whereas
            // getEventsLongTimeout sends it.
            if (settingsRequest.getPage() > 0)
                url += String.format(Locale.US, "&page=%d", settingsRequest.getPage());
            if (settingsRequest.getSize() > 0)
                url += String.format(Locale.US, "&size=%d", settingsRequest.getSize());
            if (settingsRequest.getBeforeStartTime() != null)
                url += String.format("&before_start_time=%s", settingsRequest.getBeforeStartTime());
            if (settingsRequest.getProfileId() != null)
                url += String.format("&profile_id=%s", settingsRequest.getProfileId());
        }
        headers.remove("Content-Length");
        GsonRequest<EventsResponse> request = new GsonRequest<EventsResponse>(
                url,
                EventsResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    /**
     * Builds the same event query as getEvents, but with a fixed long timeout and no retry. Page
     * is also sent when it is zero.
     */
    public void getEventsLongTimeout(DeviceSettingsRequest settingsRequest, Response.Listener<EventsResponse> responseListener, Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl();
        if (settingsRequest != null) {
            url += String.format("/v2/devices/%s/events.json", settingsRequest.getDeviceId());

            url += String.format("?api_key=%s", settingsRequest.getApiKey());

            if (settingsRequest.getAlerts() != null)
                url += String.format("&alerts=%s", settingsRequest.getAlerts());
            if (settingsRequest.getEventCode() != null)
                url += String.format("&event_code=%s", settingsRequest.getEventCode());

            // With page 0 this appends "&page=0"; getEvents would drop the parameter.
            if (settingsRequest.getPage() >= 0)
                url += String.format(Locale.US, "&page=%d", settingsRequest.getPage());
            if (settingsRequest.getSize() > 0)
                url += String.format(Locale.US, "&size=%d", settingsRequest.getSize());
            if (settingsRequest.getBeforeStartTime() != null)
                url += String.format("&before_start_time=%s", settingsRequest.getBeforeStartTime());
            if (settingsRequest.getProfileId() != null)
                url += String.format("&profile_id=%s", settingsRequest.getProfileId());
        }
        headers.remove("Content-Length");
        GsonRequest<EventsResponse> request = new GsonRequest<>(
                url,
                EventsResponse.class,
                headers,
                responseListener,
                errorListener);
        // Fixed two-minute timeout; retry() always rethrows, so the request is not retried
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 2 * 60 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        volleyManager.getRequestQueue().add(request);
    }

    public void deleteEvents(EventDeleteRequest requestObject, Response.Listener<BaseResponse> responseListener, Response.ErrorListener errorListener) {
        // The registration id fills the path, and the request is sent as a DELETE with no body.
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/%s/events.json";
        if (requestObject != null) {
            url = String.format(url, requestObject.getRegistrationId()) + String.format("?api_key=%s", requestObject.getApiKey());
            if (requestObject.getEventIds() != null)
                url += String.format(Locale.US, "&event_ids=%s", requestObject.getEventIds());
            // The parameter is appended only when the flag is true, so its value is always "true".
            // A false flag sends nothing and leaves the choice to the server's default.
            if (requestObject.isDeleteChildEvents())
                url += String.format(Locale.US, "&delete_child_events=%s", requestObject.isDeleteChildEvents());
        }
        headers.remove("Content-Length");
        GsonRequest<BaseResponse> request = new GsonRequest<BaseResponse>(
                Request.Method.DELETE,
                url,
                null,
                BaseResponse.class,
                headers,
                responseListener,
                errorListener);
        // 3 * 60 * 1000 = 180 000 ms for the first attempt. With multiplier 1, the single retry
        // may take 360 000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(3 * 60 * 1000, 1, 1);
        request.setRetryPolicy(policy);
        volleyManager.getRequestQueue().add(request);
    }

    public void deleteDevice(AuthTokenRequest requestObject, Response.Listener<EmptyResponse> responseListener, Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/%s.json";
        if (requestObject != null) {
            // The registration id becomes the path segment, as in "/v1/devices/<id>.json",
            // followed by the api key.
            url = String.format(url, requestObject.getRegistrationId()) + String.format("?api_key=%s", requestObject.getApiKey());
        }
        AppLog.debug("DeviceManager", "Delete device url: " + url.replaceAll("api_key=[^&]*", "api_key=***"));
        headers.remove("Content-Length");
        GsonRequest<EmptyResponse> request = new GsonRequest<EmptyResponse>(
                Request.Method.DELETE,
                url,
                null,
                EmptyResponse.class,
                headers,
                responseListener,
                errorListener);
        // The first attempt may take 60 seconds and the single retry 120 seconds, because
        // multiplier 1 doubles the timeout.
        DefaultRetryPolicy policy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1, 1);
        request.setRetryPolicy(policy);

        volleyManager.getRequestQueue().add(request);
    }

    public void updateBasicInfo(DeviceNameRequest requestObject,
                                Response.Listener<DataResponse> responseListener,
                                Response.ErrorListener errorListener) {
        // POSTs the device's basic info as JSON to the basic.json path of its registration id.
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/%s/basic.json";
        String gsonObject = null;
        if (requestObject != null) {
            // This changes the caller's object: after the call, its registration id is null.
            // Passing the same object to another call would format "null" into that path.
            url = String.format(url, requestObject.getRegistrationId());
            // The id is already part of the path, so it is left out of the body
            requestObject.setRegistrationId(null);
        }
        try {
            // Gson leaves out null fields by default, so the cleared id is absent from the JSON
            // rather than sent as null.
            gsonObject = gson.toJson(requestObject);
        } catch (Exception e) {
            ErrorLogger.logError(e.getMessage());
        }
        headers.remove("Content-Length");
        if (gsonObject != null) {
            try {
                headers.put("Content-Length", "" + gsonObject.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        GsonRequest<DataResponse> request = new GsonRequest<DataResponse>(
                Request.Method.POST,
                url,
                gsonObject,
                DataResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void checkStatus(AuthTokenRequest requestObject,
                            Response.Listener<DeviceStatusResponse> responseListener,
                            Response.ErrorListener errorListener) {
        // No retry policy is set here, so Volley's default timeout and retry count apply.
        String url = ServiceConfig.getBaseUrl() + "/v1/devices/%s/check_status.json";
        if (requestObject != null) {
            url = String.format(url, requestObject.getRegistrationId()) + String.format("?api_key=%s", requestObject.getApiKey());
        }
        headers.remove("Content-Length");
        GsonRequest<DeviceStatusResponse> request = new GsonRequest<DeviceStatusResponse>(
                url,
                DeviceStatusResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void checkStatusWithTimeout(AuthTokenRequest requestObject,
                                       int retryCount,
                                       Response.Listener<DeviceStatusResponse> responseListener,
                                       Response.ErrorListener errorListener) {
        String endUrl = "/v1/devices/%s/check_status.json";
        String url = ServiceConfig.getBaseUrl() + endUrl;
        if (requestObject != null) {
            url = String.format(url, requestObject.getRegistrationId()) + String.format("?api_key=%s", requestObject.getApiKey());
        }
        headers.remove("Content-Length");
        GsonRequest<DeviceStatusResponse> request = new GsonRequest<DeviceStatusResponse>(
                url,
                DeviceStatusResponse.class,
                headers,
                responseListener,
                errorListener);
        // The timeout starts at 10 000 ms and grows by its own size on each retry. With retryCount
        // 2, there are up to three attempts, which may take 10, 20 and 40 seconds.
        DefaultRetryPolicy policy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), retryCount, 1);
        request.setRetryPolicy(policy);
        volleyManager.getRequestQueue().add(request);
    }

    public void getEventsByTime(String startTime, String endTime, DeviceSettingsRequest requestObject,
                                Response.Listener<EventsResponse> responseListener, Response.ErrorListener errorListener) {
        // A fresh map is built for each call, so this request does not depend on the shared
        // headers field or what other calls have done to it.
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        String url = ServiceConfig.getBaseUrl();
        if (requestObject != null) {
            url += String.format("/v2/devices/%s/events.json", requestObject.getDeviceId());
            url += String.format("?api_key=%s", requestObject.getApiKey());
            if (requestObject.getSize() > 0)
                url += String.format("&size=%d", requestObject.getSize());
            // Page is sent even when zero; size is sent only when positive.
            if (requestObject.getPage() >= 0)
                url += String.format("&page=%d", requestObject.getPage());
            if (requestObject.getAlerts() != null)
                url += String.format("&alerts=%s", requestObject.getAlerts());
            if (requestObject.getProfileId() != null)
                url += String.format("&profile_id=%s", requestObject.getProfileId());

            // startTime maps to after_start_time and endTime to before_start_time, which bound the
            // window on both sides. Either can be null to leave that side open.
            if (startTime != null)
                url += String.format("&after_start_time=%s", startTime);
            if (endTime != null)
                url += String.format("&before_start_time=%s", endTime);
        }

        map.remove("Content-Length");
        GsonRequest<EventsResponse> request = new GsonRequest<>(
                url,
                EventsResponse.class,
                map,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void postDeviceEvents(String token,
                                 EventListRequest requestObject,
                                 Response.Listener<DataArrayResponse> responseListener,
                                 Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl();
        if (token != null) {
            // Events are authenticated by the device token in the query, not by an api key.
            url += String.format("/v2/devices/events?device_token=%s", token);
        }
        String gsonObject = null;
        try {
            // The whole EventListRequest is serialized as the POST body; the reply is parsed into
            // DataArrayResponse.
            gsonObject = gson.toJson(requestObject);

        } catch (Exception e) {
            ErrorLogger.logError(e.getMessage());
        }
        headers.remove("Content-Length");
        if (gsonObject != null) {
            try {

                headers.put("Content-Length", "" + gsonObject.getBytes("UTF-8").length);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        GsonRequest<DataArrayResponse> request = new GsonRequest<>(
                Request.Method.POST,
                url,
                gsonObject,
                DataArrayResponse.class,
                headers,
                responseListener,
                errorListener);

        volleyManager.getRequestQueue().add(request);
    }

    public void getDeviceToken(AuthTokenRequest requestObject,
                               Response.Listener<AuthTokenResponse> responseListener,
                               Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl();
        if (requestObject != null) {
            // The api key and the registration id both go in the query string rather than in the
            // path.
            url += String.format("/v1/devices/get_device_token?api_key=%s&registration_id=%s",
                    requestObject.getApiKey(), requestObject.getRegistrationId());
        }
        headers.remove("Content-Length");
        GsonRequest<AuthTokenResponse> request = new GsonRequest<AuthTokenResponse>(
                url,
                AuthTokenResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void setCameraSetting(String token, HashMap<String, String> cameraSetting,
                                 Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl();
        if (token != null) {
            // The command and the auth token are fixed query parameters; the settings are appended
            // after them.
            url += String.format("/BMS/cameraservice?action=command&command=set_camera_setting&auth_token=%s", token);
        }

        // cameraSetting must not be null, since its entries are iterated. HashMap gives no fixed
        // order, so the parameter order in the URL can vary; an entry brightness=5 adds
        // "&brightness=5".
        for (Map.Entry<String, String> entry : cameraSetting.entrySet()) {
            url += String.format("&%s=%s", entry.getKey(), entry.getValue());
        }
        // StringRequest passes the raw response text to the listener and sends none of the shared
        // headers.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void uploadAudioRecording(String apiKey, FileRegistrationRequest requestObject,
                                     Response.Listener<UrlResponse> responseListener, Response.ErrorListener errorListener) {
        // POSTs the serialized file registration data with the api key in the query; the reply is
        // parsed into UrlResponse.
        String url = ServiceConfig.getBaseUrl() + String.format("/v1/uploads/audio_recording?api_key=%s", apiKey);

        String gsonObject = null;
        try {
            gsonObject = gson.toJson(requestObject);

        } catch (Exception e) {
            ErrorLogger.logError(e.getMessage());
        }
        headers.remove("Content-Length");
        if (gsonObject != null) {
            try {
                headers.put("Content-Length", "" + gsonObject.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.logError(e.getMessage());
            }
        }
        GsonRequest<UrlResponse> request = new GsonRequest<>(
                Request.Method.POST,
                url,
                gsonObject,
                UrlResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void getAudioRecording(String apiKey,
                                  String deviceId,
                                  String filePath,
                                  Response.Listener<BaseResponse> responseListener,
                                  Response.ErrorListener errorListener) {

        // deviceId and filePath (encoded: a recording's name may hold spaces) are inserted as path
        // segments and apiKey as the auth_token parameter. The request is sent as a DELETE with no body.
        String url = ServiceConfig.getBaseUrl() + String.format("/v1/devices/%s/audio_recording/%s/?auth_token=%s",
                deviceId, Uri.encode(filePath), apiKey);

        // The DELETE has no body, so any length left by an earlier POST is removed.
        headers.remove("Content-Length");
        GsonRequest<BaseResponse> request = new GsonRequest<>(
                Request.Method.DELETE,
                url,
                null,
                BaseResponse.class,
                headers,
                responseListener,
                errorListener);

        volleyManager.getRequestQueue().add(request);
    }

    public void uploadToS3(String url, File file,
                           Response.Listener<StatusResponse> responseListener, Response.ErrorListener errorListener) {
        // A separate map replaces the shared JSON headers, because this request sends raw file
        // bytes.
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/octet-stream");
        // Asks S3 to store the object encrypted at rest with S3-managed keys.
        map.put("x-amz-server-side-encryption", "AES256");

        // The URL is used exactly as given, without the service base URL, and the file itself is
        // the request body.
        UploadFileRequest<StatusResponse> request = new UploadFileRequest<>(url,
                StatusResponse.class,
                map,
                responseListener, errorListener, file);

        // TimeUnit.SECONDS.toMillis(5000) is 5 000 000 ms, which fits in an int. With two retries
        // and multiplier 2, the timeout grows from 5 000 000 to 15 000 000 and then to 45 000 000
        // ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(5000), 2, 2);
        request.setRetryPolicy(policy);
        volleyManager.getRequestQueue().add(request);
    }

    public void getEventsSummary(DeviceSettingsRequest requestObject,
                                 Response.Listener<DailyStatsResponse> responseListener, Response.ErrorListener errorListener) {
        String url = ServiceConfig.getBaseUrl();
        // Daily statistics are requested for one device. The page comes from getPageIndex, not
        // getPage as in the event queries, and it is sent even when zero.
        if (requestObject != null) {
            url += String.format("/v2/devices/%s/events_summary.json?api_key=%s&time_window=daily",
                    requestObject.getDeviceId(), requestObject.getApiKey());
            // the caller's page index (the month, 1 to 12) was set but never sent
            url += String.format(Locale.US, "&page=%d", requestObject.getPageIndex());
        }
        headers.remove("Content-Length");
        GsonRequest<DailyStatsResponse> request = new GsonRequest<DailyStatsResponse>(
                url,
                DailyStatsResponse.class,
                headers,
                responseListener,
                errorListener);
        volleyManager.getRequestQueue().add(request);
    }

    public void listMedia(String token, String type, int pageNo, int pageSize, String deviceId,
                          Response.Listener<FileListResponse> listenerListener, Response.ErrorListener errorListener) {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        // pageNo and pageSize are turned into strings first so that %s can format them; pageNo 2
        // and pageSize 20 give "&page_no=2&page_size=20". deviceId is sent as the keyword filter.
        String url = ServiceConfig.getBaseUrl() +
                String.format("/v1/media?api_key=%s&content_type=%s&page_no=%s&page_size=%s&keyword=%s",
                        token, type, String.valueOf(pageNo), String.valueOf(pageSize), deviceId);

        // Logs the URL with the api_key value masked, using the same regex as the other log calls.
        AppLog.debug("DeviceManager", "download audio url: " + url.replaceAll("api_key=[^&]*", "api_key=***"));
        map.remove("Content-Length");

        GsonRequest<FileListResponse> request = new GsonRequest<>(
                url,
                FileListResponse.class,
                map,
                listenerListener,
                errorListener);

        volleyManager.getRequestQueue().add(request);
    }

    public void downloadResourceAudio(String token, String mediaId, FileUploadRequest uploadRequest,
                                      Response.Listener<String> preSignedUrlModel, Response.ErrorListener errorListener) {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        Gson gson = new Gson();
        // The media id fills the path, the api key goes in the query, and the serialized
        // uploadRequest is POSTed as the body.
        String url = ServiceConfig.getBaseUrl() + String.format("/v1/media/%s/download?api_key=%s", mediaId, token);
        AppLog.debug("DeviceManager", "download resource audio url: " + url.replaceAll("api_key=[^&]*", "api_key=***"));
        String gsonObject = null;
        try {
            gsonObject = gson.toJson(uploadRequest);
        } catch (Exception e) {
            ErrorLogger.logError(e.getMessage());
        }
        map.remove("Content-Length");
        if (gsonObject != null) {
            try {
                map.put("Content-Length", "" + gsonObject.getBytes("UTF-8").length);
                // Logs the byte length and the full JSON body; only the api_key in the URL is
                // masked.
                AppLog.debug("DeviceManager", "download content length: " + gsonObject.getBytes("UTF-8").length + ", body: " + gsonObject);
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.logError(e.getMessage());
            }

        }
        // Passing String.class makes GsonRequest turn the response into a String, which is handed
        // to the listener named preSignedUrlModel.
        GsonRequest<String> request = new GsonRequest<>(
                Request.Method.POST,
                url,
                gsonObject,
                String.class,
                map,
                preSignedUrlModel,
                errorListener);

        volleyManager.getRequestQueue().add(request);
    }


}
