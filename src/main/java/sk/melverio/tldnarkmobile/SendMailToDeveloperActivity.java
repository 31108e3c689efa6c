/*
 * Builds a diagnostic report from the app version, the stored settings, the device, the display
 * and the current time, adds a hash of it, and shows it on screen. The user can then e-mail a
 * typed message, optionally followed by that report, to a fixed support address. onCreate wires
 * the views and then calls the report builders in order. appInfo must run before sendMail because
 * it fills packageName, which the mail subject uses.
 */
package sk.melverio.tldnarkmobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.locale.LocaleHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SendMailToDeveloperActivity extends AppCompatActivity
{
    /**
     * Stays empty until appInfo succeeds, and is appended directly to the localised mail subject.
     */
    String packageName = "";
    EditText messageText;
    CheckBox attachInfoCheck;
    TextView paramsView;
    Button sendButton;
    /**
     * Set in onCreate before appInfo runs, because appInfo reads it.
     */
    Context context;
    String infoTitle = "";

    private Toolbar toolbar;

    public static String readMemInfo() {
        String load = null;
        // Reads only the first line of /proc/meminfo. The result is null if the file cannot be
        // opened or read, and deviceInfo then prints "- null".
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            load = reader.readLine();
        } catch (IOException ex) {
            ;
        }
        return load;
    }

    public void sendMail() {

        String message = messageText.getText().toString();

        // Sending is refused only when the message is empty and the report is not attached. A
        // message of only spaces still goes through.
        if (message.equals("") && (! attachInfoCheck.isChecked()))
        {
          Toast.makeText(this, R.string.activity_poslatpripomienku_nezadanytext, Toast.LENGTH_LONG).show();
          return;
        }

        // The report is copied from paramsView rather than rebuilt, so it carries the same hash
        // the user sees.
        if (attachInfoCheck.isChecked())
          message = message + "\n\n\n\n\n"
                           + "-------------------------------\n"
                           + infoTitle + "\n"
                           + "-------------------------------\n"
                           + paramsView.getText().toString();

        Intent send = new Intent(Intent.ACTION_SENDTO);

        // Uri.encode percent-encodes each part, so spaces, newlines, "&" and "?" in the subject or
        // body cannot break the mailto query.
        String uriText = "mailto:" + Uri.encode("android@support.example") +
                "?subject=" + Uri.encode(getString(R.string.activity_poslatpripomienku_subject)+packageName) +
                "&body=" +Uri.encode(message);

        Uri uri = Uri.parse(uriText);

        send.setData(uri);
        // ACTION_SENDTO with a mailto URI targets mail apps, and the chooser makes the user pick
        // one each time.
        startActivity(Intent.createChooser(send, "e-mail..."));

    }

    public String appendHash(String message)
    {
      int hashCode = 0;
      if (!message.equals(""))
        hashCode  = message.hashCode();
      // The value is String.hashCode times 13, which wraps around on int overflow. For example "a"
      // has hash code 97, giving "Hash: 1261". It is appended with no separator, but the report
      // ends with the newline from currentTimeText, so it starts its own line.
      return message + "Hash: " + hashCode*13;
    }

    public String currentTimeText()
    {
        Calendar c = Calendar.getInstance();
        Date time = c.getTime();
        // The time is shown as day.month.year, three spaces, then 24-hour time, in the device's
        // default time zone.
        SimpleDateFormat sdfDt = new SimpleDateFormat("dd.MM.yyyy   HH:mm:ss");
        return "\nCurrent time: "+sdfDt.format(time)+ "\n";
    }

    public String deviceInfo()
    {
        String text = "";

        StringBuilder builder = new StringBuilder();
        builder.append(Build.VERSION.RELEASE);

        // append the code names matching the current api-level
        for ( Field fld : Build.VERSION_CODES.class.getFields() ) {
            String codeName = fld.getName();

            int apiLevel = -1;
            try {
                // The fields are static, so the instance argument is ignored. On any failure
                // apiLevel stays -1, which never equals SDK_INT, so that field is skipped.
                apiLevel = fld.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Every field whose value equals SDK_INT is appended after two spaces, so more than
            // one name can appear when several constants share a level.
            if ( apiLevel == Build.VERSION.SDK_INT )
            {
                builder.append("  ");
                builder.append(codeName);
            }
        }

        // get launcher package name
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the HOME intent to the default launcher, whose package name is then reported.
        final ResolveInfo res = getPackageManager().resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String launcherPackageName = res.activityInfo.packageName;

        // The locale line shows both the system locale from Resources.getSystem and the app's own
        // locale from LocaleHelper, which can differ.
        text += "\n" + getString(R.string.activity_poslatpripomienku_zariadenie) + "\n"
                + "- Android: " + builder.toString() + "\n"
                + "- API: " + Build.VERSION.SDK_INT + "\n"
                + "- Launcher: " + launcherPackageName + "\n"
                + "- Manufacturer: " + Build.MANUFACTURER + "\n"
                + "- Model: " + Build.MODEL + "\n"
                + "- " + readMemInfo() + "\n"
                + "- Locale: " + Resources.getSystem().getConfiguration().locale.toString()
                + ", app locale: " + LocaleHelper.getCurrentLocale().toLanguageTag() + "\n"
                ;

        return text;
    }

    public String displayInfo()
    {
        String text = "";

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        text += "\n" + getString(R.string.activity_poslatpripomienku_parametredisplaya) + "\n";

        text +=
          "- density: " + dm.density + "\n" +
          "- densityDPI: " + dm.densityDpi + "\n" +
          "- scaledDensity: " + dm.scaledDensity + "\n" +
          "- widthPixels: " + dm.widthPixels + "\n" +
          "- heightPixels: " + dm.heightPixels + "\n" +
          "- xdpi: " + dm.xdpi + "\n" +
          "- ydpi: " + dm.ydpi + "\n";

        return text;
    }

    public String appInfo()
    {
        String text = "";
        String versionName = "";
        int versionCode = 0;

        try
        {
          // On any failure, versionName stays "", versionCode stays 0 and packageName stays "".
          PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          versionName = pInfo.versionName;
          versionCode = pInfo.versionCode;
          packageName = pInfo.packageName;
        }
        catch (Exception ex)
        {
          ;
        }

        text +=
          getString(R.string.activity_poslatpripomienku_aplikacia) + "\n"+
          "- "+packageName+"\n"+
          "- version: "+ versionName + "\n"+
          "- vercode: "+ Integer.toString(versionCode) + "\n";

        return text;
    }

    /**
     * @return the list of formatted fields
     */
    public String settingsInfo(Context context) {
        String text = "";

        String[] countBadgeOptions = getResources().getStringArray(R.array.countfilesinbox);

        text +=
                "\n"+context.getString(R.string.activity_poslatpripomienku_nastavenie) + "\n"+

                        "- language: "+AppSettings.language + "\n"+
                        "- view: theme:"+ AppSettings.style + ", color:"+AppSettings.colour + "\n"+
                        "- action dialog: " + AppSettings.actionDialog + "\n"+
                        "- count badge: " + countBadgeOptions[Integer.parseInt(AppSettings.countFilesInboxIndex)]+"\n"+
                        "- shown items of sticker: "
                ;

        // Each set bit adds a name with a trailing comma. For example the default 9 yields
        // "file,descr,".
        if ( (AppSettings.foldStickerItems & 1) != 0)
            text+="file,";

        if ( (AppSettings.foldStickerItems & 2) != 0)
            text+="id,";

        if ( (AppSettings.foldStickerItems & 4) != 0)
            text+="state,";

        if ( (AppSettings.foldStickerItems & 8) != 0)
            text+="descr,";

        text+="\n";

        text+=
                "- stickers per page: "+AppSettings.stickersLimit + "\n"+
                        "- last X days: "+AppSettings.lastDays + "\n" +
                        "- secure device: "+ ( (KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardSecure() + "\n" +
                        "- save password: "+AppSettings.saveCredentials + "\n" +
                        "- server address: "+AppSettings.serverAddress + "\n" +
                        "- connect timeout: " + AppSettings.connectTimeout + " ms\n" +
                        "- read timeout: " + AppSettings.readTimeout + " ms\n"+
                        "- read file timeout: " + AppSettings.readFileTimeout + " ms\n"
        ;

        if ( AppSettings.developerMode == true)
               text+="- dm enabled\n";

        return text;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity and then lets the default back handling run.
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme and locale must be applied before super.onCreate and setContentView, so the
        // inflated views use them.
        this.setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail_to_developer);
        context = this;

        infoTitle = getString(R.string.activity_poslatpripomienku_infotitle);

        toolbar = findViewById(R.id.toolbar_main);
        // Colours the toolbar and system bars before it becomes the support action bar.
        AppSettings.applyToolbarTheme(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_poslat_pripomienku));
        // Set the Back button
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        paramsView = findViewById(R.id.tvPoslatPripomienkuParametre1);
        messageText = findViewById(R.id.edPoslatPripomienkuText1);
        attachInfoCheck = findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1);

        // The report lists app, settings, device, display and time in that order, and the hash
        // then covers all of it.
        String text = appInfo() + settingsInfo(this) + deviceInfo() + displayInfo() + currentTimeText();

        // Hash z textu
        text = appendHash(text);

        paramsView.setText(text);

        sendButton = findViewById(R.id.btPoslatPripomienkuPoslat1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sendMail();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu stays empty and only the toolbar's back navigation is
        // active.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // Once the toolbar is the support action bar, a tap on its navigation icon arrives
            // here as android.R.id.home and closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
