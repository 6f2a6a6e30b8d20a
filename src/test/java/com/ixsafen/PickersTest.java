/*
 * Robolectric tests for the camera, video and album flows that go through EtceteraProxyActivity.
 * Each test calls the plug-in, builds the proxy from the intent it started, reads the system
 * request the proxy started for a result, and answers it through the shadow, after which the proxy
 * must be finishing. The media provider is registered before each test so that paths the flows
 * scan are recorded. Results are checked as the path sent to Unity and the bytes that end up in
 * the cache dir.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PickersTest extends PluginTestCase
{
	/** the proxy the plug-in started, and the system activity the proxy started for a result */
	private Activity proxy;
	private Intent request;
	private LegacyMediaProvider media;


	@Before
	public void startMediaStore()
	{
		media = Robolectric.setupContentProvider( LegacyMediaProvider.class, MediaStore.AUTHORITY );
	}


	private void openProxy()
	{
		Intent started = shadowOf( activity ).getNextStartedActivity();
		// Fails at once if the plug-in started anything other than the proxy.
		assertEquals( EtceteraProxyActivity.class.getName(), started.getComponent().getClassName() );
		proxy = Robolectric.buildActivity( EtceteraProxyActivity.class, started ).setup().get();
		// Only the request intent is kept; receiveResult later matches the result to it.
		request = shadowOf( proxy ).getNextStartedActivityForResult().intent;
	}


	private void answer( int resultCode, Intent data )
	{
		// receiveResult runs the proxy's onActivityResult, which always ends in finish(), hence
		// the check.
		shadowOf( proxy ).receiveResult( request, resultCode, data );
		assertTrue( proxy.isFinishing() );
	}


	private String cached( String name ) throws IOException
	{
		return new String( Files.readAllBytes( new File( activity.getCacheDir(), name ).toPath() ), StandardCharsets.UTF_8 );
	}


	private String cachePath( String name )
	{
		return new File( activity.getCacheDir(), name ).getAbsolutePath();
	}


	@Test
	public void cameraPhotoIsCopiedUnderItsName() throws IOException
	{
		plugin.promptToTakePhoto( "shot.jpg" );
		openProxy();
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, request.getAction() );
		// the file Uri reaches the camera as the content Uri of the file that the proxy picked
		assertEquals( "content", ( (Uri) request.getParcelableExtra( MediaStore.EXTRA_OUTPUT ) ).getScheme() );
		// The test writes the photo bytes into the first scanned path itself, so the copy made
		// under the requested name can be checked.
		Files.write( new File( media.scanned.get( 0 ) ).toPath(), "photo".getBytes( StandardCharsets.UTF_8 ) );
		answer( Activity.RESULT_OK, null );
		// Success reports the copy's path in the cache dir under the requested name, not the
		// camera's own file.
		assertSent( "photoChooserSucceeded", cachePath( "shot.jpg" ) );
		assertEquals( "photo", cached( "shot.jpg" ) );

		plugin.promptToTakePhoto( "shot.jpg" );
		openProxy();
		answer( Activity.RESULT_CANCELED, null );
		assertSent( "photoChooserCancelled", "" );
	}


	@Test
	public void videoIsRecordedUnderA3gpName()
	{
		plugin.promptToTakeVideo( "clip.mp4" );
		openProxy();
		assertEquals( MediaStore.ACTION_VIDEO_CAPTURE, request.getAction() );
		// The recorder's file is the cache path with its ending swapped to 3gp, and it is the
		// first path scanned.
		assertEquals( cachePath( "clip.3gp" ), media.scanned.get( 0 ) );
		answer( Activity.RESULT_OK, null );
		// Unlike the photo, the video is reported at the recorder's own path.
		assertSent( "videoRecordingSucceeded", cachePath( "clip.3gp" ) );

		plugin.promptToTakeVideo( "clip" );
		openProxy();
		answer( Activity.RESULT_CANCELED, null );
		assertSent( "videoRecordingCancelled", "" );

		// the name rules: three characters after any dot are replaced, a 3gp ending is kept
		plugin.promptToTakeVideo( "clip" );
		// These calls start the proxy without opening it; only the requested path is read.
		assertEquals( cachePath( "clip.3gp" ), shadowOf( activity ).getNextStartedActivity().getStringExtra( "path" ) );
		plugin.promptToTakeVideo( "a.jpeg" );
		// "a.jpeg" has its last three characters, "peg", replaced by "3gp", which gives "a.j3gp".
		assertEquals( cachePath( "a.j3gp" ), shadowOf( activity ).getNextStartedActivity().getStringExtra( "path" ) );
		plugin.promptToTakeVideo( "take3gp" );
		assertEquals( cachePath( "take3gp" ), shadowOf( activity ).getNextStartedActivity().getStringExtra( "path" ) );
	}


	@Test
	public void albumLocalImageIsCopiedOrCancelled() throws IOException
	{
		File picked = new File( activity.getFilesDir(), "holiday.jpg" );
		Files.write( picked.toPath(), "local".getBytes( StandardCharsets.UTF_8 ) );

		plugin.promptForPictureFromAlbum( "chosen.jpg" );
		openProxy();
		assertEquals( Intent.ACTION_PICK, request.getAction() );
		// A file Uri to an existing file takes the local-path branch, and its bytes are copied
		// under chosen.jpg.
		answer( Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picked ) ) );
		assertSent( "albumChooserSucceeded", cachePath( "chosen.jpg" ) );
		assertEquals( "local", cached( "chosen.jpg" ) );

		plugin.promptForPictureFromAlbum( "chosen.jpg" );
		openProxy();
		answer( Activity.RESULT_CANCELED, null );
		assertSent( "albumChooserCancelled", "" );
	}


	@Test
	public void albumContentOnlyImageIsWrittenOut() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap( 8, 6, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, png );
		Uri uri = Uri.parse( "content://com.example.photos/item/7" );
		// The Uri can only be read as a stream, so it yields no existing local file and the
		// proxy's write-out branch handles it.
		shadowOf( activity.getContentResolver() ).registerInputStream( uri, new ByteArrayInputStream( png.toByteArray() ) );

		plugin.promptForPictureFromAlbum( "cloud.jpg" );
		openProxy();
		answer( Activity.RESULT_OK, new Intent().setData( uri ) );
		// Waited for rather than asserted at once, because the result may arrive after answer
		// returns.
		awaitSent( "albumChooserSucceeded", cachePath( "cloud.jpg" ) );
		// A decodable image at the path reports a size other than 0,0, which shows the PNG bytes
		// were written intact.
		assertNotEquals( "0,0", plugin.getImageSizeAtPath( cachePath( "cloud.jpg" ) ) );
	}


	@Test
	public void albumRemoteImageIsDownloaded() throws Exception
	{
		// Port 0 lets the system choose a free port on the loopback address, and the URL is built
		// from the port actually bound.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/pic.jpg", exchange -> {
			byte[] body = "remote bytes".getBytes( StandardCharsets.UTF_8 );
			// Declaring the body length sends the response with a fixed Content-Length.
			exchange.sendResponseHeaders( 200, body.length );
			OutputStream out = exchange.getResponseBody();
			out.write( body );
			out.close();
		} );
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.jpg";
			plugin.promptForPictureFromAlbum( "remote.jpg" );
			openProxy();
			answer( Activity.RESULT_OK, new Intent().setData( Uri.parse( url ) ) );
			awaitSent( "albumChooserSucceeded", cachePath( "remote.jpg" ) );
			assertEquals( "remote bytes", cached( "remote.jpg" ) );
		}
		finally
		{
			// Stopped in finally with no delay, so a failed assertion does not leave the server
			// running.
			server.stop( 0 );
		}
	}
}
