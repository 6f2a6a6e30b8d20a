/*
 * Full-screen movie player that takes all of its options as intent extras. onCreate builds a
 * colored FrameLayout holding a VideoView that measures to whatever size it is given, registers
 * this activity as the prepared, completion and error listener, and starts playback. Once the
 * player knows the movie's size, onPrepared replaces the view's layout params according to the
 * scaling mode. Completion, an error, or a touch when enabled all end in finish().
 */
package com.ixsafen;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the movie at the "path" extra full screen over the "color" background. "scalingMode"
 * follows Unity's FullScreenMovieScalingMode: 0 none, 1 aspect fit, 2 aspect fill, 3 fill.
 * Closes when the movie ends or cannot be played, and on a touch with "closeOnTouch".
 */
public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private FrameLayout _layout;
	private VideoView _videoView;
	/**
	 * Read once in onCreate. A value outside 1 to 3 gets no case of its own and plays at scale 1,
	 * the same as mode 0.
	 */
	private int _scalingMode;
	private boolean _closeOnTouch;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Window features must be requested before setContentView, so the window is set up first.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		Bundle extras = getIntent().getExtras();
		// A missing key reads as 0 or false, giving mode 0 and no closing on touch.
		_scalingMode = extras.getInt( "scalingMode" );
		_closeOnTouch = extras.getBoolean( "closeOnTouch" );

		_layout = new FrameLayout( this );
		// The ARGB color shows wherever the video view leaves the layout uncovered.
		_layout.setBackgroundColor( extras.getInt( "color" ) );

		// VideoView keeps the movie's aspect whatever its size; this one takes the size it is
		// given, so that fill can stretch
		_videoView = new VideoView( this )
		{
			@Override
			protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
			{
				setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ), MeasureSpec.getSize( heightMeasureSpec ) );
			}
		};
		if( extras.getBoolean( "showControls" ) )
			_videoView.setMediaController( new MediaController( this ) );
		_videoView.setOnPreparedListener( this );
		_videoView.setOnCompletionListener( this );
		_videoView.setOnErrorListener( this );

		_layout.addView( _videoView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER ) );
		setContentView( _layout );

		// a path without a scheme is played as a file, one with a scheme as that address
		_videoView.setVideoPath( extras.getString( "path" ) );
		_videoView.start();
	}


	/** sizes the movie by the scaling mode once its size is known; fill keeps the whole screen */
	public void onPrepared( MediaPlayer mediaPlayer )
	{
		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();
		// With no known size there is nothing to scale by. Mode 3 keeps the MATCH_PARENT params
		// from onCreate, so the view stretches over the whole layout.
		if( videoWidth <= 0 || videoHeight <= 0 || _scalingMode == 3 )
			return;

		// These ratios use the layout's measured pixels, so the layout must already be laid out.
		// For a 400 x 300 layout and a 200 x 100 movie the ratios are 2 and 3: aspect fit takes 2
		// for 400 x 200, aspect fill takes 3 for 600 x 300 and overflows the layout, and mode 0
		// stays at 200 x 100.
		float widthRatio = (float) _layout.getWidth() / videoWidth;
		float heightRatio = (float) _layout.getHeight() / videoHeight;
		float scale = 1;
		if( _scalingMode == 1 )
			scale = Math.min( widthRatio, heightRatio );
		else if( _scalingMode == 2 )
			scale = Math.max( widthRatio, heightRatio );

		_videoView.setLayoutParams( new FrameLayout.LayoutParams( Math.round( videoWidth * scale ), Math.round( videoHeight * scale ), Gravity.CENTER ) );
	}


	public void onCompletion( MediaPlayer mediaPlayer )
	{
		finish();
	}


	public boolean onError( MediaPlayer mediaPlayer, int what, int extra )
	{
		finish();
		// Returning true marks the error as handled, so VideoView neither shows its own error
		// dialog nor calls the completion listener.
		return true;
	}


	@Override
	public boolean dispatchTouchEvent( MotionEvent event )
	{
		// Only a finger going down closes the player, and the event is consumed so the controls
		// never see it. Without closeOnTouch, touches pass on as usual, for example to the media
		// controller.
		if( _closeOnTouch && event.getAction() == MotionEvent.ACTION_DOWN )
		{
			finish();
			return true;
		}

		return super.dispatchTouchEvent( event );
	}
}
