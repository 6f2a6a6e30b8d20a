/*
 * Records what the plug-in hands the media store in two lists that tests read directly. call
 * answers every method alike, with a content Uri under the external files collection numbered by
 * scan count. insert answers with the target Uri plus the insert count. Queries return null, and
 * updates and deletes change nothing.
 */
package com.ixsafen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store as a device shows it to an app of target SDK 23 (legacy storage): a file is
 * recorded by its path, and a file handed to the camera is scanned to a content Uri. Robolectric's
 * own fake models scoped storage only.
 */
public class LegacyMediaProvider extends ContentProvider
{
	/**
	 * Package-private and kept in call order, so a test reads the first insert at index 0.
	 */
	final List<ContentValues> inserted = new ArrayList<ContentValues>();
	final List<String> scanned = new ArrayList<String>();


	/** MediaStore.scanFile */
	@Override
	public Bundle call( String method, String path, Bundle extras )
	{
		// Every method name is accepted, and the path argument is recorded as the scanned file.
		scanned.add( path );
		Bundle result = new Bundle();
		// The first scan yields id 1 and the second id 2, so the Uris stay distinct within one
		// provider instance.
		result.putParcelable( Intent.EXTRA_STREAM, ContentUris.withAppendedId( MediaStore.Files.getContentUri( "external" ), scanned.size() ) );
		return result;
	}


	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		inserted.add( values );
		return ContentUris.withAppendedId( uri, inserted.size() );
	}


	@Override
	public boolean onCreate()
	{
		return true;
	}


	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		// A null cursor is what EtceteraProxyActivity.localPath treats as having no local file.
		return null;
	}


	@Override
	public String getType( Uri uri )
	{
		return null;
	}


	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		return 0;
	}


	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return 0;
	}
}
