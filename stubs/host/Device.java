/*
 * Plays the device and its other apps around the app under Robolectric, for the start and the
 * tests: starts the store server stand-in, registers the launcher's folder provider and the
 * downloads provider stand-ins, mounts external storage with one storage volume, and runs the
 * main looper while the app's background threads work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import downloads.DownloadsProvider;
import launcher.LauncherProvider;
import store.StoreServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

public class Device {

    public static LauncherProvider launcher;
    public static DownloadsProvider downloads;

    public static void setUp() throws IOException {
        StoreServer.start();
        if (downloads != null) {
            downloads.shutdown();
        }
        launcher = Robolectric.setupContentProvider(LauncherProvider.class,
                "com.obtatec.launcher.settings");
        downloads = Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The download service's ids start at 1; every item that never downloaded holds 0.
        RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("http://store.example/earlier")));
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Phone storage", UserHandle.of(0),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the condition did not hold within ten seconds");
            }
            Thread.sleep(20);
        }
    }
}
