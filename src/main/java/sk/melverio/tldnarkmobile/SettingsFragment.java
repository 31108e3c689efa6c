/*
 * Preferences load from R.xml.preferences; two of them are buttons handled by click listeners
 * rather than stored values. The change listener is attached in onResume and removed in onPause,
 * so it only hears changes made while this screen is in front. The colour button sets its restart
 * flags at the click, before ColorDialogActivity opens, and not from the change listener.
 */
package sk.melverio.tldnarkmobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

/**
 * The settings screen: every preference that AppSettings.load reads. A change reloads the
 * settings; language and style restart the screens, the colour opens ColorDialogActivity and the
 * folded sticker items are picked in a dialog, as a bit mask.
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

        findPreference("fold_sticker_items_picker").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFoldItemsDialog();
                return true;
            }
        });
    }

    /** Item i of the list is bit 1 << i of fold_sticker_items: file, id, state, description. */
    private void showFoldItemsDialog() {
        // Example: a stored mask of 5 (binary 101) checks items 0 and 2, file and state.
        final boolean[] checked = new boolean[4];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = (AppSettings.foldStickerItems & (1 << i)) != 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppSettings.dialogTheme);
        builder.setTitle(R.string.settings_fold_sticker_items);
        // The dialog writes into checked itself through this listener, so the array holds the
        // choices when Set is pressed; Cancel leaves the stored mask untouched.
        builder.setMultiChoiceItems(R.array.settings_fold_sticker_items_entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.bt_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mask is rebuilt from the four boxes only, so any stored bit above bit 3 is
                // dropped on Set.
                int mask = 0;
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) mask |= 1 << i;
                }
                AppSettings.setFoldStickerItems(getActivity(), mask);
            }
        });
        builder.setNegativeButton(R.string.bt_cancel, null);
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener is attached only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Settings are reloaded for every key before the checks below, so the recreated screens
        // and pending reloads see the new values.
        AppSettings.load(getActivity());
        if ("app_language".equals(key) || "app_style".equals(key)) {
            MainActivity.restartPending = true;
            // recreate rebuilds this activity at once; restartPending is left for MainActivity to
            // act on.
            getActivity().recreate();
        } else if ("fold_sticker_items".equals(key) || "count_filesinbox".equals(key)) {
            // Only these two keys mark a reload; other keys are just reloaded into AppSettings.
            MainActivity.reloadPending = true;
        }
    }
}
