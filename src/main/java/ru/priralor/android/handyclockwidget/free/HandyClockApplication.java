/*
 * Prepares the app process: when it starts and after every configuration change, it applies the
 * language chosen in preferences as the default locale and resource configuration. At start it
 * also initialises Global and turns off StrictMode's check on exposing file URIs.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.Locale;

import org.jsoup.nodes.Document;

public class HandyClockApplication extends Application {
    private static final String defaultLanguage = "System";

    /**
     * "System" means the device locale's language alone, so en_US gives en; any other stored value
     * is used as the language code.
     */
    private static Locale GetLocale( Context context ) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString("language", defaultLanguage);
        Locale locale;
        if (language.equals( defaultLanguage ) && context.getResources().getConfiguration().locale != null)
            locale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
        else
            locale = new Locale(language);

        return locale;
    }


    @Override
    public void onCreate() {
        Locale locale = GetLocale( this );
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Pushes the chosen locale into the base resources so that later getString calls return
        // that language.
        getBaseContext().getResources().updateConfiguration(config, null);

        Document doc = new Document(""); // создание пустого документа jsoup при старте

        // Runs after the locale is applied, so strings loaded during setup are already localised.
        Global.Init( getBaseContext() ); // устанавливаем контекст программы

        // отключение проверки передачи file:// URI через StrictMode
        try {
            // The method is looked up by name through reflection. Any failure is logged and
            // startup continues.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            DebugApp.AddErrorToLog( null, e );
        }

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen locale after the system delivers its new configuration.
        Locale locale = GetLocale( this );
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

}
