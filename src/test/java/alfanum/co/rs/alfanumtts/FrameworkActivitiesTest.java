/*
 * Resolves each TTS framework action to the activity the manifest registers for it, starts that
 * activity and checks that it finishes at once with the expected result. The data check passes
 * with srp available and nothing unavailable. The sample text request returns non-empty text. The
 * data install request is cancelled.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

// The activities the TTS framework starts through the manifest's intent filters.
public class FrameworkActivitiesTest extends AppTest {

    private ShadowActivity start(String action) throws Exception {
        Intent intent = new Intent(action).setPackage(app().getPackageName());
        // Resolution goes through the package manager, so a missing intent filter leaves info null
        // and the next line fails.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        // The class name comes from the manifest and is loaded by reflection, so the test does not
        // fix which activity answers.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Each of these activities must set its result and finish during setup, leaving nothing on
        // screen.
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void answerTheFrameworksRequests() throws Exception {
        ShadowActivity check = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, check.getResultCode());
        assertEquals(List.of("srp"), check.getResultIntent().getStringArrayListExtra("availableVoices"));
        assertEquals(List.of(), check.getResultIntent().getStringArrayListExtra("unavailableVoices"));

        ShadowActivity sample = start(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
        assertEquals(TextToSpeech.LANG_AVAILABLE, sample.getResultCode());
        assertTrue(sample.getResultIntent().getStringExtra("sampleText").length() > 0);

        ShadowActivity install = start(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        assertEquals(Activity.RESULT_CANCELED, install.getResultCode());
    }
}
