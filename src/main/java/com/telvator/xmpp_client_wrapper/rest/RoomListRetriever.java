/*
 * Fetches the chat rooms of one MUC service through the REST API, sending the fixed Authorization
 * key and a JSON Accept header. The response binds to MUCRoomEntities. Every room name is then
 * rewritten into name@service form, using the domain computed in the constructor, before the
 * entities go to the result callback. Errors take the same routes as in the other actions.
 */
package com.telvator.xmpp_client_wrapper.rest;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.telvator.xmpp_client_wrapper.model.MUCRoomEntities;
import com.telvator.xmpp_client_wrapper.model.MUCRoomEntity;

import java.util.HashMap;
import java.util.Map;

public class RoomListRetriever extends BaseAction {

    private static final String API_KEY = "mykey";
    private final String mucService;
    private final String url;
    private RoomListResultCallback resultCallback;

    public RoomListRetriever(Context context, String host, String mucServiceName, boolean privateRoom, ErrorCallback errorCallback, RoomListResultCallback roomListResultCallback) {
        super(context, host, errorCallback);
        this.resultCallback = roomListResultCallback;
        // privateRoom picks "friends", otherwise "conference". Only this short name goes into the
        // query string, while mucService adds the domain: "friends" plus "svc" gives
        // "friends.svc".
        String serviceName = privateRoom ? "friends" : "conference";
        this.mucService = serviceName + '.' + mucServiceName;
        this.url = String.format("%s://%s:%s/plugins/restapi/v1/chatrooms?servicename=%s", "http", host, "9090", serviceName);
    }

    @Override
    public void execute() {
        StringRequest roomListRequest = new StringRequest(url, stringListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Copies the base headers into a new mutable map before adding the two entries.
                Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                headers.put("Authorization", API_KEY);
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        requestQueue.add(roomListRequest);
    }

    private final Response.Listener<String> stringListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                MUCRoomEntities entities = objectMapper.readValue(s, MUCRoomEntities.class);
                for (MUCRoomEntity entity : entities.getChatRooms()) {
                    entity.setRoomName(entity.getRoomName() + '@' + mucService);
                }
                resultCallback.onResultReceived(entities);
            } catch (Exception e) {
                getErrorCallback().onError(e);
            }
        }
    };

    public interface RoomListResultCallback {
        void onResultReceived(MUCRoomEntities entities);
    }
}
