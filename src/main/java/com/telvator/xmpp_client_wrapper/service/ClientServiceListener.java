/*
 * Callbacks ClientServiceConnection fires after attaching a Client and before detaching it.
 */
package com.telvator.xmpp_client_wrapper.service;

public interface ClientServiceListener
{
    void onServiceConnected(ClientServiceConnection connection);

    void onBeforeServiceDisconnected(ClientServiceConnection connection);
}
