/*
 * Holds the fixed path of the licence file on external storage and the key that the order info is
 * encrypted under.
 */
package com.peldavik.pay.payment.misc;

import android.os.Environment;

public class Constants {

    public final static String LICENSE_FILE =
            Environment.getExternalStorageDirectory().getPath() + "/.peldavik/license";

    // key shared with the payment server, for the order info
    public final static String ORDER_KEY = "pe1daV1kPayOrder";
}
