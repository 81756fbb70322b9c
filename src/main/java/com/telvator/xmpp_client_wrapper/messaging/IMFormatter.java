package com.telvator.xmpp_client_wrapper.messaging;

import org.jivesoftware.smack.packet.Message;

public class IMFormatter implements ChatMessageFormatter {
    @Override
    public String formatMessage(Message m) {
        String from = m.getFrom();
        StringBuilder temp = new StringBuilder();

        // Example: "alice@host/phone" with body "hi" gives "alice (phone): hi", and "alice@host"
        // gives "alice: hi"; a sender without '@' is shown unchanged.
        int pos1 = from.indexOf('@');
        if (pos1 >= 0) {
            // From is a JID: show the user and the resource
            String user = from.substring(0, pos1);
            String resource;

            int pos2 = from.indexOf('/');
            temp.append(user);
            // A bare JID has no resource to show
            if (pos2 >= 0) {
                resource = from.substring(pos2 + 1);
                temp.append(" (").append(resource).append(")");
            }

        } else {
            // No JID to parse out
            temp.append(from);
        }

        // Append the message body
        temp.append(": " + m.getBody());

        return temp.toString();
    }
}
