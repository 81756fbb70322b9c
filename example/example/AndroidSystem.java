package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;
import com.telvator.xmpp_client_wrapper.model.ConnectionDetails;
import com.telvator.xmpp_client_wrapper.model.LoginDetails;
import com.telvator.xmpp_client_wrapper.service.Client;
import com.telvator.xmpp_client_wrapper.service.ClientService;
import com.telvator.xmpp_client_wrapper.service.ClientServiceConnection;

import chatserver.ChatServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the parts of Android that Robolectric leaves to the caller: binding ClientService, and
 * running the main looper while waiting for the chat server's answers.
 */
public final class AndroidSystem {

    private AndroidSystem() {
    }

    /** Creates ClientService and binds it for every bindService call of the application. */
    public static ClientService bindClientService() {
        Application app = RuntimeEnvironment.getApplication();
        ClientService service = Robolectric.setupService(ClientService.class);
        Intent intent = new Intent(app, ClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClientService.class), service.onBind(intent));
        return service;
    }

    /** Runs what is queued on the main looper, as Android would: service connections, Volley's answers. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** An app's activity binding the service with its listeners, as a caller of the library does. */
    public static ClientServiceConnection bindApp(AppListenerBundle listeners) {
        bindClientService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientServiceConnection connection = new ClientServiceConnection(activity, listeners);
        connection.start();
        idle();
        return connection;
    }

    /** A Client of the library, logged in to the stand-in server as the user, with the room nickname. */
    public static Client connectedClient(int port, String user, String token, String nickname) throws Exception {
        return login(new Client(user), port, user, token, nickname);
    }

    /** Connects the client to the stand-in server and waits for its login. */
    public static Client login(final Client client, int port, String user, String token, String nickname)
            throws Exception {
        client.init(new ConnectionDetails("localhost", port, ChatServer.DOMAIN, token), nickname,
                ChatServer.trustingSSLContext());
        client.connect(new LoginDetails(user, token, ""));
        // The roster loads after the login; changes made before it has loaded can be lost.
        waitFor(user + " to log in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.isAuthenticated() && client.getRoster().isLoaded();
            }
        });
        return client;
    }
}
