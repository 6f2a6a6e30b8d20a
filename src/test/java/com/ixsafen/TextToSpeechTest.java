/*
 * Runs the plug-in's speech calls against Robolectric's TextToSpeech shadow, firing the init
 * listener by hand. It then checks the init, completion and failure messages sent to Unity, and
 * that stop and teardown reach the engine.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TextToSpeechTest extends PluginTestCase
{
	@Test
	public void speaksWithUtteranceIdsAndTearsDown()
	{
		plugin.initTTS();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech engine = shadowOf( tts );
		// Calling the stored listener plays the engine's part, so the test chooses success or
		// failure.
		engine.getOnInitListener().onInit( TextToSpeech.SUCCESS );
		assertSent( "ttsInitialized", "1" );

		plugin.setPitch( 1.5f );
		plugin.setSpeechRate( 0.8f );
		plugin.speak( "hello", TextToSpeech.QUEUE_FLUSH );
		plugin.playSilence( 100, TextToSpeech.QUEUE_ADD );
		plugin.speak( "world", TextToSpeech.QUEUE_ADD );
		// Lets work posted to the main looper finish before the spoken text and messages are
		// checked.
		idle();
		assertEquals( "[hello, world]", engine.getSpokenTextList().toString() );
		// The shadow keeps only the last mode, which comes from the "world" call.
		assertEquals( TextToSpeech.QUEUE_ADD, engine.getQueueMode() );
		// the silence took id 1
		assertSent( "ttsUtteranceCompleted", "0" );
		assertSent( "ttsUtteranceCompleted", "2" );

		plugin.stop();
		assertTrue( engine.isStopped() );

		plugin.teardownTTS();
		assertTrue( engine.isShutdown() );
		plugin.initTTS();
		// After teardown, initTTS builds a new engine and does not reuse the shut one.
		assertNotSame( tts, ShadowTextToSpeech.getLastTextToSpeechInstance() );
	}


	@Test
	public void failuresAreReported()
	{
		plugin.initTTS();
		shadowOf( ShadowTextToSpeech.getLastTextToSpeechInstance() ).getOnInitListener().onInit( TextToSpeech.ERROR );
		assertSent( "ttsInitialized", "0" );

		// a shut-down engine refuses to speak
		ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown();
		plugin.speak( "hello", TextToSpeech.QUEUE_FLUSH );
		assertSent( "ttsFailedToSpeak", "" );
	}
}
