/*
 * Stand-in for the chat server's privacy lists (XEP-0016, jabber:iq:privacy), which Apache Vysper
 * lacks: a Vysper module that keeps each user's named lists in memory. A set stores the list under
 * its name (an empty list removes it, as the XEP says; one whose items share an order value is a
 * bad request) and pushes the name to each of the user's connected resources; a get of a named
 * list answers it, or item-not-found for a list never set. Lists are kept, not enforced: the
 * client filters itself.
 */
package chatserver;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

public class PrivacyLists extends DefaultModule {
    static final String NAMESPACE = "jabber:iq:privacy";

    /** Keyed by the owner's bare JID, then by list name. */
    private final Map<String, Map<String, XMLElement>> lists = new ConcurrentHashMap<String, Map<String, XMLElement>>();
    private final AtomicInteger pushes = new AtomicInteger();

    @Override
    public String getName() {
        return "XEP-0016 Privacy Lists (named lists only)";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
    }

    private Map<String, XMLElement> listsOf(SessionContext sessionContext) {
        String owner = sessionContext.getInitiatingEntity().getBareJID().getFullQualifiedName();
        return lists.computeIfAbsent(owner, name -> new ConcurrentHashMap<String, XMLElement>());
    }

    /** Tells each connected resource of the owner that the named list was set: an IQ set with its name and no items. */
    private void push(SessionContext sessionContext, String name) {
        Entity owner = sessionContext.getInitiatingEntity().getBareJID();
        ResourceRegistry registry = sessionContext.getServerRuntimeContext().getResourceRegistry();
        for (SessionContext session : registry.getSessions(owner)) {
            for (String resource : registry.getResourcesForSession(session)) {
                session.getResponseWriter().write(StanzaBuilder.createIQStanza(null, new EntityImpl(owner, resource), IQStanzaType.SET, "push-" + pushes.incrementAndGet())
                        .startInnerElement("query", NAMESPACE).startInnerElement("list", NAMESPACE).addAttribute("name", name)
                        .endInnerElement().endInnerElement().build());
            }
        }
    }

    private class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NAMESPACE);
        }

        @Override
        protected boolean verifyInnerElement(Stanza stanza) {
            return verifyInnerElementWorker(stanza, "query");
        }

        private XMLElement namedList(IQStanza stanza) {
            XMLElement list = stanza.getFirstInnerElement().getFirstInnerElement();
            return list != null && "list".equals(list.getName()) && list.getAttributeValue("name") != null ? list : null;
        }

        private Stanza error(IQStanza stanza, StanzaErrorCondition condition) {
            return ServerErrorResponses.getStanzaError(condition, stanza, StanzaErrorType.CANCEL, null, null, null);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext) {
            XMLElement list = namedList(stanza);
            if (list == null) {
                return error(stanza, StanzaErrorCondition.BAD_REQUEST);
            }
            Set<String> orders = new HashSet<String>();
            for (XMLElement item : list.getInnerElements()) {
                if (!orders.add(item.getAttributeValue("order"))) {
                    return error(stanza, StanzaErrorCondition.BAD_REQUEST);
                }
            }
            if (list.getInnerElements().isEmpty()) {
                listsOf(sessionContext).remove(list.getAttributeValue("name"));
            } else {
                listsOf(sessionContext).put(list.getAttributeValue("name"), list);
            }
            push(sessionContext, list.getAttributeValue("name"));
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext) {
            XMLElement asked = namedList(stanza);
            if (asked == null) {
                return error(stanza, StanzaErrorCondition.BAD_REQUEST);
            }
            XMLElement list = listsOf(sessionContext).get(asked.getAttributeValue("name"));
            if (list == null) {
                return error(stanza, StanzaErrorCondition.ITEM_NOT_FOUND);
            }
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                    .startInnerElement("query", NAMESPACE).addPreparedElement(list).endInnerElement().build();
        }
    }
}
