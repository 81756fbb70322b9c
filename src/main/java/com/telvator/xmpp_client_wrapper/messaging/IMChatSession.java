package com.telvator.xmpp_client_wrapper.messaging;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

/**
 * Represents a one-to-one chat session.
 *
 * Implemented as a thin wrapper around a Smack Chat object.
 */
public class IMChatSession extends ChatSession {
    /**
     * Recipient of this chat.
     */
    private String bareJid;
    /**
     * The smack chat we're wrapping.
     */
    private Chat chat;

    private final ChatMessageFormatter formatter = new IMFormatter();

    /**
     * Registered on the wrapped Chat in the constructor; every message that Chat delivers goes
     * into this session's buffer.
     */
    private final ChatMessageListener chatMessageListener
            = new ChatMessageListener() {

        @Override
        public void processMessage(Chat chat, Message message) {
            // Add it to the local message buffer
            addMessageToBuffer(message);
        }
    };

    /**
     * Wraps the given Smack chat.
     *
     * @param chat Smack Chat object.
     */
    public IMChatSession(Chat chat, boolean createdLocally) {
        super(createdLocally);

        // Get the other participant's JID. This just takes the bare JID
        bareJid = XmppStringUtils.parseBareJid(chat.getParticipant());

        // Set the Chat
        this.chat = chat;
        // Add our message listener
        this.chat.addMessageListener(chatMessageListener);
    }

    /**
     * Returns the smack Chat object that this class is wrapping.
     * @return Smack Chat object.
     */
    public Chat getChat() {
        return chat;
    }

    /**
     * Returns the recipient's bare JID. This is the recipient's JID in the form user@xmppdomain.
     *
     * @return String of bare JID.
     */
    public String getBareJid() {
        return bareJid;
    }

    /**
     * Readiness is set from outside here, whereas MUChatSession is ready as soon as it is built.
     */
    public void setReady(boolean ready) {
        isReady = ready;
    }

    @Override
    public void sendMessage(String message) throws MessageNotSentException {
        try {
            // The send happens before the local echo, so a NotConnectedException leaves the buffer
            // unchanged.
            chat.sendMessage(message);

            // Build our own message object so we know it was from us.
            Message m = new Message();
            m.setBody(message);
            // "Me" has no '@', so IMFormatter prints it as is, e.g. "Me: hello".
            m.setFrom("Me");

            // Generate a local onMessage event
            for (ChatMessageListener listener : chat.getListeners()) {
                // This goes through the Chat's listeners, including this session's own, so the
                // outgoing text is buffered like an incoming message.
                listener.processMessage(chat, m);
            }
        } catch (SmackException.NotConnectedException e) {
            throw new MessageNotSentException(e);
        }
    }

    @Override
    protected ChatMessageFormatter getChatMessageFormatter() {
        return formatter;
    }
}
