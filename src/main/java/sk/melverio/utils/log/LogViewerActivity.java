/*
 * Shows the log file's text and its size in bytes as the toolbar subtitle, scrolled to the newest
 * entries. onResume reloads the text every time the screen becomes visible. The toolbar menu
 * offers back, a confirmed delete, and sharing by e-mail with device details placed before the
 * log. A switch in the toolbar turns logging on or off through FileLogger. The views are looked up
 * in onCreate and onCreateOptionsMenu, and later handlers rely on them being set.
 */
package sk.melverio.utils.log;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

import app.locale.LocaleHelper;
import sk.melverio.tldnarkmobile.AppSettings;
import sk.melverio.tldnarkmobile.R;

/**
 *  Activity for log view.
 */
public class LogViewerActivity extends AppCompatActivity 
{
	/**
	 * Assigned in onCreate; updateSizeSubtitle needs it, so the subtitle can only be updated after
	 * onCreate has run.
	 */
	private Toolbar toolbar;
	TextView logTextView;
	ScrollView scrollView;
	/**
	 * Both menu fields are assigned in onCreateOptionsMenu, not onCreate.
	 */
	MenuItem switchMenuItem;
	SwitchCompat logSwitch;


	/**
	 * "Yes" deletes the file, then reloads the now empty text and subtitle, which shows 0 B; "No"
	 * only closes the dialog.
	 */
	public void showClearConfirmDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.activity_logviewer_vymazat_log_dialog))
				.setPositiveButton(getString(R.string.bt_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						FileLogger.clearLog(LogViewerActivity.this);
						logTextView.setText(FileLogger.readLog(LogViewerActivity.this));
						updateSizeSubtitle();
					}
				})
				.setNegativeButton(getString(R.string.bt_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{

					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Builds a mailto URI whose subject is "Log <package> <versionCode>" and whose body is the
	 * device info, three newlines, then the log. If the package lookup fails, the subject uses an
	 * empty name and 0. ACTION_SENDTO with a mailto URI offers only apps that handle mailto.
	 */
	public void shareLog()
	{
		String packageName = "";
		int versionCode = 0;
		try
		{
			PackageInfo infos = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = infos.versionCode;
			packageName = infos.packageName;
		}
		catch (Exception e)
		{

		}

		String message = buildDeviceInfo() + "\n\n\n" + FileLogger.readLog(LogViewerActivity.this);
		Intent intent = new Intent(Intent.ACTION_SENDTO);

		intent.setData(
				Uri.parse("mailto:" + Uri.encode("support@mail.example") +
						"?subject=" + Uri.encode("Log " + packageName + " " + versionCode) +
						"&body="+Uri.encode(message)));

		startActivity(Intent.createChooser(intent, "e-mail..."));
	}


	void updateSizeSubtitle() {
		toolbar.setSubtitle(getString(R.string.activity_logviewer_velkost) + " " + FileLogger.getLogSize(this) + " B");
	}

	/**
	 * The Android line is the release string followed by the name of each Build.VERSION_CODES
	 * constant whose value equals SDK_INT. If several constants share that value, every matching
	 * name is appended.
	 */
	public String buildDeviceInfo()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(android.os.Build.VERSION.RELEASE);

		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields)
		{
			String fieldName = field.getName();
			int fieldValue = -1;

			try
			{
				// The field is static, so the object argument is ignored. A constant that is not
				// an int throws, keeps -1 and cannot match.
				fieldValue = field.getInt(new Object());
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}

			if (fieldValue == Build.VERSION.SDK_INT)
			{
				builder.append("  ").append(fieldName);
			}
		}

		// Resolves the default home-screen activity so that the installed launcher's package can
		// be reported.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final PackageManager pm = getPackageManager();
		final ResolveInfo mInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String launcher = mInfo.activityInfo.packageName;  //home - používané launcher-e

		String infos = "\n" + getString(R.string.activity_poslatpripomienku_zariadenie) + "\n";
		infos += "- Android: " + builder.toString() + "\n";
		infos += "- API: " + android.os.Build.VERSION.SDK_INT + "\n";
		infos += "- Launcher: " + launcher + "\n";
		infos += "- Manufacturer: " + Build.MANUFACTURER + "\n"; //výrobca
		infos += "- Model: " + Build.MODEL + "\n"; //zariadenie
		// Resources.getSystem gives the device's own locale, not the locale LocaleHelper applies
		// to this app.
		infos += "- Locale: " + Resources.getSystem().getConfiguration().locale.toString() + "\n"; //jazyk lokality nastavený na zariadení

		return infos;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Theme and locale are applied before super.onCreate and setContentView, so the views
		// inflate with them.
		setTheme(AppSettings.theme);
		LocaleHelper.setLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_viewer);
		toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_activity_logviewer));
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

		logTextView = (TextView) findViewById(R.id.tvLogViewerText1);
		scrollView = (ScrollView) findViewById(R.id.scrollLogViewer1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_logview, menu);

		switchMenuItem = menu.findItem(R.id.switch_log_on_off);
		switchMenuItem.setActionView(R.layout.switch_for_toolbar);
		logSwitch = (SwitchCompat) switchMenuItem.getActionView().findViewById(R.id.switchForToolbar);
		//zaoberá sa logovaním, nielen zobrazením:
		logSwitch.setChecked(FileLogger.isEnabled(this));
		// The listener is attached after setChecked, so showing the current state does not write
		// the preference again.
		logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				FileLogger.setEnabled(LogViewerActivity.this, isChecked);
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
			// Handles the navigation icon set in onCreate, which works as the back button.
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_delete:
				showClearConfirmDialog();
				return true;

			case R.id.action_share:
				shareLog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Reloads on every resume, so entries written while the screen was hidden appear.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		//zobrazenie log-u
		logTextView.setText(FileLogger.readLog(this));
		updateSizeSubtitle();

		// scroll to the end
		scrollView.post(new Runnable()
		{
			public void run()
			{
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
