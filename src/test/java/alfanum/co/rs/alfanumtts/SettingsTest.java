/*
 * Drives SettingsActivity, opened as the user reaches it, through the rows of its
 * SettingsFragment. row scrolls a position into view before reading its bound item view, and
 * button looks up a text inside the last row. Tests check title styling, the sample and privacy
 * buttons, that toggles and the rate seek bar reach a running engine, and that a
 * disable_activation broadcast turns the engine's activation off.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.gui.SettingsActivity;
import alfanum.co.rs.alfanumtts.mne.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SettingsTest extends EngineTest {
    SettingsActivity activity;
    SettingsFragment fragment;

    // as the user gets there: the main screen's settings button
    private void open() {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.settingsButton.performClick();
        // Built from the intent the settings button started.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View row(int position) {
        RecyclerView list = fragment.getListView();
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row not yet bound, hence the scroll
        // and idle first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View button(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Row 9 is the buttons preference, the last key listed below.
        row(9).findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void showsEveryRowWithItsTitleSize() {
        open();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
        assertEquals(List.of("spec_pronoun", "char_substitution", "force_language", "use22k_voice", "overwrite_system",
                "logging", "rate", "pitch", "volume_coeff", "buttons"), keys);
        // Rows 0 and 6 are spec_pronoun and rate.
        for (int i : new int[] {0, 6}) {
            TextView title = row(i).findViewById(android.R.id.title);
            // The integer is taken as sp and converted to pixels with the display metrics.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    activity.getResources().getInteger(R.integer.pref_title_font_size), activity.getResources().getDisplayMetrics());
            assertEquals(size, title.getTextSize(), 0.01);
            // the left padding tells the custom binding from the default row, whose title is also 16sp
            assertEquals(5, title.getPaddingLeft());
        }
    }

    @Test
    public void playsTheSampleAndShowsThePrivacyNote() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the test runs them itself in order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        open();
        // tapped before the engine is built: nothing to speak yet
        button(R.string.example_button).performClick();
        // one engine stays: one built before it is shut down, not left bound
        List<TextToSpeech> built = new ArrayList<>();
        for (Runnable task : tasks) {
            task.run();
            // Collects each distinct engine the tasks leave in the static field.
            if (SettingsActivity.textToSpeech != null && !built.contains(SettingsActivity.textToSpeech)) built.add(SettingsActivity.textToSpeech);
        }
        // Every engine but the current one is shut down; the current one is not.
        for (TextToSpeech tts : built) assertEquals(tts != SettingsActivity.textToSpeech, shadowOf(tts).isShutdown());
        button(R.string.example_button).performClick();
        assertEquals(activity.getString(R.string.test_sentence), shadowOf(SettingsActivity.textToSpeech).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(SettingsActivity.textToSpeech).getQueueMode());

        button(R.string.privacy_button).performClick();
        AlertDialog dialog = (AlertDialog) activity.activeDialog;
        assertTrue(dialog.isShowing());
        ArrayList<View> title = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(title, activity.getString(R.string.privacy_alert_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        // The message is the privacy text with its HTML markup rendered away.
        assertEquals(Html.fromHtml(activity.getString(R.string.privacy_text)).toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changesReachTheRunningEngine() {
        copyData();
        startService(true);
        open();
        row(3).performClick();
        // Row 3 is use22k_voice; the service switches to 22050 Hz.
        waitFor(() -> service.sampleRate == 22050);
        row(4).performClick();
        // Row 4 is overwrite_system.
        waitFor(() -> service.overwriteSystem);
        Audio normal = synthesize("Dobar dan", 4096);
        assertEquals(22050, normal.sampleRate);

        SeekBar seekBar = row(6).findViewById(androidx.preference.R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 340 gives rate 350: the bar's value is the rate minus 10.
        seekBar.setProgress(350 - 10);
        drag.onStopTrackingTouch(seekBar);
        waitFor(() -> service.rate == 350);
        assertEquals(350, PreferenceManager.getDefaultSharedPreferences(app()).getFloat("rate", 0), 0);
        // The faster rate yields fewer samples for the same text.
        assertTrue(synthesize("Dobar dan", 4096).pcm.size() < normal.pcm.size());

        // Row 0, spec_pronoun, turns special pronunciation off.
        row(0).performClick();
        waitFor(() -> !service.specialPronunciation);
    }

    @Test
    public void disableActivationDropsItAndAsksForActivation() {
        copyData();
        startService(false);
        service.activated = true;
        app().sendBroadcast(new Intent("disable_activation"));
        waitFor(() -> !service.activated);
        // Dropping activation broadcasts enable_activation.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "enable_activation".equals(i.getAction())));
    }
}
