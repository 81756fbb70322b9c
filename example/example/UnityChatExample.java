/*
 * Calls the Unity plug-in through its static entry points in the order a game does. The order is
 * initChat with an activity, then bfgChat_Setup naming the receiving object and its callback
 * methods, then bfgChat_Connect, then joining a room and sending. Each step is judged only by how
 * many calls have reached UnityPlayer.SENT, which received counts cumulatively. Bob, a plain
 * library Client, then speaks in the same room, so the game also gets a message it did not send.
 */
package example;

import android.app.Activity;

import com.telvator.bfgunityandroid.bfgChatUnityWrapper;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.unity3d.player.UnityPlayer;

import chatserver.ChatServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls the plug-in's static methods as the game's C# would, against the chat
 * server stand-in, while a second player chats in the same room. UnityPlayer prints every message
 * the game receives. Run: mvn -B test -Dtest=UnityChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityChatExample {

    @Test
    public void run() throws Exception {
        int port = ChatServer.freePort();
        ChatServer server = ChatServer.start(port, "alice", "alice-token", "bob", "bob-token");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Registers the service that initChat's bind reaches; the idle after initChat delivers
            // the service connection before setup starts.
            AndroidSystem.bindClientService();

            bfgChatUnityWrapper.initChat(activity);
            AndroidSystem.idle();
            bfgChatUnityWrapper.bfgChat_Setup("localhost", String.valueOf(port), ChatServer.DOMAIN, "System",
                    "ChatRoot", "OnConnected", "OnRoomChanged", "OnMessageReceived");
            bfgChatUnityWrapper.bfgChat_Connect("alice", "alice-token", "gumballheroes");
            // The connect callback is the first call to reach Unity, so a count of one.
            AndroidSystem.waitFor("the connect callback", received(1));

            bfgChatUnityWrapper.bfgChat_JoinRoom("lobby", "Alice");
            bfgChatUnityWrapper.bfgChat_SendMessage("Hello from Unity");
            // Three calls in all: the connect callback, the room-joined callback and Alice's own
            // message coming back to the game.
            AndroidSystem.waitFor("Alice's message", received(3));

            Client bob = AndroidSystem.connectedClient(port, "bob", "bob-token", "Bob");
            bob.getOrCreateMultiUserChatSession("lobby@conference." + ChatServer.DOMAIN, false)
                    .sendMessage("Hi Alice, Bob here");
            // Bob's room message makes the fourth call.
            AndroidSystem.waitFor("Bob's message", received(4));

            bfgChatUnityWrapper.shutdownChat();
            bob.disconnect();
        } finally {
            server.stop();
        }
    }

    /**
     * Counts every call sent to Unity, whatever its object or method, and uses at least rather
     * than exactly, so an extra call does not make the wait hang.
     */
    private static Callable<Boolean> received(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UnityPlayer.SENT.size() >= count;
            }
        };
    }
}
