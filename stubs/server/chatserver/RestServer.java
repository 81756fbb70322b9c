/*
 * Stand-in for the chat server's HTTP plug-ins on port 9090 (the port the client code names), from
 * the JDK's com.sun.net.httpserver. It answers from the live rooms of ChatServer and from its own
 * in-memory store of private groups:
 *   GET  /plugins/restapi/v1/chatrooms?servicename=S                  the rooms of service S
 *   GET  /plugins/chatpreview/v1/games/G/rooms/R/lastmessages         room R's history (404 if none)
 *   POST /plugins/privategroups/v1/groups                             stores a group, giving it an id
 *   GET  /plugins/privategroups/v1/users/U/groups                     the groups that have U as occupant
 */
package chatserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.datetime.DateTimeProfile;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Role;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.stanza.Stanza;

/**
 * Serves JSON over HTTP on localhost: handle picks a handler by request path, and a null answer
 * (an unmatched path, an unknown service name or a missing room) becomes a 404 with an empty body.
 * Room lists come from the conference or friends service, each room's subject being the last one
 * found in its history. Last messages come from conference rooms only. Private groups sit in an
 * in-memory copy-on-write list, get an id from its size when none is given, and match a user by
 * occupant userId, ignoring case. start builds and starts the server, and stop halts it at once.
 */
public class RestServer implements HttpHandler {
    public static final int PORT = 9090;
    private static final Pattern CHAT_PREVIEW = Pattern.compile("/plugins/chatpreview/v1/games/[^/]+/rooms/([^/]+)/lastmessages");
    private static final Pattern USER_GROUPS = Pattern.compile("/plugins/privategroups/v1/users/([^/]+)/groups");

    private final ChatServer chatServer;
    private final HttpServer httpServer;
    private final ObjectMapper json = new ObjectMapper();
    private final List<ObjectNode> privateGroups = new CopyOnWriteArrayList<ObjectNode>();

    private RestServer(ChatServer chatServer) throws IOException {
        this.chatServer = chatServer;
        httpServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        httpServer.createContext("/plugins/", this);
    }

    static RestServer start(ChatServer chatServer) throws IOException {
        RestServer restServer = new RestServer(chatServer);
        restServer.httpServer.start();
        return restServer;
    }

    void stop() {
        httpServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher chatPreview = CHAT_PREVIEW.matcher(path);
        Matcher userGroups = USER_GROUPS.matcher(path);
        JsonNode answer = null;
        if (path.equals("/plugins/restapi/v1/chatrooms")) {
            answer = chatRooms(exchange.getRequestURI().getQuery());
        } else if (chatPreview.matches()) {
            answer = lastMessages(chatPreview.group(1));
        } else if (path.equals("/plugins/privategroups/v1/groups") && exchange.getRequestMethod().equals("POST")) {
            answer = createGroup((ObjectNode) json.readTree(exchange.getRequestBody()));
        } else if (userGroups.matches()) {
            answer = groupsOf(userGroups.group(1));
        }
        byte[] body = answer == null ? new byte[0] : json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Conference service(String name) {
        return "conference".equals(name) ? chatServer.conference : "friends".equals(name) ? chatServer.friends : null;
    }

    private JsonNode chatRooms(String query) {
        Conference service = query != null && query.startsWith("servicename=") ? service(query.substring(12)) : null;
        if (service == null) {
            return null;
        }
        ObjectNode answer = json.createObjectNode();
        ArrayNode rooms = answer.putArray("chatRoom");
        for (Room room : service.getAllRooms()) {
            String subject = null;
            for (Stanza stanza : history(room)) {
                XMLElement subjectElement = first(stanza, "subject");
                subject = subjectElement != null ? subjectElement.getInnerText().getText() : subject;
            }
            rooms.addObject().put("roomName", room.getJID().getNode()).put("naturalName", room.getName()).put("subject", subject);
        }
        return answer;
    }

    private JsonNode lastMessages(String roomName) {
        String jid = roomName.contains("@") ? roomName : roomName + "@conference." + ChatServer.DOMAIN;
        Room room = chatServer.conference.findRoom(EntityImpl.parseUnchecked(jid));
        if (room == null) {
            return null;
        }
        ObjectNode answer = json.createObjectNode();
        ArrayNode records = answer.putArray("chatPreviewRecords");
        for (Stanza stanza : history(room)) {
            XMLElement body = first(stanza, "body");
            XMLElement delay = first(stanza, "delay");
            if (body != null) {
                records.addObject()
                        .put("body", body.getInnerText().getText())
                        .put("fromNickname", stanza.getFrom().getResource())
                        .put("fromRealJID", delay.getAttributeValue("from"))
                        .put("messageId", stanza.getAttributeValue("id"))
                        .put("roomJID", room.getJID().getFullQualifiedName())
                        .put("timestamp", DateTimeProfile.getInstance().fromDateTime(delay.getAttributeValue("stamp")).getTimeInMillis());
            }
        }
        return answer;
    }

    /** The room's history as a non-anonymous room sends it to someone joining: real JIDs in the delay. */
    private static List<Stanza> history(Room room) {
        Occupant reader = new Occupant(room.getJID(), "history", room, Role.Visitor);
        return room.getHistory().createStanzas(reader, true, null);
    }

    private static XMLElement first(Stanza stanza, String name) {
        List<XMLElement> elements = stanza.getInnerElementsNamed(name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private JsonNode createGroup(ObjectNode group) {
        if (!group.hasNonNull("id")) {
            group.put("id", "group-" + (privateGroups.size() + 1));
        }
        privateGroups.add(group);
        return group;
    }

    private JsonNode groupsOf(String user) {
        ArrayNode answer = json.createArrayNode();
        for (ObjectNode group : privateGroups) {
            for (JsonNode occupant : group.path("occupants")) {
                if (user.equalsIgnoreCase(occupant.path("userId").asText())) {
                    answer.add(group);
                    break;
                }
            }
        }
        return answer;
    }
}
