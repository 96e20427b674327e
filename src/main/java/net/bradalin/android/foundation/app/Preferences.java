/*
 * Wraps the app's default SharedPreferences, exposing typed getters and setters for the server
 * base URL, the app name, the language and a legacy refresh token. The base URL and app name fall
 * back to string resources while no value is stored. Writes go through apply(), which updates
 * memory at once and saves to disk in the background.
 */
package net.bradalin.android.foundation.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import net.bradalin.android.foundation.R;

public class Preferences {
	public static final String PREF_BASE_URL = "baseUrl";
	public static final String PREF_REFRESH_TOKEN = "refresh_token";
	public static final String PREF_LANGUAGE = "language";
	public static final String PREF_APP_NAME = "app.name";

	protected Context ctx;
	protected SharedPreferences prefs;

	/**
	 * A null listener is allowed and simply not registered.
	 */
	public Preferences(Context ctx, OnSharedPreferenceChangeListener listener) {
		this.ctx = ctx;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (listener != null) {
			registerListener(listener);
		}
	}

	public void registerListener(OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public Editor edit() {
		return prefs.edit();
	}

	public SharedPreferences get() {
		return prefs;
	}

	public String getBaseUrl() {
		// Falls back to the configured base URL resource until setBaseUrl stores one.
		return prefs.getString(PREF_BASE_URL, ctx.getResources().getString(R.string.net_bradalin_app_config_api_base_url));
	}

	public void setBaseUrl(String baseUrl) {
		edit().putString(PREF_BASE_URL, baseUrl).apply();
	}

	public String getLegacyOAuthToken() { return prefs.getString(PREF_REFRESH_TOKEN, null); }

	public void clearLegacyOAuthToken() { edit().remove(PREF_REFRESH_TOKEN).apply(); }
	
	public String getLanguage() {
		// Empty string when no language has been chosen.
		return prefs.getString(PREF_LANGUAGE, "");
	}

	/**
	 * Returns the stored override if present, otherwise the app_name resource; resetAppName
	 * removes the override so the resource applies again.
	 */
	public String getAppName() { return prefs.getString(PREF_APP_NAME, ctx.getResources().getString(R.string.app_name)); }

	public void setAppName(String name) { edit().putString(PREF_APP_NAME, name).apply(); }

	public void resetAppName() { edit().remove(PREF_APP_NAME).apply(); }
}
