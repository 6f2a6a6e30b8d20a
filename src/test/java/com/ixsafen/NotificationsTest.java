/*
 * Robolectric tests for scheduling, firing, tapping and cancelling local notifications. Alarms are
 * found in the shadow AlarmManager by their PendingIntent's request code, which is the id that
 * scheduleNotification returns. Firing an alarm sends its broadcast to the receiver. Depending on
 * whether gameInFront() has put the game's activity on top of the running tasks, the receiver
 * either sends the data to Unity or posts a notification under the same id.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;
import java.util.List;

public class NotificationsTest extends PluginTestCase
{
	private ShadowAlarmManager alarms()
	{
		return shadowOf( (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE ) );
	}


	private NotificationManager notifications()
	{
		return (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
	}


	private ScheduledAlarm alarm( int id )
	{
		// A linear scan that returns null when no alarm carries the id, as after a cancel.
		for( ScheduledAlarm alarm : alarms().getScheduledAlarms() )
			if( shadowOf( alarm.operation ).getRequestCode() == id )
				return alarm;
		return null;
	}


	private void fire( int id )
	{
		// fireAlarm sends the alarm's PendingIntent, and idle() follows so the broadcast has been
		// handled before the checks.
		alarms().fireAlarm( alarm( id ) );
		idle();
	}


	/** the game's task on top, as when it is in front */
	private void gameInFront()
	{
		// A single running task whose top activity has this game activity's class.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName( activity, activity.getClass() );
		shadowOf( (ActivityManager) activity.getSystemService( Context.ACTIVITY_SERVICE ) ).setTasks( Collections.singletonList( task ) );
	}


	@Test
	public void scheduledAlarmsPostTheirNotifications()
	{
		long now = System.currentTimeMillis();
		int first = plugin.scheduleNotification( 90, "Title 1", "Subtitle 1", "Ticker 1", "data 1" );
		int second = plugin.scheduleNotification( 3600, "Title 2", "Subtitle 2", "Ticker 2", "data 2" );
		assertNotEquals( first, second );

		ScheduledAlarm alarm = alarm( first );
		assertEquals( AlarmManager.RTC, alarm.type );
		// Delays are given in seconds, so 90 becomes about now + 90000 ms, allowing 5 seconds for
		// time spent in the call. RTC schedules against wall-clock time.
		assertTrue( Math.abs( alarm.triggerAtTime - ( now + 90000 ) ) < 5000 );
		assertTrue( Math.abs( alarm( second ).triggerAtTime - ( now + 3600000 ) ) < 5000 );

		fire( first );
		Notification notification = shadowOf( notifications() ).getNotification( first );
		assertEquals( "Title 1", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "Subtitle 1", notification.extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( "Ticker 1", notification.tickerText );
		// setAutoCancel shows up as FLAG_AUTO_CANCEL, so tapping removes the notification.
		assertTrue( ( notification.flags & Notification.FLAG_AUTO_CANCEL ) != 0 );
		assertEquals( 1, shadowOf( notifications() ).size() );
		// With the game not in front, the receiver posts a notification instead of sending the
		// data.
		assertFalse( wasSent( "notificationReceived", "data 1" ) );
	}


	@Test
	public void gameInFrontGetsTheDataInstead()
	{
		gameInFront();
		int id = plugin.scheduleNotification( 5, "Title", "Subtitle", "Ticker", "payload" );
		fire( id );
		assertSent( "notificationReceived", "payload" );
		// When the game takes the data, no notification is posted.
		assertEquals( 0, shadowOf( notifications() ).size() );
	}


	@Test
	public void tapOpensTheGameWhichReceivesTheData()
	{
		int id = plugin.scheduleNotification( 5, "Title", "Subtitle", "Ticker", "payload" );
		fire( id );
		// The content PendingIntent saves the launch intent, which is aimed at the class named in
		// contextClassName.
		Intent launch = shadowOf( shadowOf( notifications() ).getNotification( id ).contentIntent ).getSavedIntent();
		assertEquals( activity.getClass().getName(), launch.getComponent().getClassName() );

		// a plain launch sends nothing
		gameInFront();
		// The current activity was not started from the notification, so there is no
		// notificationData to report.
		plugin.checkForNotifications();
		assertFalse( wasSent( "notificationReceived", "payload" ) );

		// Replacing UnityPlayer.currentActivity with an activity built from the saved launch
		// intent gives checkForNotifications an intent that carries notificationData.
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class, launch ).setup().get();
		plugin.checkForNotifications();
		assertSent( "notificationReceived", "payload" );
	}


	@Test
	public void cancelRemovesOnlyThatAlarmAndNotification()
	{
		int first = plugin.scheduleNotification( 5, "Title 1", "Subtitle", "Ticker", "data 1" );
		int second = plugin.scheduleNotification( 5, "Title 2", "Subtitle", "Ticker", "data 2" );
		int third = plugin.scheduleNotification( 5, "Title 3", "Subtitle", "Ticker", "data 3" );
		fire( first );
		fire( second );

		// Cancelling a fired id removes its posted notification, and cancelling an unfired one
		// removes its alarm. The second id, fired but never cancelled, leaves the only
		// notification.
		plugin.cancelNotification( first );
		plugin.cancelNotification( third );
		assertNull( shadowOf( notifications() ).getNotification( first ) );
		assertNull( alarm( third ) );
		List<Notification> left = shadowOf( notifications() ).getAllNotifications();
		assertEquals( 1, left.size() );
		assertEquals( "Title 2", left.get( 0 ).extras.getString( Notification.EXTRA_TITLE ) );
	}
}
