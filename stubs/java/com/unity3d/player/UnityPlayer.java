/*
 * Nothing reaches a Unity object; the message is only printed.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the host game supplies at run time: it holds
 * the current activity and prints each message sent to a Unity object as one line on standard
 * output. Left out of the jar that `mvn package` makes.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
