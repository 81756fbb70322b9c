/*
 * Maps friend requests onto the XMPP presence subscriptions and roster of one connection. A
 * presence listener registered in the constructor stores each incoming subscribe from a sender
 * without a roster entry in inboundFriendRequests and notifies the registered
 * FriendRequestListeners; a sender who already has an entry is granted at once. The app answers
 * with respondToGameRequest, which either creates our roster entry and sends subscribed, or sends
 * unsubscribed, and drops the stored request once the stanza goes out. Games are lower-cased
 * roster group names, and each no-game method calls its game variant with a null game, which means
 * all groups.
 */
package com.telvator.xmpp_client_wrapper.socialgraph.friends;

import android.util.Log;

import com.telvator.xmpp_client_wrapper.socialgraph.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.util.XmppStringUtils;

/**
 * An XMPP friend manager. Implements the XMPP Roster options for handling friend subscriptions.
 */
public class XMPPFriendsManager implements FriendsManager {

    /**
     * Keyed by the sender's user id in lower case, so a repeat request from the same sender
     * replaces the stored one and lookups ignore case. Concurrent, since presence stanzas fill it
     * on the connection's thread while the app reads and answers requests on its own.
     */
    private final Map<String, FriendRequest> inboundFriendRequests = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the set itself in add, remove and dispatch, since dispatch runs
     * on the thread that delivers stanzas.
     */
    private final Set<FriendRequestListener> listeners = new HashSet<>();

    private final XMPPConnection connection;
    private final Roster roster;
    /**
     * Domain appended by getJid to turn a bare user id into a JID, so every user id passed to this
     * class is taken to live on this one service.
     */
    private final String serviceName;

    /**
     * Handles only subscribe and unsubscribe presences; any other presence type falls through the
     * switch without effect.
     */
    private final StanzaListener friendRequestListener = new StanzaListener() {
        @Override
        public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {
            if (!(packet instanceof Presence)) {
                Log.w("xmpp", "friendRequestListener received non-Presence type packet - ignoring");
                return;
            }

            final Presence p = (Presence) packet;
            // For a full JID such as "u1@svc/r1", the bare JID is "u1@svc" and the localpart "u1";
            // requests store localparts, stanzas use bare JIDs.
            final String recipientBareJid = XmppStringUtils.parseBareJid(p.getTo());
            final String recipientUserId = XmppStringUtils.parseLocalpart(p.getTo());
            final String senderBareJid = XmppStringUtils.parseBareJid(p.getFrom());
            final String senderUserId = XmppStringUtils.parseLocalpart(p.getFrom());

            switch (p.getType()) {
                case subscribe: // They Sent Us A Friend Request
                    // A sender we already hold a roster entry for is granted right away, with no
                    // stored request and no listener call.
                    if (roster.getEntry(p.getFrom()) != null) {
                        acceptSubscription(recipientBareJid, senderBareJid);
                    }
                    else {
                        final FriendRequest req = new FriendRequest();
                        req.setFrom(senderUserId);
                        req.setTo(recipientUserId);
                        // With a null game, these requests are returned by
                        // getInboundGameFriendRequests(null) but never for a named game, because
                        // equalsIgnoreCase(null) is false.
                        req.setGame(null);
                        inboundFriendRequests.put(senderUserId.toLowerCase(), req);
                        // Listeners run synchronously inside this stanza callback while the
                        // listeners lock is held, so a slow listener delays stanza processing.
                        dispatchIncomingEvent(req);
                    }
                    break;
                case unsubscribe: // They Canceled Their Subscription
                    // they're canceling a subscription request - reply with an "unsubscribed" stanza
                    // before canceling our own subscription request with an "unsubscribe" stanza
                    final Presence response = new Presence(Presence.Type.unsubscribed);
                    response.setFrom(recipientBareJid);
                    response.setTo(senderBareJid);
                    connection.sendStanza(response);
                    final Presence request = new Presence(Presence.Type.unsubscribe);
                    // Addressed to the sender's full JID, unlike the unsubscribed reply above,
                    // which goes to the bare JID.
                    request.setTo(p.getFrom());
                    connection.sendStanza(request);
                    break;
            }
        }
    };

    public XMPPFriendsManager(final XMPPConnection connection, final Roster roster, final String serviceName) {
        this.connection = connection;
        // From this point every presence stanza on the connection passes through
        // friendRequestListener.
        this.connection.addSyncStanzaListener(friendRequestListener, StanzaTypeFilter.PRESENCE);
        this.roster = roster;
        this.serviceName = serviceName;
    }

    @Override
    public void removeFriend(String friendUserId) {
        // For user id "u1" and service "svc" this looks up "u1@svc"; any failure from the roster
        // is logged and not rethrown.
        final String friendJid = getJid(friendUserId);
        final RosterEntry re = roster.getEntry(friendJid);
        try {
            roster.removeEntry(re);
        } catch (Exception e) {
            Log.e("xmpp", "removeFriend() - Failed to remove roster item", e);
        }
    }

    /**
     * Returns every roster entry whatever its group or subscription state, with a null game on
     * each contact.
     */
    public List<Contact> getFriends() {
        return getGameFriends(null);
    }

    public List<Contact> getGameFriends(String game) {
        List<Contact> result = new ArrayList<Contact>();
        Collection<RosterEntry> entries = null;
        if (game != null) {
            // Group names are lower-cased on both create and lookup, so "Chess" and "chess" name
            // the same group; a missing group yields an empty list.
            RosterGroup group = roster.getGroup(game.toLowerCase());
            if (group != null) {
                entries = group.getEntries();
            }
        }
        else {
            entries = roster.getEntries();
        }
        if (entries != null) {
            for (RosterEntry entry : entries) {
                String contactJid = XmppStringUtils.parseBareJid(entry.getUser());
                Contact c = new Contact();
                c.setGame(game != null ? game.toLowerCase() : null);
                // Unlike FriendRequest, which holds localparts, a contact's user is the bare JID,
                // such as "u1@svc".
                c.setUser(contactJid);
                result.add(c);
            }
        }
        return result;

    }

    public boolean sendFriendRequest(String toUserId) {
        return sendGameFriendRequest(toUserId, null);
    }

    public List<FriendRequest> getInboundFriendRequests() {
        return getInboundGameFriendRequests(null);
    }

    public List<FriendRequest> getOutboundFriendRequests() {
        return getOutboundGameFriendRequests(null);
    }

    public boolean sendGameFriendRequest(String toUserId, String game) {
        boolean result = false;
        final ArrayList<String> groups = new ArrayList<String>();
        if (game != null) {
            groups.add(game.toLowerCase());
        }

        try {
            String recipientJid = getJid(toUserId);
            // Creating the roster entry, named after the user id and placed in the game's group
            // (none when game is null), also sends the subscription request; any exception leaves
            // the result false.
            roster.createEntry(recipientJid, toUserId, groups.toArray(new String[groups.size()]));
            result = true;
        }
        catch (Exception e) {
            Log.e("xmpp", "sendGameFriendRequest() - Failed to create roster entry", e);
        }
        return result;
    }

    public List<FriendRequest> getInboundGameFriendRequests(String game) {
        List<FriendRequest> result = new ArrayList<FriendRequest>();
        // Builds a new list, so later changes to the stored requests do not alter what the caller
        // holds.
        for (Map.Entry<String, FriendRequest> entry : inboundFriendRequests.entrySet()) {
            FriendRequest req = entry.getValue();
            if (game == null || game.equalsIgnoreCase(req.getGame())) {
                result.add(req);
            }
        }
        return result;
    }

    public List<FriendRequest> getOutboundGameFriendRequests(String game) {
        List<FriendRequest> result = new ArrayList<FriendRequest>();
        // Every entry still awaiting the other side's answer, in the game's roster group (all of
        // them when the game is null).
        String myUserId = XmppStringUtils.parseLocalpart(connection.getUser());
        Collection<RosterEntry> entries = roster.getEntries();
        if (game != null) {
            RosterGroup group = roster.getGroup(game.toLowerCase());
            entries = group != null ? group.getEntries() : new ArrayList<RosterEntry>();
        }
        for (RosterEntry re : entries) {
            // SUBSCRIPTION_PENDING marks an entry whose subscribe we sent and that the other side
            // has not yet answered.
            if (re.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                FriendRequest req = new FriendRequest();
                req.setTo(XmppStringUtils.parseLocalpart(re.getUser()));
                req.setFrom(myUserId);
                // The game is copied as passed, not lower-cased, and stays null for the all-games
                // list.
                req.setGame(game);
                result.add(req);
            }
        }
        return result;
    }

    public boolean respondToRequest(String userId, FriendRequestAction action) {
        return respondToGameRequest(userId, null, action);
    }

    public boolean respondToGameRequest(String senderUserId, String game, FriendRequestAction action) {

        // Make sure we have the friend request
        final FriendRequest request = inboundFriendRequests.get(senderUserId.toLowerCase());
        // When no request is stored for this sender, for either action, nothing is sent and the
        // result stays false.
        boolean responded = false;
        if (request != null) {
            switch (action) {
                case ACCEPT:
                    // Our own roster entry and subscription request come first, in the given game,
                    // then their pending subscription is granted. If creating the entry fails,
                    // nothing is granted.
                    if (sendGameFriendRequest(senderUserId, game)) {
                        // Accept the pending subscription, so that we become subscribed "to"
                        final String grantorJid = getJid(request.getTo());
                        // Grantor and requester come from the stored request, not from the
                        // arguments, and are turned into JIDs on this service.
                        final String requesterJid = getJid(request.getFrom());
                        responded = acceptSubscription(grantorJid, requesterJid);
                        // If the subscribed stanza fails, the request stays stored, so the same
                        // call can be retried.
                        if (responded) {
                            inboundFriendRequests.remove(senderUserId.toLowerCase());
                        }
                    }
                    break;
                case DECLINE:
                    // Send decline response via unsubscribed stanza
                    final String senderJid = getJid(senderUserId);
                    final Presence response = new Presence(Presence.Type.unsubscribed);
                    response.setTo(senderJid);
                    try {
                        connection.sendStanza(response);
                        // The result is already true and the request gone before the roster entry
                        // is removed, so a failure in removeEntry is logged while true is still
                        // returned.
                        responded = true;
                        inboundFriendRequests.remove(senderUserId.toLowerCase());
                        final RosterEntry re = roster.getEntry(senderJid);
                        if (re != null) {
                            roster.removeEntry(re);
                        }
                    } catch (Exception e) {
                        Log.e("xmpp", "respondToGameRequest() - Failed to send response", e);
                    }
                    break;
            }
        }
        return responded;
    }

    public void addFriendRequestListener(FriendRequestListener listener) {
        // Synchronized so a change made while dispatchIncomingEvent is iterating on another thread
        // waits until that dispatch finishes.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeFriendRequestListener(FriendRequestListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // Helper methods

    private boolean acceptSubscription(String grantorJid, String requesterJid) {
        // Setting from explicitly sends the grant as our bare JID; only NotConnectedException is
        // caught, which yields false.
        final Presence response = new Presence(Presence.Type.subscribed);
        response.setFrom(grantorJid);
        response.setTo(requesterJid);
        boolean result = false;
        try {
            connection.sendStanza(response);
            result = true;
        } catch (SmackException.NotConnectedException e) {
            Log.e("xmpp", "Failed to accept friend request", e);
        }
        return result;
    }

    private void dispatchIncomingEvent(final FriendRequest request) {
        synchronized (listeners) {
            // Each listener is called in turn on the calling thread; a listener that throws stops
            // the rest from being called.
            for (FriendRequestListener listener : listeners) {
                listener.onIncomingFriendRequest(request);
            }
        }
    }

    /**
     * No escaping or case change is applied, so "U1" and "svc" give "U1@svc".
     */
    private String getJid(String userId) {
        return userId + "@" + serviceName;
    }
}
