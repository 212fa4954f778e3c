// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which the Unity engine ships
// with a game: the engine itself can't be had here. It holds the activity that the game runs in and
// prints each message that a plug-in sends to a game object, one line per message.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
  }
}
