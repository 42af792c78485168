package com.wanpu.pay;

import android.content.Context;

/** Stand-in for the pay SDK's listener of a finished payment; result 0 is paid. */
public interface PayResultListener {
    void onPayFinish(Context payViewContext, String orderId, int result, String resultString,
            int payType, float amount, String goodsName);
}
