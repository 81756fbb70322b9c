package com.telvator.xmpp_client_wrapper.messaging;

import android.util.Log;

import com.telvator.xmpp_client_wrapper.service.MuteList;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Represents a multi user chat session.
 *
 * Implemented as a thin wrapper around a Smack MultiUserChat object.
 */
public class MUChatSession extends ChatSession {
    /**
     * The chatroom we're wrapping.
     */
    private MultiUserChat multiUserChat;

    /**
     * The room we're chatting in.
     */
    private final String roomJid;

    /**
     * The mute list.
     */
    private final MuteList muteList;

    /**
     * Indicates whether this is a private conversation or a room (group) chat
     */
    private final boolean isPrivate;

    private final ChatMessageFormatter formatter = new MUFormatter();

    /**
     * Registered on the room in the constructor; drops messages from muted senders before they
     * reach the buffer.
     */
    private final MessageListener messageListener
        = new MessageListener() {

            @Override
            public void processMessage(Message m) {
                boolean excluded = false;

                // If the sender of the message is in the mute list we skip buffering and
                // surfacing the message.
                Occupant occupant = getOccupant(m.getFrom());
                // A sender not found among the room's occupants cannot be checked against the mute
                // list, so the message is buffered.
                if(occupant != null) {
                    // The check uses the JID that Smack reports for the occupant, not the
                    // room@service/nickname address in the message's from.
                    excluded = muteList.isMuted(occupant.getJid());
                }

                if(!excluded) {
                    addMessageToBuffer(m);
                }

            }
    };

    /**
     * Wraps the given Smack multi user chat.
     *
     * @param roomJid Jid of chat room.
     * @param multiUserChat Smack MultiUserChat object.
     */
    public MUChatSession(String roomJid, MultiUserChat multiUserChat, boolean isPrivate, MuteList muteList) {
        // Room sessions always count as created locally and are ready from construction.
        super(true);

        this.roomJid = roomJid;
        isReady = true;

        // Set the Chat
        this.multiUserChat = multiUserChat;
        // Set before the listener is added, since it reads the mute list on the connection's thread
        this.muteList = muteList;
        // Add our message listener
        this.multiUserChat.addMessageListener(messageListener);

        this.isPrivate = isPrivate;
    }

    /**
     * Returns the smack MultiUserChat object that this class is wrapping.
     *
     * @return Smack MultiUserChat object
     */
    public MultiUserChat getMultiUserChat() {
        return multiUserChat;
    }

    /**
     * Returns the raw room JID.
     * @return Room JID.
     */
    public String getRoomJid() {
        return roomJid;
    }

    /**
     * @return True when this MUChatSession is a private conversation.
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Returns an Occupant object for a given occupant room JID.
     *
     * @param userRoomJid Room JID (room@service/nickname) of the occupant to retrieve.
     * @return Occupant object or null if the user is not in the room.
     */
    public Occupant getOccupant(String userRoomJid) {
        return getMultiUserChat().getOccupant(userRoomJid);
    }

    @Override
    public void sendMessage(String message) throws MessageNotSentException {
        // Send the message
        try {
            // No local echo is buffered here, unlike IMChatSession; the room sends the sender's
            // own message back, and messageListener buffers it.
            getMultiUserChat().sendMessage(message);
        } catch (SmackException.NotConnectedException e) {
            Log.e("xmpp", "Failed to send message", e);
            // Propagate exception up to the caller
            throw new MessageNotSentException(e);
        }
    }

    @Override
    protected ChatMessageFormatter getChatMessageFormatter() {
        return formatter;
    }

}
