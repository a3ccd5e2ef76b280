/*
 * Sends the calendar's reminder and appointment create, read, update and delete calls to the cloud
 * service as Volley requests, and GsonRequest parses each JSON reply into the given response type.
 * A client, usually the shared one from getInstance, holds one header map built in the constructor
 * from the stored auth settings plus JSON content headers, and every call reuses that same map.
 * Each method reads the current api_key from shared preferences and adds it as a query parameter
 * to a /v6 path under the configured base URL. It then queues the request, and results arrive
 * later on the supplied listener or error listener.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.RepeatOptionsResponse;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderListResponse;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderResponse;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.AppointmentListResponse;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.AppointmentResponse;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class CalendarApiClient {
    /**
     * Created lazily by getInstance, but the constructor is public, so separate clients can still
     * be built alongside it.
     */
    private static CalendarApiClient instance;
    private VolleyQueueManager requestManager;
    /**
     * Filled once per client, so later changes to the stored auth values are not seen by an
     * existing instance.
     */
    private Map<String, String> headers;
    private final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(8).excludeFieldsWithoutExposeAnnotation().create();

    public CalendarApiClient(Context mContext) {
        requestManager = com.jalbebex.framework.net.VolleyQueueManager.getInstance(mContext);

        this.headers = new HashMap<>();
        // Auth values are copied when the client is built, and a null result simply adds none.
        Map<String, String> authParams = com.jalbebex.framework.service.version.Settings2.getInstance(mContext).getValues();
        if (authParams != null) {
            headers.putAll(authParams);
        }

        // These are put after the auth values, so they replace any auth entry with the same key.
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json");
    }

    /**
     * The context only matters on the first call, and later calls return the existing client
     * whatever context they pass.
     */
    public static CalendarApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarApiClient(context);
        }

        return instance;
    }

    public void getReminder(String profileId, Response.Listener<ReminderListResponse> listener, Response.ErrorListener errorListener) {
        // Read on every call rather than cached, so a key stored after the client was built is
        // still used.
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        // For example, profileId "p1" and key "k" give the base URL followed by
        // "/v6/reminders/profile/p1?api_key=k".
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() +
                String.format("/v6/reminders/profile/%1$s?api_key=%2$s", profileId, access_token);
        // The same header map object goes to every request this client builds, so this removal
        // changes the map all of them share.
        headers.remove("Content-Length");
        // Uses the short constructor with no method or body, unlike the write calls below, which
        // pass the method explicitly.
        GsonRequest<ReminderListResponse> gsonRequest = new GsonRequest<>(url, ReminderListResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    /**
     * Same flow as getReminder, but it requests the /user reminder list instead of one profile's
     * list.
     */
    public void getReminders(Response.Listener<ReminderListResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() + String.format("/v6/reminders/user?api_key=%s", access_token);
        headers.remove("Content-Length");
        GsonRequest<ReminderListResponse> gsonRequest = new GsonRequest<>(url, ReminderListResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    /**
     * Fetches the reminder types list, parsed as RepeatOptionsResponse.
     */
    public void getReminderTypes(Response.Listener<RepeatOptionsResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() + String.format("/v6/reminders/types?api_key=%s", access_token);
        headers.remove("Content-Length");
        GsonRequest<RepeatOptionsResponse> gsonRequest = new GsonRequest<>(url, RepeatOptionsResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    /**
     * Routes the save: an edit becomes a PUT addressed by the reminder's id, and a new reminder
     * becomes a POST. Both reply to the same listeners.
     */
    public void saveReminder(Reminder reminder, boolean isEditing, Response.Listener<ReminderResponse> listener, Response.ErrorListener errorListener) {
        if (isEditing) {
            updateReminder(reminder, listener, errorListener);
        } else {
            createReminder(reminder, listener, errorListener);
        }
    }

    public void createReminder(Reminder reminder, Response.Listener<ReminderResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() + String.format("/v6/reminders?api_key=%s", access_token);
        headers.remove("Content-Length");
        // Clears the id on the caller's own object before serializing, so the POST carries no id
        // even when the reminder was copied from an existing one.
        reminder.setReminderId(null);
        String body = gson.toJson(reminder);
        GsonRequest<ReminderResponse> gsonRequest = new GsonRequest<>(Request.Method.POST, url, body, ReminderResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    public void updateReminder(Reminder reminder, Response.Listener<ReminderResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() +
                String.format("/v6/reminders/%1$s?api_key=%2$s", reminder.getReminderId(), access_token);
        headers.remove("Content-Length");
        // The full exposed object goes in the PUT body, alongside the id already in the path.
        String body = gson.toJson(reminder);
        GsonRequest<ReminderResponse> gsonRequest = new GsonRequest<>(Request.Method.PUT, url, body, ReminderResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    public void deleteReminder(String reminderId, Response.Listener<ReminderResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() +
                String.format("/v6/reminders/%1$s?api_key=%2$s", reminderId, access_token);
        headers.remove("Content-Length");
        // No body is sent, and the id in the path alone names the reminder to delete.
        GsonRequest<ReminderResponse> gsonRequest = new GsonRequest<>(Request.Method.DELETE, url, null, ReminderResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    /**
     * Appointment calls mirror the reminder calls: the same URL scheme, shared headers and api_key
     * query parameter.
     */
    public void getAppointments(Response.Listener<AppointmentListResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() + String.format("/v6/appointments/user?api_key=%s", access_token);
        headers.remove("Content-Length");
        GsonRequest<AppointmentListResponse> gsonRequest = new GsonRequest<>(url, AppointmentListResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    /**
     * An edit becomes a PUT to the appointment's id, and a new appointment becomes a POST.
     */
    public void saveAppointment(Appointment appointment, boolean isEditing, Response.Listener<AppointmentResponse> listener, Response.ErrorListener errorListener) {
        if (isEditing) {
            updateAppointment(appointment, listener, errorListener);
        } else {
            createAppointment(appointment, listener, errorListener);
        }
    }

    public void createAppointment(Appointment appointment, Response.Listener<AppointmentResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() + String.format("/v6/appointments?api_key=%s", access_token);
        headers.remove("Content-Length");
        // Clears the caller's appointment id, so the POST body carries none.
        appointment.setAppointmentId(null);
        String body = gson.toJson(appointment);
        GsonRequest<AppointmentResponse> gsonRequest = new GsonRequest<>(Request.Method.POST, url, body, AppointmentResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    public void updateAppointment(Appointment appointment, Response.Listener<AppointmentResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() +
                String.format("/v6/appointments/%1$s?api_key=%2$s", appointment.getAppointmentId(), access_token);
        headers.remove("Content-Length");
        String body = gson.toJson(appointment);
        GsonRequest<AppointmentResponse> gsonRequest = new GsonRequest<>(Request.Method.PUT, url, body, AppointmentResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }

    public void deleteAppointment(String appointmentId, Response.Listener<AppointmentResponse> listener, Response.ErrorListener errorListener) {
        String access_token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        String url = com.jalbebex.framework.service.cloud.ServiceConfig.getBaseUrl() +
                String.format("/v6/appointments/%1$s?api_key=%2$s", appointmentId, access_token);
        headers.remove("Content-Length");
        // A DELETE with a null body, addressed only by the id in the path.
        GsonRequest<AppointmentResponse> gsonRequest = new GsonRequest<>(Request.Method.DELETE, url, null, AppointmentResponse.class, headers, listener, errorListener);
        requestManager.getRequestQueue().add(gsonRequest);
    }
}
