/*
 * Carries one optional listener per event kind, each set and read through a plain setter and
 * getter with no checks, no copying and no synchronization. ListenerProxyManager reads one bundle
 * in its constructor to fix each proxy's primary listener. It then reads later bundles in
 * addListeners and removeListeners to attach or detach extra listeners behind the same proxies.
 * Any field may stay null, which the manager reads as no primary, or as nothing to add or remove.
 */
package com.telvator.xmpp_client_wrapper;

import com.telvator.xmpp_client_wrapper.service.ClientServiceListener;
import com.telvator.xmpp_client_wrapper.service.MUCAutoJoinListener;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestListener;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.PrivacyListListener;

/**
 * Passing the same bundle both to the manager's constructor and to addListeners makes each of its
 * listeners receive every call twice, once as primary and once as an added target.
 */
public class AppListenerBundle {
    /**
     * Fields are read only when the bundle is handed to the manager, so setting one afterwards
     * changes nothing behind the proxies until the bundle is passed again.
     */
    private ChatManagerListener chatManagerListener;
    private ConnectionListener connectionListener;
    private RosterListener rosterListener;
    private RosterLoadedListener rosterLoadedListener;
    private PrivacyListListener privacyListListener;
    /**
     * The client-service listener is stored here, but ListenerProxyManager never reads it.
     */
    private ClientServiceListener clientServiceListener;
    private InvitationListener invitationListener;
    private MUCAutoJoinListener mucAutoJoinListener;
    private SubjectUpdatedListener subjectUpdatedListener;
    private FriendRequestListener friendRequestListener;

    public ChatManagerListener getChatManagerListener() {
        return chatManagerListener;
    }

    public void setChatManagerListener(ChatManagerListener chatManagerListener) {
        this.chatManagerListener = chatManagerListener;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        // When this bundle goes to the manager's constructor, this listener is called before any
        // added connection listener, and its return value is the one the caller sees.
        this.connectionListener = connectionListener;
    }

    public RosterListener getRosterListener() {
        return rosterListener;
    }

    /**
     * Set RosterListener
     *
     * @param rosterListener
     */
    public void setRosterListener(RosterListener rosterListener) {
        // removeListeners detaches whatever a field holds at that call. Replacing a listener that
        // was already added through addListeners therefore leaves the old one attached, unless the
        // old value is removed before it is replaced here.
        this.rosterListener = rosterListener;
    }

    public RosterLoadedListener getRosterLoadedListener() {
        return rosterLoadedListener;
    }

    /**
     * Set RosterLoadedListener
     *
     * @param rosterLoadedListener
     */
    public void setRosterLoadedListener(RosterLoadedListener rosterLoadedListener) {
        this.rosterLoadedListener = rosterLoadedListener;
    }

    public PrivacyListListener getPrivacyListListener() {
        return privacyListListener;
    }

    /**
     * Set PrivacyListListener
     *
     * @param privacyListListener
     */
    public void setPrivacyListListener(PrivacyListListener privacyListListener) {
        this.privacyListListener = privacyListListener;
    }

    public ClientServiceListener getClientServiceListener() {
        return clientServiceListener;
    }

    /**
     * Set ClientServiceListener
     *
     * @param clientServiceListener
     */
    public void setClientServiceListener(ClientServiceListener clientServiceListener) {
        this.clientServiceListener = clientServiceListener;
    }

    public InvitationListener getInvitationListener() {
        return invitationListener;
    }

    /**
     * Set InvitationListener
     *
     * @param invitationListener
     */
    public void setInvitationListener(InvitationListener invitationListener) {
        this.invitationListener = invitationListener;
    }

    public MUCAutoJoinListener getMucAutoJoinListener() {
        return mucAutoJoinListener;
    }

    /**
     * Set MUCAutoJoinListener
     *
     * @param mucAutoJoinListener
     */
    public void setMucAutoJoinListener(MUCAutoJoinListener mucAutoJoinListener) {
        this.mucAutoJoinListener = mucAutoJoinListener;
    }

    public SubjectUpdatedListener getSubjectUpdatedListener() {
        return subjectUpdatedListener;
    }

    /**
     * Set SubjectUpdatedListener
     *
     * @param subjectUpdatedListener
     */
    public void setSubjectUpdatedListener(SubjectUpdatedListener subjectUpdatedListener) {
        this.subjectUpdatedListener = subjectUpdatedListener;
    }

    public FriendRequestListener getFriendRequestListener() {
        return friendRequestListener;
    }

    /**
     * Set FriendRequestListener
     *
     * @param friendRequestListener
     */
    public void setFriendRequestListener(FriendRequestListener friendRequestListener) {
        this.friendRequestListener = friendRequestListener;
    }
}
