/*
 * Bridges the plug-in to the system camera, video recorder and gallery, which return their results
 * only to an activity. onCreate picks the request from "type", remembering the output path for
 * camera and video, and starts it for a result. onActivityResult maps the outcome to one plug-in
 * callback, where null means cancelled or failed, and then always finishes. For a gallery pick,
 * the returned Uri is sorted into a web address, a readable local file, or content that has to be
 * written to a download file.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Has no screen of its own: starts the camera, the video recorder or the image picker named by the
 * "type" extra, hands the result to the plug-in and finishes.
 */
public class EtceteraProxyActivity extends Activity
{
	private static final int REQUEST_CODE = 31;
	/**
	 * Both are set in onCreate and read back in onActivityResult. Any type other than camera or
	 * video means an album pick.
	 */
	private String _type;
	private String _path;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		_type = getIntent().getStringExtra( "type" );
		Intent intent;
		if( "camera".equals( _type ) )
		{
			// the camera app writes into the app's external cache, where it is allowed to
			_path = new File( getExternalCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg" ).getAbsolutePath();
			intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( _path ) ) );
		}
		else if( "video".equals( _type ) )
		{
			// For video the plug-in chooses the output path and passes it in "path".
			_path = getIntent().getStringExtra( "path" );
			intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( _path ) ) );
		}
		else
		{
			// ACTION_PICK on the external images collection returns the chosen item's Uri as the
			// result's data.
			intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		}

		startActivityForResult( intent, REQUEST_CODE );
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Any result other than RESULT_OK, cancel included, becomes null in the callback. For the
		// album, a missing data intent is treated the same way.
		boolean ok = resultCode == RESULT_OK;
		EtceteraPlugin plugin = EtceteraPlugin.instance();

		if( "camera".equals( _type ) )
			plugin.cameraPhotoTaken( ok ? _path : null );
		else if( "video".equals( _type ) )
			plugin.videoTaken( ok ? _path : null );
		else
			albumItemChosen( plugin, ok && data != null ? data.getData() : null );

		finish();
	}


	private void albumItemChosen( EtceteraPlugin plugin, Uri uri )
	{
		if( uri == null )
		{
			plugin.photoAlbumItemChosen( null );
			return;
		}

		String scheme = uri.getScheme();
		// A web address is passed on together with a fresh cache file to download into.
		if( "http".equals( scheme ) || "https".equals( scheme ) )
		{
			plugin.photoAlbumChoseRemoteImage( uri.toString(), downloadFile() );
			return;
		}

		// A file Uri already carries its path, while a content Uri is asked for its DATA column. A
		// null path, or one naming no existing file, sends the Uri on with a download file so its
		// bytes can be read through the provider.
		String path = "file".equals( scheme ) ? uri.getPath() : localPath( uri );
		if( path != null && new File( path ).exists() )
			plugin.photoAlbumItemChosen( path );
		else
			plugin.photoAlbumChosePicassaImage( uri, downloadFile() );
	}


	/** the file behind a content Uri, or null when it has none */
	private String localPath( Uri uri )
	{
		Cursor cursor = null;
		try
		{
			// Only the DATA column is requested, so column 0 of the first row is the path. A null
			// cursor or an empty result falls through to null.
			cursor = getContentResolver().query( uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
			if( cursor != null && cursor.moveToFirst() )
				return cursor.getString( 0 );
		}
		catch( Exception e )
		{
			// a provider without the column has no local file
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}

		return null;
	}


	/** where an image that is not a local file is written before the plug-in copies it */
	private File downloadFile()
	{
		// Named by the current milliseconds in the private cache dir; the file is not created
		// here.
		return new File( getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg" );
	}
}
