package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the host, not rebuilt here): it holds the activity Unity runs in
 * and prints each message the Java side sends to a Unity object, one line per message.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String arg) {
        System.out.println("UnitySendMessage " + object + "." + method + " " + arg);
    }
}
