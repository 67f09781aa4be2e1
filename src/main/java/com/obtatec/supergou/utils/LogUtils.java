/*
 * Logging helpers over android.util.Log used by every class: log at info level, logd at debug
 * level, loge at error level. getThreadName names the calling thread and method, so a line shows
 * where it was written.
 */
package com.obtatec.supergou.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * For example "[main] SearchViewActivity.onCreate: ", from the caller's stack frame.
     */
    public static String getThreadName() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        return "[" + Thread.currentThread().getName() + "] "
                + className.substring(className.lastIndexOf('.') + 1) + "."
                + caller.getMethodName() + ": ";
    }
}
