// Stand-in for the Unity engine's player class (com.unity3d.player.UnityPlayer). Unity is the host
// that loads these plug-ins and is not rebuilt here: this holds only what the plug-ins read, the
// activity that Unity runs in, which the start example and the tests set.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
