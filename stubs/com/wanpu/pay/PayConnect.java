package com.wanpu.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the pay (billing) SDK, which is not rebuilt here: nobody can pay through it,
 * so every order is answered unpaid.
 */
public class PayConnect {

    private static PayConnect sInstance;

    public static synchronized PayConnect getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PayConnect();
        }
        return sInstance;
    }

    /** Answers unpaid on the main looper, after the caller's current work. */
    public void aliPay(final Context context, final String orderId, String userId, final float price,
            final String goodsName, String description, String notifyUrl,
            final PayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayFinish(context, orderId, -1, "unpaid", 0, price, goodsName);
            }
        });
    }

    public void closePayView(Context context) {
    }

    public void confirm(String orderId, int payType) {
    }

    public void close() {
    }
}
