/*
 * Notified after Client joins a room it was invited to.
 */
package com.telvator.xmpp_client_wrapper.service;

import com.telvator.xmpp_client_wrapper.messaging.MUChatSession;

public interface MUCAutoJoinListener
{
    void onMUCAutoJoined(MUChatSession chatSession);
}
