/*
 * Speaks typed or shared text through an Android TextToSpeech engine, and can save that text as a
 * WAV file to share with another app. onCreate wires the views and reads a shared text/plain
 * intent and an optional engine package extra, then initiateApp creates the engine behind a
 * progress dialog. The engine's onInit callback calls initiateTTSEngine to fill the locale, engine
 * and speed spinners, applies the saved locale and pitch, and dismisses the dialog. Pitch and the
 * chosen locale name are stored in one SharedPreferences file. onPause shuts the engine down and
 * onResume builds a new one into the same field. Picking another engine restarts this activity
 * with that engine's package name.
 */
package de.telbevel.ttstool;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

	/**
	 * Preference key for the pitch seek bar progress; the listener never stores 0, so saved values
	 * run 1..20.
	 */
	private static final String SHARED_PREFS_PITCH = "TTS-PREf_PITCH";
	/**
	 * Intent extra key holding the package name of the engine to use; the engine spinner sets it
	 * when it restarts this activity.
	 */
	private static final String TTS_PACKAGE = "TTS-PACKAGE";
	/**
	 * Name of the SharedPreferences file, left package-visible so other classes in this package
	 * can open the same file.
	 */
	static final String SHARED_PREFS = "TTS-PREF";
	private TextToSpeech mTextToSpeechEngine;
	private Spinner mLocaleSpinner, mSpeedSpinner, mEngineSpinner;
	private SeekBar mPitchSeekBar;
	private EditText mTextEdit;
	private Button mSpeakButton, mStopButton;
	/**
	 * Shown from initiateApp until initiateTTSEngine dismisses it; the pitch listener and onPause
	 * read isShowing as the sign that engine setup has not finished yet.
	 */
	private ProgressDialog mInitiateProgressDialog;

	/**
	 * mFirstResumeBoolean skips an engine rebuild on the first onResume, which directly follows
	 * onCreate. mFirstStartBoolean lets the engine spinner ignore its first selection event after
	 * setup. mSpeakNowBoolean makes shared text be spoken once the engine is ready.
	 */
	private boolean mFirstResumeBoolean = true, mFirstStartBoolean = true, mSpeakNowBoolean = false;

	/**
	 * Locale applied to the engine in onInit; initiateApp replaces it with the available locale
	 * whose display name matches the saved "lang" value.
	 */
	private Locale defaultLocale = Locale.getDefault();
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mSharedPreferencesEditor;

	private String mTtsPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		// A single editor is kept for the whole activity; the pitch listener and onPause write
		// through it with apply.
		mSharedPreferencesEditor = mSharedPreferences.edit();

		setContentView(R.layout.activity_main);

		mTextEdit = findViewById(R.id.text);
		mSpeakButton = findViewById(R.id.speak);
		mStopButton = findViewById(R.id.stop);
		mLocaleSpinner = findViewById(R.id.spinner);
		mSpeedSpinner = findViewById(R.id.spinner2);
		mEngineSpinner = findViewById(R.id.spinner3);
		mPitchSeekBar = findViewById(R.id.seekBar);

		mSpeakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mTextEdit.getText().toString();
				talk(text);
			}
		});

		mPitchSeekBar.setMax(20);
		// Progress runs 0..20 and pitch is progress / 10, so the default of 10 means pitch 1.0.
		// The listener is attached after this call, so restoring the value neither saves nor
		// applies it; onInit applies the saved pitch to each new engine.
		mPitchSeekBar.setProgress(mSharedPreferences.getInt(SHARED_PREFS_PITCH, 10));
		mPitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While the setup dialog shows, pitch changes are neither saved nor applied.
				if (mInitiateProgressDialog.isShowing()) {
					return;
				}
				// Progress 0 would mean pitch 0, so it is raised to 1 and the lowest pitch is 0.1.
				// Example: progress 15 gives setPitch(1.5f).
				if (progress == 0) progress = 1;
				mSharedPreferencesEditor.putInt(SHARED_PREFS_PITCH, progress);
				mSharedPreferencesEditor.apply();
				if (mTextToSpeechEngine != null) mTextToSpeechEngine.setPitch((float) progress / 10);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTextToSpeechEngine.stop();
			}
		});
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Null on a normal launch, in which case the system default engine is used.
		mTtsPackage = intent.getStringExtra(TTS_PACKAGE);


		// Only a text/plain share with a non-null EXTRA_TEXT fills the edit box; speaking waits
		// for the engine through mSpeakNowBoolean.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String s = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (s != null) {
					mTextEdit.setText(s);
					mSpeakNowBoolean = true;
				}
			}
		}

		initiateApp(mTtsPackage);

	}

	private void initiateApp(String mTtsPackage) {
		mInitiateProgressDialog = ProgressDialog.show(this, getString(R.string.text_please_wait), getString(R.string.text_initiating_tts), true);

		// The saved value is a locale display name, written in onPause from the locale spinner.
		// The scan covers every JVM locale and the last match wins; with no match, defaultLocale
		// keeps its current value.
		String lang = mSharedPreferences.getString("lang", Locale.getDefault().getDisplayName());
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getDisplayName().equals(lang)) {
				defaultLocale = l;
			}
		}

		mTextToSpeechEngine = initiateTextToSpeechEngine(defaultLocale, mTtsPackage);

		// The engine list is available right after construction. With no engine installed, a
		// dialog offers to close the activity or to open a store page for a speech engine.
		if (mTextToSpeechEngine.getEngines().size() == 0) {
			noEngine();
		}
	}


	private void noEngine() {
		new AlertDialog.Builder(MainActivity.this)

				.setTitle(R.string.error_general_tts)
				.setMessage(R.string.error_no_tts)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						MainActivity.this.finish();
					}
				}).setNeutralButton(R.string.text_install_tts_engine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The market scheme needs a store app; when none handles it, the same
							// page is opened as a web address.
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ "com.google.android.tts")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ "com.google.android.tts")));
						}
					}
				}).show();
	}

	private void talk(String text) {
		// Text that is too long is replaced by a warning string, and whatever will be spoken is
		// also shown as a toast.
		String checkedText = checkIfTextIsPronounceable(text);
		Toast.makeText(getApplicationContext(), checkedText, Toast.LENGTH_SHORT).show();
		// API 21 and later use the overload with a Bundle and an utterance id. QUEUE_FLUSH drops
		// anything still queued on the engine.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mTextToSpeechEngine.speak(checkedText, TextToSpeech.QUEUE_FLUSH, null, null);
		} else {
			mTextToSpeechEngine.speak(checkedText, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	private String checkIfTextIsPronounceable(String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// From API 18, text at or above the engine's input limit is replaced; older versions
			// skip the check.
			if (text.length() >= TextToSpeech.getMaxSpeechInputLength()) {
				text = getString(R.string.warning_too_many_chars);
			}
		}
		return text;
	}

	private void shareText(String text) throws IOException {
		Random rand = new Random();
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.text_please_wait), true, false);
		File cacheDir = MainActivity.this.getCacheDir();

		// nextInt(799) gives 0..798, so i runs 65..863. Example: i = 100 gives SharedAudio100.wav
		// under cache/share with utterance id "100".
		int i = 65 + rand.nextInt(799);
		final File filePath = new File(cacheDir + "/share/SharedAudio" + i + ".wav");
		final File folder = new File(cacheDir + "/share/");
		// The suffix is appended before the length check, so its characters count toward the
		// limit.
		text = checkIfTextIsPronounceable(text + "!!    .  .");

		//noinspection ResultOfMethodCallIgnored
		folder.mkdir();
		String utteranceId = "" + i;
		//noinspection ResultOfMethodCallIgnored
		filePath.createNewFile();
		// getUriForFile throws IllegalArgumentException if no FileProvider with this authority is
		// configured to share the file's path.
		final Uri contentUri = FileProvider.getUriForFile(
				MainActivity.this,
				"de.telbevel.ttstool.fileProvider", filePath);

		// The listener replaces any earlier one on this engine. onDone offers the finished file in
		// an app chooser; onError only closes the dialog.
		mTextToSpeechEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(final String utteranceId) {

			}

			@Override
			public void onDone(String utteranceId) {
				progressDialog.dismiss();
				final Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				// Grants the receiving app read access to the content URI, since the file lives in
				// this app's private cache.
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setDataAndType(contentUri, "audio/x-wav");

				share.putExtra(Intent.EXTRA_STREAM, contentUri);

				startActivity(Intent.createChooser(share, getString(R.string.hint_choose_app)));
			}

			@Override
			public void onError(String utteranceId) {
				progressDialog.dismiss();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			mTextToSpeechEngine.synthesizeToFile(text, null, filePath, utteranceId);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			mTextToSpeechEngine.synthesizeToFile(text, params, filePath.toString());
		}
	}


	private void initiateTTSEngine() {
		final List<String> localeNames = new ArrayList<String>();
		// Only locales the engine reports as LANG_COUNTRY_AVAILABLE are listed.
		final List<Locale> mAvailableLanguagesList = getAvailableTextToSpeechLanguages(mTextToSpeechEngine);


		ArrayAdapter<String> localeDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localeNames);
		// The adapter holds this list object, so names added after constructing it still appear.
		for (int i = 0; i < mAvailableLanguagesList.size(); i++) {
			localeNames.add(mAvailableLanguagesList.get(i).getDisplayName());
		}
		localeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String defaultLocaleName = defaultLocale.getDisplayName();
		mLocaleSpinner.setAdapter(localeDataAdapter);
		if (defaultLocaleName != null) {
			mLocaleSpinner.setSelection(localeDataAdapter.getPosition(defaultLocaleName));
		}
		mLocaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The selected name is mapped back to a Locale by display name; every match is
				// applied and the last one wins.
				for (int i = 0; i < mAvailableLanguagesList.size(); i++) {
					if (localeNames.get(position).equals(mAvailableLanguagesList.get(i).getDisplayName())) {
						mTextToSpeechEngine.setLanguage(mAvailableLanguagesList.get(i));
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});


		final List<String> engineLabels = new ArrayList<String>();
		final List<TextToSpeech.EngineInfo> mEnginesList = mTextToSpeechEngine.getEngines();

		ArrayAdapter<String> engineDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engineLabels);

		for (int i = 0; i < mEnginesList.size(); i++) {
			engineLabels.add(mEnginesList.get(i).label);
		}
		engineDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mEngineSpinner.setAdapter(engineDataAdapter);

		// Preselects the engine whose package name equals mTtsPackage; with null, the spinner
		// keeps its first entry.
		for (int i = 0; i < mEnginesList.size(); i++) {
			if (mTtsPackage != null && mTtsPackage.equals(mEnginesList.get(i).name)) {
				mEngineSpinner.setSelection(i);
			}
		}
		mEngineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first selection event after setAdapter only clears mFirstStartBoolean. Later
				// selections start a new MainActivity with that engine's package. onResume sets
				// the flag back, so the event fired after a rebuild is ignored again.
				for (int i = 0; i < mEnginesList.size(); i++) {
					if (engineLabels.get(position).equals(mEnginesList.get(i).label)) {
						if (!mFirstStartBoolean) {
							startActivity(new Intent(MainActivity.this, MainActivity.class).putExtra(TTS_PACKAGE, mEnginesList.get(i).name));
						}
						mFirstStartBoolean = false;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});


		final List<String> speedList = new ArrayList<String>();

		ArrayAdapter<String> speedDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speedList);
		speedList.add(getString(R.string.speed_very_slow));
		speedList.add(getString(R.string.speed_slow));
		speedList.add(getString(R.string.speed_normal));
		speedList.add(getString(R.string.speed_fast));
		speedList.add(getString(R.string.speed_very_fast));
		speedDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String speed = getString(R.string.speed_normal);
		mSpeedSpinner.setAdapter(speedDataAdapter);

		// Speed always starts at normal and is not saved.
		mSpeedSpinner.setSelection(speedDataAdapter.getPosition(speed));
		mSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Maps positions in speedList order to rates: 0 to 0.25, 1 to 0.5, 2 to 1.0, 3 to
				// 2.0, 4 to 3.0.
				float speed = 1.0f;

				if (position == 0) {
					speed = 0.25f;
				}
				if (position == 1) {
					speed = 0.5f;
				}
				if (position == 2) {
					speed = 1.0f;
				}
				if (position == 3) {
					speed = 2.0f;
				}
				if (position == 4) {
					speed = 3.0f;
				}
				mTextToSpeechEngine.setSpeechRate(speed);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mInitiateProgressDialog.dismiss();
		// callOnClick runs the speak listener on the edit box text; the flag is cleared so shared
		// text is spoken once.
		if (mSpeakNowBoolean) mSpeakButton.callOnClick();
		mSpeakNowBoolean = false;
	}

	@Override
	public void onPause() {
		// The engine is shut down on every pause, and onResume creates a new one.
		if (mTextToSpeechEngine != null) {
			mTextToSpeechEngine.stop();
			mTextToSpeechEngine.shutdown();
		}
		// The language is saved only when setup has finished and a locale is selected; otherwise
		// the activity finishes instead.
		if (!mInitiateProgressDialog.isShowing() && mLocaleSpinner != null && mLocaleSpinner.getSelectedItem() != null) {
			mSharedPreferencesEditor.putString("lang", mLocaleSpinner.getSelectedItem().toString());
		} else {
			try {
				this.finish();
			} catch (Exception ignored) {

			}
		}
		mSharedPreferencesEditor.apply();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume follows onCreate, which has already created the engine.
		if (!mFirstResumeBoolean) initiateApp(mTtsPackage);
		mFirstResumeBoolean = false;
		mFirstStartBoolean = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Returns an engine that initializes asynchronously. onInit uses the field
	 * mTextToSpeechEngine, not this return value, so the caller must store the result in that
	 * field, as initiateApp does.
	 */
	private TextToSpeech initiateTextToSpeechEngine(final Locale mLocale, String mTtsPackage) {
		TextToSpeech tts;
		TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {

				// On success, the spinners are filled and the dialog is dismissed; each error
				// status only shows an alert.
				if (status == TextToSpeech.SUCCESS) {
					// Spinners are filled before mLocale is applied, so the restored locale and the
					// saved pitch are set on the engine here.
					initiateTTSEngine();

					mTextToSpeechEngine.setLanguage(mLocale);
					mTextToSpeechEngine.setPitch((float) mSharedPreferences.getInt(SHARED_PREFS_PITCH, 10) / 10);
				}
				if (status == TextToSpeech.ERROR_NOT_INSTALLED_YET) {
					noEngine();
				}
				if (status == TextToSpeech.ERROR_NETWORK || status == TextToSpeech.ERROR_NETWORK_TIMEOUT) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.error_general_tts)
							.setMessage(R.string.error_network)
							.setPositiveButton("OK", null).show();
				}
				if (status == TextToSpeech.ERROR_OUTPUT) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.error_general_tts)
							.setMessage(R.string.error_i_o)
							.setPositiveButton("OK", null).show();
				}
				if (status == TextToSpeech.ERROR_SYNTHESIS || status == TextToSpeech.ERROR_SERVICE) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.error_general_tts)
							.setMessage(R.string.error_general_tts)
							.setPositiveButton("OK", null).show();
				}
			}
		};
		//Initialize the speech engine.
		if (mTtsPackage == null) {
			tts = new TextToSpeech(getApplicationContext(), onInitListener);
		} else {
			// With a package name, that specific engine is requested instead of the default one.
			tts = new TextToSpeech(getApplicationContext(), onInitListener, mTtsPackage);
		}


		return tts;
	}

	public List<Locale> getAvailableTextToSpeechLanguages(TextToSpeech mTextToSpeechEngine) {
		List<Locale> localeList = new ArrayList<Locale>();
		try {

			// Every JVM locale is tried. Results other than LANG_COUNTRY_AVAILABLE, including
			// LANG_AVAILABLE, are dropped, and an exception returns whatever was collected up to
			// that point.
			for (Locale locale : Locale.getAvailableLocales()) {
				int res = mTextToSpeechEngine.isLanguageAvailable(locale);
				switch (res) {
					case TextToSpeech.LANG_COUNTRY_AVAILABLE:
						localeList.add(locale);
						break;
					case TextToSpeech.LANG_MISSING_DATA:
						break;
					case TextToSpeech.LANG_NOT_SUPPORTED:
						break;
				}
			}
		} catch (Exception e) {

		}
		return localeList;
	}

	private void saveAndShare() {
		try {
			shareText(mTextEdit.getText().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_web:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_web))));
				break;
			case R.id.menu_about:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_me))));
				break;
			case R.id.menu_share:
				// Sharing runs only for non-empty text; returning true marks the item as handled.
				if (!mTextEdit.getText().toString().isEmpty()) {
					saveAndShare();
				} else {
					Toast.makeText(this, R.string.error_empty, Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.menu_legal:
				startActivity(new Intent(getApplicationContext(), StartActivity.class));
				break;
			case R.id.menu_shop:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		// The items that only start an activity still pass through to the superclass.
		return super.onOptionsItemSelected(item);
	}


}
