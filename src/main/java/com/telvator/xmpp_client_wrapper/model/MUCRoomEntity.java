package com.telvator.xmpp_client_wrapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the server's "chatRoom" array. The server sends more fields than these; they are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MUCRoomEntity {
    private String roomName;
    private String subject;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getSubject() {
        return subject;
    }
}
