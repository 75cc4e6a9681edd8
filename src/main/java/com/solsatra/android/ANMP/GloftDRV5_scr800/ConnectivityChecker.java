/*
 * Probes network reachability by sending one GET to the server URL resolved through NetworkUtil
 * and logging the response code. It returns nothing; failures show up only as log lines or printed
 * stack traces.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class ConnectivityChecker implements Runnable {

    @Override
    public void run() {
        try {
            String url = NetworkUtil.resolveUrl(NetworkUtil.serverUrlKey);

            NetworkUtil.log("serverURL " + url);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(NetworkUtil.connectTimeout);
                connection.setRequestMethod("GET");
                // Asks the server to close the socket after the probe's single response.
                connection.setRequestProperty("Connection", "close");

                int responseCode = connection.getResponseCode();

                NetworkUtil.log("response: " + responseCode);
            } finally {
                // Runs in finally so the connection is released even when getResponseCode throws.
                connection.disconnect();
            }

        } catch (UnknownHostException e) {
            // An unresolvable host is read as having no network and is logged, not printed as a
            // stack trace.
            NetworkUtil.log("No internet avaliable");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
