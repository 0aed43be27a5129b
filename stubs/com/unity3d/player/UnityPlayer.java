/*
 * Stand-in for Unity's player, the host that loads this plug-in; Unity itself is not rebuilt.
 * It holds the game's activity and logs each message sent to the game's C# side.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
