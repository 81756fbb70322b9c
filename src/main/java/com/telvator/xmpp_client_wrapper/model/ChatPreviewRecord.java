/*
 * Mutable bean for one previewed message: its body, the sender's nickname and real JID, a message
 * id, the room JID and a timestamp. Each field starts null and changes only through its setter.
 */
package com.telvator.xmpp_client_wrapper.model;

public class ChatPreviewRecord {
    private String body;
    private String fromNickname;
    private String fromRealJID;
    private String messageId;
    private String roomJID;
    /**
     * Boxed, so a record with no timestamp set returns null from getTimestamp rather than zero.
     */
    private Long timestamp;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFromNickname() {
        return fromNickname;
    }

    public void setFromNickname(String fromNickname) {
        this.fromNickname = fromNickname;
    }

    public String getFromRealJID() {
        return fromRealJID;
    }

    public void setFromRealJID(String fromRealJID) {
        this.fromRealJID = fromRealJID;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRoomJID() {
        return roomJID;
    }

    public void setRoomJID(String roomJID) {
        this.roomJID = roomJID;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
