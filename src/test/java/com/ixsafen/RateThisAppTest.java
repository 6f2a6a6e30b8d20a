/*
 * Tests the review prompt: the launch count and hour limits kept in the "RTA" preferences, what
 * each of the dialog's three buttons sends to Unity, and the reset. Time passes by writing earlier
 * timestamps straight into the preferences, so no test waits.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RateThisAppTest extends PluginTestCase
{
	private int shown()
	{
		// Robolectric keeps every dialog shown in the test, so this count only grows and the tests
		// compare it with earlier values.
		return ShadowDialog.getShownDialogs().size();
	}


	private SharedPreferences prefs()
	{
		return activity.getSharedPreferences( "RTA", Context.MODE_PRIVATE );
	}


	/** moves a stored time back, as if that many hours had passed */
	private void hoursAgo( String key, long hours )
	{
		// Computed in long because hours is long, so 721 hours gives 2,595,600,000 ms without int
		// overflow.
		prefs().edit().putLong( key, System.currentTimeMillis() - hours * 60 * 60 * 1000 ).commit();
	}


	private void press( String label )
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		// Clicks every button whose text matches the label exactly, searching the dialog's whole
		// view tree.
		for( Button button : find( dialog.getWindow().getDecorView(), Button.class ) )
			if( button.getText().toString().equals( label ) )
				button.performClick();
		// Shows that the button both ran and closed the dialog.
		assertFalse( dialog.isShowing() );
	}


	@Test
	public void askForReviewWaitsForLaunchesAndHours()
	{
		for( int launch = 1; launch <= 3; launch++ )
			plugin.askForReview( 3, 24, 720, "Rate", "Like it?" );
		// three launches, but not yet 24 hours
		assertEquals( 0, shown() );
		assertEquals( 3, prefs().getLong( "RTALaunchCount", 0 ) );
		long firstLaunch = prefs().getLong( "RTAFirstLaunchDate", 0 );
		assertTrue( firstLaunch > 0 );

		// Twenty-five hours is past the 24-hour minimum, and three launches are already counted,
		// so the next call shows the dialog.
		hoursAgo( "RTAFirstLaunchDate", 25 );
		plugin.askForReview( 3, 24, 720, "Rate", "Like it?" );
		assertEquals( 1, shown() );
		assertTrue( prefs().getLong( "RTALastTimeAsked", 0 ) >= firstLaunch );
		press( "Remind me later" );
		assertSent( "askForReviewRemindMeLater", "" );

		// 720 hours between prompts: not at the next launch, but after 30 days
		plugin.askForReview( 3, 24, 720, "Rate", "Like it?" );
		assertEquals( 1, shown() );
		// 721 hours passes the 720-hour gap since the last prompt, so a second dialog appears.
		hoursAgo( "RTALastTimeAsked", 721 );
		plugin.askForReview( 3, 24, 720, "Rate", "Like it?" );
		assertEquals( 2, shown() );
	}


	@Test
	public void longFirstWaitIsKept()
	{
		// One launch meets the count, but the 720-hour first wait still holds it back. The 1-hour
		// gap between prompts does not shorten that wait.
		plugin.askForReview( 1, 720, 1, "Rate", "Like it?" );
		assertEquals( 0, shown() );
		hoursAgo( "RTAFirstLaunchDate", 721 );
		plugin.askForReview( 1, 720, 1, "Rate", "Like it?" );
		assertEquals( 1, shown() );
	}


	@Test
	public void rateNowOpensTheStoreAndStopsAsking()
	{
		plugin.askForReviewNow( "Rate", "Like it?" );
		press( "Yes, rate it!" );
		assertSent( "askForReviewWillOpenMarket", "" );
		// The shadow activity records the intent the plug-in started, so the test can read the
		// store link without any store present.
		Intent store = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, store.getAction() );
		assertEquals( "market://details?id=" + activity.getPackageName(), store.getDataString() );

		// asked no more, not even by askForReview, which then stops counting
		plugin.askForReviewNow( "Rate", "Like it?" );
		// With one launch and zero hours this call would otherwise show a dialog at once.
		plugin.askForReview( 1, 0, 0, "Rate", "Like it?" );
		assertEquals( 1, shown() );
		assertEquals( 0, prefs().getLong( "RTALaunchCount", 0 ) );

		plugin.resetAskForReview();
		// After the reset the same button builds the Amazon link in place of the market one.
		plugin.isAmazonAppStore = true;
		plugin.askForReviewNow( "Rate", "Like it?" );
		press( "Yes, rate it!" );
		assertEquals( "amzn://apps/android?p=" + activity.getPackageName(), shadowOf( activity ).getNextStartedActivity().getDataString() );
	}


	@Test
	public void rateNowWithoutAStoreAppClosesTheDialog()
	{
		// Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, as
		// on a device with no store. The message is still sent and press still finds the dialog
		// closed.
		shadowOf( activity.getApplication() ).checkActivities( true );
		plugin.askForReviewNow( "Rate", "Like it?" );
		press( "Yes, rate it!" );
		assertSent( "askForReviewWillOpenMarket", "" );
	}


	@Test
	public void dontAskAgainHoldsUntilReset()
	{
		plugin.askForReviewNow( "Rate", "Like it?" );
		press( "Don't ask again" );
		assertSent( "askForReviewDontAskAgain", "" );
		assertTrue( prefs().getBoolean( "RTADontShowAgain", false ) );
		// Declining starts no activity.
		assertEquals( null, shadowOf( activity ).getNextStartedActivity() );

		plugin.askForReviewNow( "Rate", "Like it?" );
		assertEquals( 1, shown() );

		plugin.resetAskForReview();
		// The reset removes every key in the RTA file, not just the one that blocks asking.
		assertTrue( prefs().getAll().isEmpty() );
		plugin.askForReviewNow( "Rate", "Like it?" );
		assertEquals( 2, shown() );
	}
}
