/*
 * Robolectric tests of the search screen and of GnCountDataHelper's statistics hits, after
 * Device.setUp runs before each test. Search results open WebViewActivity on the shop search
 * address with the keyword URL-encoded, and hits are checked through StoreServer's recorded
 * requests, each written as host, path and query with no scheme.
 */
package com.obtatec.supergou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import host.Device;
import store.StoreServer;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SearchViewActivity activity;
    private EditText edit;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        activity = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
        edit = activity.findViewById(R.id.sea_edit);
    }

    @Test
    public void searchButtonOpensTheBrowserOnTheEncodedKeywordAndCountsIt() throws Exception {
        edit.setText("red shoes");
        activity.findViewById(R.id.sea_conf).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        // The space in the keyword is encoded as "+", as URLEncoder does.
        assertEquals("http://shop.example/front/index/search?source=supergou&keyword=red+shoes",
                browser.getStringExtra("url"));
        // Polls, because the statistics hit is recorded after the browser intent, not with it; the
        // keyword comes last as searchKey.
        Device.waitFor(() -> StoreServer.requests().stream().anyMatch(r ->
                r.startsWith("shop.example/api/resource/tj/?") && r.endsWith("&searchKey=red+shoes")));
    }

    @Test
    public void keyboardSearchActionSearchesToo() {
        edit.setText("鞋");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // A non-ASCII keyword is sent as its percent-encoded UTF-8 bytes.
        assertEquals("http://shop.example/front/index/search?source=supergou&keyword=%E9%9E%8B",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void emptyKeywordShowsNoInputAndOpensNothing() {
        // With no text the click shows the no_input toast and starts nothing.
        activity.findViewById(R.id.sea_conf).performClick();

        assertEquals(activity.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backButtonFinishesEveryTrackedActivity() {
        Activity browser = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "http://shop.example/")).setup().get();

        // The search screen's back button also finishes an open browser activity.
        activity.findViewById(R.id.sea_finish).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void statisticsGoToTheTestAddressOnlyWhileTheMarkerFolderExists() throws Exception {
        GnCountDataHelper helper = new GnCountDataHelper(RuntimeEnvironment.getApplication());
        // The hit sent before the marker folder exists goes to shop.example, with apkSize encoded
        // and last in the query.
        helper.sendGetRequest(Collections.singletonMap("apkSize", "1.3 MB"));
        File marker = new File(Environment.getExternalStorageDirectory(), "gnsupergoucount1234567890test");
        assertTrue(marker.mkdirs());
        // Once the marker folder exists on external storage, the next hit goes to
        // shop-test.example.
        helper.sendGetRequest(Collections.singletonMap("apkSize", "2 MB"));

        assertTrue(StoreServer.requests().get(0).startsWith("shop.example/api/resource/tj/?"));
        assertTrue(StoreServer.requests().get(0).endsWith("&apkSize=1.3+MB"));
        assertTrue(StoreServer.requests().get(1).startsWith("shop-test.example/api/resource/tj/?"));
    }
}
