/*
 * Lazily created singleton that queues a request for the caller's country info at the API base URL
 * plus /currency/me. Headers start from stored settings values with a JSON Content-Type forced on
 * top, and results go to the listeners passed in.
 */
package com.jalbebex.framework.currency;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.service.cloud.Constants;
import com.jalbebex.framework.service.cloud.location.model.response.CountryInfo;
import com.jalbebex.framework.service.version.Settings2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CurrencyClient {
   private static CurrencyClient instance;
   private final Gson gson = new Gson();
   private Context context;
   private VolleyQueueManager requestQueue;
   private Map<String, String> headers;

   /**
    * The stored values are copied first so the Content-Type put afterwards overrides any stored
    * one.
    */
   private CurrencyClient(Context appContext) {
      this.context = appContext;
      this.requestQueue = VolleyQueueManager.getInstance(this.context);
      this.headers = new ConcurrentHashMap<>();
      Map<String, String> storedHeaders = Settings2.getInstance(this.context).getValues();
      if (storedHeaders != null) {
         this.headers.putAll(storedHeaders);
      }

      this.headers.put("Content-Type", "application/json");
   }

   /**
    * Synchronized so concurrent first calls build one instance; later calls ignore their Context
    * argument.
    */
   public static synchronized CurrencyClient getInstance(Context appContext) {
      if (instance == null) {
         instance = new CurrencyClient(appContext);
      }

      return instance;
   }

   public void fetchCurrency(Response.Listener<CountryInfo> listener, Response.ErrorListener errorListener) {
      String url = Constants.getApiBaseUrl() + "/currency/me";
      // Any Content-Length entry is dropped from the shared header map before it is handed to the
      // request.
      this.headers.remove("Content-Length");
      GsonRequest request = new GsonRequest<>(url, CountryInfo.class, this.headers, listener, errorListener);
      // Turning caching off and clearing the cache entry makes every call go to the network
      // instead of returning a stored response.
      request.setShouldCache(false);
      request.setCacheEntry((Cache.Entry)null);
      this.requestQueue.getRequestQueue().add(request);
   }
}
