/*
 * Turns on WebView features through reflection, so the call is skipped where a WebSettings
 * implementation lacks the method.
 */
package com.obtatec.supergou;

import android.webkit.WebSettings;

import com.obtatec.supergou.utils.LogUtils;

import java.lang.reflect.Method;

public class WebViewReflect {

    private static final String TAG = "WebViewReflect";

    public static void setDomStorage(WebSettings settings) {
        try {
            Method method = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
            method.invoke(settings, true);
        } catch (Exception e) {
            LogUtils.loge(TAG, LogUtils.getThreadName(), e);
        }
    }
}
