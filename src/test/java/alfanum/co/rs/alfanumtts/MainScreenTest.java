/*
 * Drives MainActivity under Robolectric: the first start, refused permissions, and the Play
 * purchase flow. That flow goes through the billing client in AppConfig, whose purchase flow
 * answers canceled unless a purchase of the product was recorded. start waits until the TTS engine
 * exists and the screen is idle, and tapStore opens the payment dialog and taps its store image.
 * Purchase tests then check inap, the license_google file, the buttons, the acknowledgement and
 * LicenseChecker's verdict.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.mne.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Adapter;

import androidx.fragment.app.DialogFragment;

import app.AppSingleton;

import com.android.billingclient.api.Purchase;

import license.AssetUtils;
import license.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends EngineTest {
    MainActivity activity;

    private void start() {
        grantPermissions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the static tts, the proceed button and the hidden progress bar, so no test
        // acts on a half-built screen.
        waitFor(() -> MainActivity.tts != null && activity.proceedButton.getVisibility() == View.VISIBLE
                && activity.activateProgressBar.getVisibility() == View.GONE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // The named preferences, not the default ones that hold default_speaker and logging.
        return app().getSharedPreferences(app().getString(R.string.shared_pref), 0);
    }

    private File googleLicense() {
        return new File(app().getFilesDir(), "license_google");
    }

    // Activate, then the payment dialog's store image
    private void tapStore() {
        activity.activateButton.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("payment_tag");
        dialog.requireView().findViewById(1000).performClick();
        idle();
    }

    private Purchase purchase(int state) throws Exception {
        // The state is spliced into the JSON: tests pass 1 for a purchase that gets acknowledged
        // and 4 for a pending one that is ignored; acknowledged starts false so a change can be
        // seen.
        return new Purchase("{\"productId\":\"an_mila_an_danilo\",\"purchaseToken\":\"t1\",\"purchaseState\":" + state
                + ",\"acknowledged\":false}");
    }

    @Test
    public void firstStartListsVoicesSavesChoiceAndSpeaks() throws Exception {
        start();
        assertTrue(prefs().getBoolean("data_copied", false));
        // The first start copies the engine data into the TTS directory and records that in
        // data_copied.
        assertTrue(new File(AssetUtils.getTtsDirPath(app()) + "tts_front_end/front_end_sh").exists());
        startService(false);
        List<String> names = new ArrayList<>();
        for (Voice voice : service.onGetVoices()) {
            // Registers each service voice with the shadow TextToSpeech so onInit can list them.
            ShadowTextToSpeech.addVoice(voice);
            names.add(voice.getName());
        }
        activity.onInit(TextToSpeech.SUCCESS);
        Adapter adapter = activity.speakerSpinner.getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) listed.add((String) adapter.getItem(i));
        assertEquals(3, names.size());
        // Three voices, and the spinner lists exactly that set in any order.
        assertTrue(listed.containsAll(names) && names.containsAll(listed));

        // onInit already saved the first voice; choose another
        activity.speakerSpinner.setSelection(2);
        idle();
        assertEquals(listed.get(2), PreferenceManager.getDefaultSharedPreferences(app()).getString("default_speaker", ""));
        activity.inputText.setText("Dobar dan");
        activity.proceedButton.performClick();
        // Proceed speaks the input through the static tts.
        waitFor(() -> "Dobar dan".equals(shadowOf(MainActivity.tts).getLastSpokenText()));
    }

    @Test
    public void finishesWithoutPermissions() {
        // Without grantPermissions the activity finishes at once.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void unpaidPurchaseLeavesActivation() {
        start();
        tapStore();
        // Tapping the store marks inap before any payment.
        assertTrue(prefs().getBoolean("inap", false));
        waitFor(() -> !activity.products.isEmpty());
        assertEquals("an_mila_an_danilo", activity.products.get(0).productId);
        idle();
        // Nothing was recorded, so the flow answers canceled: no license_google file, activate
        // stays visible and LicenseChecker rejects.
        assertFalse(googleLicense().exists());
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
        assertFalse(LicenseChecker.checkGooglePurchases(activity, AppSingleton.billingClient));
    }

    @Test
    public void recordedPurchaseActivatesAppAndEngine() throws Exception {
        // Logging on makes the service write the log file read at the end.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("logging", true).commit();
        start();
        Purchase bought = purchase(1);
        // Recorded before the tap, so the purchase flow finds it and answers OK.
        AppSingleton.billingClient.recordPurchase(bought);
        tapStore();
        // Waits for optBoolean("acknowledged") on bought.c and for the written licence line.
        waitFor(() -> bought.c.optBoolean("acknowledged") && googleLicense().exists());
        assertEquals("an_mila_an_danilo:t1\n", new String(Files.readAllBytes(googleLicense().toPath())));
        assertEquals(View.GONE, activity.activateButton.getVisibility());
        // A Play purchase hides both activate and deactivate.
        assertEquals(View.GONE, activity.deactivateButton.getVisibility());
        assertTrue(LicenseChecker.checkGooglePurchases(activity, AppSingleton.billingClient));

        startService(true);
        assertTrue(synthesize("Dobar dan", 4096).done);
        // The engine reads the Google licence and synthesizes as activated.
        assertTrue(service.activated);
        String log = new String(Files.readAllBytes(new File(AssetUtils.getTtsDirPath(app()) + service.logFileName).toPath()));
        assertTrue(log, log.contains("Send to TTS - Dobar dan\n"));
    }

    @Test
    public void billingReadyShowsActivate() {
        start();
        // Forces the waiting state that billing_ready must undo.
        activity.activateProgressBar.setVisibility(View.VISIBLE);
        activity.activateButton.setVisibility(View.GONE);
        ShadowToast.reset();
        app().sendBroadcast(new Intent("billing_ready"));
        idle();
        assertEquals(View.GONE, activity.activateProgressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
        assertEquals(app().getString(R.string.activation_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeAndPendingPurchaseRules() throws Exception {
        start();
        AppSingleton.googleActivationSupported = false;
        tapStore();
        assertEquals(app().getString(R.string.google_activation_not_supported), ShadowToast.getTextOfLatestToast());
        // Unsupported Google activation shows a toast and never writes inap.
        assertFalse(prefs().contains("inap"));

        AppSingleton.googleActivationSupported = true;
        AppSingleton.billingClient.ready = false;
        tapStore();
        assertEquals("Billing client is not ready", ShadowToast.getTextOfLatestToast());
        // A billing client that is not ready toasts and loads no products.
        assertTrue(activity.products.isEmpty());

        AppSingleton.billingClient.ready = true;
        Purchase pending = purchase(4);
        AppSingleton.billingClient.recordPurchase(pending);
        activity.handlePurchase(pending);
        // The empty task queues behind any work handlePurchase put on the single billing thread,
        // so get waits for it; idle then runs what it posted.
        AppSingleton.billingClient.executor.submit(() -> null).get();
        idle();
        // A pending purchase is neither acknowledged nor licensed.
        assertFalse(pending.c.optBoolean("acknowledged"));
        assertFalse(googleLicense().exists());
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
    }
}
