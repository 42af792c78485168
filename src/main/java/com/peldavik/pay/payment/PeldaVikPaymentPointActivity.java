/*
 * Lets the user earn points through an offer wall and turns them into a donation license. onCreate
 * opens the offers, and closing them queries the points balance, which getUpdatePoints receives.
 * Points are spent in whole hundreds, and each hundred counts as 1.0 of price. The price is
 * written to the license and reported to the server. mUpdateResults is then posted to the main
 * thread to show a toast, set the result and finish; a balance under 100 shows only the failure
 * toast.
 */
package com.peldavik.pay.payment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.AppListener;
import cn.waps.UpdatePointsListener;

import com.peldavik.os.Build;
import com.peldavik.pay.R;
import com.peldavik.pay.payment.util.Utils;
import com.paypal.android.sdk.api.PayPal;

public class PeldaVikPaymentPointActivity extends Activity implements UpdatePointsListener {

    /**
     * Created with the activity on the main thread, so mUpdateResults always runs there, whichever
     * thread posts it.
     */
    private final Handler mHandler = new Handler();

    /**
     * 0 means nothing was spent and 1 means points were spent; it is set just before
     * mUpdateResults is posted, and mUpdateResults reads it.
     */
    private int mSpendPointStatus;
    private Float mPrice;
    private int mPaid;

    /**
     * Every branch ends in finish(), but only status 1 sets RESULT_OK, so a failure leaves the
     * default result.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            switch (mSpendPointStatus) {
                case 0:
                    Toast.makeText(PeldaVikPaymentPointActivity.this,
                        R.string.spend_points_failed,
                        Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // The success text is formatted with mPaid and mPrice as its two arguments.
                    Toast.makeText(PeldaVikPaymentPointActivity.this,
                        String.format(getString(R.string.spend_points_successful),
                        mPaid, mPrice),
                        Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_OK);
                    break;
            }
            finish();
        }
    };

    public PeldaVikPaymentPointActivity() {
        mSpendPointStatus = 0;
        mPrice = 0.0f;
        mPaid = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PayPal.appConnectInit(this);
        // query the points once the offers are closed
        AppConnect.getInstance(this).setOffersCloseListener(new AppListener() {
            @Override
            public void onOffersClose() {
                AppConnect.getInstance(PeldaVikPaymentPointActivity.this).getPoints(
                        PeldaVikPaymentPointActivity.this);
            }
        });
        // Opening the offers is the only thing that leads to a points query.
        AppConnect.getInstance(this).showOffers(this);
    }

    private void sendPaymentResult(float price, String userId,
            String productType, String channel, String packageName) {
        PeldaVikPaymentController.genLicenseFile(this, price, userId,
                productType, channel, packageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the AppConnect instance when the activity is destroyed.
        AppConnect.getInstance(this).close();
    }

    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        // Fewer than 100 points buy nothing and go straight to the failure toast.
        if (pointTotal >= 100) {
            String userId = Build.getUniqueID(this);
            // Rounds down to whole hundreds: 250 points gives mPaid 200 and mPrice 2.0, and the
            // remaining 50 stay unspent.
            mPaid = (pointTotal / 100) * 100;
            mPrice = (float) mPaid / 100;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The channel is point, so genLicenseFile keeps the price unscaled; the license is
            // always tied to com.android.settings.
            sendPaymentResult(mPrice, userId, "donation", "point", "com.android.settings");

            // The report record is comma-separated: timestamp, user id, 99, 0, price and pay time.
            // Utils.genEncryptInfo then encrypts it.
            StringBuilder builder = new StringBuilder();
            builder.append(String.valueOf(System.currentTimeMillis())).append(",");
            builder.append(userId).append(",");
            builder.append(99).append(",");
            builder.append(0).append(",");
            builder.append(mPrice).append(",");
            builder.append(Utils.getPayTime());

            AppConnect.getInstance(this).spendPoints(mPaid);

            PeldaVikPaymentController.reportPayment(Utils.genEncryptInfo(builder.toString()), prefs);

            // The status becomes 1 right after the spend and report are issued, without waiting
            // for either of them to finish.
            mSpendPointStatus = 1;
            mHandler.post(mUpdateResults);
        } else {
            mSpendPointStatus = 0;
            mHandler.post(mUpdateResults);
        }
    }

    /**
     * A failed points query posts nothing, so no toast, result or finish follows from it.
     */
    @Override
    public void getUpdatePointsFailed(String error) {
    }
}
