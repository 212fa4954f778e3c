// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which the Unity
// engine ships with a game: a plain Activity that the game's plug-ins run in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
  public UnityPlayerActivity() {}
}
