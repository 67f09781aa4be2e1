package com.obtatec.supergou.addapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtatec.supergou.R;

import host.Device;
import store.StoreServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    /**
     * The APK address the store server lists for Notes; add must enqueue exactly this URI, and
     * service writes it into the row it creates.
     */
    private static final String LINK = "http://store.example/apk/org.sample.notes.apk";
    /**
     * Every update and insert goes to this address, and the downloads provider notifies observers
     * of this same address on each change.
     */
    private static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");
    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadManager dm;
    private AppListScreen screen;

    @Before
    public void setUp() throws Exception {
        // Clears the recorded store requests, registers fresh providers and mounts external
        // storage, so no folder entry or download row is left over from an earlier test.
        Device.setUp();
        dm = app.getSystemService(DownloadManager.class);
        screen = new AppListScreen().loaded(16);
        // Waits until item 0's bitmap has been fetched from the store server before tapping it, so
        // the tap acts on a fully loaded item.
        Device.waitFor(() -> screen.item(0).getmBitmap() != null);
        screen.tap(0);
    }

    private void add() {
        screen.top(R.id.add).performClick();
    }

    /** Plays the download service writing download 1's row. */
    private void service(ContentValues row) {
        ContentResolver resolver = app.getContentResolver();
        // update returns the number of rows changed; 0 means download 1 has no row yet, so the
        // first call inserts one with the id, address and owning package that statusQuery filters
        // on.
        if (resolver.update(ALL_DOWNLOADS, row, "_id=?", new String[] {"1"}) == 0) {
            row.put("_id", 1);
            row.put("uri", LINK);
            row.put("notificationpackage", app.getPackageName());
            resolver.insert(ALL_DOWNLOADS, row);
        }
        // Idling the main looper lets the app's observer of the provider change, and any UI work
        // it posts, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void service(int status, long currentBytes) {
        ContentValues row = new ContentValues();
        row.put("status", status);
        row.put("current_bytes", currentBytes);
        // A fixed total, so progress follows from current_bytes alone: 943719 of 1258291 bytes is
        // 75%, the value asserted at 180.
        row.put("total_bytes", 1258291L);
        service(row);
    }

    /** Adds the app and plays the download service finishing it into the Downloads folder. */
    private void addAndComplete(boolean anApk) throws Exception {
        add();
        // A running row comes first, so the item is downloading when the success row arrives.
        service(192, 100);
        // The same folder and file name that add's request names as its destination (checked at
        // 125), so the _data path points where the download would have been saved.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "org.sample.notes.apk");
        if (anApk) {
            // Fetches a real package from the store server, which builds it with aapt under the
            // package name in the address.
            try (InputStream in = new URL(LINK).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            // HTML bytes instead of an archive, saved under the .apk name.
            Files.write(file.toPath(), "<html>not found</html>".getBytes());
        }
        ContentValues row = new ContentValues();
        row.put("status", 200);
        row.put("_data", file.getPath());
        service(row);
        // The completion broadcast carries id 1; the helper does not idle afterwards, so each
        // caller decides whether to step the looper one task at a time or run it until it is
        // empty.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
    }

    /**
     * The top item's name label also serves as its state line: it reads wait, download or install
     * while busy and the app name otherwise (see 175, 179, 185, 224).
     */
    private String itemText() {
        return ((TextView) screen.top(R.id.item_part).findViewById(R.id.app_name)).getText().toString();
    }

    /**
     * Expects the Shopping folder to exist in the launcher provider; the callers use it only after
     * add has created the folder.
     */
    private boolean inFolder() {
        return Device.launcher.folders.get("Shopping").containsKey("org.sample.notes");
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addDownloadsTheApkCountsItAndPutsItIntoTheFolder() throws Exception {
        add();

        // Request 1 is the app's download; the count at 166 shows that Device.setUp enqueues one
        // request of its own.
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        assertEquals(LINK, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/org.sample.notes.apk"));
        assertEquals(1, screen.item(0).getDownloadid());
        // Add registers the app in the Shopping folder at once, before the download finishes, with
        // its title and an icon.
        ContentValues entry = Device.launcher.folders.get("Shopping").get("org.sample.notes");
        assertEquals("Notes", entry.getAsString("title"));
        assertEquals("Shopping", entry.getAsString("folderTitle"));
        assertTrue(entry.getAsByteArray("icon").length > 0);
        // The statistics hit arrives from a background thread, so waitFor polls the recorded
        // requests; the download address appears form-encoded, and in 1.3+MB the plus stands for a
        // space.
        Device.waitFor(() -> StoreServer.requests().stream().anyMatch(r -> r.startsWith("shop.example/api/resource/tj/")
                && r.contains("&downloadURL=http%3A%2F%2Fstore.example%2Fapk%2Forg.sample.notes.apk")
                && r.contains("&apkSize=1.3+MB")));
    }

    @Test
    public void addIsRefusedWithoutRoomNetworkStorageOrPackageName() throws Exception {
        // Fills Shopping with CAPACITY (12) other apps, so the provider's emptycount query answers
        // 0 for it.
        for (int i = 0; i < launcher.LauncherProvider.CAPACITY; i++) {
            ContentValues values = new ContentValues();
            values.put("folderTitle", "Shopping");
            app.getContentResolver().insert(Uri.parse(
                    "content://com.obtatec.launcher.settings/meta/superfolder/update/org.other.app" + i), values);
        }
        add();
        assertEquals(app.getString(R.string.no_room_hint), toast());
        // Empties every folder, so each refusal that follows has only its own condition as its
        // cause.
        Device.launcher.folders.clear();

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Removes the active network; the original info is restored at 153 so the next checks run
        // with a network.
        shadowOf(cm).setActiveNetworkInfo(null);
        add();
        assertEquals(app.getString(R.string.no_net), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // MEDIA_SHARED is the state while storage is shared over USB, which the app answers with
        // the shut_usb hint.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        add();
        assertEquals(app.getString(R.string.shut_usb), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Leaves the detail view and loads the list through its 27th item, whose package name the
        // add refuses.
        screen.activity.onBackPressed();
        screen.scrollToEnd();
        screen.loaded(27);
        screen.tap(26);
        add();
        assertEquals(app.getString(R.string.package_name_error), toast());
        // The single request is the one Device.setUp enqueued, so none of the four refused adds
        // enqueued a download.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Nor did any refused add put an app into a folder after the clear at 146.
        assertTrue(Device.launcher.folders.isEmpty());
    }

    @Test
    public void progressShowsWaitingThenPercentAndAFailureResetsTheItem() {
        add();
        // 190 is the provider's pending status, which the item shows as waiting.
        service(190, 0);
        assertEquals(ItemInformation.Status.STATUS_PENDING, screen.item(0).getStatus());
        assertEquals(app.getString(R.string.wait), itemText());
        assertTrue(screen.topShows(R.id.download_state));

        // 192 is running; with the fixed total of 1258291 bytes, 943719 bytes give the 75 on the
        // progress bar.
        service(192, 943719);
        assertEquals(app.getString(R.string.download), itemText());
        assertEquals(75, ((ProgressBar) screen.top(R.id.item_part).findViewById(R.id.progress)).getProgress());
        assertEquals("Downloading", screen.shown(0));

        // A 404 status fails the download: the item returns to not added, the request is removed
        // and the folder entry is taken back.
        service(404, 943719);
        assertEquals(ItemInformation.Status.STATUS_NO, screen.item(0).getStatus());
        assertEquals("Notes", itemText());
        assertTrue(screen.topShows(R.id.add));
        assertNull(shadowOf(dm).getRequest(1));
        assertFalse(inFolder());
        assertEquals("Notes download failed", toast());
    }

    @Test
    public void aDeletedDownloadSaysItWasCancelled() {
        add();
        service(192, 100);
        // A row marked deleted is reported as a cancellation rather than a failure.
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        service(deleted);

        assertEquals(ItemInformation.Status.STATUS_NO, screen.item(0).getStatus());
        assertEquals("Notes download cancelled", toast());
    }

    @Test
    public void cancelRemovesTheDownloadAndTheFolderEntry() {
        add();
        service(192, 100);
        // Cancel during a running download; here the app itself removes the request.
        screen.top(R.id.cancel).performClick();

        assertNull(shadowOf(dm).getRequest(1));
        assertFalse(inFolder());
        assertEquals(ItemInformation.Status.STATUS_NO, screen.item(0).getStatus());
        assertTrue(screen.topShows(R.id.add));
        assertFalse(screen.topShows(R.id.download_state));
        assertEquals("Notes download cancelled", toast());
    }

    @Test
    public void aCompletedApkIsInstalledThroughASession() throws Exception {
        addAndComplete(true);
        // Steps one task at a time so the short-lived installing state is seen before the session
        // finishes; idle would run past it.
        while (screen.item(0).getStatus() != ItemInformation.Status.STATUS_INSTALLING) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(app.getString(R.string.install), itemText());
        assertTrue(screen.topShows(R.id.install));

        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one session in this app's own PackageInstaller, created from the downloaded
        // file.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
        assertEquals(ItemInformation.Status.STATUS_INSTALL, screen.item(0).getStatus());
        assertTrue(screen.topShows(R.id.added));
        assertEquals("Notes installed", toast());
    }

    @Test
    public void aSessionWaitingForTheUserAsksThemAndAFailedOneResetsTheItem() throws Exception {
        addAndComplete(true);
        // Runs the install until its session exists, so its id can be read.
        shadowOf(Looper.getMainLooper()).idle();
        int session = app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns the PendingIntent the app already registered for this session,
        // matched by action, receiver class and the session id used as request code; FLAG_MUTABLE
        // lets the extras sent below be filled into its intent.
        PendingIntent statusReceiver = PendingIntent.getBroadcast(app, session,
                new Intent("com.obtatec.addapplication.install.result", null, app, DownloadCompleteReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The confirmation intent the installer hands back, which the app has to start for the
        // user.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        statusReceiver.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // Shows the app started the very intent it was handed.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // A failure status for the same session resets the item and removes the folder entry.
        statusReceiver.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ItemInformation.Status.STATUS_NO, screen.item(0).getStatus());
        assertTrue(screen.topShows(R.id.add));
        assertFalse(inFolder());
        assertEquals("Notes could not be installed", toast());
    }

    @Test
    public void aFileThatIsNoApkResetsTheItem() throws Exception {
        addAndComplete(false);
        // When the file is no APK, completion creates no session; the item resets with the
        // download-failed toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ItemInformation.Status.STATUS_NO, screen.item(0).getStatus());
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        assertFalse(inFolder());
        assertEquals("Notes download failed", toast());
    }

    @Test
    public void aFailedDownloadIsRemovedWhenItCompletes() {
        add();
        ContentValues row = new ContentValues();
        // An error status is set straight away, with no running row before it.
        row.put("status", 495);
        service(row);
        // On completion of a failed download the app removes the request instead of installing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dm).getRequest(1));
    }

    @Test
    public void backOnScreenMarksNewlyInstalledAndResetsUninstalledApps() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.sample.notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
        // Pausing and resuming the activity makes the screen check installed packages again.
        screen.controller.pause().resume();
        assertEquals("Notes (installed)", screen.shown(0));

        // After the package is removed, the item returns to the add state on the next resume.
        shadowOf(app.getPackageManager()).deletePackage("org.sample.notes");
        screen.controller.pause().resume();
        assertEquals("Notes", screen.shown(0));
        assertTrue(screen.topShows(R.id.add));
        assertFalse(screen.topShows(R.id.added));
    }
}
