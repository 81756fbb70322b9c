/*
 * Wraps one Smack TCP connection and the objects built on it. init() creates the connection,
 * roster, chat and room managers, mute list and friends manager, and wires each to a proxy
 * listener. connect() then logs in on a background AsyncTask. One-to-one and room chat sessions
 * share one cache that is guarded by locking on the map itself. Internal listeners handed to the
 * proxy manager act on a few events: they load the mute list after authentication and join rooms
 * on invitation. init() must run before connect(), disconnect() or any session method, which
 * otherwise fail on a null connection or manager.
 */
package com.telvator.xmpp_client_wrapper.service;

import android.os.AsyncTask;
import android.util.Log;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;
import com.telvator.xmpp_client_wrapper.ListenerProxyManager;
import com.telvator.xmpp_client_wrapper.messaging.ChatSession;
import com.telvator.xmpp_client_wrapper.messaging.IMChatSession;
import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;
import com.telvator.xmpp_client_wrapper.model.ConnectionDetails;
import com.telvator.xmpp_client_wrapper.model.LoginDetails;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequest;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestListener;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendsManager;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.XMPPFriendsManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.util.XmppStringUtils;

public class Client
{
    /**
     * Key under which ClientService stores this instance. ClientServiceConnection passes the app's
     * package name.
     */
    private String id;
    /**
     * Built once in the constructor around the internal listeners. init() registers its proxy
     * objects with each new connection, and app bundles are added or removed later through it.
     */
    private ListenerProxyManager listenerProxyManager;
    private ConnectionDetails connectionDetails;
    private XMPPTCPConnection connection;
    private Roster roster;
    private ChatManager chatManager;
    private MultiUserChatManager multiUserChatManager;
    private FriendsManager friendsManager;
    /**
     * Nickname used for every room joined by getOrCreateMultiUserChatSession. It changes only when
     * init() accepts new details.
     */
    private String chatRoomUserNickname;
    private MuteList muteList;
    /**
     * True while a DoConnect task runs, so connect() does not queue a second login.
     */
    private boolean isConnecting = false;
    /**
     * Holds both session kinds: IM sessions are keyed by bare JID, room sessions by the room JID
     * exactly as passed in. Every access in this class locks on the map.
     */
    private HashMap<String, ChatSession> chatSessions = new HashMap<String, ChatSession>();

    /**
     * Java runs field initializers before the constructor body, so the internal listener fields
     * declared further down are already set when they go into the bundle.
     */
    public Client(String id)
    {
        this.id = id;
        AppListenerBundle appListenerBundle = new AppListenerBundle();
        appListenerBundle.setConnectionListener(this.internalConnectionListener);
        appListenerBundle.setRosterListener(this.internalRosterListener);
        appListenerBundle.setRosterLoadedListener(this.internalRosterLoadedListener);
        appListenerBundle.setChatManagerListener(this.internalChatManagerListener);
        appListenerBundle.setInvitationListener(this.internalInvitationListener);
        appListenerBundle.setSubjectUpdatedListener(this.internalSubjectUpdatedListener);
        appListenerBundle.setFriendRequestListener(this.internalFriendRequestListener);
        appListenerBundle.setMucAutoJoinListener(this.internalMucAutoJoinListener);
        appListenerBundle.setPrivacyListListener(this.internalPrivacyListListener);
        // The proxy manager starts from the internal listeners; app listeners are added through
        // addListeners once a ClientServiceConnection attaches.
        this.listenerProxyManager = new ListenerProxyManager(appListenerBundle);
    }
    
    /**
     * Does nothing when the details are null or equal to the current ones. In that case a new
     * nickname or SSL context passed in is ignored too. Other details replace the connection and
     * drop the cached chat sessions.
     */
    public void init(ConnectionDetails connectionDetails, String chatRoomUserNickname, SSLContext sslCtx)
    {
        if (connectionDetails != null && !connectionDetails.equals(this.connectionDetails))
        {
            // The old connection is closed before the field is overwritten, because afterwards
            // disconnect() can only reach the new one. Its chat sessions go with it.
            if (connection != null) {
                this.disconnect();
                synchronized (chatSessions) {
                    chatSessions.clear();
                }
            }
            // The nickname is stored only on this path, so a call that changes just the nickname
            // has no effect.
            this.chatRoomUserNickname = chatRoomUserNickname;
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setHost(connectionDetails.getHost())
                .setPort(connectionDetails.getPort())
                .setServiceName(connectionDetails.getServiceName())
                .setCompressionEnabled(true)
                .setCustomSSLContext(sslCtx)
                .build();
            connection = new XMPPTCPConnection(config);
            // A proxy rather than a fixed listener is registered, so listeners added later still
            // receive events from this connection.
            connection.addConnectionListener(this.listenerProxyManager.getConnectionListenerProxyObject());
            
            // These are static calls, so they apply to every connection in the process, not only
            // this one. They repeat on each accepted init().
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.blacklistSASLMechanism("X-OAUTH2");
            SASLAuthentication.blacklistSASLMechanism("EXTERNAL");

            // Created before login; its list is fetched by muteList.init() from the authenticated
            // callback.
            muteList = new MuteList(connection);
            
            roster = Roster.getInstanceFor(connection);
            chatManager = ChatManager.getInstanceFor(connection);
            // With BARE_JID matching, a message from any resource of a contact goes to the same
            // Chat. This matches the bare-JID keys in chatSessions.
            chatManager.setMatchMode(ChatManager.MatchMode.BARE_JID);
            multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            // In manual mode, incoming subscription requests are neither accepted nor rejected
            // automatically.
            roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            
            roster.addRosterListener(this.listenerProxyManager.getRosterListenerProxyObject());
            roster.addRosterLoadedListener(this.listenerProxyManager.getRosterLoadedListenerProxyObject());
            chatManager.addChatListener(this.listenerProxyManager.getChatManagerListenerProxyObject());
            multiUserChatManager.addInvitationListener(this.listenerProxyManager.getInvitationListenerProxyObject());
            PrivacyListManager.getInstanceFor(connection).addListener(this.listenerProxyManager.getPrivacyListListenerProxyObject());
            
            // Set only after the new connection is wired, so the equals check on the next init()
            // compares against it.
            this.connectionDetails = connectionDetails;
            
            // The service name comes from the built config, the same value chatCreated compares
            // participant domains against.
            friendsManager = new XMPPFriendsManager(connection, roster, config.getServiceName());
            friendsManager.addFriendRequestListener(this.listenerProxyManager.getFriendRequestListenerProxyObject());
        }
    }

    public FriendsManager getFriendsManager() { return friendsManager; }
    public XMPPConnection getConnection() { return connection; }
    public String getId() { return id; }
    public ConnectionDetails getConnectionDetails() { return connectionDetails; }
    public Roster getRoster() { return roster; }
    public MuteList getMuteList() { return muteList; }
    public ListenerProxyManager getListenerProxyManager() { return listenerProxyManager; }

    /**
     * Returns false before init() instead of throwing, unlike connect() and disconnect().
     */
    public boolean isAuthenticated()
    {
        return connection != null && connection.isAuthenticated();
    }
    /**
     * Returns at once; the login runs on an AsyncTask. The call is skipped while a task runs or
     * when already authenticated. Its outcome reaches the app only through the connection
     * listeners.
     */
    public void connect(LoginDetails loginDetails)
    {
        if (connection == null) {
            throw new RuntimeException("Connection not yet initialized");
        }
        
        if (!isConnecting && !connection.isAuthenticated()) {
            DoConnect c = new DoConnect();
            c.execute(loginDetails);
        }
    }
    /**
     * Throws before init(). Cached chat sessions are kept; only init() with new details clears
     * them.
     */
    public void disconnect()
    {
        if (connection == null) {
            throw new RuntimeException("Connection not yet initialized");
        }
        connection.disconnect();
    }
    
    /**
     * Normalizes to a bare JID first, so "alice@host/phone" and "alice@host/pc" share one session
     * under "alice@host". Returns null when that key holds a room session or createChat throws.
     */
    public IMChatSession getOrCreateInstantMessageChatSession(String jid)
    {
        String bareJID = XmppStringUtils.parseBareJid(jid);
        IMChatSession imChatSession = null;
        synchronized(chatSessions)
        {
            ChatSession chatSession = chatSessions.get(bareJID);
            if (chatSession != null) {
                if (chatSession instanceof IMChatSession) {
                    Log.d("xmpp", "Found existing IM chat, jid: " + jid + ", using bareJID: " + bareJID);
                    imChatSession = (IMChatSession)chatSession;
                } else {
                    Log.d("xmpp", "Found chat session but NOT IM chat, jid: " + jid + ", using bareJID: " + bareJID);
                    imChatSession = null;
                }
            } else {
                Log.d("xmpp", "Creating chat, jid: " + jid + ", bareJid: " + bareJID);
    
                try {
                    // Smack calls chat listeners from inside createChat, so chatCreated runs on
                    // this thread and re-enters the lock held here. Finding no entry yet, it
                    // leaves storing the session to this method.
                    Chat chat = chatManager.createChat(bareJID);
                    // Created with the local flag true, and ready once stored. A chat started by
                    // the peer is registered by internalChatManagerListener instead.
                    imChatSession = new IMChatSession(chat, true);
                    chatSessions.put(bareJID, imChatSession);
                    imChatSession.setReady(true);
                } catch (Exception exc) {
                    Log.e("xmpp", "Error getOrCreateInstantMessageChatSession", exc);
                    imChatSession = null;
                }
            }
        }
        return imChatSession;
    }
    
    /**
     * Returns either session kind, or null when none is cached. Callers test the type themselves.
     */
    public ChatSession getChatSession(String jid) {
        String bareJID = XmppStringUtils.parseBareJid(jid);
        Log.d("xmpp", "Looking up chat, jid: " + jid + ", bareJid: " + bareJID);
        ChatSession chatSession = null;
        synchronized(chatSessions) {
            chatSession = chatSessions.get(bareJID);
            Log.d("xmpp", "Look-up result for " + bareJID + ": "
                    + (chatSession == null ? "null" : chatSession.hashCode()));
        }
        return chatSession;
    }
    
    /**
     * Returns the live map, not a copy. Code that iterates it should lock on the map as this class
     * does.
     */
    public HashMap<String, ChatSession> getChatSessions() {
        return chatSessions;
    }
    
    // Joins the room (creating it if needed) and caches the session by room JID
    public MUChatSession getOrCreateMultiUserChatSession(String roomJID, boolean isPrivate)
    {
        MUChatSession muChatSession = null;
        synchronized(chatSessions)
        {
            // The key is the room JID as given, not normalized, so callers must pass it
            // consistently. Returns null when the key holds an IM session or the join fails.
            ChatSession chatSession = chatSessions.get(roomJID);
            if (chatSession != null) {
                if (chatSession instanceof MUChatSession) {
                    Log.d("xmpp", "Found existing multi user chat, jid: " + roomJID);
                    muChatSession = (MUChatSession)chatSession;
                } else {
                    Log.e("xmpp", "Found chat session but NOT multi user chat, jid: " + roomJID);
                }
            } else {
                Log.d("xmpp", "Creating multi user chat, jid: " + roomJID);
                MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJID);
                // The listener is added before joining, so a subject sent during the join reaches
                // the proxy.
                multiUserChat.addSubjectUpdatedListener(this.listenerProxyManager.getSubjectUpdatedListenerProxyObject());
                try {
                    // The join and configuration round trips run while the lock is held, so other
                    // session lookups wait until they finish.
                    Log.d("xmpp", "Joining multi user chat, jid: " + roomJID + ", nick: " + chatRoomUserNickname);
                    // Returns true when this call created the room, false when it joined an
                    // existing one. A created room stays locked until its owner submits the
                    // default configuration, which makes it an instant room.
                    boolean isRoomNewlyCreated = multiUserChat.createOrJoin(chatRoomUserNickname);
                    if (isRoomNewlyCreated) {
                        multiUserChat.sendConfigurationForm(new Form(DataForm.Type.submit));
                        Log.d("xmpp", "Successfully created and joined multi user chat, jid: " + roomJID);
                    } else {
                        Log.d("xmpp", "Successfully joined existing multi user chat, jid: " + roomJID);
                    }
                    muChatSession = new MUChatSession(roomJID, multiUserChat, isPrivate, muteList);
                    chatSessions.put(roomJID, muChatSession);
                } catch (XMPPException.XMPPErrorException exc) {
                    Log.e("xmpp", "Error getOrCreateMultiUserChatSession", exc);
                } catch (SmackException exc) {
                    Log.e("xmpp", "Error getOrCreateMultiUserChatSession", exc);
                }
            }
        }
        return muChatSession;
    }
    
    /**
     * With an "@", bare JIDs are compared ignoring case, so "Alice@Host/x" matches
     * "alice@host/res". Without one, the input is compared with the local part: "ALICE" matches
     * "alice@host/res". Expects a logged-in connection whose getUser() has a value.
     */
    public boolean isMe(String jid)
    {
        boolean isMe = false;
        if (jid.contains("@")) {
            String myBareJid = XmppStringUtils.parseBareJid(connection.getUser());
            String bareJid = XmppStringUtils.parseBareJid(jid);
            isMe = myBareJid.equalsIgnoreCase(bareJid);
        } else {
            String myUsername = XmppStringUtils.parseLocalpart(connection.getUser());
            isMe = myUsername.equalsIgnoreCase(jid);
        }
        return isMe;
    }

    /**
     * Only the authenticated callback acts. It reloads the mute list after every authentication,
     * including a resumed stream.
     */
    private final ConnectionListener internalConnectionListener = new ConnectionListener()
    {
        @Override
        public void connected(XMPPConnection connection)
        {
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed)
        {
            muteList.init();
        }

        @Override
        public void connectionClosed()
        {
        }

        @Override
        public void connectionClosedOnError(Exception exc)
        {
        }

        @Override
        public void reconnectionSuccessful()
        {
        }

        @Override
        public void reconnectingIn(int seconds)
        {
        }

        @Override
        public void reconnectionFailed(Exception exc)
        {
        }
    };

    private final RosterListener internalRosterListener = new RosterListener()
    {
        @Override
        public void entriesAdded(Collection<String> addresses)
        {
        }

        @Override
        public void entriesUpdated(Collection<String> addresses)
        {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses)
        {
        }

        @Override
        public void presenceChanged(Presence presence)
        {
        }
    };

    private final SubjectUpdatedListener internalSubjectUpdatedListener = new SubjectUpdatedListener()
    {
        @Override
        public void subjectUpdated(String subject, String from)
        {
        }
    };

    private final RosterLoadedListener internalRosterLoadedListener = new RosterLoadedListener()
    {
        @Override
        public void onRosterLoaded(Roster roster)
        {
        }
    };

    private final InvitationListener internalInvitationListener = new InvitationListener()
    {
        @Override
        public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter,
                                       String reason, String password, Message message)
        {
            Log.d("xmpp", "invitationReceived - room.subject: " + room.getSubject());
            // Invited rooms are always joined as private. The session, which is null if joining
            // failed, is passed on unchanged to the app's auto-join listeners.
            MUChatSession muChatSession = getOrCreateMultiUserChatSession(room.getRoom(), true);
            listenerProxyManager.getMucAutoJoinListenerProxyObject().onMUCAutoJoined(muChatSession);
        }
    };
    
    private final MUCAutoJoinListener internalMucAutoJoinListener = new MUCAutoJoinListener()
    {
        @Override
        public void onMUCAutoJoined(MUChatSession chatSession)
        {
        }
    };
    
    private final FriendRequestListener internalFriendRequestListener = new FriendRequestListener()
    {
        @Override
        public void onIncomingFriendRequest(FriendRequest request)
        {
        }
    };
    
    private final PrivacyListListener internalPrivacyListListener = new PrivacyListListener()
    {
        @Override
        public void setPrivacyList(String listName, List<PrivacyItem> listItem)
        {
        }

        @Override
        public void updatedPrivacyList(String listName)
        {
        }
    };
    
    private final ChatManagerListener internalChatManagerListener = new ChatManagerListener()
    {
        @Override
        public void chatCreated(Chat chat, boolean local)
        {
            // The participant is a full JID; the domain check and bare-JID key are derived from
            // it.
            String jid = chat.getParticipant();
            // Only participants on this connection's service are tracked. For example,
            // "user@host/res" passes when the service name is "host", and other chats, such as
            // "user@hostile/res", are ignored.
            if (XmppStringUtils.parseDomain(jid).equalsIgnoreCase(connectionDetails.getServiceName()))
            {
                String bareJID = XmppStringUtils.parseBareJid(jid);
                
                Log.d("xmpp", "Chat created, participant: " + jid + ", local: " + local);
                synchronized(chatSessions) {
                    // An existing IM session is marked ready. A local chat with no entry is being
                    // opened by getOrCreateInstantMessageChatSession, which stores it and marks it
                    // ready. A chat started by the peer is registered as a new session that is
                    // already ready.
                    ChatSession chatSession = chatSessions.get(bareJID);
                    if (chatSession != null)
                    {
                        if (chatSession instanceof IMChatSession) {
                            ((IMChatSession)chatSession).setReady(true);
                        } else {
                            Log.e("xmpp", "ChatManagerListener received invalid instance");
                        }
                    }
                    else if (local)
                    {
                        Log.d("xmpp", "Local IM chat created, session stored by its opener");
                    }
                    else
                    {
                        Log.d("xmpp", "Registering remotely created chat, jid: " + jid + ", bareJid: " + bareJID);
                        IMChatSession imChatSession = new IMChatSession(chat, false);
                        imChatSession.setReady(true);
                        chatSessions.put(bareJID, imChatSession);
                    }
                }
            }
        }
    };
    
    /**
     * Connects and logs in off the main thread, doing only the steps still missing: an already
     * connected but unauthenticated connection goes straight to login.
     */
    private class DoConnect extends AsyncTask<LoginDetails, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(LoginDetails... params)
        {
            // Only the first LoginDetails is used; connect() always passes exactly one.
            final LoginDetails loginDetails = params[0];
            boolean isSuccessful = false;
            try
            {
                isConnecting = true;
                if (!connection.isConnected()) {
                    connection.connect();
                }
                if (!connection.isAuthenticated()) {
                    connection.login(loginDetails.getUserName(), loginDetails.getPassword(), loginDetails.getResource());
                }
                isSuccessful = true;
            } catch (Exception exc) {
                Log.e("xmpp", "failed to connect", exc);
            }
            // Cleared on both success and failure, so a later connect() can retry.
            isConnecting = false;
            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
        }
    }
}
