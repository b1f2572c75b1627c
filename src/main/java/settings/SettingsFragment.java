/*
 * Sets this fragment as the change listener of every preference in prefActions, and loads stored
 * floats into the seek bars when the screen is created. On a change, onPreferenceChange looks up
 * the key's action. A boolean is forwarded as it is. A seek bar's integer position is turned into
 * the float the service reads, and that float is stored before the broadcast. seekBarScale is the
 * one factor used in both directions, so bar positions and stored floats stay consistent.
 */
package settings;

import alfanum.co.rs.alfanumtts.mne.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

/**
 * The settings list. Each change is stored and broadcast as "pref_change" with the pref_action and
 * the extra that AlfanumTTSService.PrefChangeReceiver reads. The seek bars keep floats under their
 * keys (the volume in hundredths), as the service reads them.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Pairs each preference key with the action name sent as pref_action; both methods walk this
     * table, so a key left out gets no listener and no action.
     */
    public static final String[][] prefActions = {
            {"use22k_voice", "action_frequency"}, {"volume_coeff", "action_volume"}, {"rate", "action_rate"},
            {"pitch", "action_pitch"}, {"overwrite_system", "action_overwrite"}, {"logging", "action_logging"},
            {"spec_pronoun", "action_spec_pronoun"}, {"char_substitution", "action_char_subst"},
            {"force_language", "action_force_language"}
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();

        for (String[] prefAction : prefActions) {
            // findPreference returns null for a key that is not in the XML, and the next call
            // would then throw, so every key here must exist in R.xml.preferences.
            Preference preference = findPreference(prefAction[0]);
            preference.setOnPreferenceChangeListener(this);

            if (preference instanceof SeekBarPreference) {
                // Turns the stored float back into bar units. For volume_coeff, a stored 0.75
                // becomes round(75.0) = 75, and with nothing stored the default 100/100 = 1.0
                // gives 100. The other bars use scale 1 and default to 100.
                float scale = seekBarScale(prefAction[0]);
                ((SeekBarPreference) preference).setValue(Math.round(pref.getFloat(prefAction[0], 100 / scale) * scale));
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        Intent intent = new Intent("pref_change");

        for (String[] prefAction : prefActions) {
            // A key with no table entry sends the intent without pref_action.
            if (prefAction[0].equals(key)) intent.putExtra("pref_action", prefAction[1]);
        }

        if (newValue instanceof Boolean) {
            intent.putExtra(key, (Boolean) newValue);
        } else {
            // Any value that is not a Boolean is cast to Integer as a seek bar position. Volume 75
            // becomes 0.75, and rate 350 stays 350.0.
            float value = (Integer) newValue / seekBarScale(key);
            getPreferenceManager().getSharedPreferences().edit().putFloat(key, value).apply();
            intent.putExtra(key, value);
        }

        requireContext().sendBroadcast(intent);
        // Returning true accepts the change, so the preference also updates what it shows.
        return true;
    }

    public static float seekBarScale(String key) {
        // Only the volume is kept in hundredths; every other key maps bar units one to one.
        return key.equals("volume_coeff") ? 100 : 1;
    }
}
