/*
 * Robolectric tests for SayTimeService, a quick-settings tile service expected to speak the
 * current time on each click. The tile is expected to stay unavailable until the engine's
 * OnInitListener reports success, to become active after that, and to return to unavailable and
 * shut the engine down when listening stops. Each click is timed by setting SystemClock, and the
 * spoken sentence is compared with the phrasing for the locale given by the test's qualifiers.
 * Init failures are expected to toast a matching message instead.
 */
package de.telbevel.ttstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.telbevel.ttstool")
public class SayTimeServiceTest {

	/** The service as Android creates it, listening, with its engine started with the given status. */
	private static SayTimeService listening(int status) {
		// Follows the order Android uses: the tile is added, listening starts, and only then does
		// the engine report its status.
		SayTimeService service = Robolectric.buildService(SayTimeService.class).create().get();
		service.onTileAdded();
		service.onStartListening();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Speaks the time at each "HH:mm" in turn (a later day each, as the clock only moves on). */
	private static void assertSpoken(SayTimeService service, String... timesAndSentences) {
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		for (int i = 0; i < timesAndSentences.length; i += 2) {
			String[] time = timesAndSentences[i].split(":");
			// Pair i uses day 1 + i so the set clock never moves backwards; the hour and minute
			// come from the HH:mm string.
			SystemClock.setCurrentTimeMillis(new GregorianCalendar(2030, 0, 1 + i,
					Integer.parseInt(time[0]), Integer.parseInt(time[1])).getTimeInMillis());
			service.onClick();
			// The sentence is checked right after onClick, so each click must hand its text to the
			// engine without waiting.
			assertEquals(timesAndSentences[i + 1], engine.getLastSpokenText());
		}
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void tileSaysTheTimeOnceTheEngineIsReady() {
		SayTimeService service = Robolectric.buildService(SayTimeService.class).create().get();
		service.onTileAdded();
		// The tile stays unavailable before onInit succeeds, both before and after listening
		// starts.
		assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
		service.onStartListening();
		assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
		assertEquals("Say the time", service.getQsTile().getLabel());

		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
		// The engine's language is expected to follow the en-rGB qualifier, which is Locale.UK.
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
		assertSpoken(service, "15:00", "It's 3 o'clock in the afternoon");
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());

		service.onStopListening();
		assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
		// Stopping listening is expected to shut the engine down, not just mark the tile
		// unavailable.
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void englishPhrasing() {
		// Quarter and half hours are spoken as words, and a single minute is singular. From 10:33
		// onward the count runs to the next hour, giving 27 minutes to 11. Multiples of five drop
		// the word minutes, the day part follows the 24-hour clock, and 12 takes at noon.
		assertSpoken(listening(TextToSpeech.SUCCESS),
				"09:15", "It's quarter past 9 in the morning",
				"09:30", "It's half past 9 in the morning",
				"18:45", "It's quarter to 7 in the evening",
				"10:01", "It's 1 minute past 10 in the morning",
				"10:07", "It's 7 minutes past 10 in the morning",
				"10:33", "It's 27 minutes to 11 in the morning",
				"10:59", "It's 1 minute to 11 in the morning",
				"10:20", "It's 20 past 10 in the morning",
				"17:50", "It's 10 to 6 in the afternoon",
				"12:05", "It's 5 past 12 at noon");
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void germanPhrasing() {
		SayTimeService service = listening(TextToSpeech.SUCCESS);
		assertEquals(Locale.GERMANY, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		// Here halb names the coming hour, so 12:30 is halb ein Uhr, a single minute is eine
		// Minute, and 00:59 counts toward ein Uhr in the morning.
		assertSpoken(service,
				"13:00", "Es ist ein Uhr nachmittags",
				"13:15", "Es ist Viertel nach 1 nachmittags",
				"12:30", "Es ist halb ein Uhr mittags",
				"12:45", "Es ist Viertel vor 1 mittags",
				"09:20", "Es ist 20 nach 9 Uhr morgens",
				"09:01", "Es ist eine Minute nach 9 Uhr morgens",
				"09:07", "Es ist 7 Minuten nach 9 Uhr morgens",
				"20:35", "Es ist 25 Minuten vor 9 Uhr abends",
				"00:59", "Es ist eine Minute vor ein Uhr morgens");
	}

	@Test
	public void initErrorsToast() {
		// Matched by index: each failing status must toast the message at the same position and
		// leave the tile unavailable.
		int[] statuses = {TextToSpeech.ERROR_NETWORK, TextToSpeech.ERROR_OUTPUT, TextToSpeech.ERROR_SYNTHESIS,
				TextToSpeech.ERROR_NOT_INSTALLED_YET};
		int[] messages = {R.string.error_network, R.string.error_i_o, R.string.error_general_tts, R.string.error_no_tts};
		for (int i = 0; i < statuses.length; i++) {
			SayTimeService service = listening(statuses[i]);
			assertEquals(service.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
		}
	}
}
