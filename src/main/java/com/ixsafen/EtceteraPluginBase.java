/*
 * Shared base of the plug-in. It holds the lazily created singleton, reaches the current Unity
 * activity, runs work on that activity's UI thread while logging failures, and sends every message
 * to one Unity game object.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EtceteraPluginBase
{
	protected static final String TAG = "EtceteraPlugin";

	/** the game object in the Unity scene that receives every message of the plug-in */
	private static final String MANAGER_NAME = "EtceteraManager";

	/**
	 * Shared by every caller; the alarm receiver and the proxy activity both reach the plug-in
	 * through instance().
	 */
	protected static EtceteraPlugin _instance;


	/**
	 * The call Unity's C# makes first: creates the one plug-in on first use.
	 */
	public static EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();

		return _instance;
	}


	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	protected boolean isActivityAlive()
	{
		Activity activity = getActivity();
		// A finishing activity counts as not alive, as does a missing one.
		return activity != null && !activity.isFinishing();
	}


	/**
	 * Runs the Runnable on the activity's UI thread. A missing activity or an exception is logged
	 * rather than taking the game down.
	 */
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		Activity activity = getActivity();
		if( activity == null )
		{
			Log.e( TAG, "no activity to run on" );
			return;
		}

		// The wrapper catches Exception only, so an Error thrown by the runnable still propagates
		// on the UI thread.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "exception on the UI thread: " + e.getMessage(), e );
				}
			}
		} );
	}


	protected void UnitySendMessage( String method, String data )
	{
		// method names the C# handler on the manager object, and data is its single string
		// argument.
		UnityPlayer.UnitySendMessage( MANAGER_NAME, method, data );
	}
}
