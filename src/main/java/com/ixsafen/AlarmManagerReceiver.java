/*
 * Turns a fired notification alarm into either a message to the running game or a posted system
 * notification. onReceive first offers the "data" extra to the plug-in singleton. Only when that
 * returns false does it build a launch intent for the class named in "contextClassName", wrap it
 * in a PendingIntent and post the notification. The alarm's "requestCode" serves as the pending
 * intent's request code and as the notification id, so one number ties all three together.
 */
package com.ixsafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm set by scheduleNotification. The game in front gets the data straight away;
 * otherwise a notification is posted whose tap opens the game with "notificationData".
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	/**
	 * Channel id used from Android O on, where every notification must belong to a channel.
	 */
	private static final String CHANNEL_ID = "etcetera_notifications";


	@Override
	@SuppressWarnings( "deprecation" )
	public void onReceive( Context context, Intent intent )
	{
		String data = intent.getStringExtra( "data" );
		if( EtceteraPlugin.instance().receivedNotification( data ) )
			return;

		// Defaults to 0 when the extra is missing. With FLAG_UPDATE_CURRENT, a later alarm under
		// the same id reuses the pending intent with new extras and replaces the posted
		// notification.
		int id = intent.getIntExtra( "requestCode", 0 );

		Intent launchIntent = new Intent();
		launchIntent.setClassName( context, intent.getStringExtra( "contextClassName" ) );
		launchIntent.putExtra( "notificationData", data );
		launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		PendingIntent contentIntent = PendingIntent.getActivity( context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT );

		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		Notification.Builder builder;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT ) );
			builder = new Notification.Builder( context, CHANNEL_ID );
		}
		else
		{
			builder = new Notification.Builder( context );
		}

		// The app's own launcher icon is reused as the small icon. Auto-cancel removes the
		// notification once it is tapped.
		builder.setSmallIcon( context.getApplicationInfo().icon )
			.setContentTitle( intent.getStringExtra( "title" ) )
			.setContentText( intent.getStringExtra( "subtitle" ) )
			.setTicker( intent.getStringExtra( "tickerText" ) )
			.setAutoCancel( true )
			.setContentIntent( contentIntent );

		manager.notify( id, builder.build() );
	}
}
