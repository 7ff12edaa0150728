package com.etsmart.util;

/**
 * Stand-in for the etsmart utility library's ThreadUtils (not served by any registry).
 */
public class ThreadUtils {

    public static boolean isThreadAlive(Thread thread) {
        return thread != null && thread.isAlive();
    }
}
