// Stand-in for Unity's Java bridge (com.unity3d.player.UnityPlayer), which only the Unity engine
// ships. It prints each message and keeps them, in order, in messages.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        System.out.println("Unity <- " + gameObject + "." + method + "(\"" + payload + "\")");
        messages.add(new String[]{gameObject, method, payload});
    }
}
