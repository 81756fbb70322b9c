/*
 * Binds an activity to a real ClientService through ClientServiceConnection and checks the order
 * in which the app's listeners hear the client being attached and detached. Robolectric sets the
 * service up, and the shadow application is told to answer binds to it with the service's own
 * binder. Idling the main looper then lets the connection attach the client. The test fires
 * connectionClosed on the client's listener proxy once before stop and once after, and expects the
 * app's connection listener to hear only the first.
 */
package com.telvator.xmpp_client_wrapper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceConnectionTest {

    @Test
    public void startAttachesTheAppsClientAndStopDetachesIt() {
        // Each callback appends here, so the final assertion checks both which callbacks ran and
        // their order.
        final List<String> events = new ArrayList<>();
        AppListenerBundle bundle = new AppListenerBundle();
        bundle.setClientServiceListener(new ClientServiceListener() {
            @Override
            public void onServiceConnected(ClientServiceConnection connection) {
                events.add("connected, client " + (connection.getClient() != null));
            }

            @Override
            public void onBeforeServiceDisconnected(ClientServiceConnection connection) {
                events.add("disconnecting, client " + (connection.getClient() != null));
            }
        });
        bundle.setConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                events.add("closed");
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        ClientService service = Robolectric.setupService(ClientService.class);
        Intent intent = new Intent(app, ClientService.class);
        // Without this, a bind from the activity would find no service; with it, the bind reaches
        // this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClientService.class), service.onBind(intent));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ClientServiceConnection connection = new ClientServiceConnection(activity, bundle);
        connection.start();
        // The bind result is delivered on the main looper, so the connection has no client until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Client client = connection.getClient();
        // The connection's client is the one the service keeps for this app's package name, not a
        // copy.
        assertSame(service.getClient(app.getPackageName()), client);
        ConnectionListener proxy = client.getListenerProxyManager().getConnectionListenerProxyObject();
        // While attached, the proxy forwards to the bundle's connection listener, which adds
        // "closed".
        proxy.connectionClosed();

        connection.stop();
        assertNull(connection.getClient());
        // After stop this second call adds nothing: the expected list holds "closed" only once.
        proxy.connectionClosed();

        // "disconnecting, client true" shows onBeforeServiceDisconnected runs while the client is
        // still attached, before stop clears it.
        assertEquals(Arrays.asList("connected, client true", "closed", "disconnecting, client true"), events);
    }
}
