/*
 * Gives the app one place to start its two vendor SDKs and to launch a PayPal sale. The init
 * methods only fetch each SDK's shared instance, so later calls reuse it. onPayPalDonatePressed
 * builds a USD sale and starts PayPal's PaymentActivity for a result with request code 1, passing
 * the no-network configuration held in config.
 */
package com.paypal.android.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.waps.AppConnect;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.wanpu.pay.PayConnect;

import java.math.BigDecimal;

/**
 * The app's helper for its payment SDKs (not part of PayPal's SDK).
 */
public class PayPal {

    // no client id exists here, so PayPal runs without its servers
    public static final PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);

    public static void appConnectInit(Context context) {
        AppConnect.getInstance(context);
    }

    public static void payConnectInit(Context context) {
        PayConnect.getInstance(context);
    }

    public static void onPayPalDonatePressed(Activity activity, String price, String description) {
        // new BigDecimal throws NumberFormatException unless price is a plain decimal; a price of
        // "1.5" gives an amount of "1.5".
        PayPalPayment payment = new PayPalPayment(new BigDecimal(price), "USD", description,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, 1);
    }
}
