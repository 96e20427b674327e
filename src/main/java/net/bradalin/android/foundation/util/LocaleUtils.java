package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import net.bradalin.android.foundation.app.Preferences;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (Preferences.PREF_LANGUAGE) to a context. An empty
 * choice keeps the system language.
 */
public class LocaleUtils {
    private LocaleUtils() {}

    public static Context onAttach(Context base) {
        // An empty value means no language has been chosen.
        String language = PreferenceManager.getDefaultSharedPreferences(base).getString(Preferences.PREF_LANGUAGE, "");

        if (language.length() == 0) {
            return base;
        }

        Locale locale = Locale.forLanguageTag(language);
        // This sets the default locale for the whole process, not only for the returned context.
        Locale.setDefault(locale);

        // A copy, so the base context's own configuration stays untouched;
        // createConfigurationContext returns a new context.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);

        return base.createConfigurationContext(config);
    }
}
