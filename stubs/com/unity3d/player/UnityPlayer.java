// Stand-in for the Unity engine's player (Unity can't be had here): it makes the activity that
// creates it the current one, and records and prints each message meant for the absent C# side.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "object.method(text)", in the order sent. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String message = gameObject + "." + method + "(" + text + ")";
        messages.add(message);
        System.out.println("UnitySendMessage " + message);
    }
}
