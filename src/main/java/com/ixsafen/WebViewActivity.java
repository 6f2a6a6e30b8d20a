/*
 * Hosts a single full-screen WebView that loads the "url" extra and handles its own link
 * navigation and back history. createWebView is static so that any other caller building a WebView
 * gets the same JavaScript-enabled setup.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" extra full screen. "disableTitle" hides the title bar;
 * "disableBackButton" makes back do nothing, otherwise back walks the page history, then closes.
 */
public class WebViewActivity extends Activity
{
	private WebView _webView;
	private boolean _disableBackButton;


	/** the web view of this activity and of the inline web view: JavaScript is on for UnityBridge */
	@SuppressLint( "SetJavaScriptEnabled" )
	public static WebView createWebView( Activity activity )
	{
		WebView webView = new WebView( activity );
		webView.getSettings().setJavaScriptEnabled( true );

		return webView;
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent intent = getIntent();
		// Removing the title must be requested before setContentView below.
		if( intent.getBooleanExtra( "disableTitle", false ) )
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		_disableBackButton = intent.getBooleanExtra( "disableBackButton", false );

		_webView = createWebView( this );
		// links open in this web view rather than in a browser
		_webView.setWebViewClient( new WebViewClient() );
		setContentView( _webView );
		_webView.loadUrl( intent.getStringExtra( "url" ) );
	}


	@Override
	public void onBackPressed()
	{
		// With back disabled, the key press is dropped and the activity stays open.
		if( _disableBackButton )
			return;

		// Back first steps through the page history; only when no earlier page is left does the
		// default behaviour finish the activity.
		if( _webView.canGoBack() )
			_webView.goBack();
		else
			super.onBackPressed();
	}
}
