/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies at run time.
 * Only UnitySendMessage, the call the plug-in makes: it prints each message and keeps it in
 * SENT, where the example and the tests read what the game would have received. Left out of
 * the jar.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Every call, in order, as { gameObject, method, message }. */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        SENT.add(new String[] { gameObject, method, message });
    }
}
