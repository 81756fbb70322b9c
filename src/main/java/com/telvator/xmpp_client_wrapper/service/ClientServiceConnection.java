/*
 * Binds an activity's app to ClientService and attaches it to the shared Client, using the app's
 * package name as the client id. start() binds, the bind callback attaches the app's listener
 * bundle and notifies its ClientServiceListener, and stop() notifies, detaches and unbinds, in
 * that order. The Client stays in the service after stop(), so a later start() reuses it.
 */
package com.telvator.xmpp_client_wrapper.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telvator.xmpp_client_wrapper.AppListenerBundle;

public class ClientServiceConnection implements ServiceConnection
{
    private ClientService clientService;
    private Client client;
    private Context context;
    private String applicationId;
    private AppListenerBundle appListenerBundle;

    public ClientServiceConnection(Activity activity, AppListenerBundle appListenerBundle)
    {
        // The application context is kept instead of the activity, so binding does not hold on to
        // the activity.
        this.context = activity.getApplicationContext();
        applicationId = context.getPackageName();
        this.appListenerBundle = appListenerBundle;
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service)
    {
        // The cast succeeds only for the in-process binder that ClientService returns from onBind.
        clientService = ((ClientService.ClientServiceBinder)service).getService();
        attachClient();
        if (appListenerBundle.getClientServiceListener() != null) {
            appListenerBundle.getClientServiceListener().onServiceConnected(this);
        }
    }

    /**
     * Runs at most once while attached, so the bundle is not registered twice with the proxy
     * manager.
     */
    protected void attachClient()
    {
        if (client == null) {
            this.client = clientService.getClient(applicationId);
            this.client.getListenerProxyManager().addListeners(appListenerBundle);
        }
    }

    /**
     * Removes the bundle before clearing the field. When removeClient is true, the Client is
     * dropped from the service, and the next getClient builds a new, uninitialized one.
     */
    protected void detachClient(boolean removeClient)
    {
        if (client != null) {
            this.client.getListenerProxyManager().removeListeners(appListenerBundle);
            if (removeClient) {
                clientService.removeClient(this.client.getId());
            }
            client = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

    public void start()
    {
        Intent service = new Intent(context, ClientService.class);
        context.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is notified first, while getClient() still returns the attached Client. The
     * detach keeps the Client in the service.
     */
    public void stop()
    {
        if (appListenerBundle.getClientServiceListener() != null) {
            appListenerBundle.getClientServiceListener().onBeforeServiceDisconnected(this);
        }
        detachClient(false);
        context.unbindService(this);
    }

    public Client getClient()
    {
        return client;
    }
}
