/*
 * Keeps the app's settings in static fields that other code reads directly. load fills them from
 * the default SharedPreferences, and each setter updates one field and then writes it back under
 * the same key that load reads. load has to run before the fields hold stored values. Inside load,
 * applyTheme runs after style and colour are read, so theme and dialogTheme match them. setStyle
 * and setColour do not recompute the theme, so applyTheme must be called again after them. The
 * style value also decides how the toolbar, status bar, navigation bar and menu icons are
 * coloured.
 */
package sk.melverio.tldnarkmobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Globalne nastavenia aplikacie.
 */
public class AppSettings {

    public static String language = "XX";               // Jazyk.
    public static String style = "light";               // Zvolened style.
    public static String colour = "CYAN";               // Zvolena farba.
    /**
     * theme and dialogTheme are style resource ids picked by applyTheme from style and colour.
     * They are replaced whenever style is light, dark, white or black, and keep their previous
     * values otherwise.
     */
    public static int    theme = R.style.AppThemeTealLight;
    public static int    dialogTheme = R.style.DialogThemeTealLight;
    /**
     * stickersLimit and lastDays are stored as strings and parsed in load. Text that is not a
     * number falls back to 20 and 7, while a negative number such as "-5" is kept as it is.
     */
    public static int    stickersLimit = Integer.parseInt("20"); // Max pocet riadkov listu.
    public static int    lastDays = Integer.parseInt("7");       // Max pocet dni.
    /**
     * load forces this to false, and persists false, whenever the device has no secure lock
     * screen, whatever value was stored.
     */
    public static boolean saveCredentials = true;              // Ulozi meno a heslo do settings.
    public static boolean actionDialog = true;                    // pyta na akciu po kliku na subor alebo sticker
    public static String  fontSize = "14";                 // velkost pisma pre prezeranie textovych suborov
    public static int     fileBufferSize = 400*1024;          // max. velkost suboru v byte
    public static int     clipboardItems = 0b111111111111;    // ktore polozky k copy do schranky
    /**
     * Holds an index into the countfilesinbox string array. settingsInfo parses it with
     * Integer.parseInt to pick a label, so it has to stay numeric and within that array.
     */
    public static String  countFilesInboxIndex = "2";         // ktora polozka zo zoznamu sa pouzije pre zobrazenie counteru
    /**
     * Bit flags, read by settingsInfo as 1 file, 2 id, 4 state and 8 description. The default 9 =
     * 1 + 8 selects file and description.
     */
    public static int     foldStickerItems = 9;  // ktore polozky sa budu zobrazovat v sticker v zabalenom stave
    public static String  serverAddress = "https://infoserver.example/mobile";// server text zo settings

    /**
     * All three timeouts are in milliseconds (120000 is two minutes), and loadTimeout restores
     * that same value when a stored one does not parse.
     */
    public static int connectTimeout = 120000; // timeout connect, milis
    public static int readTimeout = 120000;    // timeout read, milis
    public static int readFileTimeout = 120000;  // timeout read file, milis

    public static boolean stickersUnfold = false;

    public static boolean stickersParents = true;

    /**
     * Passed as the fallback to getBoolean in load, so it only matters while
     * "check_inhouse_values" has never been stored.
     */
    public static boolean checkInhouseDefault = true; // predvolena hodnota pre "kontrolovat hodnoty"
    public static boolean checkInhouseValues = true;  // "kontrolovat hodnoty"

    /**
     * Persisted under the short key "dm", which load and setDeveloperMode share.
     */
    public static boolean developerMode = false;  // developer mode

    /**
     * Like the limits in load, a timeout that is empty or not a number falls back to 120000.
     */
    private static int loadTimeout(SharedPreferences prefs, String key) {
        try {
            // Integer.valueOf parses the stored text and the result is unboxed to int. For example
            // "30000" gives 30000, while "30s" throws and the catch returns 120000.
            return Integer.valueOf(prefs.getString(key, "120000"));
        } catch (Exception e) {
            return 120000;
        }
    }

    // Load settings.
    public static void load(Context context) {
        // Every save helper below writes to this same default preferences file, so values written
        // there are what the next call of load reads back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The fallbacks here repeat the field initialisers, so on a fresh install load leaves the
        // defaults unchanged.
        language = prefs.getString("app_language", "XX");
        style = prefs.getString("app_style", "light");
        colour = prefs.getString("app_colour", "CYAN");

        stickersUnfold = prefs.getBoolean("stickers_unfold", false);

        stickersParents = prefs.getBoolean("stickers_parents", true);

        try {
            // The catch covers any exception. For example, a stored "abc" makes parseInt throw and
            // the limit becomes 20.
            stickersLimit = Integer.parseInt(prefs.getString("stickers_limit", "20"));
        } catch (Exception e) {
            stickersLimit = Integer.parseInt("20");
        }

        try {
            lastDays = Integer.parseInt(prefs.getString("filter_time_from_limit", "7"));
        } catch (Exception e) {
            lastDays = Integer.parseInt("7");
        }

        // Nastav theme:
        applyTheme();

        // applyTheme has already run above, after style and colour were read; it must follow those
        // reads because it uses the fields, not the preferences. isKeyguardSecure is true when a
        // PIN, pattern or password protects the lock screen.
        if ( ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure())
          saveCredentials = prefs.getBoolean("save_credentials", true);
        else // ak je vypnuta secure lock screen, tak sa credentials nastavia na false
        {
          saveCredentials = false;
          // Persisting false means the stored value stays false even after the device is later
          // secured, until setSaveCredentials is called with true.
          setSaveCredentials(context, false);
        }

        fontSize= prefs.getString( "fileviewer_fontsize", "14");
        serverAddress = prefs.getString("server_address", "https://infoserver.example/mobile");

        developerMode = prefs.getBoolean("dm", false);

        // Each timeout is read on its own, so a bad value in one key does not affect the other
        // two.
        connectTimeout = loadTimeout(prefs, "server_connect_timeout");
        readTimeout = loadTimeout(prefs, "server_read_timeout");
        readFileTimeout = loadTimeout(prefs, "server_read_file_timeout");

        // Stored as an int by setClipboardItems through saveInt, unlike the limits, which are
        // stored as strings.
        clipboardItems = prefs.getInt("items_to_clipboard", 0b111111111111);
        actionDialog = prefs.getBoolean("action_selection_dialog", true);
        countFilesInboxIndex = prefs.getString("count_filesinbox","2");

        foldStickerItems = prefs.getInt("fold_sticker_items", 9);

        // Falls back to checkInhouseDefault, so a missing key reads as true.
        checkInhouseValues = prefs.getBoolean("check_inhouse_values", checkInhouseDefault);
    }

    /**
     * ulozi boolean hodnotu settings key pod zadanym podkucom.
     * @param context  context z ktoreho sa zavola
     * @param key      key pod ktorym je ulozena hodnota
     * @param value    ulozena hodnota
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here. Each call opens a fresh editor, so every save writes exactly one
        // key.
        editor.commit();
    }

    /**
     * ulozi integer hodnotu settings key pod zadanym podkucom.
     * @param context  context z ktoreho sa zavola
     * @param key      key pod ktorym je ulozena hodnota
     * @param value    ulozena hodnota
     */
    public static void saveInt(Context context, String key, int value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putInt(key, value);
        // Keys written here must be read back with getInt, as load does for "items_to_clipboard"
        // and "fold_sticker_items".
        editor.commit();
    }


    /**
     * saveString
     *
     * ulozi string hodnotu settings key pod zadanym podkucom.
     *
     * @param context  context z ktoreho sa zavola
     * @param key      key pod ktorym je ulozena hodnota
     * @param value    ulozena hodnota
     */
    public static void saveString(Context context, String key, String value)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putString(key, value);
        // load reads these back with getString, including numeric values kept as text such as the
        // font size and the count-badge index.
        editor.commit();
    }

    /**
     * zistuje ci sa pouziva Light tema
     */
    public static boolean isLightTheme() {
        // The comparison is exact and case-sensitive. A style such as "Light" matches none of the
        // four checks, so applyTheme leaves the theme unchanged and the toolbar helpers do
        // nothing.
        return style.equals("light");
    }

    /**
     * zistuje ci sa pouziva Dark tema
     */
    public static boolean isDarkTheme() {
        return style.equals("dark");
    }

    /**
     * zistuje ci sa pouziva White tema
     */
    public static boolean isWhiteTheme() { return style.equals("white"); }

    /**
     * zistuje ci sa pouziva Black tema
     */
    public static boolean isBlackTheme() { return style.equals("black"); }

    /**
     * setColour
     *
     * Nastavi Colour
     */
    public static void setColour(Context context, String newColour) {
        // Only persists the colour. theme and dialogTheme keep the old colour until applyTheme
        // runs, and activities take AppSettings.theme when they are created.
        colour = newColour;
        saveString(context, "app_colour", colour);
    }

   /**
    * setLanguage
    *
    * nastavi jazyk
    */

    public static void setLanguage(Context context, String newLanguage) {
        language = newLanguage;
        saveString(context, "app_language", language);
    }

    /**
     * nastavi theme
     * @param context  context z ktoreho sa zavola
     * @param newStyle    nastav nov Theme
     */
    public static void setStyle(Context context, String newStyle) {
        // As with setColour, the theme resource ids are not recomputed here, so applyTheme has to
        // follow this call.
        style = newStyle;
        saveString(context, "app_style", style);
    }

    public static void setDeveloperMode(Context context, boolean newDeveloperMode) {
        developerMode = newDeveloperMode;
        saveBoolean(context, "dm", developerMode);
    }

    public static void setFontSize(Context context, String newFontSize) {
        fontSize = newFontSize;
        saveString(context, "fileviewer_fontsize", fontSize);
    }

    public static void setClipboardItems(Context context, int newClipboardItems) {
        clipboardItems = newClipboardItems;
        saveInt(context, "items_to_clipboard", clipboardItems);
    }

    public static void setCheckInhouseValues(Context context, boolean newCheckInhouseValues) {
        checkInhouseValues = newCheckInhouseValues;
        saveBoolean(context, "check_inhouse_values", checkInhouseValues);
    }

    public static void setFoldStickerItems(Context context, int newFoldStickerItems) {
        foldStickerItems = newFoldStickerItems;
        saveInt(context, "fold_sticker_items", foldStickerItems);
    }

    public static void setSaveCredentials(Context context, boolean newSaveCredentials) {
        // load calls this with false when the lock screen is not secure, which overwrites any
        // stored true.
        saveCredentials = newSaveCredentials;
        saveBoolean(context, "save_credentials", saveCredentials);
    }

    public static void setStickersParents(Context context, boolean newStickersParents) {
        stickersParents = newStickersParents;
        saveBoolean(context, "stickers_parents", stickersParents);
    }

    public static void setStickersUnfold(Context context, boolean newStickersUnfold) {
        stickersUnfold = newStickersUnfold;
        saveBoolean(context, "stickers_unfold", stickersUnfold);
    }

    /**
     * zisti style a colour a nastavi theme na nove identifikatory
     * (neznama farba sa nastavi ako BLUEGRAY)
     */
    public static void applyTheme(){
        // Each of the four style branches maps eleven named colours to an app theme and a matching
        // dialog theme, and sends every other colour to BlueGray. For example, "black" with "TEAL"
        // gives AppThemeTealBlack, while "black" with "ORANGE" gives AppThemeBlueGrayBlack. A
        // style outside the four branches assigns nothing.
        if (isLightTheme()) {
            if (colour.equals("BLUE")) {
                theme = R.style.AppThemeBlueLight;
                dialogTheme = R.style.DialogThemeBlueLight;
            }
            else if (colour.equals("CYAN")) {
                theme = R.style.AppThemeCyanLight;
                dialogTheme = R.style.DialogThemeCyanLight;
            }
            else if (colour.equals("DEEPPURPLE")) {
                theme = R.style.AppThemeDeepPurpleLight;
                dialogTheme = R.style.DialogThemeDeepPurpleLight;
            }
            else if (colour.equals("PURPLE")) {
                theme = R.style.AppThemePurpleLight;
                dialogTheme = R.style.DialogThemePurpleLight;
            }
            else if (colour.equals("RED")) {
                theme = R.style.AppThemeRedLight;
                dialogTheme = R.style.DialogThemeRedLight;
            }
            else if (colour.equals("INDIGO")) {
                theme = R.style.AppThemeIndigoLight;
                dialogTheme = R.style.DialogThemeIndigoLight;
            }
            else if (colour.equals("TEAL")) {
                theme = R.style.AppThemeTealLight;
                dialogTheme = R.style.DialogThemeTealLight;
            }
            else if (colour.equals("GREEN")) {
                theme = R.style.AppThemeGreenLight;
                dialogTheme = R.style.DialogThemeGreenLight;
            }
            else if (colour.equals("DEEPORANGE")) {
                theme = R.style.AppThemeDeepOrangeLight;
                dialogTheme = R.style.DialogThemeDeepOrangeLight;
            }
            else if (colour.equals("PINK")) {
                theme = R.style.AppThemePinkLight;
                dialogTheme = R.style.DialogThemePinkLight;
            }
            else if (colour.equals("BROWN")) {
                theme = R.style.AppThemeBrownLight;
                dialogTheme = R.style.DialogThemeBrownLight;
            }
            else {
                // "BLUEGRAY" and any other colour
                theme = R.style.AppThemeBlueGrayLight;
                dialogTheme = R.style.DialogThemeBlueGrayLight;
            }
        }
        else if (isDarkTheme()) {
            // Same colour mapping as the light branch, using the Dark variants.
            if (colour.equals("BLUE")) {
                theme = R.style.AppThemeBlueDark;
                dialogTheme = R.style.DialogThemeBlueDark;
            }
            else if (colour.equals("CYAN")) {
                theme = R.style.AppThemeCyanDark;
                dialogTheme = R.style.DialogThemeCyanDark;
            }
            else if (colour.equals("DEEPPURPLE")) {
                theme = R.style.AppThemeDeepPurpleDark;
                dialogTheme = R.style.DialogThemeDeepPurpleDark;
            }
            else if (colour.equals("PURPLE")) {
                theme = R.style.AppThemePurpleDark;
                dialogTheme = R.style.DialogThemePurpleDark;
            }
            else if (colour.equals("RED")) {
                theme = R.style.AppThemeRedDark;
                dialogTheme = R.style.DialogThemeRedDark;
            }
            else if (colour.equals("INDIGO")) {
                theme = R.style.AppThemeIndigoDark;
                dialogTheme = R.style.DialogThemeIndigoDark;
            }
            else if (colour.equals("TEAL")) {
                theme = R.style.AppThemeTealDark;
                dialogTheme = R.style.DialogThemeTealDark;
            }
            else if (colour.equals("GREEN")) {
                theme = R.style.AppThemeGreenDark;
                dialogTheme = R.style.DialogThemeGreenDark;
            }
            else if (colour.equals("DEEPORANGE")) {
                theme = R.style.AppThemeDeepOrangeDark;
                dialogTheme = R.style.DialogThemeDeepOrangeDark;
            }
            else if (colour.equals("PINK")) {
                theme = R.style.AppThemePinkDark;
                dialogTheme = R.style.DialogThemePinkDark;
            }
            else if (colour.equals("BROWN")) {
                theme = R.style.AppThemeBrownDark;
                dialogTheme = R.style.DialogThemeBrownDark;
            }
            else {
                // "BLUEGRAY" and any other colour
                theme = R.style.AppThemeBlueGrayDark;
                dialogTheme = R.style.DialogThemeBlueGrayDark;
            }
        }
        else if (isWhiteTheme()) {
            // Same colour mapping, using the White variants.
            if (colour.equals("BLUE")) {
                theme = R.style.AppThemeBlueWhite;
                dialogTheme = R.style.DialogThemeBlueWhite;
            }
            else if (colour.equals("CYAN")) {
                theme = R.style.AppThemeCyanWhite;
                dialogTheme = R.style.DialogThemeCyanWhite;
            }
            else if (colour.equals("DEEPPURPLE")) {
                theme = R.style.AppThemeDeepPurpleWhite;
                dialogTheme = R.style.DialogThemeDeepPurpleWhite;
            }
            else if (colour.equals("PURPLE")) {
                theme = R.style.AppThemePurpleWhite;
                dialogTheme = R.style.DialogThemePurpleWhite;
            }
            else if (colour.equals("RED")) {
                theme = R.style.AppThemeRedWhite;
                dialogTheme = R.style.DialogThemeRedWhite;
            }
            else if (colour.equals("INDIGO")) {
                theme = R.style.AppThemeIndigoWhite;
                dialogTheme = R.style.DialogThemeIndigoWhite;
            }
            else if (colour.equals("TEAL")) {
                theme = R.style.AppThemeTealWhite;
                dialogTheme = R.style.DialogThemeTealWhite;
            }
            else if (colour.equals("GREEN")) {
                theme = R.style.AppThemeGreenWhite;
                dialogTheme = R.style.DialogThemeGreenWhite;
            }
            else if (colour.equals("DEEPORANGE")) {
                theme = R.style.AppThemeDeepOrangeWhite;
                dialogTheme = R.style.DialogThemeDeepOrangeWhite;
            }
            else if (colour.equals("PINK")) {
                theme = R.style.AppThemePinkWhite;
                dialogTheme = R.style.DialogThemePinkWhite;
            }
            else if (colour.equals("BROWN")) {
                theme = R.style.AppThemeBrownWhite;
                dialogTheme = R.style.DialogThemeBrownWhite;
            }
            else {
                // "BLUEGRAY" and any other colour
                theme = R.style.AppThemeBlueGrayWhite;
                dialogTheme = R.style.DialogThemeBlueGrayWhite;
            }
        }
        else if (isBlackTheme()) {
            // Same colour mapping, using the Black variants.
            if (colour.equals("BLUE")) {
                theme = R.style.AppThemeBlueBlack;
                dialogTheme = R.style.DialogThemeBlueBlack;
            }
            else if (colour.equals("CYAN")) {
                theme = R.style.AppThemeCyanBlack;
                dialogTheme = R.style.DialogThemeCyanBlack;
            }
            else if (colour.equals("DEEPPURPLE")) {
                theme = R.style.AppThemeDeepPurpleBlack;
                dialogTheme = R.style.DialogThemeDeepPurpleBlack;
            }
            else if (colour.equals("PURPLE")) {
                theme = R.style.AppThemePurpleBlack;
                dialogTheme = R.style.DialogThemePurpleBlack;
            }
            else if (colour.equals("RED")) {
                theme = R.style.AppThemeRedBlack;
                dialogTheme = R.style.DialogThemeRedBlack;
            }
            else if (colour.equals("INDIGO")) {
                theme = R.style.AppThemeIndigoBlack;
                dialogTheme = R.style.DialogThemeIndigoBlack;
            }
            else if (colour.equals("TEAL")) {
                theme = R.style.AppThemeTealBlack;
                dialogTheme = R.style.DialogThemeTealBlack;
            }
            else if (colour.equals("GREEN")) {
                theme = R.style.AppThemeGreenBlack;
                dialogTheme = R.style.DialogThemeGreenBlack;
            }
            else if (colour.equals("DEEPORANGE")) {
                theme = R.style.AppThemeDeepOrangeBlack;
                dialogTheme = R.style.DialogThemeDeepOrangeBlack;
            }
            else if (colour.equals("PINK")) {
                theme = R.style.AppThemePinkBlack;
                dialogTheme = R.style.DialogThemePinkBlack;
            }
            else if (colour.equals("BROWN")) {
                theme = R.style.AppThemeBrownBlack;
                dialogTheme = R.style.DialogThemeBrownBlack;
            }
            else {
                // "BLUEGRAY" and any other colour
                theme = R.style.AppThemeBlueGrayBlack;
                dialogTheme = R.style.DialogThemeBlueGrayBlack;
            }
        }
    }

    /**
     * sets the colors of the given view (toolbar) and of the system bars depending on theme
     * @param view view to color
     * @param activity activity owning the view
     */
    public static void applyToolbarTheme(View view, AppCompatActivity activity) {
        // The dark style gets no changes here. Light and white both go through applyWhiteBar,
        // which tells them apart itself.
        if (AppSettings.isWhiteTheme() || AppSettings.isLightTheme()) {
            applyWhiteBar(view, activity);
        } else if (AppSettings.isBlackTheme()) {
            applyBlackBackground(view, activity);
        }
    }

    public static void applyBlackBackground(View v, AppCompatActivity activity) {
        // The view background is set on every API level, but the status bar colour only from API
        // 23.
        v.setBackgroundColor(activity.getResources().getColor(R.color.window_background_black));

        if(android.os.Build.VERSION.SDK_INT >= 23) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.window_background_black));
        }
    }

    public static void applyWhiteBar(View v, AppCompatActivity activity) {

        if (AppSettings.isWhiteTheme())
        {
            v.getContext().setTheme(R.style.WhiteToolbarTheme);

            v.setBackgroundColor(activity.getResources().getColor(R.color.bar_background_white));

            // Light status-bar icons exist only from API 23 (M), and the light navigation-bar flag
            // needs API 26 (O). On 21 to 25 the method returns before touching the navigation bar,
            // and below 23 the status bar keeps the colour its theme gives.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.bar_background_white));
                }
                return;
            } else {
                // Status bar and nav bar icons can be set by same call
                v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.bar_background_white));
            }
        } else if (AppSettings.isLightTheme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // For the light style only the navigation bar is lightened, and only on O or later. On
            // older versions the light style returns without any change.
            v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            return;
        }

        // setting navbar to white bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only reached on O or later with the white or light style, where the light-navigation
            // flag set above keeps dark icons readable on the white bar.
            activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.bar_background_white));
        }

    }

    /**
     * tintMenuIcons
     *
     * Nastavi farbu pre menu ikony podla typu tematu
     */
    public static void tintMenuIcons(Context c, Menu menu)
    {
        // Only the white style uses the secondary light text colour. Every other style, light
        // included, tints with the primary dark text colour.
        boolean isWhiteTheme = AppSettings.isWhiteTheme();

        int textColor = c.getResources().getColor(
                    isWhiteTheme
                            ? R.color.text_color_secondary_light
                            : R.color.text_color_primary_dark
        );

        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem mi = menu.getItem(i);

            Drawable drawable = mi.getIcon();

            // Menu items without an icon are skipped.
            if (drawable != null)
            {
                // SRC_IN keeps the icon's alpha shape and fills it entirely with textColor.
                drawable.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
                mi.setIcon(drawable);
            }
        }
    }
}
