/*
 * Robolectric tests for playMovie and the full-screen player it launches. Each play() takes the
 * intent the plug-in started, builds and shows a P31VideoPlayerActivity from it, and keeps its
 * FrameLayout and VideoView. prepared() then hands a 200 x 100 movie to the view's prepared
 * listener, and the tests read back the layout params that onPrepared chose.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * 400 by 300 dp at mdpi is 400 x 300 pixels. Aspect fit of a 200 x 100 movie therefore scales by
 * min(2, 3) = 2, and aspect fill by 3.
 */
@Config( qualifiers = "w400dp-h300dp-land-mdpi" )
public class MoviePlayerTest extends PluginTestCase
{
	private P31VideoPlayerActivity player;
	private FrameLayout layout;
	private VideoView video;


	private void play( boolean showControls, int scalingMode, boolean closeOnTouch )
	{
		plugin.playMovie( "/sdcard/movie.mp4", Color.BLUE, showControls, scalingMode, closeOnTouch );
		Intent started = shadowOf( activity ).getNextStartedActivity();
		player = Robolectric.buildActivity( P31VideoPlayerActivity.class, started ).setup().visible().get();
		// android.R.id.content holds the view passed to setContentView, the FrameLayout, whose
		// first child is the VideoView.
		layout = (FrameLayout) ( (ViewGroup) player.findViewById( android.R.id.content ) ).getChildAt( 0 );
		video = (VideoView) layout.getChildAt( 0 );
		// idle() lets the layout pass run, so the FrameLayout has its size by the time prepared()
		// calls onPrepared.
		idle();
	}


	/** the movie, 200 x 100 pixels, is ready to play */
	private void prepared()
	{
		// Only the size getters are overridden, since onPrepared reads nothing else from the
		// player.
		MediaPlayer movie = new MediaPlayer()
		{
			@Override
			public int getVideoWidth()
			{
				return 200;
			}


			@Override
			public int getVideoHeight()
			{
				return 100;
			}
		};
		// Calls the listener directly, as the player would once the movie is ready.
		shadowOf( video ).getOnPreparedListener().onPrepared( movie );
	}


	private String size()
	{
		return video.getLayoutParams().width + "x" + video.getLayoutParams().height;
	}


	@Test
	public void moviePlaysFullScreenWithOrWithoutControls()
	{
		play( true, 1, false );
		assertEquals( "/sdcard/movie.mp4", shadowOf( video ).getVideoPath() );
		assertEquals( ShadowVideoView.START, shadowOf( video ).getCurrentVideoState() );
		assertEquals( Color.BLUE, ( (ColorDrawable) layout.getBackground() ).getColor() );
		// VideoView keeps its controller in the private mMediaController field, which has no
		// getter, so reflection reads it.
		assertTrue( ReflectionHelpers.getField( video, "mMediaController" ) instanceof MediaController );

		play( false, 1, false );
		assertNull( ReflectionHelpers.getField( video, "mMediaController" ) );
	}


	@Test
	public void eachScalingModeSizesTheMovie()
	{
		// Mode 0 keeps the movie's own 200 x 100 pixels.
		play( false, 0, false );
		prepared();
		assertEquals( "200x100", size() );

		play( false, 1, false );
		prepared();
		assertEquals( "400x200", size() );

		play( false, 2, false );
		prepared();
		assertEquals( "600x300", size() );

		play( false, 3, false );
		prepared();
		// Mode 3 leaves the MATCH_PARENT params untouched. After a layout pass, the onMeasure
		// override lets the view take the full 400 x 300 despite the 2:1 movie.
		assertEquals( ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width );
		assertEquals( ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height );
		idle();
		assertEquals( 400, video.getWidth() );
		assertEquals( 300, video.getHeight() );
	}


	@Test
	public void touchClosesOnlyWithCloseOnTouch()
	{
		long now = SystemClock.uptimeMillis();
		play( false, 1, false );
		// The ACTION_DOWN event is the only kind the player reacts to.
		player.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 10, 10, 0 ) );
		assertFalse( player.isFinishing() );

		play( false, 1, true );
		player.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 10, 10, 0 ) );
		assertTrue( player.isFinishing() );
	}


	@Test
	public void endOrErrorClosesThePlayer()
	{
		play( false, 1, false );
		shadowOf( video ).getOnCompletionListener().onCompletion( null );
		assertTrue( player.isFinishing() );

		play( false, 1, false );
		assertNotNull( shadowOf( video ).getOnErrorListener() );
		// onError ignores the player and both codes, so any error with a null player closes it.
		shadowOf( video ).getOnErrorListener().onError( null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		assertTrue( player.isFinishing() );
	}
}
