/*
 * Builds parts of the order info sent to the payment server: a pay time, and the encrypted and
 * encoded order string.
 */
package com.peldavik.pay.payment.util;

import android.util.Base64;

import com.peldavik.pay.payment.misc.Constants;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /** Now, in Unix seconds. */
    public static String getPayTime() {
        // Integer division drops the milliseconds, so 1700000000123 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** AES under the key shared with the server, as URL-safe Base64 that passes as a form value. */
    public static String genEncryptInfo(String info) {
        try {
            // The 16-byte key selects AES-128; PaymentServer.report decrypts with the same
            // transformation and key, so the two must change together.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Constants.ORDER_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeToString(cipher.doFinal(info.getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
