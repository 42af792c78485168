/*
 * Sends one form POST and reads the whole reply as a string, folding every failure into null.
 */
package com.peldavik.pay.payment.net;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpRetriever {

    /**
     * Posts params as a form body. Returns the answer's body, or null on any failure.
     */
    public static String retrieve(String url, String params, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives null, just as a thrown error does, so callers can't
            // tell a refusal from a lost connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has no token and gives "" rather than null.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
