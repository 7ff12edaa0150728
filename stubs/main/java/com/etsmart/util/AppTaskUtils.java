package com.etsmart.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/**
 * Stand-in for the etsmart utility library's AppTaskUtils (not served by any registry): local
 * broadcasts through the support LocalBroadcastManager, and whether this app is out of the
 * foreground.
 */
public class AppTaskUtils {

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcastAction(Context context, String action) {
        sendLocalBroadcast(context, new Intent(action));
    }

    /**
     * True when this app's process is not the one the user sees in front.
     */
    public static boolean isOtherAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
