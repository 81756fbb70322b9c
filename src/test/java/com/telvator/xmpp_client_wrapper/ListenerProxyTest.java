/*
 * Checks the ListenerProxy fan-out. One proxy object implements a listener interface and passes
 * each call first to a primary listener, then to listeners added later. Every delivery is recorded
 * in heard as name:sender, so one ordered list shows which listeners ran and in what order.
 * ListenerProxyManager is tested the same way through an AppListenerBundle's friend request
 * listener, with and without a primary.
 */
package com.telvator.xmpp_client_wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequest;
import com.telvator.xmpp_client_wrapper.socialgraph.friends.FriendRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.Test;

public class ListenerProxyTest {

    /**
     * Shared by every listener a test makes; it starts empty in each test because JUnit makes a
     * new instance per test method.
     */
    private final List<String> heard = new ArrayList<>();

    private FriendRequestListener listener(final String name) {
        return new FriendRequestListener() {
            @Override
            public void onIncomingFriendRequest(FriendRequest request) {
                heard.add(name + ":" + request.getFrom());
            }
        };
    }

    private static FriendRequest from(String user) {
        FriendRequest request = new FriendRequest();
        request.setFrom(user);
        return request;
    }

    @Test
    public void theProxyCallsThePrimaryFirstThenTheAddedOnes() {
        ListenerProxy<FriendRequestListener> proxy =
                new ListenerProxy<>(listener("primary"), FriendRequestListener.class);
        FriendRequestListener added = listener("added");
        // Added twice, yet the expected list holds a single "added:bob", so duplicates are not
        // kept.
        proxy.addListener(added);
        proxy.addListener(added);
        proxy.getProxyObject().onIncomingFriendRequest(from("bob"));

        // After removal only the primary hears eve.
        proxy.removeListener(added);
        proxy.getProxyObject().onIncomingFriendRequest(from("eve"));

        assertEquals(Arrays.asList("primary:bob", "added:bob", "primary:eve"), heard);
        // Kept as Smack keeps the listeners of a connection or roster
        Set<FriendRequestListener> registered = new CopyOnWriteArraySet<>();
        // Results of getProxyObject must be equal and hash alike, or removing the proxy from such
        // a set would return false.
        registered.add(proxy.getProxyObject());
        assertTrue(registered.remove(proxy.getProxyObject()));
    }

    @Test
    public void theManagerAddsAndRemovesABundlesListeners() {
        AppListenerBundle primary = new AppListenerBundle();
        primary.setFriendRequestListener(listener("primary"));
        ListenerProxyManager manager = new ListenerProxyManager(primary);
        AppListenerBundle app = new AppListenerBundle();
        app.setFriendRequestListener(listener("app"));

        // addListeners takes in the bundle's friend request listener and removeListeners takes it
        // out again, leaving the primary.
        manager.addListeners(app);
        manager.getFriendRequestListenerProxyObject().onIncomingFriendRequest(from("bob"));
        manager.removeListeners(app);
        manager.getFriendRequestListenerProxyObject().onIncomingFriendRequest(from("eve"));

        assertEquals(Arrays.asList("primary:bob", "app:bob", "primary:eve"), heard);
    }

    @Test
    public void aProxyWithoutAPrimaryReachesTheAddedOnes() {
        // A bundle with no listener set gives no primary; calls still reach the added listeners,
        // and the missing primary causes no failure.
        ListenerProxyManager manager = new ListenerProxyManager(new AppListenerBundle());
        AppListenerBundle app = new AppListenerBundle();
        app.setFriendRequestListener(listener("app"));
        manager.addListeners(app);
        manager.getFriendRequestListenerProxyObject().onIncomingFriendRequest(from("bob"));
        assertEquals(Arrays.asList("app:bob"), heard);
    }
}
