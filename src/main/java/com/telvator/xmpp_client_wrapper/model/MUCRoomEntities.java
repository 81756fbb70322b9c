/*
 * Jackson-bound wrapper for a list of room entities, read from or written to the JSON key
 * "chatRoom".
 */
package com.telvator.xmpp_client_wrapper.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MUCRoomEntities {
    @JsonProperty("chatRoom")
    private List<MUCRoomEntity> chatRooms;

    public List<MUCRoomEntity> getChatRooms() {
        return chatRooms;
    }

    public void setChatRooms(List<MUCRoomEntity> chatRooms) {
        this.chatRooms = chatRooms;
    }
}
