/*
 * Runs the app about as far as a user would see it, speaks one sentence and prints what each step
 * shows. It starts the main activity with permissions granted and waits for its TextToSpeech and
 * proceed button. It starts the engine service, copies the engine's voices into Robolectric's
 * TextToSpeech shadow and reports init success to the activity by hand. It then prints the speaker
 * spinner, the four buttons and the latest toast. Finally it speaks the text property, or a
 * default sentence, through the binder and writes the PCM to a mono 16-bit WAV under target.
 */
package alfanum.co.rs.alfanumtts;

import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

// The README's start: does the host's part (Robolectric here, the Android TTS framework) and no more.
// Not a test: surefire runs it only when named, mvn test -Dtest=AppStart -Dtext="...".
public class AppStart extends EngineTest {

    @Test
    public void start() throws Exception {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The later steps read the spinner and the buttons, so they wait until the activity has
        // its TextToSpeech and shows the proceed button.
        waitFor(() -> MainActivity.tts != null && main.proceedButton.getVisibility() == View.VISIBLE);

        startService(true);
        System.out.println("engine: " + app().getPackageManager().resolveService(
                new android.content.Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).serviceInfo.name);
        // The shadow knows no voices until it is given them, so the engine's own list is copied in
        // before onInit lets the activity query voices.
        for (Voice voice : binder.getVoices()) ShadowTextToSpeech.addVoice(voice);
        main.onInit(TextToSpeech.SUCCESS);
        waitFor(() -> true);

        System.out.println("main screen: speakers " + main.speakerSpinner.getAdapter().getCount()
                + ", selected " + main.speakerSpinner.getSelectedItem());
        for (Button button : new Button[] { main.proceedButton, main.activateButton, main.deactivateButton, main.settingsButton }) {
            System.out.println("  button " + button.getText() + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

        String text = System.getProperty("text", "Dobar dan, ovo je primjer govora.");
        Utterance utterance = speak(text);
        byte[] pcm = utterance.audio.toByteArray();
        String wav = "target/speech.wav";
        writeWav(wav, utterance.sampleRate, pcm);
        // Each 16-bit sample is two bytes, so 32000 PCM bytes print as 16000 samples.
        System.out.println("spoke \"" + text + "\": " + (utterance.error == 0 ? "success" : "error " + utterance.error)
                + ", " + utterance.sampleRate + " Hz, " + pcm.length / 2 + " samples, written to " + wav);
    }

    /**
     * Puts the 44-byte canonical WAV header in front of the raw PCM, taking it as one channel of
     * 16-bit samples.
     */
    static void writeWav(String path, int sampleRate, byte[] pcm) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian, so every multi-byte field is byte-reversed into the
        // little-endian order RIFF uses. The RIFF size counts everything after this field: 36
        // header bytes plus the data, so 32000 PCM bytes give 32036.
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        // 16 is the size of the PCM fmt chunk; the two shorts after it are format 1 (uncompressed
        // PCM) and channel count 1.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate is the sample rate times 2 bytes per frame, so 16000 Hz gives 32000; the next
        // shorts are block align 2 and 16 bits per sample.
        out.writeInt(Integer.reverseBytes(sampleRate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(header.toByteArray());
            file.write(pcm);
        }
    }
}
