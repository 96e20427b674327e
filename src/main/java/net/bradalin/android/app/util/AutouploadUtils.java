/*
 * Picks a default media upload destination from the server's mount list and the app configuration,
 * then stores it in the app's preferences. The mount is the first one flagged primary. The folder
 * comes from the nested config keys frontend, navigation, androidMedia and name, or else from a
 * fixed fallback.
 */
package net.bradalin.android.app.util;

import android.util.Log;

import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.data.Mounts;

public class AutouploadUtils {
	private static final String TAG = AutouploadUtils.class.getName();

	BradalinApp app;
	Mounts mounts;
	Map<String, Object> appConfig;

	public AutouploadUtils(BradalinApp app, Mounts mounts,
			Map<String, Object> appConfig) {
		this.app = app;
		this.mounts = mounts;
		this.appConfig = appConfig;
	}

	@SuppressWarnings("unchecked")
	public void setDefaultAutoUploadLocation() {
		String mountId = null;
		String path = null;

		if (mounts == null || appConfig == null) {
			return;
		}

		// Only the first primary mount is used; if there is none, mountId stays null and nothing
		// is saved.
		for (Mounts.Mount m : mounts.mounts) {
			if (m.isPrimary) {
				mountId = m.id;
				break;
			}
		}

		if (appConfig.containsKey("frontend")) {
			Map<String, Object> frontend = (Map<String, Object>) appConfig
					.get("frontend");

			if (frontend.containsKey("navigation")) {
				Map<String, Object> navigation = (Map<String, Object>) frontend
						.get("navigation");

				if (navigation.containsKey("androidMedia")) {
					Map<String, Object> androidMedia = (Map<String, Object>) navigation
							.get("androidMedia");

					// A missing name leaves path null, for the fallback below.
					if (androidMedia.get("name") != null) {
						// For example, a name of Camera gives the path /Camera.
						path = "/" + (String) androidMedia.get("name");
					}
				}
			}
		}

		if (path == null) {
			path = "/My Android Media";
		}

		Log.i(TAG, "Default auto upload location: " + mountId + ":" + path);

		if (mountId != null && path != null) {
			app.prefs().setMediaUploadDestination(mountId, path);
		}
	}
}
