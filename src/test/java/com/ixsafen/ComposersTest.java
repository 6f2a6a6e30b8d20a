/*
 * Robolectric tests for the email and SMS composers, checking the intents the plug-in starts
 * rather than any app that would receive them. The email test unwraps the chooser to read the
 * ACTION_SEND intent inside it. The SMS test flips the telephony feature on the shadow package
 * manager to see the composer offered and then refused.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;

import org.junit.Test;

public class ComposersTest extends PluginTestCase
{
	private Intent startedEmail()
	{
		// Consumes the started intent from the shadow's record, so each call sees a new start.
		Intent chooser = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		// The actual email intent travels inside the chooser as EXTRA_INTENT.
		return chooser.getParcelableExtra( Intent.EXTRA_INTENT );
	}


	@Test
	public void emailComposerCarriesAddressSubjectTextAndAttachment()
	{
		plugin.showEmailComposer( "bob@example.com", "Hi", "plain body", false, "/sdcard/a.png" );
		Intent email = startedEmail();
		assertEquals( Intent.ACTION_SEND, email.getAction() );
		assertEquals( "plain/text", email.getType() );
		assertEquals( "plain body", email.getStringExtra( Intent.EXTRA_TEXT ) );
		assertArrayEquals( new String[] { "bob@example.com" }, email.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
		assertEquals( "Hi", email.getStringExtra( Intent.EXTRA_SUBJECT ) );
		// A bare attachment path arrives as a file Uri.
		assertEquals( Uri.parse( "file:///sdcard/a.png" ), email.getParcelableExtra( Intent.EXTRA_STREAM ) );

		// HTML is sent as styled text; a short address and no attachment are left out
		plugin.showEmailComposer( "a@b", "Hi", "<b>bold</b>", true, "" );
		email = startedEmail();
		assertEquals( "text/html", email.getType() );
		// Styled text is a Spanned rather than a String, so it is read as a CharSequence. trim
		// drops the whitespace left after the HTML is converted.
		assertTrue( email.getCharSequenceExtra( Intent.EXTRA_TEXT ) instanceof Spanned );
		assertEquals( "bold", email.getCharSequenceExtra( Intent.EXTRA_TEXT ).toString().trim() );
		assertNull( email.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
		assertNull( email.getParcelableExtra( Intent.EXTRA_STREAM ) );
	}


	@Test
	public void smsComposerNeedsTelephony()
	{
		// The shadow package manager reports exactly the features set here, so availability
		// follows this flag alone.
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		assertTrue( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "sms:5551234567", "see you" );
		Intent sms = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, sms.getAction() );
		assertEquals( "see you", sms.getStringExtra( "sms_body" ) );
		// The recipient string becomes the intent's data Uri unchanged, scheme included.
		assertEquals( Uri.parse( "sms:5551234567" ), sms.getData() );

		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, false );
		assertFalse( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "sms:5551234567", "see you" );
		// With telephony off, nothing is started at all.
		assertNull( shadowOf( activity ).getNextStartedActivity() );
	}
}
