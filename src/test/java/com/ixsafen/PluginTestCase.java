/*
 * Sets up the game's side of each plug-in test and checks what it sends to Unity. Before each test
 * it sends standard output into a buffer, builds a Robolectric activity, hands it to UnityPlayer
 * and gets the plug-in. After each test it gives the printed output back to the console. The
 * helpers search that buffer for sent messages, run the main looper, and walk view trees.
 */
package com.ixsafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of every test: an activity handed to Unity's player, the plug-in from
 * instance(), and what the player stand-in prints of each UnitySendMessage.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class PluginTestCase
{
	protected Activity activity;
	protected EtceteraPlugin plugin;
	/**
	 * Holds every line printed during one test and is never cleared, so later checks also see
	 * messages sent earlier in the same test.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private PrintStream out;


	@Before
	public void startGame()
	{
		out = System.out;
		System.setOut( new PrintStream( sent, true ) );
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		// Cleared ahead of instance() so that a value left in _instance by an earlier test is not
		// carried into this one.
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
		// The leading "." and the closing ")\n" tie the match to the whole method and the whole
		// data, so "Completed" does not match ttsUtteranceCompleted and "1" does not match "10".
		return sent.toString().contains( "." + method + "(" + data + ")\n" );
	}


	protected void assertSent( String method, String data )
	{
		assertTrue( method + "(" + data + ") not in:\n" + sent, wasSent( method, data ) );
	}


	/** the views of a type under root, in layout order */
	protected static <T extends View> List<T> find( View root, Class<T> type )
	{
		List<T> found = new ArrayList<T>();
		// A matching view is taken without searching its children, so a view of the type nested
		// inside another one is not returned.
		if( type.isInstance( root ) )
			found.add( type.cast( root ) );
		else if( root instanceof ViewGroup )
			for( int i = 0; i < ( (ViewGroup) root ).getChildCount(); i++ )
				found.addAll( find( ( (ViewGroup) root ).getChildAt( i ), type ) );
		return found;
	}


	/** waits up to five seconds for a worker thread's message to reach the main looper */
	protected void awaitSent( String method, String data ) throws InterruptedException
	{
		// 100 tries with 50 ms between them make the five seconds. Idling on each try runs
		// whatever the worker posted to the main looper in the meantime.
		for( int i = 0; i < 100 && !wasSent( method, data ); i++ )
		{
			Thread.sleep( 50 );
			idle();
		}
		assertSent( method, data );
	}
}
