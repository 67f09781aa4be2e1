/*
 * Checks StatusSetting against the downloads provider's status codes. translate folds each
 * provider status into one of DownloadManager's status groups, and getReason gives the pause
 * reason or error code that goes with it. statusQuery reads this app's rows from the downloads
 * provider into one record per download address. The two mapping tests need no provider, while the
 * query test sets up Device and writes its rows directly.
 */
package com.obtatec.supergou.addapplication;

import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Downloads;

import host.Device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusSettingTest {

    @Test
    public void translateGroupsTheProviderStatuses() {
        assertEquals(DownloadManager.STATUS_PENDING, StatusSetting.translate(Downloads.Impl.STATUS_PENDING));
        assertEquals(DownloadManager.STATUS_RUNNING, StatusSetting.translate(Downloads.Impl.STATUS_RUNNING));
        // All four paused kinds, including a pause by the app, fall into the one paused group.
        for (int paused : new int[] {Downloads.Impl.STATUS_PAUSED_BY_APP, Downloads.Impl.STATUS_WAITING_TO_RETRY,
                Downloads.Impl.STATUS_WAITING_FOR_NETWORK, Downloads.Impl.STATUS_QUEUED_FOR_WIFI}) {
            assertEquals(DownloadManager.STATUS_PAUSED, StatusSetting.translate(paused));
        }
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, StatusSetting.translate(Downloads.Impl.STATUS_SUCCESS));
        // A plain HTTP code such as 404 counts as failed, like the provider's own error statuses.
        assertEquals(DownloadManager.STATUS_FAILED, StatusSetting.translate(404));
        assertEquals(DownloadManager.STATUS_FAILED, StatusSetting.translate(Downloads.Impl.STATUS_FILE_ERROR));
    }

    @Test
    public void getReasonGivesPauseReasonsAndErrorCodes() {
        assertEquals(DownloadManager.PAUSED_WAITING_TO_RETRY, StatusSetting.getReason(Downloads.Impl.STATUS_WAITING_TO_RETRY));
        assertEquals(DownloadManager.PAUSED_WAITING_FOR_NETWORK, StatusSetting.getReason(Downloads.Impl.STATUS_WAITING_FOR_NETWORK));
        assertEquals(DownloadManager.PAUSED_QUEUED_FOR_WIFI, StatusSetting.getReason(Downloads.Impl.STATUS_QUEUED_FOR_WIFI));
        // A pause by the app has no specific DownloadManager reason, so it maps to PAUSED_UNKNOWN.
        assertEquals(DownloadManager.PAUSED_UNKNOWN, StatusSetting.getReason(Downloads.Impl.STATUS_PAUSED_BY_APP));
        // HTTP error codes pass through unchanged as the reason, while the provider's own errors
        // map to ERROR_ constants below.
        assertEquals(404, StatusSetting.getReason(404));
        assertEquals(503, StatusSetting.getReason(503));
        assertEquals(DownloadManager.ERROR_FILE_ERROR, StatusSetting.getReason(Downloads.Impl.STATUS_FILE_ERROR));
        assertEquals(DownloadManager.ERROR_INSUFFICIENT_SPACE,
                StatusSetting.getReason(Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR));
        // A redirect the provider could not follow is reported as an unhandled HTTP code.
        assertEquals(DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                StatusSetting.getReason(Downloads.Impl.STATUS_UNHANDLED_REDIRECT));
        assertEquals(DownloadManager.ERROR_UNKNOWN, StatusSetting.getReason(Downloads.Impl.STATUS_UNKNOWN_ERROR));
        // Success carries no reason, so the result is 0.
        assertEquals(0, StatusSetting.getReason(Downloads.Impl.STATUS_SUCCESS));
    }

    @Test
    public void statusQueryReadsThisAppsDownloads() throws Exception {
        Device.setUp();
        // Rows with ids 3 to 6, each with an address, status and owning package; current_bytes,
        // total_bytes and deleted keep the table's defaults.
        row(3, "http://store.example/apk/a.apk", Downloads.Impl.STATUS_RUNNING, "com.obtatec.supergou");
        row(4, "http://store.example/apk/b.apk", Downloads.Impl.STATUS_PENDING, "com.obtatec.supergou");
        row(5, "http://store.example/apk/c.apk", Downloads.Impl.STATUS_SUCCESS, "com.obtatec.supergou");
        // This row is owned by another package and must not appear in the results.
        row(6, "http://store.example/apk/d.apk", Downloads.Impl.STATUS_RUNNING, "org.other.app");

        StatusSetting setting = new StatusSetting(RuntimeEnvironment.getApplication());
        List<HashMap<String, ItemInformation>> records = setting.statusQuery();

        // Three addresses in id order; d.apk, owned by the other package, is left out.
        assertEquals(Arrays.asList("http://store.example/apk/a.apk", "http://store.example/apk/b.apk",
                "http://store.example/apk/c.apk"), setting.downloadInfoList);
        ItemInformation running = records.get(0).get("http://store.example/apk/a.apk");
        assertEquals(3, running.getDownloadid());
        // A running download maps to loading and keeps its download id.
        assertEquals(ItemInformation.Status.STATUS_LOADING, running.getStatus());
        assertEquals(ItemInformation.Status.STATUS_PENDING, records.get(1).get("http://store.example/apk/b.apk").getStatus());
        // A successful download maps to STATUS_NO in the returned record.
        assertEquals(ItemInformation.Status.STATUS_NO, records.get(2).get("http://store.example/apk/c.apk").getStatus());
    }

    /**
     * Writes a row as the download service would, straight through the content resolver, so
     * statusQuery reads it back through the downloads provider.
     */
    private static void row(long id, String uri, int status, String owner) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("uri", uri);
        values.put("status", status);
        values.put("notificationpackage", owner);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://downloads/all_downloads"), values);
    }
}
