/*
 * Runs Client end to end against the in-process ChatServer. Before each test a server starts on a
 * free port with accounts for alice, bob and carol. The app is bound with recorder listeners for
 * its connection, chat, room, friend, roster and privacy callbacks, and alice logs in on the app's
 * own client, while bob connects as a separate client. Recorders file each call's arguments in
 * heard under the method's name. Because XMPP delivery is asynchronous, tests poll Callables
 * through AndroidSystem.waitFor: heardOf waits for a callback, and holds waits for a session's
 * buffered message bodies.
 */
package com.telvator.xmpp_client_wrapper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;
import com.telvator.xmpp_client_wrapper.messaging.ChatSession;
import com.telvator.xmpp_client_wrapper.messaging.IMChatSession;
import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;
import com.telvator.xmpp_client_wrapper.socialgraph.Contact;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequest;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestAction;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestListener;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendsManager;

import chatserver.ChatServer;
import example.AndroidSystem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Taken from the server so every JID built here falls in the domain it serves.
     */
    static final String DOMAIN = ChatServer.DOMAIN;
    /**
     * A room on the server's "conference" service, which every room test joins without the private
     * flag.
     */
    static final String LOBBY = "lobby@conference." + DOMAIN;

    /** The arguments of the last call of each method on the app's listeners. */
    final Map<String, Object[]> heard = new ConcurrentHashMap<>();
    /**
     * The server, port and clients are made anew by connect for each test and torn down by
     * disconnect.
     */
    ChatServer server;
    int port;
    ClientServiceConnection app;
    Client alice;
    Client bob;

    /** A listener of the type that records each call in heard. */
    @SuppressWarnings("unchecked")
    <T> T recorder(final Class<T> type) {
        // One dynamic proxy serves any listener interface. The Object methods are answered by
        // identity, so a recorder can be stored in sets or maps and compared without being
        // recorded as heard.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "hashCode":
                        // Matches the identity equals below, keeping hashCode and equals
                        // consistent.
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return type.getName();
                    default:
                        // A later call of the same method overwrites the earlier one, so heard
                        // keeps the last arguments only. A no-argument call gives null args, and
                        // ConcurrentHashMap rejects null values, hence the empty array.
                        heard.put(method.getName(), args == null ? new Object[0] : args);
                        return null;
                }
            }
        });
    }

    /**
     * True only when the bodies equal the given ones exactly and in order. A session holding "hi
     * room" and "hi back" fails holds(session, "hi room"), so a test can also prove a message was
     * not buffered.
     */
    static Callable<Boolean> holds(final ChatSession session, final String... bodies) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> held = new ArrayList<>();
                for (Message m : session.getMessages()) {
                    held.add(m.getBody());
                }
                return held.equals(Arrays.asList(bodies));
            }
        };
    }

    /**
     * A waitFor condition that turns true once any recorder has heard the named method.
     */
    Callable<Boolean> heardOf(final String method) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.containsKey(method);
            }
        };
    }

    /**
     * Runs before each test, so every test starts with a fresh server and fresh in-memory
     * accounts.
     */
    @Before
    public void connect() throws Exception {
        // Asking for a free port first lets each server bind a port no other test is using.
        port = ChatServer.freePort();
        // Accounts come in user, token pairs, and the token is the login password.
        server = ChatServer.start(port, "alice", "alice-token", "bob", "bob-token", "carol", "carol-token");
        AppListenerBundle bundle = new AppListenerBundle();
        bundle.setConnectionListener(recorder(ConnectionListener.class));
        bundle.setChatManagerListener(recorder(ChatManagerListener.class));
        bundle.setInvitationListener(recorder(InvitationListener.class));
        bundle.setSubjectUpdatedListener(recorder(SubjectUpdatedListener.class));
        bundle.setMucAutoJoinListener(recorder(MUCAutoJoinListener.class));
        bundle.setFriendRequestListener(recorder(FriendRequestListener.class));
        bundle.setRosterListener(recorder(RosterListener.class));
        bundle.setPrivacyListListener(recorder(PrivacyListListener.class));
        // Alice logs in on the client the app itself is bound to, so her events reach the
        // recorders set in this bundle.
        app = AndroidSystem.bindApp(bundle);
        alice = AndroidSystem.login(app.getClient(), port, "alice", "alice-token", "Alice");
        bob = AndroidSystem.connectedClient(port, "bob", "bob-token", "Bob");
    }

    @After
    public void disconnect() {
        // The finally stops the server even when a disconnect or unbind throws, so its ports and
        // threads are not left running.
        try {
            alice.disconnect();
            bob.disconnect();
            app.stop();
        } finally {
            server.stop();
        }
    }

    @Test
    public void oneToOneChatEchoesLocallyAndRegistersThePeersChat() throws Exception {
        // Sessions are found by bare JID: asking with a resource and without one gives the same
        // session.
        IMChatSession toBob = alice.getOrCreateInstantMessageChatSession("bob@" + DOMAIN + "/phone");
        assertSame(toBob, alice.getOrCreateInstantMessageChatSession("bob@" + DOMAIN));
        assertTrue(toBob.isReady());
        toBob.sendMessage("hello bob");
        // The sender's own line is buffered at once and formatted with "Me", without waiting for
        // the server.
        assertEquals("Me: hello bob", toBob.formatMessage(toBob.getMessages().get(0)));

        // Bob's session with Alice exists only once her message has arrived, so its absence has to
        // be allowed while polling.
        AndroidSystem.waitFor("Bob to hear Alice", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatSession session = bob.getChatSession("alice@" + DOMAIN);
                return session != null && holds(session, "hello bob").call();
            }
        });
        IMChatSession fromAlice = (IMChatSession) bob.getChatSession("alice@" + DOMAIN);
        assertTrue(fromAlice.isReady());
        assertFalse(fromAlice.isCreatedLocally());
        // A received message counts as unread on the receiving side.
        assertEquals(1, fromAlice.getUnreadCount());
        String line = fromAlice.formatMessage(fromAlice.getMessages().get(0));
        // Only the start and end of the line are fixed; the text inside the parentheses is not
        // checked.
        assertTrue(line, line.startsWith("alice (") && line.endsWith("): hello bob"));
        assertTrue(heard.containsKey("chatCreated"));

        // Logged in as someone else, the sessions of the old connection are gone
        AndroidSystem.login(alice, port, "carol", "carol-token", "Carol");
        // After logging in as carol on the same client, a new session is made rather than alice's
        // old one being returned.
        IMChatSession carolToBob = alice.getOrCreateInstantMessageChatSession("bob@" + DOMAIN);
        assertNotSame(toBob, carolToBob);
        carolToBob.sendMessage("carol here");
        AndroidSystem.waitFor("Bob to hear Carol", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatSession session = bob.getChatSession("carol@" + DOMAIN);
                return session != null && holds(session, "carol here").call();
            }
        });
    }

    @Test
    public void roomMessagesAreBufferedOnBothSides() throws Exception {
        MUChatSession aliceInLobby = alice.getOrCreateMultiUserChatSession(LOBBY, false);
        MUChatSession bobInLobby = bob.getOrCreateMultiUserChatSession(LOBBY, false);
        // Room sessions are reused too: a second request for the lobby returns the same session.
        assertSame(aliceInLobby, alice.getOrCreateMultiUserChatSession(LOBBY, false));
        aliceInLobby.sendMessage("hi room");
        AndroidSystem.waitFor("Bob to hear Alice", holds(bobInLobby, "hi room"));
        // Unlike a one-to-one chat, the sender's room message is not buffered at once, so Alice's
        // own copy has to be waited for.
        AndroidSystem.waitFor("Alice's own message", holds(aliceInLobby, "hi room"));
        bobInLobby.sendMessage("hi back");
        // Both sides' lines land in one buffer in the order the room delivered them.
        AndroidSystem.waitFor("Alice to hear Bob", holds(aliceInLobby, "hi room", "hi back"));

        // Room lines are labelled with the sender's room nickname.
        assertEquals("Alice: hi room", bobInLobby.formatMessage(bobInLobby.getMessages().get(0)));
        assertEquals("Bob: hi back", aliceInLobby.formatMessage(aliceInLobby.getMessages().get(1)));
        // The occupant is found by room JID and nickname, and its real JID carries bob's resource;
        // ChatServer adds real JIDs to the room presence it relays.
        assertTrue(aliceInLobby.getOccupant(LOBBY + "/Bob").getJid().startsWith("bob@" + DOMAIN + "/"));

        aliceInLobby.getMultiUserChat().changeSubject("Tonight's match");
        // Subject changes reach the app's SubjectUpdatedListener, whose first argument is the new
        // subject.
        AndroidSystem.waitFor("the app to hear the subject", heardOf("subjectUpdated"));
        assertEquals("Tonight's match", heard.get("subjectUpdated")[0]);
    }

    @Test
    public void mutedUsersAreDroppedAndTheListComesBackAtLogin() throws Exception {
        final String bobJid = "bob@" + DOMAIN;
        MUChatSession bobInLobby = bob.getOrCreateMultiUserChatSession(LOBBY, false);
        // A second session of alice changes the lists, so the app's client learns of the change
        // only through the server's push.
        Client aliceElsewhere = AndroidSystem.connectedClient(port, "alice", "alice-token", "Alice");
        aliceElsewhere.getMuteList().muteUser("carol@" + DOMAIN);
        aliceElsewhere.getMuteList().muteUser(bobJid);
        AndroidSystem.waitFor("the app to hear the list change", heardOf("updatedPrivacyList"));
        // The pushed change names the list "ignoreList".
        assertEquals("ignoreList", heard.get("updatedPrivacyList")[0]);
        aliceElsewhere.disconnect();
        // Both alice sessions disconnect, so the next login has to load the saved list from the
        // server.
        alice.disconnect();

        final Client aliceAgain = AndroidSystem.connectedClient(port, "alice", "alice-token", "Alice");
        AndroidSystem.waitFor("the mute list to load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A muted bare JID also matches a full JID with any resource of that user.
                return aliceAgain.getMuteList().isMuted(bobJid + "/phone")
                        && aliceAgain.getMuteList().isMuted("carol@" + DOMAIN);
            }
        });
        // Alice joins after Bob, so she learns his real JID from the room's presence of him.
        MUChatSession aliceInLobby = aliceAgain.getOrCreateMultiUserChatSession(LOBBY, false);
        // Waiting for Bob's own copy ensures "muted" has gone through the room before Alice sends
        // her marker.
        bobInLobby.sendMessage("muted");
        AndroidSystem.waitFor("Bob's own message", holds(bobInLobby, "muted"));
        aliceInLobby.sendMessage("marker");
        // holds requires exactly "marker", so this also proves Bob's earlier "muted" was dropped
        // on Alice's side.
        AndroidSystem.waitFor("Alice's own message", holds(aliceInLobby, "marker"));

        aliceAgain.getMuteList().unmuteUser(bobJid);
        bobInLobby.sendMessage("heard");
        // After unmuting, Bob's next message appears right after the marker, while "muted" stays
        // absent.
        AndroidSystem.waitFor("Bob's message after unmuting", holds(aliceInLobby, "marker", "heard"));
        aliceAgain.disconnect();
    }

    @Test
    public void anInvitationIsJoinedAsAPrivateRoom() throws Exception {
        String party = "party@friends." + DOMAIN;
        // Bob opens a room on the "friends" service with the private flag set and invites alice to
        // it.
        bob.getOrCreateMultiUserChatSession(party, true).getMultiUserChat().invite("alice@" + DOMAIN, "join us");
        AndroidSystem.waitFor("the app to hear the invitation", heardOf("invitationReceived"));

        // The auto-join listener's first argument is the session the app's client joined in answer
        // to the invitation.
        MUChatSession joined = (MUChatSession) heard.get("onMUCAutoJoined")[0];
        assertTrue(joined.isPrivate());
        assertEquals(party, joined.getRoomJid());
        assertTrue(joined.getMultiUserChat().isJoined());
        // The joined room is also registered among alice's sessions under its room JID.
        assertSame(joined, alice.getChatSession(party));
    }

    @Test
    public void isMeMatchesTheLoggedInUserOnly() {
        // Alice's login in connect is heard by the app's ConnectionListener as "authenticated".
        assertTrue(heard.containsKey("authenticated"));
        // isMe takes a bare user name or a JID, ignores case and resource, and is false for any
        // other user.
        assertTrue(alice.isMe("alice"));
        assertTrue(alice.isMe("ALICE@" + DOMAIN + "/tablet"));
        assertFalse(alice.isMe("bob"));
        assertFalse(alice.isMe("bob@" + DOMAIN));
    }

    /**
     * Keeps the contacts' user values in order, so containment can be checked by JID.
     */
    static List<String> users(List<Contact> contacts) {
        List<String> users = new ArrayList<>();
        for (Contact contact : contacts) {
            users.add(contact.getUser());
        }
        return users;
    }

    @Test
    public void aFriendRequestIsHeardAcceptedAndRemoved() throws Exception {
        final FriendsManager aliceFriends = alice.getFriendsManager();
        final FriendsManager bobFriends = bob.getFriendsManager();
        // A sent request returns true before the other side has heard it.
        assertTrue(bobFriends.sendFriendRequest("alice"));
        AndroidSystem.waitFor("the app to hear the request", heardOf("onIncomingFriendRequest"));
        FriendRequest request = (FriendRequest) heard.get("onIncomingFriendRequest")[0];
        // The request names both users by plain name, without the domain.
        assertEquals("bob", request.getFrom());
        assertEquals("alice", request.getTo());
        assertEquals(1, aliceFriends.getInboundFriendRequests().size());
        // Bob's outbound request list fills in asynchronously, so it is polled rather than
        // asserted.
        AndroidSystem.waitFor("Bob's pending request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobFriends.getOutboundFriendRequests().size() == 1;
            }
        });
        assertEquals("alice", bobFriends.getOutboundFriendRequests().get(0).getTo());

        // Accepting returns true and clears alice's inbound request at once, before the server
        // replies.
        assertTrue(aliceFriends.respondToRequest("bob", FriendRequestAction.ACCEPT));
        assertTrue(aliceFriends.getInboundFriendRequests().isEmpty());
        // The friendship counts as made only when both rosters show a "both" subscription and
        // Bob's pending request is gone.
        AndroidSystem.waitFor("friends on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return users(aliceFriends.getFriends()).contains("bob@" + DOMAIN)
                        && users(bobFriends.getFriends()).contains("alice@" + DOMAIN)
                        && bobFriends.getOutboundFriendRequests().isEmpty()
                        && subscription(alice, "bob") == RosterPacket.ItemType.both
                        && subscription(bob, "alice") == RosterPacket.ItemType.both;
            }
        });
        // The new roster entry reached the app's RosterListener.
        assertTrue(heard.containsKey("entriesAdded"));

        aliceFriends.removeFriend("bob");
        AndroidSystem.waitFor("Bob to leave Alice's friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return aliceFriends.getFriends().isEmpty();
            }
        });
    }

    @Test
    public void aGameFriendRequestMakesGameFriendsInThatGame() throws Exception {
        final FriendsManager aliceFriends = alice.getFriendsManager();
        Client carol = AndroidSystem.connectedClient(port, "carol", "carol-token", "Carol");
        final FriendsManager carolFriends = carol.getFriendsManager();
        // The game is named "Puzzle" here, but the lookups below use "puzzle".
        assertTrue(carolFriends.sendGameFriendRequest("alice", "Puzzle"));
        AndroidSystem.waitFor("the request on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return aliceFriends.getInboundFriendRequests().size() == 1
                        && carolFriends.getOutboundGameFriendRequests("puzzle").size() == 1;
            }
        });
        // Game names come back lower case, and requests for another game are kept apart.
        assertEquals("puzzle", carolFriends.getOutboundGameFriendRequests("puzzle").get(0).getGame());
        assertTrue(carolFriends.getOutboundGameFriendRequests("chess").isEmpty());

        // Answering a game request names the sender and the game, in any case.
        assertTrue(aliceFriends.respondToGameRequest("carol", "Puzzle", FriendRequestAction.ACCEPT));
        AndroidSystem.waitFor("game friends on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Game friends are found whatever the case of the game name.
                return users(aliceFriends.getGameFriends("puzzle")).contains("carol@" + DOMAIN)
                        && users(carolFriends.getGameFriends("Puzzle")).contains("alice@" + DOMAIN);
            }
        });
        assertTrue(aliceFriends.getGameFriends("chess").isEmpty());
        carol.disconnect();
    }

    /** The subscription between the roster's owner and the user, none when not in the roster. */
    static RosterPacket.ItemType subscription(Client owner, String user) {
        // Roster entries are keyed by bare JID.
        RosterEntry entry = owner.getRoster().getEntry(user + "@" + DOMAIN);
        return entry == null ? RosterPacket.ItemType.none : entry.getType();
    }

    @Test
    public void aDeclinedRequestMakesNoFriends() throws Exception {
        final FriendsManager aliceFriends = alice.getFriendsManager();
        final FriendsManager bobFriends = bob.getFriendsManager();
        bobFriends.sendFriendRequest("alice");
        AndroidSystem.waitFor("the request on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return aliceFriends.getInboundFriendRequests().size() == 1
                        && bobFriends.getOutboundFriendRequests().size() == 1;
            }
        });

        // Declining returns true and removes the inbound request immediately.
        assertTrue(aliceFriends.respondToRequest("bob", FriendRequestAction.DECLINE));
        assertTrue(aliceFriends.getInboundFriendRequests().isEmpty());
        // With the request gone there is nothing left to accept, so this returns false.
        assertFalse(aliceFriends.respondToRequest("bob", FriendRequestAction.ACCEPT));
        AndroidSystem.waitFor("Bob's request to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobFriends.getOutboundFriendRequests().isEmpty();
            }
        });
        // A declined request leaves no subscription either way between the two users.
        assertEquals(RosterPacket.ItemType.none, subscription(bob, "alice"));
        assertEquals(RosterPacket.ItemType.none, subscription(alice, "bob"));
    }
}
