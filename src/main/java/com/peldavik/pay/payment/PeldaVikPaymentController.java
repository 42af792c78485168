/*
 * Sends form-encoded POST requests on a background thread and turns paid orders into license
 * files. reportPayment posts an encrypted order string and keeps each order whose upload failed in
 * a preferences string set, dropping it again once a later report of the same string succeeds.
 * genLicenseFile adds up donation amounts and writes them to the license file at
 * Constants.LICENSE_FILE. sendPostRequest is the shared transport: it runs HttpRetriever.retrieve
 * on a new thread and hands the response to a Callback on that same thread, so callbacks must not
 * touch views directly.
 */
package com.peldavik.pay.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.peldavik.pay.payment.misc.Constants;
import com.peldavik.pay.payment.net.HttpRetriever;
import com.peldavik.security.License;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PeldaVikPaymentController {

    /**
     * Passed as the timeout argument of every HttpRetriever.retrieve call.
     */
    private final static int REQUEST_TIMEOUT = 10 * 1000;

    /**
     * Receives the raw response text of a request, always on the worker thread started by
     * sendPostRequest.
     */
    public interface Callback {
        public void onResult(String result);
    }

    /**
     * Uploads encrypted order info to the server. Orders whose report failed
     * are kept in the preferences until a later report succeeds.
     */
    public static void reportPayment(final String orderInfo, final SharedPreferences prefs) {
        StringBuffer buffer = new StringBuffer();
        // The body is a single order_info pair, and the value is appended without URL-encoding.
        buffer.append("order_info").append("=").append(orderInfo);
        sendPostRequest("http://cloud.payments.example/pay/paypal", buffer.toString(),
            new Callback() {
                @Override
                public void onResult(String result) {
                    // copy, the set returned by the preferences must not be modified
                    Set<String> set = new HashSet<String>(
                            prefs.getStringSet("PAYMENT_REPORT_ERROR", new HashSet<String>()));
                    // Anything other than the exact text success, including a null result, counts
                    // as a failure and the order is remembered once.
                    if (!TextUtils.equals(result, "success")) {
                        if (!set.contains(orderInfo)) {
                            set.add(orderInfo);
                            prefs.edit().putStringSet("PAYMENT_REPORT_ERROR", set).apply();
                        }
                    } else {
                        // On success the order leaves the retry set; if it was the last entry the
                        // key is removed rather than stored as an empty set.
                        if (!set.isEmpty()) {
                            set.remove(orderInfo);
                            if (set.size() == 0) {
                                prefs.edit().remove("PAYMENT_REPORT_ERROR").apply();
                            } else {
                                prefs.edit().putStringSet("PAYMENT_REPORT_ERROR", set).apply();
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Only donation orders produce a license, and other product types return without writing
     * anything. When the existing license has the same user and package, the new amount is added
     * to the stored one, and the whole license is rewritten with the current time.
     */
    protected static void genLicenseFile(Context context, float price, String userId,
            String productType, String channel, String packageName) {

        if (TextUtils.equals(productType, "donation")) {
            if (channel.equals("paypal")) {
                // PayPal amounts are multiplied by 6 before they are stored, so 5 becomes 30;
                // point-channel amounts are stored as given.
                price = price * 6;
            }
            try {
                // add the amount of an existing license of the same user and package
                if (new File(Constants.LICENSE_FILE).exists()) {
                    // The license text is split on spaces: field 0 is compared with the user id,
                    // field 1 with the package name, and the last field is read as the stored
                    // amount.
                    String[] infos = License.readLincense(Constants.LICENSE_FILE,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCwN8FdvNOu5A8yP2Bfb7rk1o6NdXik/DO+Kw6+q7nIZjTh4qpPL3Gyoa7A3MI01gTRKaM+MU2+zkiZND8qoB8EGlF6BfDfi9BLyFyx+nOTgz3KDEYutLJhopS18DfrdZTohNXsM7+MEsk5y+GHFjYHePXNoE4fjtfCg3xbtwU29wIDAQAB")
                        .split(" ");
                    if (infos[0].equals(userId) && infos[1].equals(packageName)) {
                        // Example: a stored 30 plus a new PayPal donation of 5 (30 after scaling)
                        // writes 60.
                        price = price + Float.valueOf(infos[infos.length - 1]);
                    }
                }
                License.genLicense(context, Constants.LICENSE_FILE, packageName,
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(price));

            } catch (Exception e) {
                // A failure while reading or parsing the old license skips writing the new one,
                // and every error is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts its own thread, with no pooling or cancellation. Concurrent requests run in
     * no fixed order, and the callback runs once retrieve returns.
     */
    protected static void sendPostRequest(final String path, final String params, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String result = HttpRetriever.retrieve(path, params, REQUEST_TIMEOUT);
                callback.onResult(result);
            }
        }.start();
    }
}
