/*
 * Fetches the amount already paid by this device's user from the server and rewrites the license
 * from it. onCreate shows a non-cancelable progress dialog and posts the user id. The callback
 * runs on the request's worker thread and parses the JSON reply. When the reply has total, it
 * writes a license for com.android.settings. The activity result carries 200, 408 or 500, and the
 * finally block always closes the dialog and finishes.
 */
package com.peldavik.pay.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.peldavik.os.Build;
import com.peldavik.pay.R;
import com.peldavik.pay.payment.misc.Constants;
import com.peldavik.security.License;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PeldaVikPaymentRestoreActivity extends Activity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        getPaidInfo(this, Build.getUniqueID(this));
    }

    private void getPaidInfo(Context context, String userId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("user_id").append("=").append(userId);
        PeldaVikPaymentController.sendPostRequest("http://cloud.payments.example/pay/paid", buffer.toString(),
            new PeldaVikPaymentController.Callback() {

            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("total")) {
                        License.genLicense(context,
                            Constants.LICENSE_FILE,
                            "com.android.settings",
                            jsonObject.getString("pay_time") + "000",
                            jsonObject.getString("total"));
                    }
                    // Reached even when total is absent, so a reply without total still returns
                    // 200.
                    setResult(200);
                } catch (SocketTimeoutException e) {
                    // 408 when a SocketTimeoutException escapes the try block.
                    setResult(408);
                } catch (JSONException e) {
                    // 500 for a reply that is not a JSON object.
                    setResult(500);
                } catch (Exception e) {
                    // Any other exception, including one from a null result or from writing the
                    // license, also gives 500.
                    setResult(500);
                } finally {
                    // Runs on every path, so the dialog never outlives the request and the
                    // activity always finishes.
                    mProgressDialog.cancel();
                    finish();
                }
            }
        });
    }
}
