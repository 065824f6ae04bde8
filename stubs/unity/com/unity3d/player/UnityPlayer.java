// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the engine ships and no registry
// serves. It holds only the method the plug-in calls and writes each message to the Android log,
// so that a run shows what the game would receive. The packaged jar leaves it out.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
