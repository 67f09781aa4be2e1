/*
 * Robolectric tests of AddApplication's app grid through AppListScreen, against StoreServer as set
 * up by Device.setUp. The first page is requested with a page size that depends on the screen (16
 * by default, 20 at w480dp-h1000dp), and further pages are requested when the grid is scrolled to
 * its end. Icons are saved under imagefolder on external storage and read from there later. The
 * tests also cover offline and failed loads, the test-address marker file, and the details layer a
 * tap opens.
 */
package com.obtatec.supergou.addapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.obtatec.supergou.R;

import host.Device;
import store.StoreServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void firstPageShowsNamesIconsAndInstalledApps() throws Exception {
        PackageInfo calculator = new PackageInfo();
        calculator.packageName = "org.sample.calculator";
        // Installing this package makes the grid mark Calculator as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(calculator);

        AppListScreen screen = new AppListScreen().loaded(16);

        assertTrue(StoreServer.requests().contains("store.example/api/resource/list/?page=1&perpage=16"));
        assertEquals("Notes", screen.shown(0));
        assertEquals("Calculator (installed)", screen.shown(1));
        File icon = new File(Environment.getExternalStorageDirectory(), "imagefolder/org.sample.notes.png");
        // The icon is written to imagefolder/<package>.png, and the item keeps the bitmap it
        // loaded.
        Device.waitFor(() -> icon.length() > 0);
        assertNotNull(screen.item(0).getmBitmap());
    }

    @Test
    public void aSavedIconIsReadInsteadOfFetched() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "imagefolder");
        assertTrue(folder.mkdirs());
        Bitmap saved = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "org.sample.notes.png"))) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AppListScreen screen = new AppListScreen().loaded(16);
        // Waiting for a later item's icon request makes sure the Notes icon has already been
        // handled.
        Device.waitFor(() -> StoreServer.requests().contains("store.example/icons/org.sample.maps.png"));

        // The saved red icon is used, and the Notes icon is never requested from the store.
        assertEquals(Color.RED, screen.item(0).getmBitmap().getPixel(0, 0));
        assertFalse(StoreServer.requests().contains("store.example/icons/org.sample.notes.png"));
    }

    @Test
    @Config(qualifiers = "w480dp-h1000dp")
    public void scrollingToTheEndLoadsTheNextPageThenSaysAllAreShownOnce() throws Exception {
        AppListScreen screen = new AppListScreen().loaded(20);
        screen.scrollToEnd();
        // Page 2 adds 7 items, 20 + 7 = 27, and is requested with the same page size of 20.
        screen.loaded(27);
        assertEquals("Sample Pack", screen.shown(26));
        assertTrue(StoreServer.requests().contains("store.example/api/resource/list/?page=2&perpage=20"));

        screen.scrollToEnd();
        // Scrolling to the end again shows update_latest; a third scroll shows no more toasts and
        // sends no third list request.
        assertEquals(screen.activity.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());
        screen.scrollToEnd();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, StoreServer.requests().stream().filter(r -> r.contains("/list/")).count());
        // Only one content observer is registered on the downloads URI after all these scrolls.
        assertEquals(1, shadowOf(screen.activity.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/all_downloads")).size());
    }

    @Test
    @Config(qualifiers = "w480dp-h1000dp")
    public void aNextPageThatFailedLoadsOnTheNextScroll() throws Exception {
        AppListScreen screen = new AppListScreen().loaded(20);
        StoreServer.stop();
        // A failed next page shows load_fail, and the next scroll to the end requests page 2
        // again.
        screen.scrollToEnd();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.activity.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());

        StoreServer.start();
        screen.scrollToEnd();
        screen.loaded(27);
        assertTrue(StoreServer.requests().contains("store.example/api/resource/list/?page=2&perpage=20"));
    }

    @Test
    public void withoutNetworkTheNoNetViewShowsAndTheAlertGoesOut() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);

        AppListScreen screen = new AppListScreen();

        // With no active network the no_net view shows, the grid and progress view are hidden, and
        // the Wi-Fi alert is broadcast.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.no_net).getVisibility());
        assertEquals(View.GONE, screen.grid.getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.progress_list).getVisibility());
        assertEquals("gn.android.intent.action.SHOW_3GWIFIALERT", shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theListLoadsWithThePrimaryStorageUnmountedOnASingleVolume() throws Exception {
        // An unmounted primary storage does not stop the list from loading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("Notes", new AppListScreen().loaded(16).shown(0));
    }

    @Test
    public void anUnreachableStoreShowsLoadFail() throws Exception {
        StoreServer.stop();
        AppListScreen screen = new AppListScreen();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // An unreachable store shows load_fail and the grid stays hidden.
        assertEquals(screen.activity.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.grid.getVisibility());
    }

    @Test
    public void theMarkerFileSendsTheListToTheTestAddress() throws Exception {
        // A marker file with this name on external storage sends the list request to
        // test.store.example.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "supergou1234567890test").createNewFile());
        new AppListScreen().loaded(16);
        assertTrue(StoreServer.requests().contains("test.store.example/api/resource/list/?page=1&perpage=16"));
    }

    @Test
    public void tappingAnItemOpensItsDetailsBesideItAndATapOrBackClosesThem() throws Exception {
        AppListScreen screen = new AppListScreen().loaded(16);
        screen.tap(0);

        // Tapping the first item opens the details layer with its name, summary and size, and the
        // add button rather than added or download state.
        assertTrue(screen.topShows(R.id.toplayer));
        assertEquals("Notes", screen.topText(R.id.item_name));
        assertEquals("Write and keep short notes", screen.topText(R.id.item_resume));
        assertEquals("Size: 1.3 MB", screen.topText(R.id.item_size));
        assertTrue(screen.topShows(R.id.add));
        assertFalse(screen.topShows(R.id.added));
        assertFalse(screen.topShows(R.id.download_state));
        // For an item near the top the triangle sits below the item and the description below the
        // triangle.
        assertTrue(y(screen, R.id.triangle) > y(screen, R.id.item_part));
        assertTrue(y(screen, R.id.describe) > y(screen, R.id.triangle));
        screen.top(R.id.toplayer).performClick();
        assertFalse(screen.topShows(R.id.toplayer));

        screen.tap(15);
        assertEquals("Fitness", screen.topText(R.id.item_name));
        // For item 15, the last of the first page, the layer opens above the item instead.
        assertTrue(y(screen, R.id.triangle) < y(screen, R.id.item_part));
        assertTrue(y(screen, R.id.describe) < y(screen, R.id.triangle));
        screen.activity.onBackPressed();
        assertFalse(screen.topShows(R.id.toplayer));
        assertFalse(shadowOf(screen.activity).isTaskMovedToBack());

        // Back first closes the layer; only a second back moves the task to the background.
        screen.activity.onBackPressed();
        assertTrue(shadowOf(screen.activity).isTaskMovedToBack());
    }

    /**
     * Reads the AbsoluteLayout y position the activity gave a view inside the details layer.
     */
    private static int y(AppListScreen screen, int id) {
        return ((AbsoluteLayout.LayoutParams) screen.top(id).getLayoutParams()).y;
    }
}
