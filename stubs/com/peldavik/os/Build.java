package com.peldavik.os;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the platform's com.peldavik.os.Build: the device id is the device's ANDROID_ID.
 */
public class Build {

    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
