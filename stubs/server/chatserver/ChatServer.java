/*
 * Stand-in for the game's chat server, started in-process by the tests and the examples. Apache
 * Vysper does the XMPP work (STARTTLS, SASL PLAIN, roster and subscriptions, rooms); this class only
 * starts it for the domain xmpp-test.example on the caller's port, with in-memory accounts whose
 * password is the user's token, the room services "conference" and "friends" (rooms show their
 * occupants' real JIDs to everyone in them, see withRealJid) and the privacy lists of PrivacyLists.
 * It starts the HTTP stand-in RestServer beside it. Its TLS certificate is stubs/server/keystore.jks.
 */
package chatserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCStanzaBuilder;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.MucUserItem;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;

public class ChatServer {
    public static final String DOMAIN = "xmpp-test.example";
    static final String KEYSTORE = "stubs/server/keystore.jks";
    static final String KEYSTORE_PASSWORD = "changeit";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    private final XMPPServer server = new XMPPServer(DOMAIN);
    private final MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    final Conference conference = new Conference("conference");
    final Conference friends = new Conference("friends");
    private final ExecutorService relayThread = Executors.newSingleThreadExecutor();
    private RestServer restServer;

    /** Starts the XMPP server on the port and the HTTP one on 9090, with accounts given as user, token, user, token... */
    public static ChatServer start(int port, String... usersAndTokens) throws Exception {
        ChatServer chatServer = new ChatServer();
        chatServer.server.setStorageProviderRegistry(chatServer.storage);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        chatServer.server.addEndpoint(endpoint);
        chatServer.server.setTLSCertificateInfo(new FileInputStream(KEYSTORE), KEYSTORE_PASSWORD);
        chatServer.server.start();
        // Vysper 0.7 handles and relays stanzas in thread pools, which keep no order: a user's leave
        // and join of a room can swap, and a reply can go out before the session notes that its
        // stream is open (a stray <?xml?> then comes before <proceed/>). XMPP wants each sender's
        // stanzas handled in order, so each session's are handled in its own I/O thread and all
        // are relayed by one thread, in the order they came.
        DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) chatServer.server.getServerRuntimeContext();
        Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
        processor.setAccessible(true);
        processor.set(context, new ProtocolWorker());
        DeliveringInternalInboundStanzaRelay relay = new DeliveringInternalInboundStanzaRelay(
                context.getServerEnitity(), context.getResourceRegistry(), chatServer.storage) {
            {
                executor = chatServer.relayThread;
            }

            @Override
            public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy strategy) throws DeliveryException {
                super.relay(receiver, chatServer.withRealJid(stanza), strategy);
            }
        };
        relay.setServerRuntimeContext(context);
        ((StanzaRelayBroker) context.getStanzaRelay()).setInternalRelay(relay);
        chatServer.server.addModule(new MUCModule("conference", chatServer.conference));
        chatServer.server.addModule(new MUCModule("friends", chatServer.friends));
        chatServer.server.addModule(new PrivacyLists());
        for (int i = 0; i + 1 < usersAndTokens.length; i += 2) {
            chatServer.addUser(usersAndTokens[i], usersAndTokens[i + 1]);
        }
        chatServer.restServer = RestServer.start(chatServer);
        return chatServer;
    }

    /**
     * Vysper 0.7 sends someone joining a room the presence of each occupant already there without
     * that occupant's real JID, even in a non-anonymous room. This puts the JID in, as such a room must.
     */
    Stanza withRealJid(Stanza stanza) {
        Entity from = stanza.getFrom();
        List<XMLElement> x = stanza.getInnerElementsNamed("x", MUC_USER);
        if (!"presence".equals(stanza.getName()) || stanza.getAttributeValue("type") != null || x.isEmpty()
                || x.get(0).getFirstInnerElement().getAttributeValue("jid") != null) {
            return stanza;
        }
        Room room = conference.findRoom(from.getBareJID());
        room = room != null ? room : friends.findRoom(from.getBareJID());
        Occupant occupant = room == null ? null : room.findOccupantByNick(from.getResource());
        if (occupant == null || !room.isRoomType(RoomType.NonAnonymous)) {
            return stanza;
        }
        return MUCStanzaBuilder.createPresenceStanza(from, stanza.getTo(), null, MUC_USER, new MucUserItem(occupant, true, false));
    }

    public void addUser(String user, String token) throws Exception {
        AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
        accounts.addUser(EntityImpl.parse(user + "@" + DOMAIN), token);
    }

    public void stop() {
        restServer.stop();
        server.stop();
        relayThread.shutdown();
    }

    /** An SSL context that trusts this server's certificate alone, for a client that checks it. */
    public static SSLContext trustingSSLContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
