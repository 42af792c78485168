package cn.waps;

import android.content.Context;

/**
 * Stand-in for the offers (ad) SDK, which is not rebuilt here: its wall holds no offers and
 * closes at once, and the points balance starts at 0.
 */
public class AppConnect {

    private static AppConnect sInstance;

    private AppListener mOffersCloseListener;
    private volatile int mPoints;

    public static synchronized AppConnect getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppConnect();
        }
        return sInstance;
    }

    public void setOffersCloseListener(AppListener listener) {
        mOffersCloseListener = listener;
    }

    public void showOffers(Context context) {
        if (mOffersCloseListener != null) {
            mOffersCloseListener.onOffersClose();
        }
    }

    /** Answers from another thread, as the SDK does. */
    public void getPoints(final UpdatePointsListener listener) {
        new Thread() {
            @Override
            public void run() {
                listener.getUpdatePoints("points", mPoints);
            }
        }.start();
    }

    public void spendPoints(int points) {
        mPoints -= points;
    }

    public void close() {
        mOffersCloseListener = null;
    }
}
