/*
 * Starts a single PayPal or Alipay payment described by the launching intent's extras and turns a
 * confirmed payment into a license. onCreate reads the extras and starts the chosen channel. It
 * then saves user id, package, type, channel and price in the default preferences, keyed by an
 * order id taken from the current time. PayPal returns through onActivityResult with request code
 * 1, which also reports the order to the server. Alipay returns through mPayResultListener, which
 * reads the saved entry back by order id. Both paths call sendPaymentResult and then finish, and
 * onDestroy stops whichever channel was started.
 */
package com.peldavik.pay.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.peldavik.os.Build;
import com.peldavik.pay.R;
import com.peldavik.pay.payment.util.Utils;
import com.paypal.android.sdk.api.PayPal;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

public class PeldaVikPaymentRequestActivity extends Activity {

    /**
     * Keys of the extras the caller supplies; all of them are read as strings, the price included.
     */
    private static final String PAYMENT_PARAM_PACKAGENAME = "packagename";
    private static final String PAYMENT_PARAM_CHANNEL = "channel";
    private static final String PAYMENT_PARAM_NAME = "name";
    private static final String PAYMENT_PARAM_DESCRIPTION = "description";
    private static final String PAYMENT_PARAM_PRICE = "price";
    private static final String PAYMENT_PARAM_TYPE = "type";

    private ProgressDialog mProgressDialog;
    private SharedPreferences mPrefs;

    private Bundle mBundle;
    private String mPackageName;
    private String mChannel;
    private String mUserId;
    private String mName;
    private String mDescription;
    private String mPrice;
    /**
     * The current time in milliseconds as text; it doubles as the preferences key for this order's
     * saved details.
     */
    private String mOrderId;
    private String mProductType;

    /**
     * Handles the Alipay outcome. A license is written only when the payment result is 0 and the
     * saved order entry exists, and the activity finishes either way.
     */
    private PayResultListener mPayResultListener = new PayResultListener() {
        @Override
        public void onPayFinish(Context payViewContext, String orderId,
                int result,String resultString, int payType,
                float amount, String goodsName) {
            mBundle = null;
            // The entry written in onCreate is the only link from the Alipay order id back to the
            // buyer details, so a missing entry skips the license.
            String orderInfo = mPrefs.getString(orderId, null);
            if (result == 0 && !TextUtils.isEmpty(orderInfo)) {
                // Fields follow the order written in onCreate: 0 user id, 1 package, 2 type, 3
                // channel, 4 price. The license uses the amount passed to the listener rather than
                // field 4.
                String[] infos = orderInfo.split(",");
                PayConnect.getInstance(payViewContext).closePayView(payViewContext);
                PayConnect.getInstance(payViewContext).confirm(orderId, payType);
                sendPaymentResult(amount, infos[0], infos[2], infos[3], infos[1]);
            }
            finish();
        }
    };

    public PeldaVikPaymentRequestActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBundle = getIntent().getExtras();

        // Without extras there is nothing to pay for, so the activity ends before any field is
        // set.
        if (mBundle == null) {
            finish();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the dialog stays until sendPaymentResult cancels it or the activity
        // ends.
        mProgressDialog.setCancelable(false);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mPackageName = mBundle.getString(PAYMENT_PARAM_PACKAGENAME);
        mChannel = mBundle.getString(PAYMENT_PARAM_CHANNEL);
        mName = mBundle.getString(PAYMENT_PARAM_NAME);
        mDescription = mBundle.getString(PAYMENT_PARAM_DESCRIPTION);
        mPrice = mBundle.getString(PAYMENT_PARAM_PRICE);
        mOrderId = String.valueOf(System.currentTimeMillis());
        mUserId = Build.getUniqueID(PeldaVikPaymentRequestActivity.this);
        mProductType = mBundle.getString(PAYMENT_PARAM_TYPE);

        // A missing channel extra throws a NullPointerException here. Any channel other than
        // paypal or alipay starts nothing, yet the order is still saved and the dialog shown.
        if (mChannel.equals("paypal")) {
            Intent intent = new Intent(this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PayPal.config);
            startService(intent);
            // The PayPal outcome comes back through onActivityResult under request code 1.
            PayPal.onPayPalDonatePressed(this, mPrice, mDescription);
        } else if (mChannel.equals("alipay")) {
            PayPal.payConnectInit(this);
            // Float.valueOf throws on a missing or non-numeric price, before the order is saved.
            PayConnect.getInstance(this).aliPay(this, mOrderId, mUserId,
                    Float.valueOf(mPrice), mName, mDescription, "http://cloud.payments.example/pay/wanpu",
                    mPayResultListener);
        }

        // Saved as userId,package,type,channel,price, the field order mPayResultListener splits
        // on.
        StringBuffer buffer = new StringBuffer();
        buffer.append(mUserId).append(",");
        buffer.append(mPackageName).append(",");
        buffer.append(mProductType).append(",");
        buffer.append(mChannel).append(",");
        buffer.append(mPrice);
        mPrefs.edit().putString(mOrderId, buffer.toString()).apply();

        mProgressDialog.show();
    }

    private void sendPaymentResult(float price, String userId,
            String productType, String channel, String packageName) {
        // Closes the loading dialog before the license is written; RESULT_OK follows, and the
        // caller finishes afterwards.
        mProgressDialog.cancel();
        PeldaVikPaymentController.genLicenseFile(this, price, userId,
                productType, channel, packageName);
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mBundle = null;

        // Only request code 1 with RESULT_OK and a confirmation object counts. Any other outcome
        // finishes with no license and no report.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                    data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    // The price goes through unscaled because genLicenseFile applies the PayPal
                    // factor of 6 itself.
                    sendPaymentResult(Float.valueOf(mPrice), mUserId,
                        mProductType, mChannel, mPackageName);

                    // The report record is order id, user id, 8, 0, price times 6 and pay time, so
                    // a price of 5 reports 30.0.
                    StringBuilder builder = new StringBuilder();
                    builder.append(mOrderId).append(",");
                    builder.append(mUserId).append(",");
                    builder.append(8).append(",");
                    builder.append(0).append(",");
                    builder.append(Float.valueOf(mPrice) * 6).append(",");
                    builder.append(Utils.getPayTime());
                    PeldaVikPaymentController.reportPayment(Utils.genEncryptInfo(builder.toString()), mPrefs);
                }
            }
        }

        finish();
    }

    private void stopPaymentService() {
        // The constant is compared first, so a null channel, as after the early finish in
        // onCreate, stops nothing.
        if ("paypal".equals(mChannel)) {
            stopService(new Intent(this, PayPalService.class));
        } else if ("alipay".equals(mChannel)) {
            PayConnect.getInstance(this).close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPaymentService();
    }
}
