/*
 * Exposes native Android features to a host game: dialogs, toasts, a progress spinner, web views,
 * email and SMS composers, movie playback, alarm-based notifications, photo and video capture or
 * import, image resizing, text-to-speech and a timed rate-the-app prompt. Most public methods wrap
 * their work in a Runnable given to runSafelyOnUiThread and report outcomes later as named
 * messages through UnitySendMessage rather than as return values. Fields carry state between
 * calls: prompt methods set _desiredFileName and the size fields that picker callbacks read later,
 * so a prompt must come before its callback, while _dialog, _tts and the web view fields each hold
 * one instance that is reused or replaced.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements both text-to-speech listener interfaces so that the engine built lazily in tts()
 * reports initialization and finished utterances back to this same object.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	
	public boolean isAmazonAppStore = false;
	
	
	/**
	 * The density is truncated to an int, so 1.5 becomes 1 and 0.75 becomes 0. The inline web view
	 * scales by the exact density instead.
	 */
	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// The default display's metrics fill the local object; only its density field is used.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );

		return (int) metrics.density;
	}
	
	
	/**
	 * getMethod throws rather than returning null, so on an OS without this method the exception
	 * is logged instead of crashing. SYSTEM_UI_FLAG_VISIBLE restores the default visibility flags.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibilityToLowProfile( final boolean setLowProfile )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					Method m = View.class.getMethod( "setSystemUiVisibility", int.class );
					if( m != null )
					{
						// The reflective lookup only tests that the method exists; the flag is
						// then set by a direct call on the window's decor view.
						if( setLowProfile )
							getActivity().getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
						else
							getActivity().getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
					}
				}
				catch( Exception e )
				{
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		} );
	}


	/**
	 * plays the movie at the specified path
	 * @param path
	 * @param bgColor
	 * @param showControls
	 */
	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Each setting is stored under a fixed string key, so anything that reads this
				// intent has to use these exact names.
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );	
				bundle.putInt( "color", bgColor );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );
				
				// The intent is built from the application context but started from the activity,
				// so no new-task flag is needed.
				Intent newIntent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				newIntent.putExtras( bundle );
				
				getActivity().startActivity( newIntent );
			}
		} );
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// local notifications
	
	/**
	 * sends a notification straight to Unity
	 * @param data
	 */
	public boolean receivedNotification( String data )
	{
		// A message is sent only when the activity exists and its package owns the top task; in
		// every other case nothing is sent and false is returned.
		if( isActivityAlive() && isAppInForeground( getActivity() ) )
		{
			Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", data );
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Compares this app's package with the package of the top activity in the most recent running
	 * task. Any exception, such as an empty task list that makes get(0) throw or a null service,
	 * is swallowed and yields false.
	 */
	private boolean isAppInForeground( Context context )
	{
		if( context == null )
			return false;

		boolean isActive = false;

		try
		{
			ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
			String topPackage = activityManager.getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName();
  
			String currentPackage = context.getPackageName();
			isActive = currentPackage.equals( topPackage );
		}
		catch( Exception e )
		{}

		return isActive;
	}
	
	
	/**
	 * Schedules a one-shot alarm that broadcasts to AlarmManagerReceiver with the title, subtitle,
	 * ticker text and data as extras. The returned random id is the only handle the caller keeps,
	 * and cancelNotification needs it later.
	 */
	public int scheduleNotification( long secondsFromNow, String title, String subtitle, String tickerText, String data )
	{
		Activity context = getActivity();

		Intent intent = new Intent( context, AlarmManagerReceiver.class );
		intent.putExtra( "title", title );
		intent.putExtra( "subtitle", subtitle );
		intent.putExtra( "tickerText", tickerText );
		intent.putExtra( "data", data );

		// note: we have to pass in the name of the original activity so the receiver
		// can open up to it if the app isnt out
		intent.putExtra( "contextClassName", getActivity().getClass().getName() );

		// nextInt may return a negative id. If two calls draw the same id, their request codes
		// match, so FLAG_UPDATE_CURRENT overwrites the earlier extras and the new set call
		// replaces the earlier alarm.
		int id = random.nextInt();
		// the receiver posts the notification under this id, so cancelNotification can remove it
		intent.putExtra( "requestCode", id );

		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		// RTC fires against wall-clock time without waking the device. secondsFromNow is a long,
		// so the product is computed in long; for example, 90 seconds becomes now plus 90000 ms.
		alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow * 1000, pendingIntent );

		return id;
	}
	
	
	/**
	 * Removes the pending alarm and any notification already posted with this id. Each step has
	 * its own try block, so a failure in the first still lets the second run.
	 */
	public void cancelNotification( int notificationId )
	{
		try
		{
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			// PendingIntent matching ignores extras, so a bare intent to the same receiver class
			// with the same request code matches the one from scheduleNotification and lets cancel
			// find that alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );

			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Context.ALARM_SERVICE );
			alarmManager.cancel( pendingIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}

		try
		{
			NotificationManager noteManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			noteManager.cancel( notificationId );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
	}
	
	
	/**
	 * checks for any notifications that might have been received
	 */
	public void checkForNotifications()
	{
		// Reads the launch intent through the static _instance. If extras exist but hold no
		// "notificationData" key, a null string is passed to receivedNotification, which still
		// sends it only when the app is in the foreground.
		Bundle extras = _instance.getActivity().getIntent().getExtras();
		if( extras != null )
			receivedNotification( extras.getString( "notificationData" ) );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// dialogs
	
	/**
	 * shows a Toast
	 * @param text
	 * @param shortDuration
	 */
	public void showToast( final String text, final boolean shortDuration )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// shortDuration true selects LENGTH_SHORT; false selects LENGTH_LONG.
				Toast.makeText( getActivity(), text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
			}
		} );
	}
	
	
	/**
	 * shows an AlertDialog
	 * @param title
	 * @param message
	 * @param positiveButton
	 * @param negativeButton
	 */
	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Each button reports its own label through "alertButtonClicked", so the receiver
				// tells the buttons apart only by their text, and two equal labels cannot be told
				// apart. Back or an outside tap reaches onCancel and sends "alertCancelled"
				// instead.
				new AlertDialog.Builder( getActivity() ).setTitle( title ).setMessage( message ).setCancelable( true ).setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "alertButtonClicked", positiveButton );
					}
				} ).setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "alertButtonClicked", negativeButton );
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "alertCancelled", "" );
					}
				} ).show();
			}
		} );
	}
	
	
	/**
	 * Shows a dialog with one text field. The positive button returns the field's current text,
	 * and the negative button reports "promptCancelled" with an empty payload.
	 */
	public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The EditText is final so the positive button's listener can read whatever the
				// user typed when it is clicked.
				final EditText input = new EditText( getActivity() );
				input.setHint( promptHint );
				input.setText( promptText );

				AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() ).setTitle( title ).setMessage( message ).setCancelable( true ).setView( input ).setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "promptFinishedWithText", input.getText().toString() );
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "promptCancelled", "" );
					}
				} );

				// only add the negative button if it is not empty
				if( negativeButton.length() > 0 )
				{
					// The empty-label check lets callers pass "" to get a dialog with only the
					// positive button. A null label would make length() throw inside this runnable
					// before the dialog is shown.
					dialog.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							UnitySendMessage( "promptCancelled", "" );
						}
					} );
				}

				// The last setCancelable call wins, so back presses and outside taps do not
				// dismiss this dialog; it closes through its buttons.
				dialog.setCancelable( false ).show();
			}
		} );
	}
	
	
	/**
	 * Shows two stacked text fields. The positive button sends both texts joined by "|||", so
	 * "abc" and "xyz" arrive as "abc|||xyz", and a field that itself contains "|||" makes the
	 * split ambiguous on the receiving side.
	 */
	public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation( LinearLayout.VERTICAL );
				// MATCH_PARENT width lets both fields stretch across the dialog body instead of
				// wrapping their hint text.
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

				final EditText text1 = new EditText( getActivity() );
				final EditText text2 = new EditText( getActivity() );
				text1.setHint( promptHintOne );
				text1.setText( promptTextOne );
				text2.setHint( promptHintTwo );
				text2.setText( promptTextTwo );
				layout.addView( text1 );
				layout.addView( text2 );
 
				new AlertDialog.Builder( getActivity() ).setTitle( title ).setMessage( message ).setView( layout ).setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "promptFinishedWithText", text1.getText().toString() + "|||" + text2.getText().toString() );
					}
				} ).setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				} ).setCancelable( true ).show();
			}
		} );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// progress dialog
	private ProgressDialog _dialog;

	
	/**
	 * Keeps at most one spinner in _dialog; a new call replaces the old spinner instead of
	 * stacking a second one.
	 */
	public void showProgressDialog( final String title, final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// A dialog still showing from an earlier call is dismissed before _dialog is replaced.
				if( _dialog != null )
					_dialog.dismiss();
				// true makes the progress indeterminate. This four-argument overload shows a
				// dialog that is not cancelable, so it goes away only through hideProgressDialog
				// or a later show.
				_dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		} );
	}
	
	
	/**
	 * Clearing _dialog after dismissing makes a repeated call a no-op.
	 */
	public void hideProgressDialog()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		} );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// webview
	public void showWebView( final String url )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The address goes to WebViewActivity as the "url" extra; no other options are
				// set.
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	public void showCustomWebView( final String url, final boolean disableTitle, final boolean disableBackButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Same launch as showWebView, with two extra flags that are passed through under
				// their parameter names.
				Intent proxyStarter = new Intent( getActivity(), WebViewActivity.class );
				proxyStarter.putExtra( "url", url );
				proxyStarter.putExtra( "disableBackButton", disableBackButton );
				proxyStarter.putExtra( "disableTitle", disableTitle );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// emails
	public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// prepare intent and attachment
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				// The recipient is added only when toAddress is longer than five characters, so an
				// empty or very short string leaves the To field blank; the subject is added even
				// when it is null.
				Intent emailIntent = new Intent( Intent.ACTION_SEND );

				if( isHTML )
				{
					// Html.fromHtml turns the markup into styled text, so the receiving app gets
					// formatted content rather than raw tags.
					emailIntent.setType( "text/html" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );
				}
				else
				{
					emailIntent.setType( "plain/text" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, text );
				}

				// add a TO address if we have one
				if( toAddress != null && toAddress.length() > 5 )
					emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { toAddress } );

				// add the subject
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );

				// add an attachment if one was sent along
				if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
				{
					// The attachment goes out as a file uri built from the raw path; nothing here
					// checks that the file exists.
					File file = new File( attachmentFilePath );
					Uri attachmentUri = Uri.fromFile( file );
					emailIntent.putExtra( Intent.EXTRA_STREAM, attachmentUri );

					Log.i( TAG, "added attachment to intent" );
				}

				// show the chooser
				Log.i( TAG, "starting Activity with Intent chooser" );
				// The chooser makes the user pick a sending app each time, and its title is fixed
				// English text.
				getActivity().startActivity( Intent.createChooser( emailIntent, "Send mail..." ) );
			}
		} );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// SMS
	public boolean isSMSComposerAvailable()
	{
		// Returns true when the device reports the telephony feature. That does not prove an SMS
		// app is installed, and showSMSComposer covers that case by catching
		// ActivityNotFoundException.
		return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );

	}
	
	/**
	 * The telephony check runs on the calling thread, so on a device without it nothing is queued
	 * and no message is sent back.
	 */
	public void showSMSComposer( final String recipientDataUri, final String text )
	{
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG, "SMS is not available on this device" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					Intent sendIntent = new Intent( Intent.ACTION_VIEW );
					// Intent.setData clears a type set earlier, so when a recipient uri is applied
					// below, the intent resolves by that uri and the sms_body extra alone.
					sendIntent.setType( "vnd.android-dir/mms-sms" );
					sendIntent.putExtra( "sms_body", text );

					// Only strings longer than ten characters count as a recipient; for example
					// "sms:0123456", with 11 characters, is used, while shorter or empty strings
					// are ignored.
					if( recipientDataUri != null && recipientDataUri.length() > 10 )
						sendIntent.setData( Uri.parse( recipientDataUri ) );

					getActivity().startActivity( sendIntent );
				}
				catch( ActivityNotFoundException e )
				{
					// this happens if there are no sms activities
					Log.e( TAG, "no SMS actvity found: " + e.getMessage() );
				}
			}
		} );
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// picture processing
	private int _desiredWidth = 512;
	/**
	 * The width and height fields are the target pixel size read by resizeImageAtPath, where 0 in
	 * both means keep the decoded size. The 512 defaults hold only until a prompt method resets
	 * them.
	 */
	private int _desiredHeight = 512;
	/**
	 * Name of the copy that the picker callbacks write into the cache directory. Each prompt
	 * overwrites it, so a second prompt before the first result arrives changes where the first
	 * result is stored.
	 */
	private String _desiredFileName = "image.jpg";
	/**
	 * Supplies the request codes that scheduleNotification returns as notification ids.
	 */
	private Random random = new Random();
	
	
	// image picking
	public void promptToTakePhoto( String name )
	{
		// re-set the desired stats to 0 since the passed in sizes will be ignored with a camera initiated prompt!
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = name;

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The "type" extra picks the proxy's mode. Camera mode passes no destination;
				// cameraPhotoTaken later copies the result under _desiredFileName.
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "camera" );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	// video picking
	public void promptToTakeVideo( String name )
	{
		// Forces a 3gp name. "clip.mp4" loses its last three characters and becomes "clip.3gp",
		// and "movie" has no dot, so it becomes "movie.3gp". The check is case-sensitive, and a
		// dot anywhere in the name counts, whatever the extension's length.
		if( !name.endsWith( "3gp" ) )
		{
			// if there is an extension, replace its last three characters with 3gp
			if( name.contains( "." ) )
			{
				String sub = name.substring( 0, name.length() - 3 );
				name = sub + "3gp";
			}
			else
			{
				name = name + ".3gp";
			}
		}

		_desiredFileName = name;
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "video" );

				// The destination is built inside the runnable from the _desiredFileName field,
				// not from the local name, so the field's value at run time decides the path.
				String cacheDir = getActivity().getCacheDir().getAbsolutePath();
				String destPath = cacheDir + "/" + _desiredFileName;
				proxyStarter.putExtra( "path", destPath );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	public void promptForPictureFromAlbum( String name )
	{
		// re-set the desired stats to 0 since the passed in sizes will be ignored with an album initiated prompt!
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = name;

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Album mode, like camera mode, passes no path; photoAlbumItemChosen does the copy
				// when the proxy reports back.
				Intent proxyStarter = new Intent( getActivity(), EtceteraProxyActivity.class );
				proxyStarter.putExtra( "type", "album" );
				getActivity().startActivity( proxyStarter );
			}
		} );
	}
	
	
	/**
	 * Creates the destination if missing, then copies the whole source. Opening a FileOutputStream
	 * truncates an existing destination first, so a longer old file leaves no trailing bytes. Both
	 * channels are closed in finally.
	 */
	public static void copyFile( File sourceFile, File destFile ) throws IOException
	{
		if( !destFile.exists() )
			destFile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream( sourceFile ).getChannel();
			destination = new FileOutputStream( destFile ).getChannel();
			
			// One transferFrom call moves source.size() bytes into the destination starting at
			// position 0.
			destination.transferFrom( source, 0, source.size() );
		}
		finally
		{
			if( source != null )
				source.close();
			if( destination != null )
				destination.close();
		}
	}
	
	
	/**
	 * Copies only orientation and the four GPS latitude and longitude tags, each only if the
	 * source has it, then rewrites the destination. An IOException from either reader or from
	 * saving is logged, and the copy is skipped.
	 */
	@SuppressWarnings( "deprecation" )
	private void copyExifData( String sourcePath, String destPath )
	{
		try
		{
			ExifInterface sourceFile = new ExifInterface( sourcePath );
			ExifInterface destFile = new ExifInterface( destPath );

			if( sourceFile != null && destFile != null )
			{
				String value = sourceFile.getAttribute( ExifInterface.TAG_ORIENTATION );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_ORIENTATION, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LATITUDE, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, value );

				value = sourceFile.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
				if( value != null )
					destFile.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, value );

				Log.i( TAG, "Exif data copied to new file" );
				// saveAttributes rewrites the file at destPath, so the destination must already
				// hold a complete JPEG.
				destFile.saveAttributes();
			}
			else
			{
				Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over" );
			}
		}
		catch( IOException e )
		{
			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Any IOException from the copy becomes a bare FileNotFoundException, so callers handle one
	 * checked type; the original message is only logged.
	 */
	private void copyFileAtPath( String sourcePath, String destPath ) throws FileNotFoundException
	{
		File source = new File( sourcePath );
		File dest = new File( destPath );

		try
		{
			copyFile( source, dest );
		}
		catch( IOException e )
		{
			Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
			throw new FileNotFoundException();
		}
	}

	
	/**
	 * Decodes the source; if it cannot be decoded, the raw bytes are copied instead. Otherwise
	 * each axis is scaled on its own, so the aspect ratio may change: 2048x1536 with a 512x512
	 * target scales by 0.25 and about 0.333 and comes out 512x512.
	 */
	private void resizeImageAtPath( String sourcePath, String destPath ) throws FileNotFoundException
	{
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		if( bitmapOrg == null )
		{
			File source = new File( sourcePath );
			File dest = new File( destPath );

			try
			{
				copyFile( source, dest );
				return;
			}
			catch( IOException e )
			{
				Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
				throw new FileNotFoundException();
			}
		}
		
		Log.i( TAG, "resizing image at path: " + sourcePath );

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		Log.i( TAG, "raw image size: " + width + " x " + height );

		// if desired sizes were passed in as 0, set the desired size to be the same as the raw size
		if( _desiredWidth == 0 && _desiredHeight == 0 )
		{
			// The fields themselves are overwritten here, so later calls reuse this image's size
			// as their target rather than 0, until a prompt method resets them.
			_desiredWidth = width;
			_desiredHeight = height;
		}

		float scaleWidth = ( ( float ) _desiredWidth ) / width;
		float scaleHeight = ( ( float ) _desiredHeight ) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();

		// resize the bitmap
		matrix.postScale( scaleWidth, scaleHeight );

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap( bitmapOrg, 0, 0, width, height, matrix, true );

		// write it to disk
		FileOutputStream out = new FileOutputStream( destPath );
		// Always written as JPEG at quality 70, whatever the source format or the destination
		// name's extension.
		resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );

		// since we are saving a copy, lets make sure we get the Exif data from the original and store it with the new one
		copyExifData( sourcePath, destPath );
		
		// Only a hint to the runtime to reclaim the decoded bitmaps.
		System.gc();
	}

	
	/**
	 * scales an image to the scale passed in as a percentage. scale 0.95 == 95% of the original
	 * @param sourcePath
	 * @param scale
	 */
	public void scaleImageAtPath( String sourcePath, float scale )
	{
		// Rewrites the file in place with a uniform scale, so 1000x800 at 0.5 becomes 500x400. The
		// output is JPEG at quality 70 even for other formats, and no EXIF data is carried over. A
		// decode failure is only logged; nothing is sent back.
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		if( bitmapOrg == null )
		{
			Log.e( TAG, "could not find image at path: " + sourcePath );
		}
		else
		{
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();

			// resize the bitmap
			matrix.postScale( scale, scale );

			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap( bitmapOrg, 0, 0, width, height, matrix, true );

			// write it to disk
			try
			{
				// Opening this stream truncates the original file; the scaled pixels already sit
				// in memory in resizedBitmap.
				FileOutputStream out = new FileOutputStream( sourcePath );
				resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );
				out.close();
			}
			catch( IOException e )
			{
				Log.i( TAG, "error saving image to disk: " + e.getMessage() );
			}
			
			System.gc();
		}
	}
	
	
	/**
	 * gets the size of an image at the path passed in. if image isnt found, 0,0 will be returned. Size is returned as a string in
	 * the format width,height
	 * @param sourcePath
	 * @return
	 */
	public String getImageSizeAtPath( String sourcePath )
	{
		// "0,0" is the result when the file is missing or cannot be decoded. Otherwise the whole
		// bitmap is decoded just to read its size, for example "640,480".
		String dimensions = "0,0";
		
		Bitmap bitmapOrg = BitmapFactory.decodeFile( sourcePath );
		if( bitmapOrg == null )
		{
			Log.e( TAG, "could not find image at path: " + sourcePath );
		}
		else
		{
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			System.gc();
			
			dimensions = width + "," + height;
		}
		
		return dimensions;
	}
	
	
	
	/**
	 * Registers the existing file at imagePath in MediaStore without copying it, always labelled
	 * "image/png". The date taken is in milliseconds, the dates added and modified in seconds. A
	 * path with no parent throws inside the try and returns false. Otherwise the result is true
	 * even when insert returns a null uri.
	 */
	@SuppressLint( "DefaultLocale" )
	public boolean saveImageToGallery( String imagePath, String title )
	{
		boolean imageSaved = false;
		ContentValues v = new ContentValues();
		v.put( MediaStore.Images.Media.TITLE, title );
		v.put( MediaStore.Images.Media.DATE_ADDED, (new Date()).getTime() / 1000 );
		v.put( MediaStore.Images.Media.DATE_TAKEN, (new Date()).getTime() );
		v.put( MediaStore.Images.Media.DATE_MODIFIED, (new Date()).getTime() / 1000 );
		v.put( MediaStore.Images.Media.MIME_TYPE, "image/png" );

		try
		{
			File f = new File( imagePath );
			File parent = f.getParentFile();
			String path = parent.toString().toLowerCase();
			String name = parent.getName().toLowerCase();
			
			// The bucket id is the hash of the lowercased parent path, so every image in one
			// folder shares a bucket, and the display name is the lowercased folder name, as
			// "/sdcard/Pictures/Shots/a.png" gives "shots".
			v.put( MediaStore.Images.Media.BUCKET_ID, path.hashCode() );
			v.put( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name );
			v.put( MediaStore.Images.Media.SIZE, f.length() );
			v.put( MediaStore.Images.Media.DATA, imagePath );

			ContentResolver c = getActivity().getContentResolver();
			Uri uri = c.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v );

			// The scanner client and the connection refer to each other, so the client is built
			// first and given the connection afterwards; P31MediaScanner copes with either order
			// of setScanner and the connect callback.
			P31MediaScanner client = new P31MediaScanner( f );
			MediaScannerConnection scanner = new MediaScannerConnection( getActivity(), client );
			client.setScanner( scanner );
			scanner.connect();

			Log.i( TAG, " saved to gallery with uri: " + uri );

			imageSaved = true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}

		return imageSaved;
	}
	
	
	// picture receiver
	public void photoAlbumItemChosen( String path )
	{
		// A null path means the picker was cancelled. Otherwise the file is copied byte for byte
		// into the cache under _desiredFileName and that new path is reported; no resizing happens
		// here, so the size fields have no effect on this path.
		if( path == null )
		{
			UnitySendMessage( "albumChooserCancelled", "" );
		}
		else
		{
			// copy the file over to the app cache dir or just send it to Unity?
			Log.i( TAG, "photoAlbumItemChosen with path: " + path );
			String cacheDir = getActivity().getCacheDir().getAbsolutePath();
			String destPath = cacheDir + "/" + _desiredFileName;

			try
			{
				copyFileAtPath( path, destPath );
				// Success reports the cache copy's path, not the picked original, so the receiver
				// gets a file inside the app's own storage.
				UnitySendMessage( "albumChooserSucceeded", destPath );
			}
			catch( FileNotFoundException e )
			{
				Log.i( TAG, "file could not be found to resize it: " + path );
				UnitySendMessage( "albumChooserCancelled", "" );
			}
		}
	}
	
	
	// when a picassa photo is selected we need to write it out to the disk
	public void photoAlbumChosePicassaImage( final Uri uri, final File f )
	{
		// Runs on a new thread because getBitmap reads through the content resolver. The image is
		// decoded and re-encoded as JPEG at quality 90 into the caller's file f, and
		// photoAlbumItemChosen then copies f into the cache under _desiredFileName.
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					File cacheDir;
					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
					{
						cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					}
					else
					{
						cacheDir = getActivity().getCacheDir();
					}
					if( !cacheDir.exists() )
					{
						cacheDir.mkdirs();
					}

					Bitmap bitmap = MediaStore.Images.Media.getBitmap( getActivity().getContentResolver(), uri );
					FileOutputStream out = new FileOutputStream( f );
					bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
					out.close();
					Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + f.getAbsolutePath() );

					System.gc();

					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							// Success is handed back through runSafelyOnUiThread; on failure the
							// cancel path below runs directly on this worker thread.
							photoAlbumItemChosen( f.getAbsolutePath() );
						}
					} );
				}
				catch( Exception ex )
				{
					Log.i( TAG, "error fetching picassa bitmap: " + ex );
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}
	
	
	/**
	 * Downloads the URL's bytes unchanged into the caller's file f on a worker thread, then hands
	 * f to photoAlbumItemChosen just as the content-uri variant does, with failures reported as a
	 * cancellation.
	 */
	public void photoAlbumChoseRemoteImage( final String urlString, final File f )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					File cacheDir;
					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
					{
						cacheDir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					}
					else
					{
						cacheDir = getActivity().getCacheDir();
					}
					if( !cacheDir.exists() )
					{
						cacheDir.mkdirs();
					}

					URL url = new URL( urlString );

					InputStream input = url.openStream();
					OutputStream output = new FileOutputStream( f );

					try
					{
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						// read returns -1 at end of stream; a read of 0 bytes just loops again.
						while( ( bytesRead = input.read( buffer, 0, buffer.length ) ) >= 0 )
							output.write( buffer, 0, bytesRead );

						runSafelyOnUiThread( new Runnable()
						{
							public void run()
							{
								photoAlbumItemChosen( f.getAbsolutePath() );
							}
						} );
					}
					finally
					{
						output.close();
						input.close();
					}
				}
				catch( Exception ex )
				{
					Log.i( TAG, "error remote picassa bitmap: " + ex );
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}
	
	
	/**
	 * Same contract as photoAlbumItemChosen but with the photoChooser messages: null means
	 * cancelled, otherwise the cache copy's path is reported.
	 */
	public void cameraPhotoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "photoChooserCancelled", "" );
		}
		else
		{
			// copy the file over to the app cache dir or just send it to Unity?
			String cacheDir = getActivity().getCacheDir().getAbsolutePath();
			String destPath = cacheDir + "/" + _desiredFileName;

			try
			{
				copyFileAtPath( path, destPath );
				UnitySendMessage( "photoChooserSucceeded", destPath );
			}
			catch( FileNotFoundException e )
			{
				Log.i( TAG, "file could not be found to resize it: " + path );
				UnitySendMessage( "photoChooserCancelled", "" );
			}
		}
	}
	
	
	/**
	 * No copy is made; the path is reported as given, since promptToTakeVideo already gave the
	 * proxy a destination in the cache.
	 */
	public void videoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "videoRecordingCancelled", "" );
		}
		else
		{
			UnitySendMessage( "videoRecordingSucceeded", path );
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// TTS
	private TextToSpeech _tts;
	/**
	 * Counter behind the utterance ids "0", "1", "2" and so on. It is never reset, including by
	 * teardownTTS.
	 */
	private int _utteranceId = 0;
	
	
	/**
	 * Builds the engine on first use with this object as both listeners. Initialization is
	 * asynchronous and ends in onInit, so calls made before it succeeds can return ERROR; initTTS
	 * lets callers start that early.
	 */
	private TextToSpeech tts()
	{
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener( this );
		}

		return _tts;
	}
	
	
	public void initTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				tts();
			}
		} );
	}
	
	
	/**
	 * Stops and releases the engine. Nulling the field makes the next tts() call build a new one,
	 * which sends another "ttsInitialized".
	 */
	public void teardownTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _tts != null )
				{
					_tts.stop();
					_tts.shutdown();
					_tts = null;
				}
			}
		} );
	}
	
	
	/**
	 * queueMode is passed straight to the engine, as TextToSpeech.QUEUE_FLUSH or QUEUE_ADD. An id
	 * is used up even when speak fails, so reported ids can skip numbers.
	 */
	public void speak( final String text, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> map = getTtsUtteranceIdHashMap();
				if( tts().speak( text, queueMode, map ) == TextToSpeech.ERROR )
					UnitySendMessage( "ttsFailedToSpeak", "" );
			}
		} );
	}
	
	
	private HashMap<String, String> getTtsUtteranceIdHashMap()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// The engine reports completion only for utterances that carry an id, so without this key
		// onUtteranceCompleted would not fire.
		map.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString( _utteranceId ) );
		_utteranceId++;

		return map;
	}
	
	
	public void stop()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// tts() creates an engine if none exists, so calling stop with no engine builds
				// one and later triggers "ttsInitialized".
				if( tts().stop() == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to stop" );
			}
		} );
	}
	
	
	public void playSilence( final long durationInMs, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> map = getTtsUtteranceIdHashMap();
				// Silence uses the same id counter as speech, so its completion is also reported
				// through onUtteranceCompleted.
				if( tts().playSilence( durationInMs, queueMode, map ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to play silence" );
			}
		} );
	}
	
	
	public void setPitch( final float pitch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// 1.0 is the engine's normal pitch; smaller values lower the voice and larger ones
				// raise it.
				if( tts().setPitch( pitch ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set pitch" );
			}
		} );
	}
	
	
	public void setSpeechRate( final float rate )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// 1.0 is the normal rate; 2.0 speaks twice as fast.
				if( tts().setSpeechRate( rate ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set speech rate" );
			}
		} );
	}
	
	
	/** TextToSpeech.OnInitListener */
	public void onInit( int status )
	{
		// Sends "1" for success and "0" for any other status.
		if( status == TextToSpeech.SUCCESS )
			UnitySendMessage( "ttsInitialized", "1" );
		else
			UnitySendMessage( "ttsInitialized", "0" );
	}
	
	
	@Override
	public void onUtteranceCompleted( String utteranceId )
	{
		// utteranceId is the decimal string from getTtsUtteranceIdHashMap, so the receiver can
		// pair it with the speak or playSilence call that produced it.
		UnitySendMessage( "ttsUtteranceCompleted", utteranceId );
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Rate this app
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
	/**
	 * These keys live in the private preferences file "RTA". The launch count is a long, and the
	 * first-launch and last-asked times are epoch milliseconds.
	 */
	private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
	private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
	private final String LAST_TIME_ASKED = "RTALastTimeAsked";
	
	
	/**
	 * asks the user to review the app in the market
	 * @param launchesUntilPrompt the number of times the application is run until we switch to prompting
	 * @param hoursUntilFirstPrompt the number of hours after the first launch before prompting
	 * @param hoursBetweenPrompts number of hours between prompting
	 * @param title
	 * @param message
	 */
	public void askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursBetweenPrompts, final String title, final String message )
	{
		// Each call counts as one launch and saves it even when no prompt follows. With 3
		// launches, 24 hours and 48 hours, the third call made at least 24 hours after the first
		// shows the prompt and records the time, and later calls must wait 48 hours more.
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		
		// if the don't show again pref has been set, we are out of here
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return;
		
		Editor editor = prefs.edit();
		// A missing count reads as 0, so the first call stores 1.
		long launchCount = prefs.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
		editor.putLong( LAUNCH_COUNT_KEY, launchCount );
		
		// get the date of the first launch
		Long firstLaunchDate = prefs.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
		// 0 marks an unset date, so the very first call stores now, and with hoursUntilFirstPrompt
		// 0 and launchesUntilPrompt 1 it prompts at once.
		if( firstLaunchDate == 0 )
		{
			Log.i( TAG, "first launch date not set in prefs. setting it now" );
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
		}
		
		// check on the launchCount
		if( launchCount >= launchesUntilPrompt )
		{
			Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
			// The long literal makes the last multiply long; for example, 24 hours becomes
			// 86,400,000 ms.
			if( System.currentTimeMillis() >= firstLaunchDate + ( hoursUntilFirstPrompt * 60 * 60 * 1000L ) )
			{
				// yay, prompt the user
				Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
				
				// check to see when was the last time we asked the user and how long ago in real hours that was
				Long lastPromptDate = prefs.getLong( LAST_TIME_ASKED, 0 );
				// A stored 0 means the user has never been asked, which skips the spacing check.
				if( lastPromptDate == 0 || System.currentTimeMillis() >= lastPromptDate + ( hoursBetweenPrompts * 60 * 60 * 1000L ) )
				{
					Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
					
					// lets make sure we store the current date to square up hoursBetweenPrompt
					editor.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );
					
					// askForReviewNow checks the don't-ask flag again and queues the dialog; the
					// count and time edits above are saved only by the commit below.
					askForReviewNow( title, message );
				}
			}
		}
		
		// commit writes synchronously, so the updated count and dates are on disk before this
		// method returns.
		editor.commit();
	}
	
	
	/**
	 * prompts the user to review the app
	 * @param title
	 * @param message
	 */
	public void askForReviewNow( final String title, final String message )
	{
		// Skips the count and time checks but honors the don't-ask flag. The dialog is not
		// cancelable and closes through one of three buttons, each sending its own message;
		// "Remind me later" stores nothing.
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		
		// if the don't show again pref has been set, we are out of here
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) ) return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				final Dialog dialog = new Dialog( getActivity() );
				dialog.setTitle( title );
				dialog.setCancelable( false );
				dialog.setCanceledOnTouchOutside( false );
				
				// setup the linearlayout that comprises the dialog
				LinearLayout ll = new LinearLayout( getActivity() );
				ll.setPadding( 5, 0, 5, 0 );
				ll.setOrientation( LinearLayout.VERTICAL );
				
				// message
				TextView tv = new TextView( getActivity() );
				tv.setIncludeFontPadding( true );
				tv.setText( message );
				// Fixed widths in raw pixels: the message is 500 px wide and the spacer below is
				// 10x10 px.
				tv.setWidth( 500 );
				ll.addView( tv );
				
				// space them out a bit
				View v = new View( getActivity() );
				v.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
				ll.addView( v );
				
				// yes, rate it now button
				Button b1 = new Button( getActivity() );
				b1.setText( "Yes, rate it!" );
				b1.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// store that we dont need to ask again
						Editor editor = prefs.edit();
						// The flag is saved before the store is opened, so the user is not asked
						// again even if no store app is found.
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();
						
						UnitySendMessage( "askForReviewWillOpenMarket", "" );
						
						// choose the url based on the store
						String prefix = "market://details?id=";
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
						{
							Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );
						}

						// launch the store Activity
						final String appPackageName = getActivity().getPackageName();
						try
						{
							if( isAmazonAppStore )
							{
								prefix = "amzn://apps/android?p=";
								getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
							}
							else
							{
								getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( prefix + appPackageName ) ) );
							}
						}
						catch( ActivityNotFoundException e )
						{
							// this happens if there is no store app
							Log.e( TAG, "no store activity found: " + e.getMessage() );
						}
						// Runs whether or not the store opened, since the catch does not return.
						dialog.dismiss();
					}
				} );
				ll.addView( b1 );
				
				// remind me later button
				Button b2 = new Button( getActivity() );
				b2.setText( "Remind me later" );
				b2.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						UnitySendMessage( "askForReviewRemindMeLater", "" );
						dialog.dismiss();
					}
				} );
				ll.addView( b2 );
				
				// don't show again button
				Button b3 = new Button( getActivity() );
				b3.setText( "Don't ask again" );
				b3.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						UnitySendMessage( "askForReviewDontAskAgain", "" );
						// store that we dont need to ask again
						Editor editor = prefs.edit();
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();
						
						dialog.dismiss();
					}
				} );
				ll.addView( b3 );
				
				dialog.setContentView( ll );
				dialog.show();
				
				// setup the layout for the window
				int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				// The dialog is widened to 80% of the display width; a 1080 px display gives 864
				// px.
				float dialogWidth = width * 0.8f;
				
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom( dialog.getWindow().getAttributes() );
				lp.width = (int) dialogWidth;

				dialog.getWindow().setAttributes( lp );
			}
		} );
	}
	
	
	/**
	 * it nukes the preferences storing dont ask, launch counts and last asked. this is for testing or any special cases.
	 */
	public void resetAskForReview()
	{
		// clear removes all four keys, so the next askForReview counts as the first launch and
		// forgets any don't-ask choice.
		SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		Editor editor = prefs.edit();

		editor.clear();
		editor.commit();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// WebView
	private WebView _webView;
	/**
	 * The container fills the activity's content area, and the web view sits inside it at
	 * density-scaled margins. A non-null value means an inline view is showing.
	 */
	private RelativeLayout _webViewLayout;
	
	
	/**
	 * Replaces any existing inline web view first, so at most one exists. Sizes and offsets are
	 * multiplied by the screen density. For example, at density 1.5, x=10 and width=300 become
	 * a 15 px left margin and a 450 px width.
	 */
	public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
	{
		// Closing first keeps the two fields pointing at a single view.
		if( _webViewLayout != null )
			inlineWebViewClose();
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				float density = getActivity().getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( (int)( width * density ), (int)( height * density ) );
				layoutParams.leftMargin = (int)( x * density );
				layoutParams.topMargin = (int)( y * density );

				// we will create a custom WebView so we can set JS prefs etc
				_webView = WebViewActivity.createWebView( getActivity() );
				// A plain WebViewClient makes links load inside this view instead of being handed
				// to an external browser.
				_webView.setWebViewClient( new WebViewClient() );
				// Exposed to page scripts as window.UnityBridge; only the @JavascriptInterface
				// methods can be called from JavaScript. UnityBridge.sendMessage("done") forwards
				// "done" as "inlineWebViewJSCallback". call does the same, and test only logs.
				// These methods run on a WebView background thread, not the UI thread.
				_webView.addJavascriptInterface( new Object()
				{
						@JavascriptInterface
						public void sendMessage( String message )
						{
							Log.i( TAG, "received a message from JS: " + message );
							UnitySendMessage( "inlineWebViewJSCallback", message );
						}
						
						
						@JavascriptInterface
						public void call( String message )
						{
							Log.i( TAG, "received a message from JS to the call method: " + message );
							UnitySendMessage( "inlineWebViewJSCallback", message );
						}


						@JavascriptInterface
						public void test()
						{
							Log.i( TAG, "received a message from JS to the test method" );
						}
				}, "UnityBridge" );

				
				// create a layout and add the webview to it
				_webViewLayout = new RelativeLayout( getActivity() );
				// The same params carry the scaled size and margins, and the container fills the
				// content area, so margins are measured from its top-left corner.
				_webView.setLayoutParams( layoutParams );
				_webViewLayout.addView( _webView, layoutParams );

				// add the layout to the hierarchy and load the html
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
				_webView.loadUrl( url );

				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
		} );
	}
	
	
	/**
	 * Detaches the container from whatever parent addContentView gave it and clears both fields,
	 * which makes inlineWebViewSetUrl and inlineWebViewSetFrame no-ops until the next show.
	 */
	public void inlineWebViewClose()
	{
		if( _webViewLayout != null )
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					_webViewLayout.removeAllViews();

					// find the top level parent so we can remove the webview
					FrameLayout parentView = (FrameLayout) _webViewLayout.getParent();
					if( parentView != null )
						parentView.removeView( _webViewLayout );

					_webViewLayout.removeAllViews();
					_webViewLayout = null;
					_webView = null;
				}
			} );
		}
	}
	
	
	public void inlineWebViewSetUrl( final String url )
	{
		// With no inline view showing, nothing is queued.
		if( _webView != null )
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					Log.i( TAG, "webview url changing to: " + url );
					_webView.loadUrl( url );
				}
			} );
		}
	}
	
	
	public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
	{
		if( _webView != null )
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					float density = getActivity().getResources().getDisplayMetrics().density;

					// Edits the existing params in place with the same density scaling as
					// inlineWebViewShow.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
					layoutParams.leftMargin = (int)( x * density );
					layoutParams.topMargin = (int)( y * density );
					layoutParams.width = (int)( width * density );
					layoutParams.height = (int)( height * density );
					// Setting the params again makes the view lay itself out at the new frame.
					_webView.setLayoutParams( layoutParams );
				}
			} );
		}
	}
	


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// inner classes
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		/**
		 * Registers one saved file with the media scanner as "image/png". Connecting and receiving
		 * the connection object can happen in either order, so whichever of setScanner and
		 * onMediaScannerConnected runs second starts the scan; the connection is dropped once the
		 * scan finishes.
		 */
		private File _file;
		private MediaScannerConnection _scanner;
		/**
		 * Set when the connection callback arrives, so a later setScanner knows it can scan at
		 * once.
		 */
		private boolean _scannerConnected;


		public P31MediaScanner( File f )
		{
			_file = f;
		}


		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );
			_scanner = scanner;
			
			// Covers a connection that arrived before the scanner was set.
			if( _scannerConnected )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}


		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			// Covers a scanner that was set before the connection arrived.
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );

			_scannerConnected = true;
		}


		public void onScanCompleted( String path, Uri uri )
		{
			Log.i( TAG, "scanner finished for file: " + path );
			// One file per connection, so it is disconnected as soon as this scan reports back.
			_scanner.disconnect();
		}
	}

}
