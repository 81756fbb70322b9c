/*
 * Pairs a message string with an untyped extra value, both set only by the constructor and then
 * read back.
 */
package com.telvator.xmpp_client_wrapper.model;

public class MessageItem {
    private String message;
    private Object extraData;

    public MessageItem(String message, Object extraData) {
        this.message = message;
        this.extraData = extraData;
    }

    public String getMessage() {
        return message;
    }

    public Object getExtraData() {
        return extraData;
    }

}
