/*
 * Runs one public plug-in method from the command line as a Robolectric test, so its effect can be
 * seen without a game.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The host example: does Unity's part under Robolectric. It hands the game's activity to Unity's
 * player, gets the plug-in, calls the method named by -Dcall with the -Dargs given (separated by
 * '|'), turned into its parameter types as Unity's C# calls by name, runs the main looper and
 * prints what came back. The player stand-in prints each UnitySendMessage.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHost
{
	@Test
	public void call() throws Exception
	{
		String name = System.getProperty( "call" );
		String argsProperty = System.getProperty( "args", "" );
		// The -1 limit keeps empty trailing fields, so "a|" gives "a" and "". An empty or absent
		// -Dargs gives no arguments, where "".split would give one empty string.
		String[] args = argsProperty.isEmpty() ? new String[ 0 ] : argsProperty.split( "\\|", -1 );

		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		EtceteraPlugin plugin = EtceteraPlugin.instance();

		Method method = null;
		// Matches by name and number of parameters only. If two overloads have the same count, the
		// one listed last by getMethods wins.
		for( Method candidate : EtceteraPlugin.class.getMethods() )
			if( candidate.getName().equals( name ) && candidate.getParameterTypes().length == args.length )
				method = candidate;
		if( method == null )
			throw new NoSuchMethodException( name + " with " + args.length + " arguments" );

		Class<?>[] types = method.getParameterTypes();
		Object[] values = new Object[ args.length ];
		for( int i = 0; i < args.length; i++ )
			values[ i ] = convert( args[ i ], types[ i ] );

		Object result = method.invoke( plugin, values );
		// Runs work the call posted to the main looper, so its messages print before the result
		// line.
		shadowOf( Looper.getMainLooper() ).idle();
		// invoke returns null for a void method, so "(void)" is printed in its place.
		System.out.println( name + " returned: " + ( method.getReturnType() == void.class ? "(void)" : result ) );
	}


	private static Object convert( String value, Class<?> type )
	{
		// Number text that does not parse throws NumberFormatException. Boolean.parseBoolean gives
		// false for anything but "true", in any case.
		if( type == int.class )
			return Integer.parseInt( value );
		if( type == long.class )
			return Long.parseLong( value );
		if( type == float.class )
			return Float.parseFloat( value );
		if( type == boolean.class )
			return Boolean.parseBoolean( value );
		if( type == File.class )
			return new File( value );
		// Any other type, String included, gets the text unchanged, so a parameter of another type
		// fails in invoke.
		return value;
	}
}
