// Stand-in for Unity's UnityPlayer: the Unity engine, which loads this plug-in on a phone, is not
// available here. UnitySendMessage writes what it would hand to Unity to the Android log instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
