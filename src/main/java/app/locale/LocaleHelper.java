package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import sk.melverio.tldnarkmobile.AppSettings;

/**
 * Static holder of the locale applied app-wide; every activity calls setLocale() before
 * super.onCreate() so its views inflate with this locale.
 */
public class LocaleHelper {
    // Currently active locale — updated each time setLocale() is called
    private static Locale currentLocale = systemLocale();

    /**
     * Applies the locale based on AppSettings.language to the resources of the given context.
     *
     * @param context the context whose resources are updated
     */
    public static void setLocale(Context context) {
        Resources resources = context.getResources();
        // Copies the configuration so the live one is changed only through updateConfiguration()
        // below.
        Configuration config = new Configuration(resources.getConfiguration());

        Locale locale;
        switch (AppSettings.language) {
            case "SK":
                locale = new Locale("sk");
                break;
            case "CZ":
                locale = new Locale("cs");
                break;
            case "EN":
                locale = Locale.ENGLISH;
                break;
            // Any value other than "SK", "CZ" or "EN" lands here, so systemLocale() may yield
            // German, which languageCode() never reports.
            default: // "XX" — follow device language
                locale = systemLocale();
                break;
        }

        // Store the locale we just applied so getCurrentLocale() stays consistent
        currentLocale = locale;

        config.locale = locale;
        // Also sets the JVM default so formatting done without a context follows the chosen
        // language.
        Locale.setDefault(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Returns the configured language code; for "XX" the device language is mapped to "SK", "CZ" or "EN".
     */
    public static String languageCode() {
        String ret = AppSettings.language;
        if (ret.equals("XX")) {
            // Matches against the uppercased locale string, for example "cs_CZ" becomes "CS_CZ"
            // and maps to "CZ"; a German device falls through to "EN".
            ret = Resources.getSystem().getConfiguration().locale.toString().toUpperCase();
            if (ret.indexOf("SK") > -1) ret = "SK";
            else if (ret.indexOf("CZ") > -1) ret = "CZ";
            else if (ret.indexOf("EN") > -1) ret = "EN";
            else ret = "EN";
        }
        return ret;
    }

    /**
     * Maps the device (system) locale to one of the supported locales.
     */
    public static Locale systemLocale() {
        Configuration sysConfig = Resources.getSystem().getConfiguration();
        Locale loc = sysConfig.locale;
        // Substring match on the uppercased locale string: "en_US" gives "EN_US", while "sk_SK"
        // contains "SK" and wins first; a country part can decide the result, so "de_CH" checks
        // "SK", "CZ", "EN" before reaching "DE".
        String devLocale = loc.toString().toUpperCase();
        if (devLocale.contains("SK")) return new Locale("sk");
        if (devLocale.contains("CZ")) return new Locale("cs");
        if (devLocale.contains("EN")) return Locale.ENGLISH;
        if (devLocale.contains("DE")) return Locale.GERMAN;
        return Locale.ENGLISH; // fallback to English
    }

    /**
     * Returns the Locale last applied by setLocale().
     */
    public static Locale getCurrentLocale() {
        return currentLocale;
    }
}
