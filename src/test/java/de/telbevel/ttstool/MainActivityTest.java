/*
 * Robolectric tests that drive MainActivity through its views, menu and dialogs, then check what
 * it hands to the shadowed TextToSpeech engine, which toasts it shows and which intents it starts.
 * Before each test a fake engine service is registered in the shadow package manager. After the
 * activity is built, the test completes the engine's asynchronous start by calling the captured
 * OnInitListener and idling the main looper, so that spinner callbacks and saved settings have run
 * before anything is asserted. Settings saved by one activity instance are expected back in a
 * later instance within the same test.
 */
package de.telbevel.ttstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Package of the engine registered before every test; the no-engine test removes it by this
	 * name so that the device reports no TTS service at all.
	 */
	private static final String ENGINE = "com.example.tts";

	@Before
	public void installEngine() {
		// Runs before each test, so every activity built afterwards finds exactly this engine
		// unless the test adds another or removes it.
		addEngine(ENGINE, "Example engine");
		// The shadow reports only locales added here as available; both carry a country and a
		// variant, and the language test expects entries named by language and country from them.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "x"));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE", "x"));
	}

	/** The device's part: an installed service for TTS_SERVICE. */
	private static void addEngine(String packageName, String label) {
		// A ResolveInfo that answers a query for the TTS service intent; its label is the text the
		// engine spinner is expected to show.
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = packageName;
		info.serviceInfo.name = packageName + ".Engine";
		info.serviceInfo.nonLocalizedLabel = label;
		info.serviceInfo.applicationInfo = new ApplicationInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
	}

	/**
	 * setup() runs the activity through create, start, postCreate, resume and visible, so its
	 * engine exists but has not yet been told it is ready.
	 */
	private static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Completes the engine's start as the device would, then lets the spinners settle. */
	private static TextToSpeech init(int status) {
		// Takes the last instance the shadow recorded, so init must follow the start of the
		// activity whose engine it completes.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(status);
		// Lets queued main-thread work run, such as spinner selection callbacks posted while the
		// activity reacts to onInit.
		shadowOf(Looper.getMainLooper()).idle();
		return tts;
	}

	private static MainActivity startReady() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		init(TextToSpeech.SUCCESS);
		return activity;
	}

	private static void select(MainActivity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads TextToSpeech's private mParams bundle, which holds rate and pitch as hundredths; a
	 * stored 150 comes back as 1.5f.
	 */
	private static float param(TextToSpeech tts, String key) {
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		return params.getInt(key) / 100f;
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is a showing support AlertDialog, so the message is never
		// read from a closed dialog or one of another type.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextStarted(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void speakSpeaksAndToastsTheTypedText() {
		MainActivity activity = startReady();
		((EditText) activity.findViewById(R.id.text)).setText("Hello world");
		// QUEUE_FLUSH is expected, meaning the new utterance replaces anything still queued.
		activity.findViewById(R.id.speak).performClick();

		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Hello world", engine.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
		assertEquals("Hello world", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textAtTheInputLimitSpeaksTheWarning() {
		MainActivity activity = startReady();
		((EditText) activity.findViewById(R.id.text))
				.setText(new String(new char[TextToSpeech.getMaxSpeechInputLength()]).replace('\0', 'a'));
		// The text is exactly getMaxSpeechInputLength characters, built by replacing the NUL chars
		// of a fresh array; at this length the warning is expected to be spoken and toasted
		// instead of the text.
		activity.findViewById(R.id.speak).performClick();

		String warning = activity.getString(R.string.warning_too_many_chars);
		assertEquals(warning, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals(warning, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopStopsTheEngine() {
		MainActivity activity = startReady();
		activity.findViewById(R.id.stop).performClick();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
	}

	@Test
	public void chosenLanguageIsSetSavedAndRestored() {
		// The controller is kept so the first activity can be paused, which is where the chosen
		// language is expected to be saved for the next start.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		init(TextToSpeech.SUCCESS);
		Spinner languages = activity.findViewById(R.id.spinner);
		int german = -1;
		// Every entry is checked: neither bare German nor bare English may be listed, and the
		// position of German (Germany) is kept for selection.
		for (int i = 0; i < languages.getCount(); i++) {
			String name = (String) languages.getItemAtPosition(i);
			assertFalse("language-only match listed: " + name, name.equals("German") || name.equals("English"));
			if (name.equals("German (Germany)")) german = i;
		}
		// English (United States) is expected to be preselected before any choice has been saved.
		assertEquals("English (United States)", languages.getSelectedItem());
		select(activity, R.id.spinner, german);
		// Selecting the entry is expected to set Locale.GERMANY, without the variant of the
		// available locale.
		assertEquals(Locale.GERMANY, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());

		controller.pause();
		start(new Intent(Intent.ACTION_MAIN));
		TextToSpeech restored = init(TextToSpeech.SUCCESS);
		assertEquals(Locale.GERMANY, shadowOf(restored).getCurrentLanguage());
	}

	@Test
	public void speedEntriesSetTheirRates() {
		MainActivity activity = startReady();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Spinner speeds = activity.findViewById(R.id.spinner2);
		assertEquals(activity.getString(R.string.speed_normal), speeds.getSelectedItem());
		float[] rates = {0.25f, 0.5f, 1.0f, 2.0f, 3.0f};
		assertEquals(rates.length, speeds.getCount());
		// Each position must set the rate at the same index of rates; position 4, for example,
		// must set 3.0.
		for (int i = rates.length - 1; i >= 0; i--) {
			select(activity, R.id.spinner2, i);
			assertEquals(rates[i], param(tts, TextToSpeech.Engine.KEY_PARAM_RATE), 0.001f);
		}
	}

	@Test
	public void pitchIsSetSavedAndShownOnTheNextStart() {
		MainActivity activity = startReady();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		SeekBar pitch = activity.findViewById(R.id.seekBar);
		// Progress 0 is expected to give pitch 0.1 rather than 0, and progress 15 to give 1.5, so
		// progress counts tenths of pitch.
		pitch.setProgress(0);
		assertEquals(0.1f, param(tts, TextToSpeech.Engine.KEY_PARAM_PITCH), 0.001f);
		pitch.setProgress(15);
		assertEquals(1.5f, param(tts, TextToSpeech.Engine.KEY_PARAM_PITCH), 0.001f);

		// The first activity is never paused, so the pitch is expected to be saved as it changes;
		// the new instance shows 15 before init and applies 1.5 only once init runs.
		MainActivity next = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(15, ((SeekBar) next.findViewById(R.id.seekBar)).getProgress());
		assertEquals(1.5f, param(init(TextToSpeech.SUCCESS), TextToSpeech.Engine.KEY_PARAM_PITCH), 0.001f);
	}

	@Test
	public void choosingAnotherEngineStartsAnActivityWithIt() {
		// Registered before the activity starts, so the engine spinner lists two entries, with
		// this one at position 1.
		addEngine("com.example.other", "Other engine");
		MainActivity activity = startReady();
		Spinner engines = activity.findViewById(R.id.spinner3);
		assertEquals(2, engines.getCount());
		assertEquals("Example engine", engines.getSelectedItem());
		select(activity, R.id.spinner3, 1);

		// Choosing an engine does not switch in place: a new MainActivity is expected, carrying
		// the package in the TTS-PACKAGE extra.
		Intent next = nextStarted(activity);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("com.example.other", next.getStringExtra("TTS-PACKAGE"));
		MainActivity other = start(next);
		TextToSpeech tts = init(TextToSpeech.SUCCESS);
		// mRequestedEngine is TextToSpeech's private record of the engine passed to its
		// constructor; reading it shows that the new activity used the extra.
		assertEquals("com.example.other", ReflectionHelpers.getField(tts, "mRequestedEngine"));
		assertEquals("Other engine", ((Spinner) other.findViewById(R.id.spinner3)).getSelectedItem());
	}

	@Test
	public void sharedTextIsSpokenOnceTheEngineIsReady() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send).setup();
		assertEquals("Shared words", ((EditText) controller.get().findViewById(R.id.text)).getText().toString());
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Nothing is spoken before onInit, so the shared text has to wait until the engine is
		// ready.
		assertNull(engine.getLastSpokenText());
		init(TextToSpeech.SUCCESS);
		assertEquals("Shared words", engine.getLastSpokenText());

		// Coming back after a pause does not speak it again.
		controller.pause().resume();
		// A null result means init found a fresh engine created on resume, and that engine must
		// not speak the intent's text a second time.
		assertNull(shadowOf(init(TextToSpeech.SUCCESS)).getLastSpokenText());
	}

	@Test
	public void shareWritesAudioAndOffersItToOtherApps() {
		MainActivity activity = startReady();
		((EditText) activity.findViewById(R.id.text)).setText("Share me");
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Makes the shadow report success for synthesizeToFile, so sharing goes on to offer the
		// file.
		engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		shadowOf(Looper.getMainLooper()).idle();

		File file = engine.getLastSynthesizeToFile();
		// The audio is expected in a share folder under the cache directory, named SharedAudio
		// plus digits and .wav.
		assertEquals(new File(activity.getCacheDir(), "share"), file.getParentFile());
		assertTrue(file.getName().matches("SharedAudio\\d+\\.wav") && file.exists());
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The send intent must carry the app's FileProvider content URI for the file as both its
		// data and EXTRA_STREAM, and must grant read permission so the receiving app can open it.
		assertEquals(Uri.parse("content://de.telbevel.ttstool.fileProvider/share/" + file.getName()), share.getData());
		assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void shareWithAnEmptyFieldToastsInstead() {
		MainActivity activity = startReady();
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		// An empty field is expected to stop sharing before any synthesis is done or any chooser
		// is started.
		assertEquals(activity.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile());
		assertNull(nextStarted(activity));
	}

	@Test
	public void linkEntriesOpenTheirAddresses() {
		MainActivity activity = startReady();
		// Menu items and the addresses they must open are matched by index; the first two
		// addresses come from string resources and the third is fixed.
		int[] items = {R.id.menu_web, R.id.menu_about, R.id.menu_shop};
		String[] addresses = {activity.getString(R.string.url_web), activity.getString(R.string.url_me),
				"https://play.google.com/store/apps/dev?id=0000000000000000000"};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			Intent view = nextStarted(activity);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(addresses[i], view.getDataString());
		}
	}

	@Test
	public void legalOpensTheNotice() {
		MainActivity activity = startReady();
		shadowOf(activity).clickMenuItem(R.id.menu_legal);
		Intent legal = nextStarted(activity);
		assertEquals(StartActivity.class.getName(), legal.getComponent().getClassName());
		// The legal intent is built into a StartActivity to check that its content view is a
		// single TextView holding the legal text.
		StartActivity notice = Robolectric.buildActivity(StartActivity.class, legal).setup().get();
		ViewGroup content = notice.findViewById(android.R.id.content);
		assertEquals(notice.getString(R.string.text_legal), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void withoutAnEngineTheDialogOpensTheStoreOrClosesTheApp() {
		// Removing the only engine leaves no TTS service, which is expected to bring up the
		// no-engine dialog as soon as the activity starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeResolveInfosForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ENGINE);
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(activity.getString(R.string.error_no_tts), dialogMessage());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		// While activity checking is off, Robolectric records the start of the market-scheme
		// intent even though nothing handles it.
		assertEquals("market://details?id=com.google.android.tts", nextStarted(activity).getDataString());

		// Nothing handles market: now, only a browser the web store's address.
		String webStore = "https://play.google.com/store/apps/details?id=com.google.android.tts";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), browser);
		// With checking on, starting an intent that no activity resolves throws, so the second
		// press expects a fallback to the web address the browser handles.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(webStore, nextStarted(activity).getDataString());

		// The positive button is expected to finish the activity.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void initErrorsShowTheirDialogs() {
		// statuses and messages are matched by index; each status gets a fresh activity, whose
		// dialog then becomes the latest one.
		int[] statuses = {TextToSpeech.ERROR_NETWORK, TextToSpeech.ERROR_OUTPUT, TextToSpeech.ERROR_SYNTHESIS,
				TextToSpeech.ERROR_NOT_INSTALLED_YET};
		int[] messages = {R.string.error_network, R.string.error_i_o, R.string.error_general_tts, R.string.error_no_tts};
		for (int i = 0; i < statuses.length; i++) {
			MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
			init(statuses[i]);
			assertEquals(activity.getString(messages[i]), dialogMessage());
		}
	}
}
