package com.telvator.xmpp_client_wrapper.messaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Message;

/**
 * Base for one conversation: keeps the last MAX_RETAINED messages that have a body and hands each
 * one to every registered listener.
 */
public abstract class ChatSession {

    /**
     * Private constant defining the maximum number of messages to store in the in memory history.
     */
    private final int MAX_RETAINED = 50;

    public interface ChatSessionListener {
        void onIncomingChatMessage(Message m);
    }

    /**
     * Indicates whether the ChatSession was initiated locally or not.
     */
    private final boolean createdLocally;

    /**
     * Listeners are added, removed and notified only inside synchronized methods, so this set is
     * guarded by the session's own lock.
     */
    private HashSet<ChatSessionListener> chatSessionListeners = new HashSet<>();

    /**
     * In memory buffer of messages.
     */
    private LinkedList<Message> messages = new LinkedList<>();

    /**
     * The number of messages received while no listener was registered.
     */
    private AtomicInteger unreadCount = new AtomicInteger();

    /**
     * When true the ChatSession is considered fully initialized and ready for use.
     */
    protected boolean isReady = false;

    /**
     * Creates a chat session.
     *
     * @param createdLocally Whether the session was initiated locally.
     */
    protected ChatSession(boolean createdLocally) {
        this.createdLocally = createdLocally;
    }

    public boolean isCreatedLocally() {
        return createdLocally;
    }

    public boolean isReady() {
        return isReady;
    }

    public synchronized void addChatSessionListener(ChatSessionListener chatSessionListener) {
        chatSessionListeners.add(chatSessionListener);
    }

    public synchronized void removeChatSessionListener(ChatSessionListener chatSessionListener) {
        chatSessionListeners.remove(chatSessionListener);
    }

    /**
     * Adds a message to the in memory chat buffer. Truncates older messages as needed.
     * @param m The message to add.
     */
    protected synchronized boolean addMessageToBuffer(Message m) {
        boolean result = false;  // preallocate result

        // Null messages and messages without a body are neither stored nor delivered; the method
        // then returns false.
        if ((m != null) && (m.getBody() != null)) {
            // Check max messages, and drop off first if necessary
            if(messages.size() == MAX_RETAINED) {
                // Removing before adding keeps the size at most 50: the 51st message evicts the
                // oldest.
                messages.removeFirst();
            }

            // A message counts as unread only when nobody is listening; the increment is undone
            // whenever at least one listener is registered.
            unreadCount.incrementAndGet();
            if(!chatSessionListeners.isEmpty()) {
                unreadCount.decrementAndGet();
            }
            messages.addLast(m);

            // Listeners run on the calling thread while this lock is held, so a slow listener also
            // blocks getMessages and listener registration.
            for (ChatSessionListener chatSessionListener : chatSessionListeners) {
                chatSessionListener.onIncomingChatMessage(m);
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns a copy of the retained chat history.
     *
     * @return List of Message objects.
     */
    public synchronized List<Message> getMessages() {
        // The copy is taken under the lock, so callers can iterate it while new messages keep
        // arriving.
        return new ArrayList<>(messages);
    }

    /**
     * @return The number of messages received while no listener was registered.
     */
    public int getUnreadCount() {
        return unreadCount.get();
    }

    /**
     * Sends a message to the recipient of the chat.
     *
     * @param message The String to be sent.
     */
    public abstract void sendMessage(String message) throws MessageNotSentException;

    /**
     * The subclass supplies the formatter, so one-to-one and room sessions produce different
     * display styles.
     */
    public String formatMessage(Message m) {
        return getChatMessageFormatter().formatMessage(m);
    }

    protected abstract ChatMessageFormatter getChatMessageFormatter();

}
