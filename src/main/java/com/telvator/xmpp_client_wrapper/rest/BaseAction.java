/*
 * Base for one-shot REST actions: each subclass builds a URL, and execute queues a Volley request
 * whose failures flow through errorListener to the caller's ErrorCallback. The constructor gives
 * every instance a Jackson mapper that reads and writes dates in ISO 8601.
 */
package com.telvator.xmpp_client_wrapper.rest;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

public abstract class BaseAction {

    protected final Context context;
    protected final String host;
    protected final RequestQueue requestQueue;
    protected final ObjectMapper objectMapper;
    /**
     * Reads errorCallback only when a failure arrives, and drops the error silently if no callback
     * was given.
     */
    protected final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (errorCallback != null) {
                errorCallback.onError(error);
            }
        }
    };
    private ErrorCallback errorCallback;

    protected BaseAction(Context context, String host, ErrorCallback errorCallback) {
        this.context = context;
        this.host = host;
        this.errorCallback = errorCallback;
        // Each action starts its own queue, so actions share no queue state.
        requestQueue = Volley.newRequestQueue(context);
        objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(new ISO8601DateFormat());
    }

    protected ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public abstract void execute();

    public interface ErrorCallback {
        void onError(Throwable error);
    }

}
