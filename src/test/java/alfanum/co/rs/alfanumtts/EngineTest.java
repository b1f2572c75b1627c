/*
 * Base class that gives engine tests two ways to reach the engine service. startService builds the
 * service from the TTS service intent, creates it, and wraps its onBind result as the framework's
 * ITextToSpeechService, optionally waiting for the engine to open. speak goes through that binder
 * with an Utterance callback and blocks until the utterance ends. synthesize skips the binder and
 * calls onSynthesizeText with an Audio callback that records every slice.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import license.AssetUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

// The engine service as Android's TTS framework runs it: built from its TTS_SERVICE intent, bound
// through its binder, or handed a request and a callback on the framework's side.
public abstract class EngineTest extends AppTest {
    public ServiceController<AlfanumTTSService> controller;
    public AlfanumTTSService service;
    public ITextToSpeechService binder;
    /**
     * One token identifies this client; setCallback and speak must pass the same one so that the
     * service delivers this request's events to the registered Utterance.
     */
    public final Binder caller = new Binder();

    // the main screen's first start copies the TTS data to storage
    public void copyData() {
        AssetUtils.copyAssetsDir(app(), "SampleTTSMNE");
    }

    public void startService(boolean waitForOpen) {
        // setPackage limits resolution to this app, so the service built is this engine and onBind
        // receives the TTS action.
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(app().getPackageName());
        controller = Robolectric.buildService(AlfanumTTSService.class, intent).create();
        service = controller.get();
        binder = ITextToSpeechService.Stub.asInterface(service.onBind(intent));
        // The engine opens in the background, so tests that synthesize right away pass true; false
        // lets a test act before or without an open.
        if (waitForOpen) waitFor(() -> service.engine.isOpened());
    }

    // through the binder, as TextToSpeech.speak does
    public Utterance speak(String text) throws Exception {
        Utterance utterance = new Utterance();
        // The callback is registered before speak, so no event of this request is missed.
        binder.setCallback(caller, utterance);
        // QUEUE_ADD places the request behind earlier ones instead of flushing them; "utterance"
        // is the id handed back in each callback.
        binder.speak(caller, text, TextToSpeech.QUEUE_ADD, new Bundle(), "utterance");
        // Waits up to 30 seconds for success, stop or error; a timeout fails the test instead of
        // letting it hang.
        assertTrue(utterance.ended.await(30, TimeUnit.SECONDS));
        return utterance;
    }

    // what the framework's client hears of one request
    public static class Utterance extends ITextToSpeechCallback.Stub {
        /**
         * Released by whichever of the three ending callbacks comes first.
         */
        public final CountDownLatch ended = new CountDownLatch(1);
        public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        public int sampleRate;
        public int error;

        @Override public void onStart(String id) {}
        @Override public void onSuccess(String id) { ended.countDown(); }
        @Override public void onStop(String id, boolean started) { ended.countDown(); }
        /**
         * The code is set before the count-down, so a waiter released by it sees the code; on
         * success it stays 0.
         */
        @Override public void onError(String id, int code) { error = code; ended.countDown(); }
        /**
         * Only the rate is kept; format and channel count are ignored.
         */
        @Override public void onBeginSynthesis(String id, int rate, int format, int channels) { sampleRate = rate; }
        @Override public void onAudioAvailable(String id, byte[] bytes) { audio.write(bytes, 0, bytes.length); }
        @Override public void onRangeStart(String id, int start, int end, int frame) {}
    }

    // the framework's side of onSynthesizeText, with the buffer size it sets
    public static class Audio implements SynthesisCallback {
        /**
         * Returned by getMaxBufferSize, so the engine must cut its audio into slices no longer
         * than this.
         */
        public final int maxBufferSize;
        public final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        /**
         * The length of each audioAvailable call in order, which lets tests check the slicing.
         */
        public final List<Integer> slices = new ArrayList<>();
        public int sampleRate;
        public int error;
        public boolean done;

        public Audio(int maxBufferSize) { this.maxBufferSize = maxBufferSize; }

        @Override public int getMaxBufferSize() { return maxBufferSize; }
        @Override public int start(int rate, int format, int channels) { sampleRate = rate; return 0; }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            pcm.write(buffer, offset, length);
            slices.add(length);
            return 0;
        }
        @Override public int done() { done = true; return 0; }
        @Override public void error() { error(TextToSpeech.ERROR); }
        @Override public void error(int code) { error = code; }
        /**
         * Counts as started once start has been called with a nonzero rate.
         */
        @Override public boolean hasStarted() { return sampleRate != 0; }
        /**
         * Finished on done or any nonzero error; the no-argument error() records ERROR.
         */
        @Override public boolean hasFinished() { return done || error != 0; }
    }

    public Audio synthesize(String text, int maxBufferSize) {
        Audio audio = new Audio(maxBufferSize);
        // The call returns only when synthesis ends, so the Audio is complete when handed back;
        // the empty Bundle sets no speech parameters.
        service.onSynthesizeText(new SynthesisRequest(text, new Bundle()), audio);
        return audio;
    }
}
