package com.ixsafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The game's side of every test: an activity handed to Unity's player, the plug-in from
 * instance(), and what the player stand-in prints of each UnitySendMessage.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class PluginTestCase
{
	protected Activity activity;
	protected EtceteraPlugin plugin;
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private PrintStream out;


	@Before
	public void startGame()
	{
		out = System.out;
		System.setOut( new PrintStream( sent, true ) );
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		EtceteraPluginBase._instance = null;
		plugin = EtceteraPlugin.instance();
	}


	@After
	public void stopGame()
	{
		System.setOut( out );
	}


	protected static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}


	protected boolean wasSent( String method, String data )
	{
		return sent.toString().contains( "." + method + "(" + data + ")\n" );
	}


	protected void assertSent( String method, String data )
	{
		assertTrue( method + "(" + data + ") not in:\n" + sent, wasSent( method, data ) );
	}


	/** waits up to five seconds for a worker thread's message to reach the main looper */
	protected void awaitSent( String method, String data ) throws InterruptedException
	{
		for( int i = 0; i < 100 && !wasSent( method, data ); i++ )
		{
			Thread.sleep( 50 );
			idle();
		}
		assertSent( method, data );
	}
}
