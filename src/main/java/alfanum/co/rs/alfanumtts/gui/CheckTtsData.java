/*
 * Answers a text-to-speech voice data check by finishing at once with CHECK_VOICE_DATA_PASS and a
 * result intent that lists one available voice and no unavailable ones.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class CheckTtsData extends Activity {

    public ArrayList<String> availableVoices;
    public ArrayList<String> unavailableVoices;
    public final Locale locale = new Locale("sr", "ME");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("VokalisTTS", "Checking voice data");

        availableVoices = new ArrayList<>();
        unavailableVoices = new ArrayList<>();

        Intent checkResult = new Intent();
        // The single available entry is the three-letter ISO language code of the fixed sr-ME
        // locale; no installed data is inspected.
        availableVoices.add(locale.getISO3Language());
        checkResult.putStringArrayListExtra("availableVoices", availableVoices);
        checkResult.putStringArrayListExtra("unavailableVoices", unavailableVoices);
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, checkResult);

        finish();
    }
}
