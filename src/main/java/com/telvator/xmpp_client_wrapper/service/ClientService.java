/*
 * Bound Android service that keeps one Client per id for the whole life of the service. Every
 * binder hands out the same service, so every bound component shares these clients.
 */
package com.telvator.xmpp_client_wrapper.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

public class ClientService extends Service
{
    private HashMap<String, Client> clients = new HashMap<String,Client>();

    /**
     * Creates a Client on first lookup. Repeated calls with the same id return the same instance
     * until removeClient drops it.
     */
    public synchronized Client getClient(String id)
    {
        Client client = clients.get(id);
        if (client == null)
        {
            client = new Client(id);
            clients.put(id, client);
        }
        return client;
    }

    public synchronized void removeClient(String id)
    {
        clients.remove(id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks Android to recreate the service after the process is killed, though
        // with an empty client map.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ClientServiceBinder(this);
    }

    public class ClientServiceBinder extends Binder
    {
        private final ClientService service;
        /**
         * Private, so binders come only from onBind, each wrapping this service.
         */
        private ClientServiceBinder(ClientService service) {
            this.service = service;
        }
        public ClientService getService() {
            return service;
        }
    }
}
