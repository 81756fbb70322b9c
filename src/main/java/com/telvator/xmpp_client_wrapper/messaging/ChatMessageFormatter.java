/*
 * Turns one Smack message into a single display string for a chat.
 */
package com.telvator.xmpp_client_wrapper.messaging;

import org.jivesoftware.smack.packet.Message;

public interface ChatMessageFormatter {
    String formatMessage(Message m);
}
