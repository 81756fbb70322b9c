/*
 * Lists the private groups of one user with a GET to that user's group endpoint. It binds the JSON
 * array to PrivateGroup objects with Jackson and passes the list to the result callback. Network
 * failures reach the error callback through errorListener. Parse failures and exceptions from the
 * result callback are caught in stringListener and sent there too.
 */
package com.telvator.xmpp_client_wrapper.rest;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.telvator.xmpp_client_wrapper.socialgraph.model.PrivateGroup;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

public class PrivateGroupChatsRetriever extends BaseAction {

    private final String url;
    private final PrivateGroupsResultCallback resultCallback;

    public PrivateGroupChatsRetriever(Context context,
                                      String host,
                                      String user,
                                      ErrorCallback errorCallback,
                                      PrivateGroupsResultCallback privateGroupsResultCallback) {
        super(context, host, errorCallback);
        this.resultCallback = privateGroupsResultCallback;
        // The user value fills the single path segment between users and groups, as given.
        this.url = String.format("%s://%s:%s/plugins/privategroups/v1/users/%s/groups",
                "http", host, "9090", user);
    }

    @Override
    public void execute() {
        StringRequest privateGroupListRequest = new StringRequest(url, stringListener, errorListener);
        requestQueue.add(privateGroupListRequest);
    }

    private final Response.Listener<String> stringListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {

                // The anonymous TypeReference subclass keeps the element type at runtime, which a
                // plain List.class could not. Without it Jackson would yield maps instead of
                // PrivateGroup objects.
                TypeReference<ArrayList<PrivateGroup>> listType = new TypeReference<ArrayList<PrivateGroup>>() {
                };

                List<PrivateGroup> privateGroups = objectMapper.readValue(s, listType);
                resultCallback.onResultReceived(privateGroups);
            } catch (Exception e) {
                getErrorCallback().onError(e);
            }
        }
    };

    public interface PrivateGroupsResultCallback {
        void onResultReceived(List<PrivateGroup> privateGroups);
    }

}
