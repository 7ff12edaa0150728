package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Umeng analytics SDK's configuration (an analytics service, not served by
 * any registry and not rebuilt): it only logs what the app asks for.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setEncryptEnabled(boolean enabled) {
        Log.i("UMConfigure", "setEncryptEnabled " + enabled);
    }

    /**
     * Only logs, leaving pushSecret out; Umeng's init starts its analytics.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + appKey + " " + channel + " " + deviceType);
    }
}
