package com.umeng.analytics;

import android.util.Log;

/**
 * Plain stand-in for the Umeng analytics SDK's page tracking (an analytics service, not served by
 * any registry and not rebuilt): it only logs the mode the app asks for.
 */
public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    /**
     * Umeng's SDK sets its page collection mode here; this stub sets nothing.
     */
    public static void setPageCollectionMode(PageMode mode) {
        Log.i("MobclickAgent", "setPageCollectionMode " + mode);
    }
}
