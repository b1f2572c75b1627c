/*
 * Speaks the text it was given on MainActivity's shared engine, flushing any queued speech;
 * MainActivity runs a new one on its own thread for each tap.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.speech.tts.TextToSpeech;

public final class SpeakRunnable implements Runnable {
    public final CharSequence text;

    public SpeakRunnable(final String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity.tts.speak(this.text, TextToSpeech.QUEUE_FLUSH, null, "0");
    }
}
