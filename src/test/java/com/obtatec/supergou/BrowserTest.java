/*
 * Robolectric tests that drive WebViewActivity through the WebViewClient, WebChromeClient and
 * DownloadListener recorded on the shadow of its MyWebView, calling each page's callbacks by hand.
 * open() builds the activity on PAGE and caches the WebView, its shadow and client, so each test
 * calls it or builds its own controller first. finishLoad and follow push entries onto the
 * shadow's history and then call onPageFinished, and the back, forward and refresh assertions
 * depend on that history. setNetwork changes what ConnectivityManager reports before the activity
 * checks it.
 */
package com.obtatec.supergou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The search address for the keyword "tea", in the same form SearchTest expects the search
     * screen to build.
     */
    private static final String PAGE = "http://shop.example/front/index/search?source=supergou&keyword=tea";
    private static final String OTHER = "http://shop.example/goods/1";
    private static final String THIRD = "http://shop.example/goods/2";
    /**
     * Set by open(); the download test builds its own controller and replaces activity and shadow.
     */
    private WebViewActivity activity;
    private MyWebView web;
    private ShadowWebView shadow;
    private WebViewClient client;

    private void open() {
        // setup() runs create, start and resume, so the activity has already set its clients and
        // issued its first loadUrl by the time it returns.
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", PAGE))
                .setup().get();
        web = activity.findViewById(R.id.web);
        shadow = shadowOf(web);
        client = shadow.getWebViewClient();
    }

    /** Plays the WebView completing the load the app asked for last. */
    private void finishLoad() {
        // Takes whatever the app loaded last, so after onReceivedError this plays the offline page
        // NO_NET finishing and adds it to the history.
        String url = shadow.getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        // The history entry goes in before onPageFinished, so button state worked out there
        // already sees the new page.
        shadow.pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    /** Plays the user following a link that the app lets the WebView load. */
    private void follow(String url) {
        // An ordinary shop link must not be intercepted; no onPageStarted is played, so the
        // loading view is not involved.
        assertFalse(client.shouldOverrideUrlLoading(web, url));
        shadow.pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void loadsTheAddressWithItsSettingsShowsTitleAndLoading() {
        open();
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertEquals(com.obtatec.supergou.utils.UAUtils.getUserAgent(activity),
                web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getDomStorageEnabled());
        View loading = activity.findViewById(R.id.loading_page);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertFalse(activity.findViewById(R.id.refresh).isEnabled());

        // The loading view starts INVISIBLE, becomes VISIBLE on onPageStarted and GONE on
        // onPageFinished, and refresh only turns on after the first finished page.
        client.onPageStarted(web, PAGE, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadow.getWebChromeClient().onReceivedTitle(web, "Tea - Shop");
        shadow.pushEntryToHistory(PAGE);
        client.onPageFinished(web, PAGE);

        assertEquals("Tea - Shop", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(activity.findViewById(R.id.refresh).isEnabled());
    }

    @Test
    public void refreshReloadsAPageAndStepsBackFromTheOfflinePage() {
        open();
        finishLoad();
        follow(OTHER);
        click(R.id.refresh);
        assertEquals(OTHER, shadow.getLastLoadedUrl());

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; the activity answers it by loading NO_NET.
        client.onReceivedError(web, -2, "host lookup", OTHER);
        assertEquals(WebViewActivity.NO_NET, shadow.getLastLoadedUrl());
        finishLoad();
        // History is now PAGE, OTHER, NO_NET: refresh on the offline page goes back one step to
        // OTHER instead of reloading it.
        click(R.id.refresh);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(OTHER, web.getUrl());
    }

    @Test
    public void backSkipsTheOfflinePageAndIsOffWhenOnlyItLiesBehind() {
        // Starting offline puts NO_NET first in the history, then PAGE; back stays off because
        // only the offline page lies behind.
        setNetwork(false);
        open();
        finishLoad();
        setNetwork(true);
        follow(PAGE);
        assertFalse(activity.findViewById(R.id.previous_page).isEnabled());

        follow(OTHER);
        client.onReceivedError(web, -2, "host lookup", OTHER);
        finishLoad();
        follow(THIRD);
        assertTrue(activity.findViewById(R.id.previous_page).isEnabled());
        // History is NO_NET, PAGE, OTHER, NO_NET, THIRD; back loads OTHER directly, skipping the
        // offline entry, and never calls goBack.
        click(R.id.previous_page);
        assertEquals(OTHER, shadow.getLastLoadedUrl());
        assertEquals(0, shadow.getGoBackInvocations());
    }

    @Test
    public void forwardSkipsTheOfflinePageAndIsOffWhenOnlyItLiesAhead() {
        open();
        finishLoad();
        client.onReceivedError(web, -2, "host lookup", PAGE);
        finishLoad();
        // History PAGE, NO_NET with PAGE current: forward stays off because only the offline page
        // lies ahead.
        web.goBack();
        client.onPageFinished(web, PAGE);
        assertFalse(activity.findViewById(R.id.next_page).isEnabled());

        follow(OTHER);
        client.onReceivedError(web, -2, "host lookup", OTHER);
        finishLoad();
        follow(THIRD);
        // History PAGE, OTHER, NO_NET, THIRD with OTHER current; forward loads THIRD directly
        // instead of calling goForward.
        web.goBack();
        web.goBack();
        client.onPageFinished(web, OTHER);
        assertTrue(activity.findViewById(R.id.next_page).isEnabled());
        click(R.id.next_page);
        assertEquals(THIRD, shadow.getLastLoadedUrl());
        assertEquals(0, shadow.getGoForwardInvocations());

        // From PAGE the next entry is OTHER, a real page, so forward now uses goForward.
        web.goBack();
        client.onPageFinished(web, PAGE);
        click(R.id.next_page);
        assertEquals(1, shadow.getGoForwardInvocations());
    }

    @Test
    public void backKeyStepsBackWhileBackIsOnElseFinishes() {
        open();
        finishLoad();
        follow(OTHER);
        // The back key is consumed and steps back while back is on; with nothing behind PAGE the
        // next press finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, web.getUrl());
        client.onPageFinished(web, PAGE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkShowsTheOfflinePageAlertsAndLoadsOnceConnected() {
        setNetwork(false);
        open();
        // Opening offline loads NO_NET at once and broadcasts the Wi-Fi alert naming the app's
        // package, and the offline page's start leaves the loading view hidden.
        assertEquals(WebViewActivity.NO_NET, shadow.getLastLoadedUrl());
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("gn.android.intent.action.SHOW_3GWIFIALERT", alert.getAction());
        assertEquals("com.obtatec.supergou", alert.getStringExtra("appname"));
        client.onPageStarted(web, WebViewActivity.NO_NET, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_page).getVisibility());

        setNetwork(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the registered receiver handle the broadcast; once connected
        // it loads the address from the intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        // The last loaded address stays OTHER, so a second connectivity broadcast does not load
        // PAGE again.
        web.loadUrl(OTHER);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER, shadow.getLastLoadedUrl());
    }

    @Test
    public void leavingWhileOfflineStopsWaitingForTheConnection() {
        setNetwork(false);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(
                WebViewActivity.class, new Intent().putExtra("url", PAGE)).setup();
        controller.destroy();
        // Destroying the activity must unregister its ConnectionStateReceiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
                .noneMatch(receiver -> receiver instanceof WebViewActivity.ConnectionStateReceiver));
    }

    @Test
    public void aWifiPortalAddressShowsTheOfflinePage() {
        open();
        // A link whose query carries wlanacname and wlanuserip is intercepted and replaced by the
        // offline page.
        assertTrue(client.shouldOverrideUrlLoading(web,
                "http://portal.example/login?wlanacname=ap1&wlanuserip=10.1.1.2"));
        assertEquals(WebViewActivity.NO_NET, shadow.getLastLoadedUrl());
    }

    @Test
    public void phoneAndMessageLinksGoToOtherAppsAndWebSearchIsDropped() {
        open();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4001234567?from=shop"));
        assertEquals("tel:4001234567", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "wtai://wp/mc;4007654321"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:4007654321", call.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hello"));
        assertEquals("sms:10086?body=hello", shadowOf(activity).getNextStartedActivity().getDataString());

        // The activity drops an ACTION_WEB_SEARCH intent, so no started activity is recorded.
        activity.startActivity(new Intent(Intent.ACTION_WEB_SEARCH));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDownloadGoesToDownloadManagerUnderItsFileName() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(
                WebViewActivity.class, new Intent().putExtra("url", PAGE)).setup();
        activity = controller.get();
        shadow = shadowOf((MyWebView) activity.findViewById(R.id.web));
        // The completed-download receiver is registered while the activity lives and removed by
        // destroy().
        assertTrue(logsCompletedDownloads());
        // With an empty content disposition the saved name is the URL's last path segment, under
        // the Download folder.
        shadow.getDownloadListener().onDownloadStart("http://store.example/apk/org.sample.notes.apk",
                "agent", "", "application/vnd.android.package-archive", 1024);

        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        String destination = shadowOf(shadowOf(dm).getRequest(0)).getDestination().toString();
        assertTrue(destination, destination.endsWith("/Download/org.sample.notes.apk"));
        controller.destroy();
        assertFalse(logsCompletedDownloads());
    }

    private static boolean logsCompletedDownloads() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).stream()
                .anyMatch(receiver -> receiver instanceof WebViewActivity.MyBroadcastReceiver);
    }

    @Test
    public void finishButtonFinishesEveryTrackedActivity() {
        // The finish button also finishes a SearchViewActivity started earlier, not only the
        // browser.
        Activity search = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
        open();
        click(R.id.finish);
        assertTrue(activity.isFinishing());
        assertTrue(search.isFinishing());
    }
}
