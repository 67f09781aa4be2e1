/*
 * Hosts a single WebView that opens the URL passed in the launching intent's "url" extra, with a
 * custom action bar (title, finish, refresh) and on-page back and forward buttons. When no network
 * is active at start, it shows a bundled offline page and registers ConnectionStateReceiver, which
 * loads the original URL once a connection appears and then unregisters itself. MyWebViewClient
 * sends tel:, wtai mc and sms: links to other apps, replaces failed loads with the offline page,
 * and recomputes which navigation buttons are enabled after every finished load. Back and forward
 * navigation, from both the buttons and the Back key, skips offline-page entries in the history so
 * stepping never lands on that page.
 */
package com.obtatec.supergou;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.supergou.utils.LogUtils;
import com.obtatec.supergou.utils.UAUtils;

public class WebViewActivity extends UpgradeActivity{
    private static String TAG = WebViewActivity.class.getSimpleName();
    private MyWebView mWebView;
    private TextView mTitleView;
    private ImageView mGoback,mFinish,mRefresh,mGoAhead;
    private View mTitleBar,mCacheing;
    private MyOnClicklistenter mMyonClicklistenter;
    /**
     * Upper bound handed to setAppCacheMaxSize: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final long CACHE_MAX_SIZE = 8 * 1024 * 1024;
    private ConnectionStateReceiver mConnectionStateReceiver;
    private MyBroadcastReceiver mDownloadReceiver;
    /**
     * Bundled offline page, loaded when there is no connection or a load fails; elsewhere it is
     * recognised by the file name unnetwork.html inside history entries and page URLs.
     */
    static final String NO_NET = "file:///android_asset/unnetwork.html";
    /**
     * Of these prefixes, shouldOverrideUrlLoading checks only SCHEME_WTAI_MC.
     */
    static final String SCHEME_WTAI = "wtai://wp/";
    static final String SCHEME_WTAI_AP = "wtai://wp/ap;";
    static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
    static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
    private Context mContext;
    /**
     * Read once from the launching intent in onCreate; loaded at start and loaded again by
     * ConnectionStateReceiver when a connection returns.
     */
    private String mURL;
    public static final int GN_SUPER_GOU_NO_NET  = 1;
    
    @Override
    public void onCreate( Bundle savedInstanceState) {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        mContext = getApplicationContext();
        mMyonClicklistenter = new MyOnClicklistenter();
        mConnectionStateReceiver = new ConnectionStateReceiver();
        mDownloadReceiver = new MyBroadcastReceiver();
        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mURL = getIntent().getStringExtra("url");
        LogUtils.logd(TAG, LogUtils.getThreadName() + "mURL:" + mURL);
        initTitleBar();
        initWebview();
        // The loading indicator starts invisible; onPageStarted shows it for real pages and
        // onPageFinished hides it with GONE.
        mCacheing = findViewById(R.id.loading_page);
        mCacheing.setVisibility(View.INVISIBLE);
    }

    private void initTitleBar() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
      getActionBar().setDisplayShowTitleEnabled(false);
      getActionBar().setDisplayShowHomeEnabled(false); 
      getActionBar().setCustomView(R.layout.custom_action_bar);
      // The mask covers custom view, title and home, but only DISPLAY_SHOW_CUSTOM is set, so this
      // one call also switches title and home off.
      getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM| ActionBar.DISPLAY_SHOW_TITLE| ActionBar.DISPLAY_SHOW_HOME);
      mTitleBar = getActionBar().getCustomView();
      mFinish = (ImageView) mTitleBar.findViewById(R.id.finish);  
      mFinish.setOnClickListener(mMyonClicklistenter); 
      
      // Looked up on the activity rather than on mTitleBar; onReceivedTitle writes each page title
      // here.
      mTitleView=(TextView) findViewById(R.id.title);  
      
        mRefresh =(ImageView) mTitleBar.findViewById(R.id.refresh);
        // Refresh stays disabled until onPageFinished sees that the WebView holds a non-empty URL.
        mRefresh.setEnabled(false);
        mRefresh.setOnClickListener(mMyonClicklistenter); 
    }

    @SuppressLint("NewApi") 
    private void initWebview() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        mWebView= (MyWebView) findViewById(R.id.web);
        WebViewReflect.setDomStorage(mWebView.getSettings());
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus();
        mWebView.setSelected(true);
        //增加缩放按钮
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A wide viewport combined with overview mode lets pages load zoomed out to fit the screen
        // width.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Cache and database storage use the app's private directories from getDir, named appcache
        // and databases and created on demand.
        initCacheWebViewSettings(mWebView);
        mWebView.getSettings().setDisplayZoomControls(false);
        // Replaces WebView's default user agent with the string UAUtils builds for this activity.
        mWebView.getSettings().setUserAgentString(UAUtils.getUserAgent(this));

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setDownloadListener(new MyWebviewdownloadListener());

        mGoAhead = (ImageView) findViewById(R.id.next_page);
        // Both history buttons start disabled; onPageFinished enables them from the back-forward
        // list after each load.
        mGoAhead.setEnabled(false);
        mGoAhead.setOnClickListener(mMyonClicklistenter);
        mGoback = (ImageView) findViewById(R.id.previous_page);
        mGoback.setEnabled(false);
        mGoback.setOnClickListener(mMyonClicklistenter);

        // When offline, isNetworkAvailable has already broadcast its alert request; the offline
        // page is then shown and the receiver waits to load mURL. When online, mURL loads directly
        // and no receiver is registered.
        if(!isNetworkAvailable()) {
            LogUtils.logd(TAG, LogUtils.getThreadName() + "no net");
            mWebView.loadUrl(NO_NET);
            mConnectionStateReceiver.registerConnectionStateListener();
        } else {
            LogUtils.logd(TAG, LogUtils.getThreadName() + "start loadding");
            mWebView.loadUrl(mURL);
        }
    }
    /**
     * Turns on application cache, database and DOM storage, caps the cache at CACHE_MAX_SIZE and
     * keeps both stores in per-app directories.
     */
    private void initCacheWebViewSettings(MyWebView cachedWebView) {
        cachedWebView.getSettings().setAppCacheEnabled(true);
        cachedWebView.getSettings().setDatabaseEnabled(true);
        // 网页本地存储开启 DomStorage
        cachedWebView.getSettings().setDomStorageEnabled(true);
        // 缓存大小
        cachedWebView.getSettings().setAppCacheMaxSize(CACHE_MAX_SIZE);
        // 应用缓存的路径
        cachedWebView.getSettings().setAppCachePath(getDir("appcache", 0).getPath());
        cachedWebView.getSettings().setDatabasePath(getDir("databases", 0).getPath());
    }
    
    /**
     * Back key: when the back button is enabled, it steps back through goBack and consumes the
     * key; otherwise it finishes the activity and still passes the key to the superclass. Other
     * keys go straight to super. If there is no WebView, it returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        if (mWebView == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(mGoback.isEnabled()){
                    goBack();
                    
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    return true;
                }else{
                    finish();
                }
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);

    }
    
   
    /**
     * Intents whose action is android.intent.action.WEB_SEARCH are dropped, so no activity starts
     * and no result arrives for requestCode. Intents with no action or any other action pass
     * through unchanged.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtils.log(TAG," intent  action === " + intent.getAction() +" intent.getFlags() " + intent.getFlags()
                + " intent.getExtras() == " + intent.getExtras() );
        if(TextUtils.isEmpty(intent.getAction())){
            super.startActivityForResult(intent, requestCode);
        }else if(!intent.getAction().equals("android.intent.action.WEB_SEARCH")){
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDownloadReceiver);
        try {
            mConnectionStateReceiver.unregisterConnectionStateListener();
        } catch (IllegalArgumentException e) {
            // not waiting: the start was online, or the connection has come and it was removed
        }
        super.onDestroy();
    }
    
    
    
    /**
     * Only logs the url extra; nothing is reloaded here, because mURL was fixed in onCreate.
     */
    @Override
    protected void onResume() {
        LogUtils.logd(TAG, LogUtils.getThreadName() + "new URL:" + getIntent().getStringExtra("url"));
        super.onResume();
    }

    /**
     * Hands every download the WebView offers to the system DownloadManager instead of fetching it
     * in the page.
     */
    class MyWebviewdownloadListener implements DownloadListener{

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            DownloadManager loadmandager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request= new DownloadManager.Request(Uri.parse(url));  
            request.addRequestHeader("Accept-Language", "en-us,en;q=0.5");
            request.addRequestHeader("Accept-Encoding", "gzip, deflate");
            request.addRequestHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            request.addRequestHeader("Cache-Control", "max-age=0");
            String filename = url.substring(url.lastIndexOf("/") + 1);
            LogUtils.logd(TAG, LogUtils.getThreadName()+filename);
            request.setTitle(filename);
            // Saved under the public Downloads directory of external storage; enqueue returns at
            // once and the transfer runs in the system service.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            loadmandager.enqueue(request);
        }
    }
    
    /**
     * Only logs, and only when the action is ACTION_DOWNLOAD_COMPLETE; other actions are ignored.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {  
        @Override
        public void onReceive(Context context, Intent intent) {  
            LogUtils.logd(TAG, LogUtils.getThreadName());
            String action = intent.getAction();  
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {  
                LogUtils.logd(TAG, LogUtils.getThreadName() + DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            }  
  
        }  
  
    }  
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view,newProgress);
        }

        /**
         * Every title WebView reports replaces the text in mTitleView, so the bar follows the
         * current page.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            LogUtils.logd(TAG, LogUtils.getThreadName()+"title: " + title);
            mTitleView.setText(title);
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * Decides where links go, drives the loading indicator, sets history-button state and falls
     * back to the offline page on errors.
     */
    class MyWebViewClient extends WebViewClient{
        
        /**
         * Returns true for links handed to another app (tel:, wtai mc, sms:), which stops
         * WebView loading them. A URL containing both wlanacname and wlanuserip starts a load of
         * the offline page in its place and returns true too. Every other URL gets the superclass
         * answer, and a null view returns false without any check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.logd(TAG, LogUtils.getThreadName() + "url==" + url);
            boolean overridden = false;
            if(view != null){
                 if(url.startsWith("tel:")){
                     String number = null;
                     // Everything from ? on is cut from the number, so tel:12345?x=1 opens
                     // tel:12345.
                     if (url.contains("?")) {
                         number = url.substring("tel:".length(), url.indexOf("?"));
                     } else {
                         number = url.substring("tel:".length());
                     }
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
                     startActivity(intent);
                     overridden = true;
                 }else if(url.startsWith(SCHEME_WTAI_MC)){
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(SCHEME_WTAI_MC.length()))); 
                     startActivity(intent);
                     overridden = true;
                 }else if(url.startsWith("sms:")){
                     // sms: URIs go out unchanged, parameters included.
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     startActivity(intent);
                     overridden = true;
                 }
                else if( url.contains(sCMCCIDENTIFICATION1) && url.contains(sCMCCIDENTIFICATION2) ){
                    mWebView.loadUrl(NO_NET);
                    overridden = true;
                }

                else{
                     overridden = super.shouldOverrideUrlLoading(view, url);
                 }
            }
            return overridden;
        }
        
        /**
         * Overridden only to log; the superclass method is not called.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
        }
        
        /**
         * The offline page and empty URLs never show the indicator, so it stays hidden while the
         * app waits for a connection.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.logd(TAG, LogUtils.getThreadName() + mWebView.canGoBack() + url + "webview:" + view );
            if(!TextUtils.isEmpty(url) && !url.contains("unnetwork.html") ){
                    LogUtils.logd(TAG, LogUtils.getThreadName() + "have net ");
                    mCacheing.setVisibility(View.VISIBLE);
            }
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            if(!TextUtils.isEmpty(url)){
                {
                    mCacheing.setVisibility(View.GONE);
                    
                    // index is the current entry and count is the list size; each
                    // copyBackForwardList call takes a fresh snapshot.
                    int index= mWebView.copyBackForwardList().getCurrentIndex();
                    int count= mWebView.copyBackForwardList().getSize();
                    LogUtils.logd(TAG, LogUtils.getThreadName() + "index:" + index + "count:" + count);
                    // Back is enabled unless the only earlier entry is the offline page. With
                    // history [offline, A] at index 1, the previous entry is offline and index <
                    // 2, so back is off. With [X, offline, A] at index 2, back stays on and goBack
                    // jumps to X.
                    if(mWebView.canGoBack()) {
                        WebHistoryItem item = mWebView.copyBackForwardList().getItemAtIndex(index-1);
                        if(item.getUrl().contains("unnetwork.html")) {
                            if(index<2){
                                mGoback.setEnabled(false);
                            } else {
                                mGoback.setEnabled(true);
                            }
                        } else {
                            mGoback.setEnabled(true);
                        }
                    } else {
                        mGoback.setEnabled(false);
                    }
                    
                    // Forward mirrors back: if the next entry is the offline page and nothing
                    // follows it, forward is off. With [A, B, offline] at index 1, count - index =
                    // 2, so forward is off. With [A, B, offline, C] the difference is 3, so
                    // forward is on and reaches C.
                    if(mWebView.canGoForward()) {
                        LogUtils.logd(TAG, LogUtils.getThreadName() + "can go forward");
                        WebHistoryItem item = mWebView.copyBackForwardList().getItemAtIndex(index+1);
                        LogUtils.logd(TAG, LogUtils.getThreadName() + "item.geturl():" + item.getUrl());
                        if(item.getUrl().contains("unnetwork.html")) {  
                            if(count - index  <=2) {
                                LogUtils.logd(TAG, LogUtils.getThreadName() + "can go forward1111: false");
                                mGoAhead.setEnabled(false);
                            } else {
                                LogUtils.logd(TAG, LogUtils.getThreadName() + "can go forward2222: true");
                                mGoAhead.setEnabled(true);
                            }
                        } else {
                            LogUtils.logd(TAG, LogUtils.getThreadName() + "can go forward3333:true");
                            mGoAhead.setEnabled(true);
                        }
                    } else {
                        LogUtils.logd(TAG, LogUtils.getThreadName() + "can go forward4444: false");
                        mGoAhead.setEnabled(false);
                    }
                    // Refresh is usable only while the WebView reports a non-empty current URL.
                    mRefresh.setEnabled(!(mWebView.getUrl() == null || mWebView.getUrl().length() <= 0));
                    super.onPageFinished(view, url);
                }
            }
        }
        
        
        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            super.onLoadResource(view , url);
        }
        
        /**
         * Any load error reported here replaces the page with the offline page; pressing refresh
         * on that page then calls goBack instead of reloading it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description ,
                String failingUrl) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            mWebView.loadUrl(NO_NET);
            super.onReceivedError(view,errorCode,description ,failingUrl);
        }
        
        /**
         * No option to proceed is offered, so every certificate error ends that load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时取消加载
            handler.cancel();
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        
    }
    
    /**
     * Reports whether an active network is connected. When none is, every call also broadcasts
     * gn.android.intent.action.SHOW_3GWIFIALERT with this package name under appname, then returns
     * false.
     */
    public boolean isNetworkAvailable() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
               boolean isNetworkAvailable = true;
               ConnectivityManager cm = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);

               NetworkInfo networkInfo = cm.getActiveNetworkInfo();
               if (networkInfo != null && networkInfo.isConnected()) {
               } else {
                   Intent intent = new Intent("gn.android.intent.action.SHOW_3GWIFIALERT");
                   intent.putExtra("appname", getPackageName());
                   sendBroadcast(intent);
                   isNetworkAvailable = false;
               }
               return isNetworkAvailable;
    }
    
    /**
     * Steps back one page and skips an offline-page entry. If the previous entry is the offline
     * page, the entry before that is loaded by URL, which adds a new history entry instead of
     * moving the index. Any exception while reading the list, such as no entry at index-2, is
     * caught and logged, and the page stays as it is.
     */
    private void goBack(){
        LogUtils.logd(TAG, LogUtils.getThreadName());
        if(mWebView.canGoBack()) {
            int index= mWebView.copyBackForwardList().getCurrentIndex();
            try{
                WebHistoryItem item = mWebView.copyBackForwardList().getItemAtIndex(index-1);
                if(item.getUrl().contains("unnetwork.html")) {
                    WebHistoryItem itemNext = mWebView.copyBackForwardList().getItemAtIndex(index-2);
                    mWebView.loadUrl(itemNext.getUrl());
                } else {
                    mWebView.goBack();
                }
            }catch(Exception e){
                e.printStackTrace();
                LogUtils.logd(TAG, LogUtils.getThreadName() + "e:" + e);
            }
        }

    }
    /**
     * Dispatches clicks from the history buttons, finish and refresh by view id.
     */
    class MyOnClicklistenter implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            LogUtils.logd(TAG, LogUtils.getThreadName());
            switch(v.getId()){
                case R.id.previous_page:
                    goBack();
                    
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    
                    break;
                case R.id.next_page:
                    LogUtils.logd(TAG, LogUtils.getThreadName()+"next_page");
                    if (mWebView.canGoForward()) {
                        LogUtils.logd(TAG, LogUtils.getThreadName()+"next_page: canGoForward ");
                        // Uses the same skipping rule as goBack, but forward: an offline-page
                        // entry ahead is jumped by loading the entry after it, which starts a new
                        // navigation instead of moving forward in the list.
                        int index= mWebView.copyBackForwardList().getCurrentIndex();
                        try{
                            WebHistoryItem item = mWebView.copyBackForwardList().getItemAtIndex(index+1);
                            if(item.getUrl().contains("unnetwork.html")) {
                                LogUtils.logd(TAG, LogUtils.getThreadName()+"next_page: canGoForward next page");
                                WebHistoryItem itemNext = mWebView.copyBackForwardList().getItemAtIndex(index+2);
                                mWebView.loadUrl(itemNext.getUrl());
                            } else {
                                LogUtils.logd(TAG, LogUtils.getThreadName()+"goForwar");
                                mWebView.goForward();
                            }
                        }catch(Exception e){
                            LogUtils.logd(TAG, LogUtils.getThreadName() + "e:" + e);
                        }
                    }   
                    break;
                // Finish calls exit on the GnSuperGouApp application object; this activity's own
                // finish is not called here.
                case R.id.finish:
                    ((GnSuperGouApp) getApplication()).exit();
                    break;
                case R.id.refresh:
                    // The match is exact against NO_NET. On the offline page, refresh steps back;
                    // on any other page, the current URL is loaded again with loadUrl.
                    if(mWebView.getUrl().equals(NO_NET)){
                        LogUtils.logd(TAG, LogUtils.getThreadName() + "error");
                        mWebView.goBack();
                    } else {
                        LogUtils.logd(TAG, LogUtils.getThreadName());
                        mWebView.loadUrl(mWebView.getUrl());
                    }
                    break;
            }
            
        }
        
    }
    /**
     * One-shot listener used for the no-network start. It loads mURL at the first connectivity
     * broadcast that finds a connected network, then unregisters itself straight away; onDestroy
     * removes it if it is still waiting.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.log(TAG, LogUtils.getThreadName() + "listening net change ok" + action );
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) 
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    LogUtils.log(TAG, LogUtils.getThreadName() + "listening net changeok  mURL:"+mURL );
                    mWebView.loadUrl(mURL);
                    mContext.unregisterReceiver(mConnectionStateReceiver);
                }
            }
        }
        /**
         * Registers on mContext, the application context, so removal must also go through
         * mContext.
         */
        public void registerConnectionStateListener() {
            LogUtils.log(TAG, LogUtils.getThreadName() + "listening net change" );
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (mConnectionStateReceiver != null) {
                mContext.registerReceiver(mConnectionStateReceiver, intentFilter);
            }
        }
        
        /**
         * Valid only while registered: Context.unregisterReceiver throws IllegalArgumentException
         * for a receiver that is not registered, which is the case once onReceive has removed it.
         */
        public void unregisterConnectionStateListener() {
            if (mConnectionStateReceiver != null) {
                LogUtils.log(TAG, LogUtils.getThreadName() + "do not listen netchange" );
                mContext.unregisterReceiver(mConnectionStateReceiver);
            }
        }
    }

    /**
     * Both markers must appear in one URL for shouldOverrideUrlLoading to swap in the offline
     * page.
     */
    private static String sCMCCIDENTIFICATION1 = "wlanacname";
    private static String sCMCCIDENTIFICATION2 = "wlanuserip";
}
