/*
 * Fetches the latest messages of one game room with an HTTP GET and hands them to the result
 * callback, parsed by Jackson into a ChatPreview. Transport errors reach the error callback
 * through the inherited errorListener. Parse errors and exceptions thrown by the result callback
 * reach it from stringListener.
 */
package com.telvator.xmpp_client_wrapper.rest;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.telvator.xmpp_client_wrapper.model.ChatPreview;

public class ChatPreviewRetriever extends BaseAction {

    private final String game;
    private final String room;
    private final String url;
    private ChatPreviewResultCallback resultCallback;

    public ChatPreviewRetriever(Context context, String host, ErrorCallback errorCallback, String game, String room, ChatPreviewResultCallback chatPreviewResultCallback) {
        super(context, host, errorCallback);
        this.game = game;
        this.room = room;
        this.resultCallback = chatPreviewResultCallback;
        // Scheme, port and path are fixed, and game and room fill the two path segments as given.
        url = String.format("%s://%s:%s/plugins/chatpreview/v1/games/%s/rooms/%s/lastmessages", "http", host, "9090", game, room);
    }

    @Override
    public void execute() {
        StringRequest chatPreviewRequest = new StringRequest(url, stringListener, errorListener);
        requestQueue.add(chatPreviewRequest);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists whenever
     * execute is called.
     */
    private final Response.Listener<String> stringListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                ChatPreview chatPreview = objectMapper.readValue(s, ChatPreview.class);
                resultCallback.onResultReceived(chatPreview);
            } catch (Exception e) {
                getErrorCallback().onError(e);
            }
        }
    };

    public interface ChatPreviewResultCallback {
        void onResultReceived(ChatPreview messages);
    }
}
