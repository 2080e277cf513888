// Stand-in for Unity's UnityPlayerActivity: the Unity engine, which loads this plug-in on a phone,
// is not available here. A plain Activity, nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
