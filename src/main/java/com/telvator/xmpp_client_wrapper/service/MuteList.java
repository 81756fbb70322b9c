/*
 * Mirrors the server privacy list named by MUTE_LIST_NAME as a map from bare JID to privacy item.
 * The map is filled by init() after login and by privacy-list pushes for that name. muteUser and
 * unmuteUser change it and then upload the whole list. Lookups match on bare JID, so muting one
 * resource of a contact mutes every resource of it.
 */
package com.telvator.xmpp_client_wrapper.service;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.util.XmppStringUtils;

public class MuteList
{
    public static final String MUTE_LIST_NAME = "ignoreList";
    /**
     * A Hashtable, so single reads such as isMuted are synchronized without the explicit lock;
     * compound changes still lock on the table.
     */
    private Hashtable<String, PrivacyItem> entries = new Hashtable<String,PrivacyItem>();
    private final PrivacyListManager privacyListManager;

    public MuteList(XMPPConnection connection)
    {
        privacyListManager = PrivacyListManager.getInstanceFor(connection);
        // Registered once per instance. Client creates a new MuteList for each connection.
        privacyListManager.addListener(privacyListListener);
    }

    private final PrivacyListListener privacyListListener = new PrivacyListListener()
    {
        @Override
        public void setPrivacyList(String listName, List<PrivacyItem> listItem)
        {
            // Only pushes for the mute list replace the entries; other lists are ignored.
            if (MUTE_LIST_NAME.equals(listName))
            {
                setEntries(listItem);
            }
        }

        @Override
        public void updatedPrivacyList(String listName)
        {
        }
    };

    /**
     * Replaces everything under one lock, so readers see the old set or the new one. Items for the
     * same bare JID collapse, and the last one wins.
     */
    private void setEntries(Collection<PrivacyItem> collection)
    {
        synchronized (entries)
        {
            entries.clear();
            for (PrivacyItem privacyItem : collection)
            {
                String jid = privacyItem.getValue();
                String bareJID = XmppStringUtils.parseBareJid(jid);
                entries.put(bareJID, privacyItem);
            }
        }
    }

    public boolean isMuted(String jid)
    {
        boolean muted;
        if (jid == null) {
            Log.w("xmpp", "Error in MuteList.isMuted(), input JID was NULL.  Returning a default of not muted");
            muted = false;
        } else {
            String bareJid = XmppStringUtils.parseBareJid(jid);
            // Only exact bare-JID keys count; "bob@host/phone" matches an entry stored as
            // "bob@host".
            muted = entries.containsKey(bareJid);
        }
        return muted;
    }

    /**
     * Read-only view of the live table: later changes show through, and writes through it throw.
     */
    public Map<String, PrivacyItem> getEntries()
    {
        return Collections.unmodifiableMap(entries);
    }

    private void upload()
    {
        try
        {
            // Sends the full current list each time. Any failure is only logged, and the local
            // change stays in place.
            privacyListManager.updatePrivacyList(MUTE_LIST_NAME, Collections.list(entries.elements()));
        }
        catch (Exception exc)
        {
            Log.e("xmpp", "Failed to update privacy list", exc);
        }
    }

    public void muteUser(String jid)
    {
        String bareJID = XmppStringUtils.parseBareJid(jid);
        synchronized (entries)
        {
            // A deny item matched on the JID. Its order follows the highest in the list, since no
            // two items of a list may share an order.
            long order = 0L;
            // With entries at orders 0 and 3, the loop yields max(1, 4) = 4. An empty list starts
            // at 0.
            for (PrivacyItem entry : entries.values()) {
                order = Math.max(order, entry.getOrder() + 1);
            }
            PrivacyItem ignoredUser = new PrivacyItem(PrivacyItem.Type.jid, bareJID, false, order);
            // Re-muting a JID already muted replaces the local item with the new order but uploads
            // nothing.
            PrivacyItem oldIgnoredUser = entries.put(bareJID, ignoredUser);
            if (oldIgnoredUser == null)
            {
                upload();
            }
        }
    }

    public void unmuteUser(String jid)
    {
        String bareJID = XmppStringUtils.parseBareJid(jid);
        synchronized (entries)
        {
            // Uploads only when something was removed; an unknown JID leaves the server list
            // untouched.
            PrivacyItem oldIgnoredUser = entries.remove(bareJID);
            if (oldIgnoredUser != null)
            {
                upload();
            }
        }
    }

    /**
     * Called from Client after each authentication. Any failure is logged and leaves the current
     * entries as they were.
     */
    public void init()
    {
        try
        {
            PrivacyList privacyList = privacyListManager.getPrivacyList(MUTE_LIST_NAME);
            List<PrivacyItem> privacyItems = privacyList.getItems();
            setEntries(privacyItems);
        }
        catch (Exception exc)
        {
            Log.e("xmpp", "Failed to retrieve privacy list", exc);
        }
    }
}
