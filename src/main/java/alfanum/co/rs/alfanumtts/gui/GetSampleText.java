/*
 * Returns a fixed sample sentence under the sampleText extra with result code LANG_AVAILABLE, then
 * finishes.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class GetSampleText extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("VokalisTTS", "Getting sample text");

        // Any exception while the result is built is swallowed and finish still runs, so the
        // caller then receives the activity's default result with no sample text.
        try {
            Intent returnData = new Intent();

            Intent intent = getIntent();
            String language = "";

            if (intent.getExtras() != null) {
                language = intent.getExtras().getString("language");
            }

            returnData.putExtra("sampleText", "Koristite Vokalis sintetizator govora");
            setResult(TextToSpeech.LANG_AVAILABLE, returnData);
        } catch (Exception e) {
        }

        finish();
    }
}
