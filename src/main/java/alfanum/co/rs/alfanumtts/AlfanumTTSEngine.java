/*
 * Wraps the native speech library. It loads the JNI library once, opens the engine with a
 * front-end config path and a voices directory, and sends text with its voice and prosody
 * settings. Audio comes back through the two callback methods, which pass it on to every
 * registered SynthesisListener. Calls are expected in this order: loadNativeLibrary, then open,
 * then sendToTts. release clears the open state so that a later open can run. Loading, opening and
 * the state getters are synchronized on the instance, so they share one monitor.
 */
package alfanum.co.rs.alfanumtts;

import common.SynthesisListener;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

// Wrapper class for the native TTS engine
public class AlfanumTTSEngine {

    /**
     * These are read and written under the instance monitor by the synchronized methods. The open
     * flags are reset without the monitor in release.
     */
    public boolean libraryLoading = false;
    public boolean libraryLoaded = false;

    public boolean opening = false;
    public boolean opened = false;

    /**
     * The list is raw, and each element is cast to SynthesisListener when a callback fires.
     */
    public final ArrayList listeners = new ArrayList();

    public AlfanumTTSEngine() {
    }

    public final synchronized void loadNativeLibrary() {

        Log.d("AlfanumTTSEngine", "Initialize Examplo TTS library");

        // A repeat call, or a call made while loading, returns without loading again.
        if (libraryLoading || libraryLoaded)
            return;

        libraryLoading = true;
        // load Library
        System.loadLibrary("alfanum-tts-jni");
        libraryLoading = false;
        libraryLoaded = true;

        Log.d("AlfanumTTSEngine", "Examplo TTS library Initialized");
    }

    // native methods of the TTS library
    private native int sendToTtsNative(String inputText, String speaker, int sampleRate,
                                            float pitch, float rate, float volume);

    private native void stopSpeechNative();

    /**
     * The Android Context is passed in as a plain Object.
     */
    private native boolean openTtsNative(String configPath,
                                       String pathSkl, Object obj);
    private native void releaseTtsNative();

    private native void setLoggingNative(boolean enabled);
    private native void setSpecialPronounciationNative(boolean enabled);
    private native void setCharacterSubstitutionNative(boolean enabled);

    public final synchronized boolean isLoading(){return libraryLoading;}

    public final synchronized boolean isOpening(){return opening;}

    public final synchronized boolean isOpened(){return opened;}

    /**
     * open holds the monitor for the whole native open. A caller of isOpened or isOpening
     * therefore waits until an open in progress has finished.
     */
    public final synchronized void open(String configPath, String pathSkl,
                                        boolean specialPron, boolean charSubst, Context context) {

        Log.d("AlfanumTTSEngine", "Opening Examplo TTS");

        opening = true;

        if (openTtsNative(configPath, pathSkl, context))
        {
            // Pronunciation and substitution settings are applied only after a successful open.
            setSpecialPronounciationNative(specialPron);
            setCharacterSubstitutionNative(charSubst);

            opening = false;
            opened = true;

            Log.d("AlfanumTTSEngine", "Examplo TTS opened");
        }
        else {
            opening = false;
            opened = false;

            Log.d("AlfanumTTSEngine", "Examplo TTS opening FAILED");
        }
    }

    public final synchronized void sendToTts(String inputText, String speaker, int sampleRate,
                                             float pitch, float rate, float volume) {

        Log.d("AlfanumTTSEngine", "Send to TTS");

        // Only loading is checked here, not whether the engine was opened.
        if (!libraryLoaded) {
            Log.d("AlfanumTTSEngine", "TTS is not initialized");
            return;
        }

        sendToTtsNative(inputText, speaker, sampleRate,
                pitch, rate, volume);
    }

    public final void stopSpeech() {
        // stop the speech
        stopSpeechNative();
    }

    /**
     * The native release runs only if the library was loaded. The flags are cleared in every case,
     * so the service will reopen the engine on its next request.
     */
    public final void release() {
        if (libraryLoaded)
            releaseTtsNative();

        opening = false;
        opened = false;
    }

    public final void setLogging(boolean lg) {
        setLoggingNative(lg);
    }

    public final void setSpecialPronunciation(boolean spP) {
        setSpecialPronounciationNative(spP);
    }

    public final void setCharacterSubstitution(boolean chSub) {
        setCharacterSubstitutionNative(chSub);
    }

    /**
     * Passes each synthesized chunk to every listener in the order they were added. The same
     * buffer is given to all of them.
     */
    public void endChunkSynthesisCallback(byte[] audio, int length)
    {
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            ((SynthesisListener)it.next()).endChunkSynthesis(audio, length);
        }
    }

    /**
     * Signals every listener that the current synthesis has finished.
     */
    public void endSynthesisCallback()
    {
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            ((SynthesisListener)it.next()).endSynthesis();
        }
    }

}
