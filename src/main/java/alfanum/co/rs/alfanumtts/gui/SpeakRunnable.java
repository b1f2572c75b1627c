package alfanum.co.rs.alfanumtts.gui;

import android.os.Bundle;

public final class SpeakRunnable implements Runnable {
    public final CharSequence text;

    public SpeakRunnable(final String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity.tts.speak(this.text, 0, (Bundle)null, "0");
    }
}
