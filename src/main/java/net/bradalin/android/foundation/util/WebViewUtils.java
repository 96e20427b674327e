/*
 * Rewrites a WebView's user agent by deleting the first space-prefixed "Version/" token with its
 * digits and dots.
 */
package net.bradalin.android.foundation.util;

import android.webkit.WebView;

public class WebViewUtils {

    private WebViewUtils() {
        // hide
    }

    public static void fixUserAgent(WebView webview) {
        String userAgentString = webview.getSettings().getUserAgentString();
        userAgentString = userAgentString.replaceFirst(" Version/[0-9.]+", "");
        webview.getSettings().setUserAgentString(userAgentString);
    }

}
