/*
 * Creates a private group by POSTing the PrivateGroup as JSON to the group endpoint, then passes
 * the server's reply, parsed back into a PrivateGroup, to the created callback. Serialization
 * happens inside execute, so its failures are logged and reported synchronously before any request
 * is queued. Network errors arrive later through errorListener, and parse errors through
 * jsonListener.
 */
package com.telvator.xmpp_client_wrapper.rest;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.xmpp_client_wrapper.socialgraph.model.PrivateGroup;

import org.json.JSONObject;

public class PrivateGroupChatsCreator extends BaseAction {

    private final String url;
    private final PrivateGroupCreatedCallback resultCallback;
    private final PrivateGroup groupToBeCreated;

    public PrivateGroupChatsCreator(Context context,
                                    String host,
                                    ErrorCallback errorCallback,
                                    PrivateGroupCreatedCallback privateGroupCreatedCallback,
                                    PrivateGroup groupToBeCreated) {
        super(context, host, errorCallback);
        this.resultCallback = privateGroupCreatedCallback;
        this.url = String.format("%s://%s:%s/plugins/privategroups/v1/groups",
                "http", host, "9090");
        this.groupToBeCreated = groupToBeCreated;
    }

    @Override
    public void execute() {
        try {
            // Jackson produces the JSON text, with dates in ISO 8601. It is then reparsed into an
            // org.json JSONObject because that is the body type JsonObjectRequest takes.
            String groupJsonStr = objectMapper.writeValueAsString(groupToBeCreated);
            JsonObjectRequest createGroupRequest =
                    new JsonObjectRequest(Request.Method.POST, url, new JSONObject(groupJsonStr), jsonListener, errorListener);
            requestQueue.add(createGroupRequest);
        } catch (Exception e) {
            Log.e("xmpp", "Failed to create private group", e);
            getErrorCallback().onError(e);
        }
    }

    private final Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject privateGroupJson) {
            try {
                // The org.json object is turned back into text so Jackson can bind it to
                // PrivateGroup. An exception from onPrivateGroupCreated is also caught here and
                // reported as an error.
                PrivateGroup privateGroup = objectMapper.readValue(privateGroupJson.toString(), PrivateGroup.class);

                resultCallback.onPrivateGroupCreated(privateGroup);
            } catch (Exception e) {
                getErrorCallback().onError(e);
            }
        }
    };

    public interface PrivateGroupCreatedCallback {
        void onPrivateGroupCreated(PrivateGroup privateGroup);
    }

}
