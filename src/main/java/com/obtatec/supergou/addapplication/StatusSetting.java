/*
 * Reads package and download state for the app list. The constructor collects the package name of
 * each installed package into mAllAppNameList. statusQuery lists the downloads this app started,
 * pairing each download URI with an ItemInformation holding its id and list status. The static
 * translate and getReason turn the provider's raw status codes into DownloadManager's public
 * STATUS_*, PAUSED_* and ERROR_* values. DownloadCompleteReceiver calls translate the same way.
 */
package com.obtatec.supergou.addapplication;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Downloads;

import com.obtatec.supergou.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatusSetting {
    
    private static final String TAG = "StatusSetting";
    private Context mContext;
    private String ALL_DOWNLOAD = "content://downloads/all_downloads";
    /**
     * Replaced by each statusQuery call; holds the download URIs in the same order as the returned
     * list.
     */
    public List<String> downloadInfoList;
    public List<String> mAllAppNameList;
    
    public StatusSetting(Context context) {
        mContext = context;
        mAllAppNameList = new ArrayList<String>();
        getAllAPPName();
    }

    /**
     * Clears and refills the list, so repeated calls leave one entry per installed package; flag 0
     * asks for no extra package details.
     */
    public void getAllAPPName() {
        LogUtils.log(TAG, LogUtils.getThreadName() + "start");
        List<PackageInfo> applistinfo = mContext.getPackageManager()
                .getInstalledPackages(0);
        if(mAllAppNameList.size() != 0){
            mAllAppNameList.clear();
        }
        for (int i = 0; i < applistinfo.size(); i++) {
            String packagename = applistinfo.get(i).packageName;
            mAllAppNameList.add(packagename);
        }
        LogUtils.log(TAG, LogUtils.getThreadName() + "end");
    }

    /**
     * Returns one single-entry map per download row, from its URI to a new item, so a URI
     * downloaded twice gives two maps. A null cursor or no rows give an empty list.
     */
    public ArrayList<HashMap<String, ItemInformation>> statusQuery() {
        ArrayList<HashMap<String, ItemInformation>> list = new ArrayList<HashMap<String, ItemInformation>>();
        downloadInfoList = new ArrayList<String>();
        ItemInformation iteminfo = null;
        ContentResolver cr = mContext.getContentResolver();
        // Reads only rows whose notification package is this app's package name.
        Cursor cur = cr.query(Uri.parse(ALL_DOWNLOAD),
                null, Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE + "=?", new String[] { mContext
                        .getApplicationContext().getPackageName() }, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                HashMap<String, ItemInformation> record = new HashMap<String, ItemInformation>();
                iteminfo = new ItemInformation();
                String url = cur.getString(cur
                        .getColumnIndex(DownloadManager.COLUMN_URI));
                final int status = cur.getInt(cur
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                // The int id is widened to long by setDownloadid.
                final int id = cur.getInt(cur.getColumnIndex(Downloads.Impl._ID));
                iteminfo.setDownloadid(id);
                setStatus(iteminfo, translate(status));
                record.put(url, iteminfo);
                downloadInfoList.add(url);
                list.add(record);
                cur.moveToNext();
            }
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return list;
    }

    /**
     * Pending becomes STATUS_PENDING and running becomes STATUS_LOADING; paused, successful,
     * failed and any other value all become STATUS_NO.
     */
    private void setStatus(ItemInformation info, int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                info.setStatus(ItemInformation.Status.STATUS_PENDING);
                break;
            case DownloadManager.STATUS_RUNNING:
                LogUtils.log(TAG, LogUtils.getThreadName() + "apkurl" + info.getmApkurl());
                info.setStatus(ItemInformation.Status.STATUS_LOADING);
                break;
            case DownloadManager.STATUS_FAILED:
                info.setStatus(ItemInformation.Status.STATUS_NO);
                break;
            default:
                info.setStatus(ItemInformation.Status.STATUS_NO);
                break;
        }
    }

    /**
     * Maps raw codes to public ones; for example STATUS_QUEUED_FOR_WIFI becomes STATUS_PAUSED. Any
     * code not listed, such as an HTTP error code, becomes STATUS_FAILED.
     */
    public static int translate(final int status) {
        int mCompatStatus = 0;
        switch (status) {
            case Downloads.Impl.STATUS_PENDING: 
                mCompatStatus = DownloadManager.STATUS_PENDING;
                break;
            case Downloads.Impl.STATUS_RUNNING:
                mCompatStatus = DownloadManager.STATUS_RUNNING;
                break;
            case Downloads.Impl.STATUS_PAUSED_BY_APP:
            case Downloads.Impl.STATUS_WAITING_TO_RETRY:
            case Downloads.Impl.STATUS_WAITING_FOR_NETWORK:
            case Downloads.Impl.STATUS_QUEUED_FOR_WIFI:
                mCompatStatus = DownloadManager.STATUS_PAUSED;
                break;
            case Downloads.Impl.STATUS_SUCCESS:
                mCompatStatus = DownloadManager.STATUS_SUCCESSFUL;
                break;
            default:
                assert android.provider.Downloads.Impl.isStatusError(status);
                mCompatStatus = DownloadManager.STATUS_FAILED;
                break;
        }
        return mCompatStatus;
    }

    /**
     * Takes the raw code, not a translated one. Paused codes give a PAUSED_* reason, failed codes
     * give an error code, and pending, running or success give 0.
     */
    public static long getReason(int status) {
        switch (translate(status)) {
            case DownloadManager.STATUS_PAUSED:
                return getPausedReason(status);
            case DownloadManager.STATUS_FAILED:
                return getErrorCode(status);
            default:
                return 0;
        }
    }

    private static long getPausedReason(int status) {
        switch (status) {
            case Downloads.Impl.STATUS_WAITING_TO_RETRY:
                return DownloadManager.PAUSED_WAITING_TO_RETRY;
            case Downloads.Impl.STATUS_WAITING_FOR_NETWORK:
                return DownloadManager.PAUSED_WAITING_FOR_NETWORK;
            case Downloads.Impl.STATUS_QUEUED_FOR_WIFI:
                return DownloadManager.PAUSED_QUEUED_FOR_WIFI;
            // Paused by the app has no public reason of its own, so it shares PAUSED_UNKNOWN with
            // the default case.
            case Downloads.Impl.STATUS_PAUSED_BY_APP:
                return DownloadManager.PAUSED_UNKNOWN;

            default:
                return DownloadManager.PAUSED_UNKNOWN;
        }
    }

    private static long getErrorCode(int status) {
        // Raw codes from 400 to 487 and from 500 to 599 are returned unchanged as the reason, so
        // 404 stays 404. Other codes map to ERROR_* values, with ERROR_UNKNOWN for the rest.
        if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
            return status;
        } else switch (status) {
            case Downloads.Impl.STATUS_FILE_ERROR:
                return DownloadManager.ERROR_FILE_ERROR;
            case Downloads.Impl.STATUS_HTTP_DATA_ERROR:
                return DownloadManager.ERROR_HTTP_DATA_ERROR;
            case Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR:
                return DownloadManager.ERROR_INSUFFICIENT_SPACE;
            case Downloads.Impl.STATUS_DEVICE_NOT_FOUND_ERROR:
                return DownloadManager.ERROR_DEVICE_NOT_FOUND;
            case Downloads.Impl.STATUS_CANNOT_RESUME:
                return DownloadManager.ERROR_CANNOT_RESUME;
            case Downloads.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR:
                return DownloadManager.ERROR_FILE_ALREADY_EXISTS;
            case Downloads.Impl.STATUS_TOO_MANY_REDIRECTS:
                return DownloadManager.ERROR_TOO_MANY_REDIRECTS;
            case Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE:
            case Downloads.Impl.STATUS_UNHANDLED_REDIRECT:
                return DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
            case Downloads.Impl.STATUS_BLOCKED:
                return DownloadManager.ERROR_BLOCKED;
            default:
                return DownloadManager.ERROR_UNKNOWN;
        }
    }
}
