/*
 * Drives the engine service through its binder for the framework's everyday jobs: listing voices,
 * answering language queries, choosing a default voice and speaking. Each test copies the TTS data
 * and starts the service. It then changes a preference and broadcasts pref_change the way
 * SettingsFragment does. It waits for the service field that the receiver sets before asserting
 * the new behaviour.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import license.AssetUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EngineJobsTest extends EngineTest {

    @Test
    public void listsVoicesLanguagesAndDefaultVoice() throws Exception {
        copyData();
        // With false, the voice and language queries below are answered without waiting for the
        // engine to open.
        startService(false);
        List<String> names = new ArrayList<>();
        for (Voice voice : binder.getVoices()) names.add(voice.getName());
        assertEquals(List.of("Alfanum Danica", "Alfanum Mila", "Alfanum Danilo"), names);
        // Only srp with MNE counts as fully available; eng with USA is not supported until forcing
        // is switched on.
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, binder.isLanguageAvailable("srp", "MNE", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, binder.isLanguageAvailable("eng", "USA", ""));
        assertEquals("Alfanum Danica", binder.getDefaultVoiceNameFor("srp", "MNE", ""));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("default_speaker", "Alfanum Mila").commit();
        // A stored default_speaker replaces the first voice as the default and is read at query
        // time, with no broadcast needed.
        assertEquals("Alfanum Mila", binder.getDefaultVoiceNameFor("srp", "MNE", ""));
        app().sendBroadcast(new Intent("pref_change").putExtra("pref_action", "action_force_language")
                .putExtra("force_language", true));
        // The broadcast is delivered through the main looper, so the test waits for forceLanguage
        // instead of checking right after sendBroadcast.
        waitFor(() -> service.forceLanguage);
        // With forcing on, a language the engine does not have is reported as fully available.
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, binder.loadLanguage(caller, "eng", "USA", ""));
    }

    @Test
    public void speaksUnlicensedWithTheDemoPrefix() throws Exception {
        // Logging is turned on before the service starts, so the log file records what is sent to
        // synthesis.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("logging", true).commit();
        copyData();
        startService(true);
        Utterance shortText = speak("Dobar dan");
        assertEquals(16000, shortText.sampleRate);
        Utterance longText = speak("Dobar dan, dobar dan");
        assertTrue(longText.audio.size() > shortText.audio.size());
        String log = new String(Files.readAllBytes(new File(AssetUtils.getTtsDirPath(app()) + service.logFileName).toPath()));
        // Without a licence, the text sent to synthesis carries the demo prefix in front of the
        // user's words.
        assertTrue(log, log.contains("Send to TTS - Examplo demo. Dobar dan\n"));

        app().sendBroadcast(new Intent("pref_change").putExtra("pref_action", "action_frequency")
                .putExtra("use22k_voice", true));
        // action_frequency switches the service to 22050 Hz, and the next utterance must report
        // that rate in onBeginSynthesis.
        waitFor(() -> service.sampleRate == 22050);
        assertEquals(22050, speak("Dobar dan").sampleRate);
    }
}
