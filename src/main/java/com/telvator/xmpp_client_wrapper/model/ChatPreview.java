/*
 * Holds a list of chat preview records, which starts empty; the setter replaces it with whatever
 * list is passed, null included.
 */
package com.telvator.xmpp_client_wrapper.model;

import java.util.ArrayList;
import java.util.List;

public class ChatPreview {
    private List<ChatPreviewRecord> chatPreviewRecords = new ArrayList<>();

    /**
     * Returns the held list itself, so callers' changes show here.
     */
    public List<ChatPreviewRecord> getChatPreviewRecords() {
        return chatPreviewRecords;
    }

    public void setChatPreviewRecords(List<ChatPreviewRecord> chatPreviewRecords) {
        this.chatPreviewRecords = chatPreviewRecords;
    }
}
