/*
 * Shows an About screen with a toolbar offering back navigation and a news-history menu item, the
 * installed version name, and a hidden developer-mode switch. onCreate applies theme and locale,
 * inflates the layout, then binds views before wiring listeners and filling them, since those
 * steps read the view fields. The developer-mode flag lives in AppSettings, and the enable and
 * disable dialogs write it there and toggle developerLayout to match. tapCount is shared by the
 * version-text listener, its delayed reset and the enable dialog's No button.
 */
package sk.melverio.tldnarkmobile;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialog.DialogHelper;

public class AboutActivity extends AppCompatActivity {
    private Toolbar toolbar;
    TextView versionText;
    /**
     * Shown only while developer mode is on; tapping it offers to turn the mode off.
     */
    LinearLayout developerLayout;

    // Tap counter for enabling developer mode
    int tapCount = 0;

    /**
     * Must run before setListeners, showVersion and updateDeveloperVisibility, which all
     * dereference these two fields.
     */
    private void bindViews() {
        versionText = (TextView) findViewById(R.id.tvAboutAppVersion);
        developerLayout = (LinearLayout) findViewById(R.id.llAboutDeveloperMode);
    }

    private void showDisableDeveloperDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AppSettings.dialogTheme);
        builder.setMessage(getString(R.string.activity_about_developer_mode_disable));
        builder.setPositiveButton(getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                // Persists the flag through AppSettings and hides the label at once, without
                // recreating the screen.
                AppSettings.setDeveloperMode(AboutActivity.this,false);
                developerLayout.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(getString(R.string.bt_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
            }
        });
        builder.create().show();
    }

    private void showEnableDeveloperDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AppSettings.dialogTheme);
        builder.setMessage(getString(R.string.activity_about_developer_mode_enable));
        builder.setPositiveButton(getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                AppSettings.setDeveloperMode(AboutActivity.this,true);
                developerLayout.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(getString(R.string.bt_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                // Reset tap counter
                tapCount = 0;
            }
        });
        builder.create().show();
    }

    /**
     * Syncs the label with the stored flag when the screen opens; later changes go through the two
     * dialogs.
     */
    private void updateDeveloperVisibility() {
        developerLayout.setVisibility(
                AppSettings.developerMode ? View.VISIBLE : View.GONE
        );
    }

    private void setListeners() {
        // Tap version text 7 times within 3 seconds of the first tap to show the enable dialog
        versionText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Trace: tap 1 sets tapCount to 1 and schedules a reset 3000 ms later, and taps 2
                // to 7 inside that window raise it to 7 and open the enable dialog. If only five
                // taps land before the reset fires, the count returns to 0 and the next tap starts
                // a new window.
                if (tapCount == 0) {
                    // First tap: start a 3-second window
                    tapCount++;
                    // The no-argument Handler is bound to the looper of the thread creating it,
                    // here the UI thread, so the reset runs on the same thread as the clicks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapCount = 0;
                        }
                    }, 3000);
                } else {
                    tapCount++;
                    // No dialog is offered when developer mode is already on, so further taps only
                    // keep counting until the reset.
                    if (tapCount >= 7 && !AppSettings.developerMode) {
                        showEnableDeveloperDialog();
                    }
                }
            }
        });

        // Tap developer label to offer disabling developer mode
        developerLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showDisableDeveloperDialog();
            }
        });
    }

    /**
     * If the package lookup throws, versionName stays empty and the text shows only the label
     * followed by spaces.
     */
    private void showVersion() {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }
        final String str_about = getString(R.string.activity_about_version) + " ";

        final String str_ver = versionName + " ";
        versionText.setText(str_about + str_ver);
    }

    private void setupExtras() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are set before super.onCreate and setContentView so the inflated layout
        // and the strings it loads use them.
        setTheme(AppSettings.theme);
        app.locale.LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_about);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.dialogTheme);

        bindViews();
        setListeners();
        showVersion();
        updateDeveloperVisibility();

        setupExtras();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        AppSettings.tintMenuIcons(this, menu);
        return true;
    }

    /**
     * The toolbar back icon arrives as android.R.id.home and closes the screen, the news-history
     * item opens the news dialog, and any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.optmenu_news_history) {
            DialogHelper.showNews(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
