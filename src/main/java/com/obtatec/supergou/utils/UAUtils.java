/*
 * Builds the user-agent strings the app sends: getUserAgent for the browser and the statistics
 * client, and getCountUserAgent for the query string of a statistics hit. Both are computed from
 * the device (android.os.Build) and the app's own package info.
 */
package com.obtatec.supergou.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UAUtils {

    private static final String TAG = "UAUtils";

    /**
     * For example "Mozilla/5.0 (Linux; Android 15; Pixel Build/AP3A) com.obtatec.supergou/1.0".
     */
    public static String getUserAgent(Context context) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ") " + context.getPackageName() + "/"
                + getVersionName(context);
    }

    /**
     * The query-string part of a statistics hit, each value encoded, for example
     * "brand=google&model=Pixel&os=15&app=com.obtatec.supergou&version=1.0".
     */
    public static String getCountUserAgent(Context context) {
        return "brand=" + encode(Build.BRAND) + "&model=" + encode(Build.MODEL) + "&os="
                + encode(Build.VERSION.RELEASE) + "&app=" + encode(context.getPackageName())
                + "&version=" + encode(getVersionName(context));
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.loge(TAG, LogUtils.getThreadName(), e);
            return "";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
