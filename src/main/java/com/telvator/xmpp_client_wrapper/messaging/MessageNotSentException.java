/*
 * Checked exception that the chat sessions throw when a send fails, wrapping the cause.
 */
package com.telvator.xmpp_client_wrapper.messaging;

public class MessageNotSentException extends Exception {
    public MessageNotSentException(Throwable cause) {
        super(cause);
    }
}
