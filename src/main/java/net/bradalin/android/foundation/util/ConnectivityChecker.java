/*
 * Probes whether an HTTP endpoint answers by opening a connection with the app's default timeouts
 * and reading only the status code.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.bradalin.android.foundation.app.ABradalinApp;

public class ConnectivityChecker {
    private static final String TAG = ConnectivityChecker.class.getName();

    private ConnectivityChecker() {}

    /**
     * Blocks for up to the connect and read timeouts, so it must run off the main thread.
     */
    public static boolean checkHttpEndpoint(String address) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(address);

            connection = (HttpURLConnection)url.openConnection();
            // The same timeouts as the app's API client has by default, so a server that never
            // answers counts as unreachable.
            connection.setConnectTimeout(ABradalinApp.DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(ABradalinApp.DEFAULT_READ_TIMEOUT);

            // Any status below 400 counts as reachable, for example 200 or 304; 404 or 500 return
            // false, and a timeout or refused connection arrives as an IOException and also yields
            // false.
            return (connection.getResponseCode() < 400);

        } catch (MalformedURLException ex) {
            Log.w(TAG, "Bad address to check: " + address);
            return false;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to check: " + address, ex);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
