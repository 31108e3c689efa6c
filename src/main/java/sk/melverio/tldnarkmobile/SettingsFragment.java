package sk.melverio.tldnarkmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * The settings screen: every preference that AppSettings.load reads. A change reloads the
 * settings; language and style restart the screens, the colour opens ColorDialogActivity.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference("app_colour_picker").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferencesActivity.needsRecreate = true;
                MainActivity.restartPending = true;
                startActivity(new Intent(getActivity(), ColorDialogActivity.class));
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        AppSettings.load(getActivity());
        if ("app_language".equals(key) || "app_style".equals(key)) {
            MainActivity.restartPending = true;
            getActivity().recreate();
        } else if ("fold_sticker_items".equals(key) || "count_filesinbox".equals(key)) {
            MainActivity.reloadPending = true;
        }
    }
}
