package example;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;
import com.telvator.xmpp_client_wrapper.messaging.ChatSession;
import com.telvator.xmpp_client_wrapper.messaging.IMChatSession;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.telvator.xmpp_client_wrapper.service.ClientServiceConnection;

import chatserver.ChatServer;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller of the library: binds ClientServiceConnection, connects, chats one-to-one with a second
 * user and prints what each side's session holds. Run:
 * mvn -B test -Dtest=LibraryChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryChatExample {

    @Test
    public void run() throws Exception {
        int port = ChatServer.freePort();
        ChatServer server = ChatServer.start(port, "alice", "alice-token", "bob", "bob-token");
        try {
            ClientServiceConnection connection = AndroidSystem.bindApp(new AppListenerBundle());
            // Alice logs in on the connection's own client, so the service-bound path is the one
            // used; bob needs no service and gets a plain Client.
            Client alice = AndroidSystem.login(connection.getClient(), port, "alice", "alice-token", "Alice");
            final Client bob = AndroidSystem.connectedClient(port, "bob", "bob-token", "Bob");

            IMChatSession toBob = alice.getOrCreateInstantMessageChatSession("bob@" + ChatServer.DOMAIN);
            toBob.sendMessage("Hi Bob, ready for a match?");
            AndroidSystem.waitFor("Bob to hear Alice", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Null until Alice's first message has reached bob, so the session is looked
                    // up again only after this wait.
                    return bob.getChatSession("alice@" + ChatServer.DOMAIN) != null;
                }
            });
            ChatSession fromAlice = bob.getChatSession("alice@" + ChatServer.DOMAIN);
            // Bob's session should then hold exactly one message, Alice's greeting.
            AndroidSystem.waitFor("Alice's message", sessionSize(fromAlice, 1));
            fromAlice.sendMessage("Sure, give me a minute");
            // Alice's session holds her own sent greeting as well as bob's answer, hence two.
            AndroidSystem.waitFor("Bob's answer at Alice's", sessionSize(toBob, 2));

            print("alice", toBob);
            print("bob", fromAlice);
            alice.disconnect();
            bob.disconnect();
            connection.stop();
        } finally {
            server.stop();
        }
    }

    /**
     * The wait condition is an exact count, so a session that goes past the size never satisfies
     * it and the wait times out.
     */
    private static Callable<Boolean> sessionSize(final ChatSession session, final int size) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.getMessages().size() == size;
            }
        };
    }

    private static void print(String user, ChatSession session) {
        System.out.println(user + "'s session holds:");
        // Each line is written by the session's own formatter, so one-to-one and room sessions
        // print senders differently.
        for (Message m : session.getMessages()) {
            System.out.println("  " + session.formatMessage(m));
        }
    }
}
