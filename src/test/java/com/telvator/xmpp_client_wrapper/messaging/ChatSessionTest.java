/*
 * Checks ChatSession's message buffer through a minimal subclass whose sendMessage does nothing
 * and which formats as one-to-one chat. Messages are built by the message helper from a sender
 * address and a body. The tests cover what is kept, how many messages, when one counts as unread,
 * and how each formatter writes a line.
 */
package com.telvator.xmpp_client_wrapper.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ChatSessionTest {

    /**
     * Enough to reach ChatSession's buffer: sendMessage is left empty and the one-to-one formatter
     * is supplied.
     */
    private static class Session extends ChatSession {
        Session() {
            super(true);
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        protected ChatMessageFormatter getChatMessageFormatter() {
            return new IMFormatter();
        }
    }

    private static Message message(String from, String body) {
        Message m = new Message();
        m.setFrom(from);
        m.setBody(body);
        return m;
    }

    @Test
    public void bodilessMessagesAreNeitherKeptNorCounted() {
        Session session = new Session();
        // addMessageToBuffer reports whether the message was kept; a null body and a null message
        // both return false and leave the unread count at zero.
        assertFalse(session.addMessageToBuffer(message("a@host/x", null)));
        assertFalse(session.addMessageToBuffer(null));
        assertTrue(session.getMessages().isEmpty());
        assertEquals(0, session.getUnreadCount());
    }

    @Test
    public void theBufferKeepsTheLastFiftyMessages() {
        Session session = new Session();
        // Fifty-one messages into a buffer of fifty: m1 is dropped, so the oldest left is m2 and
        // the newest, m51, sits at index 49.
        for (int i = 1; i <= 51; i++) {
            assertTrue(session.addMessageToBuffer(message("a@host/x", "m" + i)));
        }
        List<Message> messages = session.getMessages();
        assertEquals(50, messages.size());
        assertEquals("m2", messages.get(0).getBody());
        assertEquals("m51", messages.get(49).getBody());
    }

    @Test
    public void messagesCountAsUnreadOnlyWhileNobodyListens() {
        Session session = new Session();
        session.addMessageToBuffer(message("a@host/x", "one"));
        final List<String> heard = new ArrayList<>();
        ChatSession.ChatSessionListener listener = new ChatSession.ChatSessionListener() {
            @Override
            public void onIncomingChatMessage(Message m) {
                heard.add(m.getBody());
            }
        };
        session.addChatSessionListener(listener);
        // While a listener is registered, the message goes to it and is not counted as unread;
        // "one" and "three" arrive with no listener, giving 2, yet all three stay in the buffer.
        session.addMessageToBuffer(message("a@host/x", "two"));
        session.removeChatSessionListener(listener);
        session.addMessageToBuffer(message("a@host/x", "three"));

        assertEquals(2, session.getUnreadCount());
        assertEquals(1, heard.size());
        assertEquals("two", heard.get(0));
        assertEquals(3, session.getMessages().size());
    }

    @Test
    public void formattersWriteSenderAndBody() {
        // Senders are split at the slash: a one-to-one address shows the user with the resource in
        // parentheses, and a room address shows only the nickname after the slash; a sender with
        // no slash, such as Me, is written as it stands.
        assertEquals("alice (phone): hi", new Session().formatMessage(message("alice@host/phone", "hi")));
        assertEquals("Me: hi", new IMFormatter().formatMessage(message("Me", "hi")));
        assertEquals("bob: hey", new MUFormatter().formatMessage(message("lobby@conference.host/bob", "hey")));
    }
}
