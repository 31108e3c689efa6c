/*
 * Hosts SettingsFragment under a themed toolbar whose back arrow closes the activity. Settings,
 * theme and locale are loaded before super.onCreate so that the first layout uses them. Other code
 * can set the static needsRecreate flag to request a restart; onResume then clears it, finishes
 * this instance and starts a new one, which applies the current settings.
 */
package sk.melverio.tldnarkmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.locale.LocaleHelper;

public class PreferencesActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Static, so it is shared by every instance and can be set while the activity is in the
     * background.
     */
    public static boolean needsRecreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loading comes first so that AppSettings.theme and the locale read below are current.
        AppSettings.load(this);
        setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar, PreferencesActivity.this);
        // Set a Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_preferences);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.preferences_frame, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRecreate) {
            // Cleared before the restart so that the new instance's onResume does not restart
            // again.
            needsRecreate = false;
            finish();
            startActivity(new Intent(PreferencesActivity.this, PreferencesActivity.class));
        }
    }

}
