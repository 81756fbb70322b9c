/*
 * Checks the Unity plug-in's whole life against a local chat server: setup, connect, room joins
 * and switches, messages both ways, shutdown and a second start. What the game receives is read
 * from UnityPlayer.SENT, where each call is a target object, a method and a JSON string. The sent
 * helper filters that list to the "ChatRoot" object and one method. Bob, a library Client in the
 * lobby, is connected first so he can hear Alice and answer.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.telvator.xmpp_client_wrapper.service.ClientService;
import com.unity3d.player.UnityPlayer;

import chatserver.ChatServer;
import example.AndroidSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgChatUnityWrapperTest {
    /**
     * Full room addresses as the plug-in reports them; the game joins by the short names "lobby"
     * and "arena", and the reported names add the conference service and domain.
     */
    private static final String LOBBY = "lobby@conference." + ChatServer.DOMAIN;
    private static final String ARENA = "arena@conference." + ChatServer.DOMAIN;

    /**
     * Keeps SENT's order, so index 0 is the earliest call of that method; each payload is parsed
     * again on every call.
     */
    private static List<JSONObject> sent(String method) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (String[] call : UnityPlayer.SENT) {
            if (call[0].equals("ChatRoot") && call[1].equals(method)) {
                result.add(new JSONObject(call[2]));
            }
        }
        return result;
    }

    private static Callable<Boolean> sentCount(final String method, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sent(method).size() >= count;
            }
        };
    }

    private static List<String> bodies(MUChatSession session) {
        List<String> bodies = new ArrayList<>();
        for (Message m : session.getMessages()) {
            bodies.add(m.getBody());
        }
        return bodies;
    }

    @Test
    public void theGameConnectsJoinsChatsAndShutsDown() throws Exception {
        // SENT is static and outlives a single test, so without clearing it, counts such as
        // sentCount would include calls from earlier runs.
        UnityPlayer.SENT.clear();
        int port = ChatServer.freePort();
        ChatServer server = ChatServer.start(port, "alice", "alice-token", "bob", "bob-token");
        try {
            Client bob = AndroidSystem.connectedClient(port, "bob", "bob-token", "Bob");
            // Bob is in the lobby before Alice joins, so her lobby messages reach his session.
            final MUChatSession bobInLobby = bob.getOrCreateMultiUserChatSession(LOBBY, false);
            // Registering the service before initChat lets its bind succeed; the service is kept
            // so Alice's Client can be reached later.
            ClientService service = AndroidSystem.bindClientService();

            bfgChatUnityWrapper.initChat(Robolectric.buildActivity(Activity.class).setup().get());
            AndroidSystem.idle();
            bfgChatUnityWrapper.bfgChat_Setup("localhost", String.valueOf(port), ChatServer.DOMAIN, "System",
                    "ChatRoot", "OnConnected", "OnRoom", "OnMessage");
            bfgChatUnityWrapper.bfgChat_Connect("alice", "alice-token", "game");
            AndroidSystem.waitFor("the connect callback", sentCount("OnConnected", 1));
            // An empty error string marks a successful connect.
            assertEquals("", sent("OnConnected").get(0).getString("error"));
            assertEquals("localhost", sent("OnConnected").get(0).getString("host"));

            // Sent before any room is joined; a later assertion checks that it never reaches the
            // lobby.
            bfgChatUnityWrapper.bfgChat_SendMessage("before any room");

            // Three joins, the third back to the lobby: each join is reported to the game at once,
            // with no wait, and the latest join becomes the room that SendMessage uses.
            bfgChatUnityWrapper.bfgChat_JoinRoom("lobby", "Alice");
            bfgChatUnityWrapper.bfgChat_JoinRoom("arena", "Alice");
            bfgChatUnityWrapper.bfgChat_JoinRoom("lobby", "Alice");
            List<JSONObject> rooms = sent("OnRoom");
            assertEquals(3, rooms.size());
            assertEquals("Joined", rooms.get(2).getString("direction"));
            assertEquals(LOBBY, rooms.get(0).getString("roomName"));
            assertEquals(ARENA, rooms.get(1).getString("roomName"));
            assertEquals(LOBBY, rooms.get(2).getString("roomName"));

            // The lobby is current again, so the message goes there.
            bfgChatUnityWrapper.bfgChat_SendMessage("Say \"hi\"");
            AndroidSystem.waitFor("Bob to hear Alice", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return bodies(bobInLobby).contains("Say \"hi\"");
                }
            });
            // Alice's own lobby message comes back to the game as the first OnMessage.
            AndroidSystem.waitFor("Alice's own message in Unity", sentCount("OnMessage", 1));
            bobInLobby.sendMessage("Hi Alice");
            AndroidSystem.waitFor("Bob's message in Unity", sentCount("OnMessage", 2));

            List<JSONObject> messages = sent("OnMessage");
            assertEquals("Say \"hi\"", messages.get(0).getString("body"));
            assertEquals("Alice", messages.get(0).getString("nickname"));
            // For Alice's own message, roomName is the room address followed by a slash and her
            // nickname.
            assertEquals(LOBBY + "/Alice", messages.get(0).getString("roomName"));
            assertEquals("Hi Alice", messages.get(1).getString("body"));
            assertEquals("Bob", messages.get(1).getString("nickname"));
            assertFalse(bodies(bobInLobby).contains("before any room"));

            // A message in the arena, while the lobby is current, is told as the arena's
            bob.getOrCreateMultiUserChatSession(ARENA, false).sendMessage("In the arena");
            AndroidSystem.waitFor("Bob's arena message in Unity", sentCount("OnMessage", 3));
            // The arena message is reported with the arena's address although the lobby is
            // current; the part after the slash is Alice's nickname, not bob's.
            assertEquals(ARENA + "/Alice", sent("OnMessage").get(2).getString("roomName"));

            // The service keys its clients by the application's package name, which is how the
            // plug-in's Client is found.
            Client alice = service.getClient(RuntimeEnvironment.getApplication().getPackageName());
            assertTrue(alice.getConnection().isConnected());
            // Shutdown drops the connection before returning, as the next assertion checks without
            // waiting.
            bfgChatUnityWrapper.shutdownChat();
            assertFalse(alice.getConnection().isConnected());

            // Started again, the game joins the lobby afresh; a try before connecting fails
            bfgChatUnityWrapper.initChat(Robolectric.buildActivity(Activity.class).setup().get());
            AndroidSystem.idle();
            bfgChatUnityWrapper.bfgChat_JoinRoom("lobby", "Alice");
            // The failure shows only as no new OnRoom call: the count stays at three.
            assertEquals(3, sent("OnRoom").size());
            bfgChatUnityWrapper.bfgChat_Connect("alice", "alice-token", "game");
            // OnConnected calls accumulate, so two means the second connect has answered.
            AndroidSystem.waitFor("the second connect callback", sentCount("OnConnected", 2));
            bfgChatUnityWrapper.bfgChat_JoinRoom("lobby", "Alice");
            bfgChatUnityWrapper.bfgChat_SendMessage("Back again");
            AndroidSystem.waitFor("Bob to hear Alice back", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return bodies(bobInLobby).contains("Back again");
                }
            });
            bfgChatUnityWrapper.shutdownChat();
            bob.disconnect();
        } finally {
            server.stop();
        }
    }
}
