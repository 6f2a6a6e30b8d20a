package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the host that loads this plug-in. It is not rebuilt: it holds only
 * the members the plug-in calls, and Unity's own player replaces it in a game.
 */
public class UnityPlayer
{
	/** the game's activity, set by the host */
	public static Activity currentActivity;


	/** Unity hands the message to the named game object; here it is printed so that a run shows it. */
	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		// Unity delivers to the game object; this stub only prints.
		System.out.println( "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")" );
	}
}
