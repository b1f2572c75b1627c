/*
 * Checks the engine's edge cases, both by calling onSynthesizeText directly with a recording
 * callback and through the binder. The first test covers blank text, text the engine refuses, and
 * a front-end file missing at start. Requests must fail until the data is back and a background
 * open has finished. The second test checks slicing, rate and stopping. Slices must not exceed the
 * callback's buffer, a faster rate must give less audio, and onStop must end a request early.
 * Chunks arriving before a request drains them must stop at the buffer's capacity.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import license.AssetUtils;

import java.io.File;

import org.junit.Test;

public class EngineRulesTest extends EngineTest {

    @Test
    public void blankInvalidAndMissingDataRequests() throws Exception {
        copyData();
        File config = new File(AssetUtils.getTtsDirPath(app()) + "tts_front_end/front_end_sh");
        // Deleting one front-end file makes the engine's first open fail, which the later steps
        // depend on.
        assertTrue(config.delete());
        startService(false);
        // Whitespace alone still starts at 16000 Hz and finishes with done, but produces no audio.
        Audio blank = synthesize(" \n ", 8192);
        assertTrue(blank.done);
        assertEquals(16000, blank.sampleRate);
        assertEquals(0, blank.pcm.size());
        // through the binder, as the framework calls: a refused request ends with the caller's onError
        assertEquals(TextToSpeech.ERROR_INVALID_REQUEST, speak("\n\u00d7\n").error);

        // the front-end data missing: the engine can't open, the request fails and a background open starts
        assertEquals(TextToSpeech.ERROR_SERVICE, speak("Dobar dan").error);
        // The pause lets the background open begin; without it, isOpening could still be false and
        // the wait would pass at once.
        Thread.sleep(200);
        waitFor(() -> !service.engine.isOpening());
        copyData();
        // The data is back but the engine is not open again yet, so this request still fails until
        // the open awaited next completes.
        assertEquals(TextToSpeech.ERROR_SERVICE, synthesize("Dobar dan", 8192).error);
        waitFor(() -> service.engine.isOpened());
        assertTrue(synthesize("Dobar dan", 8192).pcm.size() > 0);
    }

    @Test
    public void stopRateAndSlices() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("overwrite_system", true)
                .putFloat("rate", 350).commit();
        copyData();
        startService(true);
        String text = "Dobar dan, kako ste danas? ".repeat(4);
        Audio fast = synthesize(text, 1000);
        // With a 1000-byte buffer no slice may exceed 1000, and at least one full-size slice shows
        // the audio is cut at the limit.
        for (int slice : fast.slices) {
            assertTrue(slice <= 1000);
        }
        assertTrue(fast.slices.contains(1000));

        service.rate = 100;
        Audio whole = synthesize(text, 8192);
        assertTrue(fast.pcm.size() < whole.pcm.size());

        // Calls onStop from another thread 150 ms into synthesis; the request must still finish
        // with done, with under half the audio of the whole text.
        new Thread(() -> {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return;
            }
            service.onStop();
        }).start();
        Audio stopped = synthesize(text, 8192);
        assertTrue(stopped.done);
        assertTrue(stopped.pcm.size() < whole.pcm.size() / 2);

        // chunks that come before the request drains them fill the buffer to its end
        service.endChunkSynthesis(new byte[700000], 700000);
        service.endChunkSynthesis(new byte[700000], 700000);
        assertEquals(service.audioBuffer.length, service.audioLength);
    }
}
