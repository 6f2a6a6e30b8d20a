/*
 * Robolectric tests for the plug-in's image and file helpers, run on PNG files written into the
 * activity's cache dir. They cover the size report as a "width,height" string, scaling in place,
 * recording an image in the media store, and copying a file over a longer one.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ImagesTest extends PluginTestCase
{
	/**
	 * Writes a blank ARGB_8888 bitmap of the given size as a PNG, where the quality value of 100
	 * has no effect because PNG is lossless. The absolute path returned is what the plug-in calls
	 * take.
	 */
	private String image( String name, int width, int height ) throws IOException
	{
		File file = new File( activity.getCacheDir(), name );
		FileOutputStream out = new FileOutputStream( file );
		Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();
		return file.getAbsolutePath();
	}


	@Test
	public void imageSizeOrZeroForMissingFile() throws IOException
	{
		assertEquals( "64,48", plugin.getImageSizeAtPath( image( "a.png", 64, 48 ) ) );
		// A path with no readable image reports 0,0 instead of failing.
		assertEquals( "0,0", plugin.getImageSizeAtPath( "/no/such/image.png" ) );
	}


	@Test
	public void scaleImageOverwritesItAtTheScale() throws IOException
	{
		String path = image( "b.png", 100, 80 );
		// A scale of 0.5 turns 100 x 80 into 50 x 40, read back through the same path because the
		// file is overwritten.
		plugin.scaleImageAtPath( path, 0.5f );
		assertEquals( "50,40", plugin.getImageSizeAtPath( path ) );
	}


	@Test
	public void galleryRecordsTheImageUnlessItHasNoFolder() throws IOException
	{
		// Registered under MediaStore.AUTHORITY, the provider receives the plug-in's insert and
		// keeps the values for inspection.
		LegacyMediaProvider media = Robolectric.setupContentProvider( LegacyMediaProvider.class, MediaStore.AUTHORITY );
		String path = image( "c.png", 10, 10 );
		assertTrue( plugin.saveImageToGallery( path, "My picture" ) );
		ContentValues values = media.inserted.get( 0 );
		assertEquals( "My picture", values.getAsString( MediaStore.Images.Media.TITLE ) );
		assertEquals( path, values.getAsString( MediaStore.Images.Media.DATA ) );
		// The bucket name is the parent folder's name, which is "cache" for a file in
		// getCacheDir().
		assertEquals( "cache", values.getAsString( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME ) );

		// A bare file name with no parent folder makes the save return false.
		assertFalse( plugin.saveImageToGallery( "c.png", "no folder" ) );
	}


	@Test
	public void copyFileReplacesTheWholeDestination() throws IOException
	{
		File source = new File( activity.getCacheDir(), "source.txt" );
		File dest = new File( activity.getCacheDir(), "dest.txt" );
		Files.write( source.toPath(), "short".getBytes( StandardCharsets.UTF_8 ) );
		// The old destination is longer than the source, so any trailing bytes not cleared by the
		// copy would show in the read-back.
		Files.write( dest.toPath(), "a much longer old file".getBytes( StandardCharsets.UTF_8 ) );

		EtceteraPlugin.copyFile( source, dest );
		assertEquals( "short", new String( Files.readAllBytes( dest.toPath() ), StandardCharsets.UTF_8 ) );
	}
}
