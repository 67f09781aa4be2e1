/*
 * The browser's WebView, inflated from the browser layout as R.id.web.
 */
package com.obtatec.supergou;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
