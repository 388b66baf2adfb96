/*
 * A Quick Settings tile that speaks the current time in words through the default TextToSpeech
 * engine. The tile is marked unavailable until onInit of the engine created in onStartListening
 * succeeds, and onStopListening shuts that engine down. onClick reads the current time, builds a
 * phrase from string resources using German rules or other rules depending on the locale chosen in
 * the constructor, appends a time-of-day phrase, and speaks it. hour and getGermanHour turn the
 * calendar into a 12-hour number, shifted to the next hour for phrases that count toward it.
 */
package de.telbevel.ttstool;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.N)
public class SayTimeService extends TileService {
    private TextToSpeech mTextToSpeechEngine;
    private Calendar mCalendar;
    private Locale mDefaultLocale = Locale.getDefault();

    /**
     * A German display language maps to Locale.GERMANY, anything else to Locale.UK; this locale
     * sets both the engine language and the phrasing branch in onClick.
     */
    public SayTimeService() {
        if (mDefaultLocale.getDisplayLanguage().equals(Locale.GERMAN.getDisplayLanguage())) {
            mDefaultLocale = Locale.GERMANY;
        } else {
            mDefaultLocale = Locale.UK;
        }
    }

    @Override
    public void onTileAdded() {
        Tile tile = getQsTile();
        // The tile stays unavailable until an engine has initialized.
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.updateTile();
    }

    @Override
    public void onTileRemoved() {
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // A new engine is created each time the tile starts listening; onInit marks the tile
        // active.
        mTextToSpeechEngine = initiateTextToSpeechEngine(mDefaultLocale);
        mCalendar = GregorianCalendar.getInstance();

        Tile tile = getQsTile();
        tile.setLabel(getString(R.string.text_say_time));
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        Tile tile = getQsTile();
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.updateTile();


        // Uses the engine created in onStartListening, then drops it.
        mTextToSpeechEngine.stop();
        mTextToSpeechEngine.shutdown();
        mTextToSpeechEngine = null;

    }

    private int hour(int offset) {
        // Calendar.HOUR runs 0..11, so during the PM hour that HOUR reports as 0 the value becomes
        // 12. An offset that pushes past 12 wraps: at 12:45 PM, hour(1) is 12 + 1 = 13, which
        // becomes 1.
        int ret = mCalendar.get(Calendar.AM_PM) == Calendar.PM && mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR);

        ret += offset;
        if (ret > 12) {
            ret -= 12;
        }
        return ret;
    }

    @Override
    public void onClick() {
        super.onClick();
        String toSpeak = "";
        // The calendar is set to the current time on every click.
        mCalendar.setTime(new Date(System.currentTimeMillis()));

        if (mDefaultLocale.getDisplayLanguage().equals(Locale.GERMAN.getDisplayLanguage())) {
            if (mCalendar.get(Calendar.MINUTE) == 0) {
                toSpeak = getString(R.string.time_hh, getGermanHour(0, false));
            } else if (mCalendar.get(Calendar.MINUTE) == 15) {
                toSpeak = getString(R.string.time_quarter_past, getGermanHour(0, true));
            } else if (mCalendar.get(Calendar.MINUTE) == 45) {
                toSpeak = getString(R.string.time_quarter_to, getGermanHour(1, true));
            } else if (mCalendar.get(Calendar.MINUTE) == 30) {
                toSpeak = getString(R.string.time_half, getGermanHour(1, false));
            } else if (mCalendar.get(Calendar.MINUTE) % 10 == 0) {
                toSpeak = getString(R.string.time_its_past, "" + mCalendar.get(Calendar.MINUTE), getGermanHour(0, false));
            } else if (mCalendar.get(Calendar.MINUTE) % 10 != 0) {

                // Other minutes below 30 count past the current hour; from 31 on, they count down
                // to the next hour. Example: 8:37 gives 23 minutes to 9. Minutes 1 and 59 use the
                // singular strings with "eine".
                if (mCalendar.get(Calendar.MINUTE) < 30) {
                    toSpeak = getString(mCalendar.get(Calendar.MINUTE) == 1 ? R.string.time_its_past_minute : R.string.time_its_past_minutes,
                            mCalendar.get(Calendar.MINUTE) == 1 ? "eine" : "" + mCalendar.get(Calendar.MINUTE),
                            getGermanHour(0, false));
                } else {
                    toSpeak = getString(mCalendar.get(Calendar.MINUTE) == 59 ? R.string.time_its_to_minute : R.string.time_its_to_minutes,
                            mCalendar.get(Calendar.MINUTE) == 59 ? "eine" : 60 - mCalendar.get(Calendar.MINUTE),
                            getGermanHour(1, false));
                }
            }
        } else {
            if (mCalendar.get(Calendar.MINUTE) == 0) {
                toSpeak = getString(R.string.time_hh, "" + hour(0));
            } else if (mCalendar.get(Calendar.MINUTE) == 15) {
                toSpeak = getString(R.string.time_quarter_past, "" + hour(0));
            } else if (mCalendar.get(Calendar.MINUTE) == 30) {
                toSpeak = getString(R.string.time_half, "" + hour(0));
            } else if (mCalendar.get(Calendar.MINUTE) == 45) {
                toSpeak = getString(R.string.time_quarter_to, "" + hour(1));
            } else if (mCalendar.get(Calendar.MINUTE) % 5 != 0) {

                int minute = mCalendar.get(Calendar.MINUTE);

                if (mCalendar.get(Calendar.MINUTE) < 30) {
                    toSpeak = getString(minute != 1 ? R.string.time_its_past_minutes : R.string.time_its_past_minute,
                            mCalendar.get(Calendar.MINUTE), hour(0));
                } else {
                    toSpeak = getString(
                            minute == 1 || minute == 59 ? R.string.time_its_to_minute : R.string.time_its_to_minutes,
                            60 - mCalendar.get(Calendar.MINUTE), hour(1));
                }

            } else if (mCalendar.get(Calendar.MINUTE) % 5 == 0) {
                if (mCalendar.get(Calendar.MINUTE) < 30) {
                    toSpeak = getString(R.string.time_its_past, "" + mCalendar.get(Calendar.MINUTE), "" + hour(0));
                } else {
                    toSpeak = getString(R.string.time_its_to, "" + (60 - mCalendar.get(Calendar.MINUTE)), "" + hour(1));
                }
            }
        }
        // The whole 12:xx hour gets the noon suffix. Other AM times are morning; PM times with
        // hour(0) of 6 or more are evening, otherwise afternoon. Example: 17:20 gives hour(0) = 5
        // and afternoon, while 18:05 gives 6 and evening.
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        if (hour == 12) {
            toSpeak += " " + getString(R.string.in_the_noon);
        } else {
            String timeOfDayString = mCalendar.get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.in_the_morning) : getString(hour(0) >= 6 ? R.string.in_the_evening : R.string.in_the_afternoon);
            toSpeak += " " + timeOfDayString;
        }
        talk(toSpeak);
    }

    /**
     * keepDigit true keeps the digit 1. false turns 1 into "ein".
     */
    private String getGermanHour(int offset, boolean keepDigit) {
        // Example: at 1:00 getGermanHour(0, false) returns "ein", while at 12:45 getGermanHour(1,
        // true) returns "1".
        if (hour(offset) == 1 && !keepDigit) {
            return "ein";
        } else {
            return "" + hour(offset);
        }
    }

    private void talk(String text) {
        String checkedText = checkIfTextIsPronounceable(text);
        // The four-argument speak needs API 21, which the class's API 24 target already covers;
        // QUEUE_FLUSH replaces anything still being spoken.
        mTextToSpeechEngine.speak(checkedText, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private String checkIfTextIsPronounceable(String text) {
        if (text.length() >= TextToSpeech.getMaxSpeechInputLength()) {
            text = getString(R.string.warning_too_many_chars);

        }
        return text;
    }

    private void noEngineFound() {
        Toast.makeText(this, R.string.error_no_tts, Toast.LENGTH_SHORT).show();
    }


    /**
     * onInit uses the field mTextToSpeechEngine, which onStartListening assigns from this return
     * value. Only SUCCESS sets the language and activates the tile; every error status shows a
     * toast and leaves the tile unavailable.
     */
    private TextToSpeech initiateTextToSpeechEngine(final Locale mLocale) {
        TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {

                if (status == TextToSpeech.SUCCESS) {
                    mTextToSpeechEngine.setLanguage(mLocale);
                    Tile tile = getQsTile();
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                }
                if (status == TextToSpeech.ERROR_NOT_INSTALLED_YET) {
                    noEngineFound();
                }

                if (status == TextToSpeech.ERROR_NETWORK || status == TextToSpeech.ERROR_NETWORK_TIMEOUT) {
					Toast.makeText(SayTimeService.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                }

                if (status == TextToSpeech.ERROR_OUTPUT) {
                    Toast.makeText(SayTimeService.this, R.string.error_i_o, Toast.LENGTH_SHORT).show();
                }

                if (status == TextToSpeech.ERROR_SYNTHESIS || status == TextToSpeech.ERROR_SERVICE) {
                    Toast.makeText(SayTimeService.this, R.string.error_general_tts, Toast.LENGTH_SHORT).show();
                }
            }
        };
        //Initialize the speech engine.

        return new TextToSpeech(getApplicationContext(), onInitListener);
    }
}
