/*
 * Renders a room message as the sender's nickname, taken from its from address, followed by a
 * colon and the body.
 */
package com.telvator.xmpp_client_wrapper.messaging;

import org.jivesoftware.smack.packet.Message;

public class MUFormatter implements ChatMessageFormatter {

    @Override
    public String formatMessage(Message m) {
        StringBuilder temp = new StringBuilder();

        String from = m.getFrom();
        String occupantNickname;

        // With no '/', indexOf gives -1 and substring(0) keeps the whole address; "room@conf/bob"
        // with "hi" gives "bob: hi".
        int pos = from.indexOf('/');
        occupantNickname = from.substring(pos + 1);

        // Append the occupant nickname
        temp.append(occupantNickname);

        // Append the message body
        temp.append(": " + m.getBody());

        return temp.toString();
    }
}
