/*
 * Builds one ListenerProxy per listener interface and hands out each proxy's object, so any code
 * holding that object reaches the primary listener and every added listener behind it. The
 * constructor reads one AppListenerBundle to fix the nine primaries. addListeners and
 * removeListeners later read further bundles and attach or detach their non-null fields. The proxy
 * objects are fixed at construction while the listeners behind them change, so they can be handed
 * out once and kept. Each proxy guards its own listener set with its own lock, so changing one
 * kind of listener does not wait on calls through another.
 */
package com.telvator.xmpp_client_wrapper;

import com.telvator.xmpp_client_wrapper.service.MUCAutoJoinListener;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestListener;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.PrivacyListListener;

public class ListenerProxyManager {
	/**
	 * Each proxy is created once in the constructor and never replaced, so the objects returned by
	 * the getters stay the same for the manager's lifetime.
	 */
	private ListenerProxy<ConnectionListener> connectionListenerProxy;
	private ListenerProxy<RosterListener> rosterListenerProxy;
	private ListenerProxy<RosterLoadedListener> rosterLoadedListenerProxy;
	private ListenerProxy<ChatManagerListener> chatManagerListenerProxy;
	private ListenerProxy<InvitationListener> invitationListenerProxy;
	private ListenerProxy<MUCAutoJoinListener> mucAutoJoinListenerProxy;
	private ListenerProxy<SubjectUpdatedListener> subjectUpdatedListenerProxy;
	private ListenerProxy<FriendRequestListener> friendRequestListenerProxy;
	private ListenerProxy<PrivacyListListener> privacyListListenerProxy;

	/**
	 * Each getter's value becomes that proxy's primary listener and cannot be replaced later. A
	 * null value leaves that proxy without a primary, and its calls reach the added listeners only.
	 */
	public ListenerProxyManager(AppListenerBundle listenerBundle) {
		// The bundle must be non-null, since a null bundle throws NullPointerException here before
		// any proxy exists. Each getter is read once, so the primaries are a snapshot of the
		// bundle at this moment.
		connectionListenerProxy = new ListenerProxy<ConnectionListener>(listenerBundle.getConnectionListener(), ConnectionListener.class);
		rosterListenerProxy = new ListenerProxy<RosterListener>(listenerBundle.getRosterListener(), RosterListener.class);
		rosterLoadedListenerProxy = new ListenerProxy<RosterLoadedListener>(listenerBundle.getRosterLoadedListener(), RosterLoadedListener.class);
		chatManagerListenerProxy = new ListenerProxy<ChatManagerListener>(listenerBundle.getChatManagerListener(), ChatManagerListener.class);
		invitationListenerProxy = new ListenerProxy<InvitationListener>(listenerBundle.getInvitationListener(), InvitationListener.class);
		mucAutoJoinListenerProxy = new ListenerProxy<MUCAutoJoinListener>(listenerBundle.getMucAutoJoinListener(), MUCAutoJoinListener.class);
		subjectUpdatedListenerProxy = new ListenerProxy<SubjectUpdatedListener>(listenerBundle.getSubjectUpdatedListener(), SubjectUpdatedListener.class);
		friendRequestListenerProxy = new ListenerProxy<FriendRequestListener>(listenerBundle.getFriendRequestListener(), FriendRequestListener.class);
		privacyListListenerProxy = new ListenerProxy<PrivacyListListener>(listenerBundle.getPrivacyListListener(), PrivacyListListener.class);
	}

    /**
     * Adds each non-null listener in the bundle as an extra target behind its proxy; null fields
     * are skipped. The underlying sets ignore duplicates by equals, so adding the same listener
     * twice still delivers each call to it once. Client-service listeners are not handled.
     */
    public void addListeners(AppListenerBundle appListenerBundle) {
        // Each type is checked on its own, so a bundle holding only a roster listener touches the
        // roster proxy alone and leaves the other eight unchanged.
        if(appListenerBundle.getConnectionListener() != null) {
            // If this is the same object the constructor made primary, it now receives each
            // connection event twice, because the primary is kept apart from the added set.
            connectionListenerProxy.addListener(appListenerBundle.getConnectionListener());
        }

        if(appListenerBundle.getRosterListener() != null) {
            rosterListenerProxy.addListener(appListenerBundle.getRosterListener());
        }

        if(appListenerBundle.getRosterLoadedListener() != null) {
            rosterLoadedListenerProxy.addListener(appListenerBundle.getRosterLoadedListener());
        }

        if(appListenerBundle.getChatManagerListener() != null) {
            chatManagerListenerProxy.addListener(appListenerBundle.getChatManagerListener());
        }

        if(appListenerBundle.getInvitationListener() != null) {
            invitationListenerProxy.addListener(appListenerBundle.getInvitationListener());
        }

        if(appListenerBundle.getMucAutoJoinListener() != null) {
            mucAutoJoinListenerProxy.addListener(appListenerBundle.getMucAutoJoinListener());
        }

        if(appListenerBundle.getSubjectUpdatedListener() != null) {
            subjectUpdatedListenerProxy.addListener(appListenerBundle.getSubjectUpdatedListener());
        }

        if(appListenerBundle.getFriendRequestListener() != null) {
            friendRequestListenerProxy.addListener(appListenerBundle.getFriendRequestListener());
        }

        if(appListenerBundle.getPrivacyListListener() != null) {
            privacyListListenerProxy.addListener(appListenerBundle.getPrivacyListListener());
        }
    }

    /**
     * Mirrors addListeners: each non-null field is removed by equals from its proxy's added set,
     * and a listener that is not there is ignored. Primary listeners are never affected, so
     * passing the constructor's bundle here stops nothing unless those same objects were also
     * added. Values are read at this call, so a field reassigned since it was added leaves the old
     * listener attached.
     */
    public void removeListeners(AppListenerBundle appListenerBundle) {
        if(appListenerBundle.getConnectionListener() != null) {
            connectionListenerProxy.removeListener(appListenerBundle.getConnectionListener());
        }

        if(appListenerBundle.getRosterListener() != null) {
            rosterListenerProxy.removeListener(appListenerBundle.getRosterListener());
        }

        if(appListenerBundle.getRosterLoadedListener() != null) {
            rosterLoadedListenerProxy.removeListener(appListenerBundle.getRosterLoadedListener());
        }

        if(appListenerBundle.getChatManagerListener() != null) {
            chatManagerListenerProxy.removeListener(appListenerBundle.getChatManagerListener());
        }

        if(appListenerBundle.getInvitationListener() != null) {
            invitationListenerProxy.removeListener(appListenerBundle.getInvitationListener());
        }

        if(appListenerBundle.getMucAutoJoinListener() != null) {
            mucAutoJoinListenerProxy.removeListener(appListenerBundle.getMucAutoJoinListener());
        }

        if(appListenerBundle.getSubjectUpdatedListener() != null) {
            subjectUpdatedListenerProxy.removeListener(appListenerBundle.getSubjectUpdatedListener());
        }

        if(appListenerBundle.getFriendRequestListener() != null) {
            friendRequestListenerProxy.removeListener(appListenerBundle.getFriendRequestListener());
        }

        if(appListenerBundle.getPrivacyListListener() != null) {
            // Removal takes the proxy's lock, as in the lines above, so it waits while that proxy
            // is delivering an event to its listeners.
            privacyListListenerProxy.removeListener(appListenerBundle.getPrivacyListListener());
        }
    }

    /**
     * Returns the same proxy instance on every call, and listeners added later are reached through
     * it without fetching it again.
     */
    public ConnectionListener getConnectionListenerProxyObject() {
        return connectionListenerProxy.getProxyObject();
    }

    public RosterListener getRosterListenerProxyObject() {
        return rosterListenerProxy.getProxyObject();
    }

    public RosterLoadedListener getRosterLoadedListenerProxyObject() {
        return rosterLoadedListenerProxy.getProxyObject();
    }

    public ChatManagerListener getChatManagerListenerProxyObject() {
        return chatManagerListenerProxy.getProxyObject();
    }

    public InvitationListener getInvitationListenerProxyObject() {
        return invitationListenerProxy.getProxyObject();
    }

    public MUCAutoJoinListener getMucAutoJoinListenerProxyObject() {
        return mucAutoJoinListenerProxy.getProxyObject();
    }

    public SubjectUpdatedListener getSubjectUpdatedListenerProxyObject() {
        return subjectUpdatedListenerProxy.getProxyObject();
    }

    public FriendRequestListener getFriendRequestListenerProxyObject() {
        return friendRequestListenerProxy.getProxyObject();
    }

    public PrivacyListListener getPrivacyListListenerProxyObject() {
        return privacyListListenerProxy.getProxyObject();
    }
}
