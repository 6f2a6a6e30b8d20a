/*
 * Robolectric tests for the plug-in's screen queries, toast and dialogs. Each dialog test calls
 * the plug-in and takes the newest dialog from the shadow. It then clicks a button or presses
 * back, calls idle(), and checks the message expected in Unity. The same dialog type is shown
 * several times in a row, so each check must run before the next dialog replaces the latest one.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends PluginTestCase
{
	private static AlertDialog latestAlert()
	{
		// Returns the dialog built most recently. A test therefore acts on each dialog before
		// showing the next.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}


	private static void click( AlertDialog dialog, int which )
	{
		// performClick runs the button's listener, and idle() follows so that anything it posted
		// has run before the assertions.
		dialog.getButton( which ).performClick();
		idle();
	}


	@Test
	@Config( qualifiers = "xhdpi" )
	public void screenDensityIsWholeNumber()
	{
		// xhdpi is 320 dpi, a density of 2.0, so the whole-number result is 2.
		assertEquals( 2, plugin.getScreenDensity() );
	}


	@Test
	public void lowProfileTurnsOnAndOff()
	{
		View decor = activity.getWindow().getDecorView();
		plugin.setSystemUiVisibilityToLowProfile( true );
		// Low profile is the only flag set on the decor view, and turning it off leaves none.
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() );
		plugin.setSystemUiVisibilityToLowProfile( false );
		assertEquals( 0, decor.getSystemUiVisibility() );
	}


	@Test
	public void toastShowsTextForTheDuration()
	{
		// With false as the second argument, the toast uses LENGTH_LONG.
		plugin.showToast( "saved", false );
		assertEquals( "saved", ShadowToast.getTextOfLatestToast() );
		assertEquals( android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration() );
	}


	@Test
	public void alertSendsTheButtonLabelOrCancelled()
	{
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		click( latestAlert(), DialogInterface.BUTTON_POSITIVE );
		assertSent( "alertButtonClicked", "Yes" );

		plugin.showAlert( "Title", "Message", "Yes", "No" );
		click( latestAlert(), DialogInterface.BUTTON_NEGATIVE );
		assertSent( "alertButtonClicked", "No" );

		plugin.showAlert( "Title", "Message", "Yes", "No" );
		// Back on the alert counts as a cancel and sends an empty string instead of a button
		// label.
		latestAlert().onBackPressed();
		idle();
		assertSent( "alertCancelled", "" );
	}


	@Test
	public void promptSendsTypedTextOrCancels()
	{
		plugin.showAlertPrompt( "Name", "Who are you?", "hint", "bob", "OK", "Cancel" );
		AlertDialog dialog = latestAlert();
		// The prompt cannot be dismissed by back, so its only exits are the two buttons.
		assertFalse( shadowOf( dialog ).isCancelable() );
		// The single-field prompt has exactly one EditText. Setting its text replaces the default
		// passed in, so the typed value is what gets sent.
		EditText input = find( dialog.getWindow().getDecorView(), EditText.class ).get( 0 );
		input.setText( "alice" );
		click( dialog, DialogInterface.BUTTON_POSITIVE );
		assertSent( "promptFinishedWithText", "alice" );

		plugin.showAlertPrompt( "Name", "Who are you?", "hint", "bob", "OK", "Cancel" );
		click( latestAlert(), DialogInterface.BUTTON_NEGATIVE );
		assertSent( "promptCancelled", "" );

		plugin.showAlertPrompt( "Name", "Who are you?", "hint", "bob", "OK", "" );
		// An empty cancel label hides the negative button entirely, with GONE rather than an empty
		// button.
		assertEquals( View.GONE, latestAlert().getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() );
	}


	@Test
	public void twoFieldPromptJoinsFieldsOrCancels()
	{
		// The first field keeps its default and the second is typed. The two values are joined
		// with three bars, so the default and "pw" give default|||pw.
		plugin.showAlertPromptWithTwoFields( "Login", "", "user", "bob", "password", "", "OK", "Cancel" );
		AlertDialog dialog = latestAlert();
		find( dialog.getWindow().getDecorView(), EditText.class ).get( 1 ).setText( "pw" );
		click( dialog, DialogInterface.BUTTON_POSITIVE );
		assertSent( "promptFinishedWithText", "bob|||pw" );

		plugin.showAlertPromptWithTwoFields( "Login", "", "user", "bob", "password", "", "OK", "Cancel" );
		click( latestAlert(), DialogInterface.BUTTON_NEGATIVE );
		// The two-field prompt cancels under its own message name, unlike the single-field one.
		assertSent( "twoFieldPromptCancelled", "" );
	}


	@Test
	public void progressDialogShowsAndHidesOnce()
	{
		plugin.showProgressDialog( "Wait", "Loading" );
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );

		plugin.hideProgressDialog();
		// A second hide, with no dialog left showing, must not throw.
		plugin.hideProgressDialog();
		assertFalse( dialog.isShowing() );
	}
}
