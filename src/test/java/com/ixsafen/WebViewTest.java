/*
 * Tests both web views. The full page is opened as a WebViewActivity, which the test builds from
 * the intent the game activity started. The inline view is added to the game's content layout. The
 * inline tests check its frame in pixels, what happens when it is shown again or closed, and the
 * JavaScript bridge to Unity.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

public class WebViewTest extends PluginTestCase
{
	private WebViewActivity openPage()
	{
		// Each read consumes the started intent, so every openPage must follow exactly one show
		// call.
		Intent started = shadowOf( activity ).getNextStartedActivity();
		return Robolectric.buildActivity( WebViewActivity.class, started ).setup().get();
	}


	private static WebView pageOf( WebViewActivity page )
	{
		return (WebView) ( (ViewGroup) page.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}


	/** the inline web views in the game's window */
	private ViewGroup content()
	{
		return (ViewGroup) activity.findViewById( android.R.id.content );
	}


	private WebView inline()
	{
		// Takes the last child of the content view, which is the container added last, and then
		// its first child, the web view.
		return (WebView) ( (ViewGroup) content().getChildAt( content().getChildCount() - 1 ) ).getChildAt( 0 );
	}


	@Test
	public void webPageLoadsWithTitleAndBackButton()
	{
		plugin.showWebView( "https://example.com/a" );
		WebViewActivity page = openPage();
		WebView web = pageOf( page );
		assertEquals( "https://example.com/a", shadowOf( web ).getLastLoadedUrl() );
		assertTrue( web.getSettings().getJavaScriptEnabled() );
		// The plain page keeps its title bar, unlike the custom page with both flags true.
		assertFalse( page.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );

		// back walks the history, then closes the page
		shadowOf( web ).setCanGoBack( true );
		page.onBackPressed();
		assertEquals( 1, shadowOf( web ).getGoBackInvocations() );
		assertFalse( page.isFinishing() );
		shadowOf( web ).setCanGoBack( false );
		page.onBackPressed();
		assertTrue( page.isFinishing() );
	}


	@Test
	public void customWebPageHidesTitleAndDisablesBack()
	{
		// With both flags true the title is hidden and Back is ignored. With both false, Back
		// closes the page.
		plugin.showCustomWebView( "https://example.com/b", true, true );
		WebViewActivity page = openPage();
		assertEquals( "https://example.com/b", shadowOf( pageOf( page ) ).getLastLoadedUrl() );
		assertTrue( page.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		page.onBackPressed();
		assertFalse( page.isFinishing() );

		plugin.showCustomWebView( "https://example.com/c", false, false );
		page = openPage();
		assertFalse( page.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		page.onBackPressed();
		assertTrue( page.isFinishing() );
	}


	@Test
	@Config( qualifiers = "hdpi" )
	public void inlineWebViewIsPlacedMovedReplacedAndClosed()
	{
		int before = content().getChildCount();
		plugin.inlineWebViewShow( "https://example.com/inline", 10, 20, 300, 200 );
		WebView web = inline();
		assertEquals( "https://example.com/inline", shadowOf( web ).getLastLoadedUrl() );
		assertTrue( web.getSettings().getJavaScriptEnabled() );
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals( 15, frame.leftMargin );
		assertEquals( 30, frame.topMargin );
		assertEquals( 450, frame.width );
		assertEquals( 300, frame.height );

		plugin.inlineWebViewSetUrl( "https://example.com/next" );
		assertEquals( "https://example.com/next", shadowOf( web ).getLastLoadedUrl() );
		plugin.inlineWebViewSetFrame( 2, 4, 6, 8 );
		frame = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// 2, 4, 6, 8 scaled by 1.5 give 3, 6, 9, 12.
		assertEquals( 3, frame.leftMargin );
		assertEquals( 6, frame.topMargin );
		assertEquals( 9, frame.width );
		assertEquals( 12, frame.height );

		plugin.inlineWebViewShow( "https://example.com/second", 0, 0, 100, 100 );
		// Showing again replaces the first container, so the count stays one above the starting
		// count.
		assertEquals( before + 1, content().getChildCount() );
		assertNotSame( web, inline() );

		WebView second = inline();
		plugin.inlineWebViewClose();
		assertEquals( before, content().getChildCount() );
		plugin.inlineWebViewSetUrl( "https://example.com/closed" );
		plugin.inlineWebViewSetFrame( 5, 5, 5, 5 );
		// After close, setting the URL and frame changes nothing: the view keeps its last URL and
		// its width of 150, which is 100 times 1.5.
		assertEquals( "https://example.com/second", shadowOf( second ).getLastLoadedUrl() );
		assertEquals( 150, second.getLayoutParams().width );
	}


	@Test
	public void pageScriptReachesUnityThroughTheBridge() throws Exception
	{
		plugin.inlineWebViewShow( "https://example.com/inline", 0, 0, 100, 100 );
		// The shadow keeps each added JavaScript interface under its name, as a page script would
		// see it.
		Object bridge = shadowOf( inline() ).getJavascriptInterface( "UnityBridge" );
		for( String name : new String[] { "sendMessage", "call" } )
		{
			Method method = bridge.getClass().getMethod( name, String.class );
			// Lets invoke reach the public method even when the bridge's own class is not public.
			method.setAccessible( true );
			method.invoke( bridge, "from " + name );
			assertSent( "inlineWebViewJSCallback", "from " + name );
		}
	}
}
