/*
 * Turns finished downloads into package installs and reports each step by broadcast. A
 * DOWNLOAD_COMPLETE broadcast is looked up by id in the downloads provider. A successful file that
 * parses as a package archive goes to installApk and ACTION_INTENT_INSTALLING is sent; one that
 * does not parse gives ACTION_INTENT_DOWNLOAD_FAILE, and a failed download is removed. installApk
 * streams the file into a PackageInstaller session whose result comes back here as
 * ACTION_INSTALL_RESULT. That result either starts the user confirmation or lets
 * PackageInstallObserver send ACTION_INTENT_INSTALL or ACTION_INTENT_INSTALL_FAILE.
 */
package com.obtatec.supergou.addapplication;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.obtatec.supergou.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadCompleteReceiver";
    /**
     * Set at the start of each onReceive. isFileCompletion and PackageInstallObserver read it, so
     * they work only after a broadcast has arrived.
     */
    private Context mContext;
    private String URI = "content://downloads/my_downloads";
    public static final String ACTION_INTENT_DOWNLOAD_FAILE = "com.obtatec.addapplication.download.fail";
    public static final String ACTION_INTENT_INSTALL = "com.obtatec.addapplication.install";
    public static final String ACTION_INTENT_INSTALLING = "com.obtatec.addapplication.installing";
    public static final String ACTION_INTENT_INSTALL_FAILE = "com.obtatec.addapplication.install.fail";
    /**
     * Sent only through the explicit PendingIntent that installApk builds, which names this class.
     */
    private static final String ACTION_INSTALL_RESULT = "com.obtatec.addapplication.install.result";

    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, LogUtils.getThreadName() + intent.getAction());
        mContext = context;
        if (intent.getAction().equals(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 when the extra is missing.
            long downloadApkId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            LogUtils.log(TAG, " download complete! id : " + downloadApkId);
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(URI), null, DownloadManager.COLUMN_ID
                    + "=?", new String[] {String.valueOf(downloadApkId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                LogUtils.log(TAG, " install : ");
                cursor.moveToFirst();
                String filename = null;
                // The raw provider status is first mapped to a DownloadManager STATUS_* value.
                // Pending, running and paused rows match no case and are left alone.
                int downloadstatus = StatusSetting.translate(cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS)));
                switch (downloadstatus) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The _data column holds the downloaded file's local path.
                        final int columnIndex = cursor
                                .getColumnIndex("_data");
                        filename = cursor.getString(columnIndex);
                        if (filename != null) {
                            Intent intentinstall = null;
                            if (isFileCompletion(filename)) {
                                installApk(filename, context);
                                intentinstall = new Intent(
                                        ACTION_INTENT_INSTALLING);
                            } else {
                                intentinstall = new Intent(ACTION_INTENT_DOWNLOAD_FAILE);
                            }
                            // Both outcomes carry the download id, so listeners can match the
                            // broadcast to their item.
                            intentinstall.putExtra("downloadid", downloadApkId);
                            context.sendBroadcast(intentinstall);
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                        LogUtils.log(TAG, " download failed : ");
                        DownloadManager dm = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        // Drops the failed download from DownloadManager.
                        dm.remove(downloadApkId);
                        break;
                }
            }
            // Runs whether or not a row matched, so the cursor is closed on every path of this
            // branch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } else if (intent.getAction().equals(ACTION_INSTALL_RESULT)) {
            // The installer session's answer to installApk's commit
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_SUCCESS);
            // The installer asks for consent by handing back a confirmation intent. It is started
            // as a new task because a receiver's context is not an activity, and the final result
            // later arrives here again.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // Any other status is reported as a legacy install code. Success becomes
                // INSTALL_SUCCEEDED; anything else becomes the legacy status, or
                // INSTALL_FAILED_INTERNAL_ERROR when that extra is absent. An intent without
                // EXTRA_STATUS counts as success because of the default above.
                new PackageInstallObserver(intent.getStringExtra("filename")).packageInstalled(
                        intent.getStringExtra("packagename"),
                        status == PackageInstaller.STATUS_SUCCESS ? PackageManager.INSTALL_SUCCEEDED
                                : intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS,
                                        PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Reads the package name from the archive first, so both the result intent and the failure
     * path can report it. The file is copied into a full-install session as base.apk, then flushed
     * and its stream closed before commit. The session id is the PendingIntent request code, so
     * concurrent installs keep separate intents and extras. The intent is mutable so the installer
     * can add its status extras.
     */
    private void installApk(String fileName, Context context) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        LogUtils.log(TAG, " download directory : " + fileName);
        PackageManager pm = context.getPackageManager();
        String pkgName = pm.getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES).packageName;
        try {
            PackageInstaller installer = pm.getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(sessionId);
            OutputStream out = session.openWrite("base.apk", 0, -1);
            Files.copy(Paths.get(fileName), out);
            session.fsync(out);
            out.close();
            Intent result = new Intent(ACTION_INSTALL_RESULT, null, context,
                    DownloadCompleteReceiver.class);
            result.putExtra("packagename", pkgName);
            result.putExtra("filename", fileName);
            session.commit(PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            session.close();
        } catch (IOException e) {
            // An I/O error is reported at once as an internal install failure.
            LogUtils.loge(TAG, LogUtils.getThreadName(), e);
            new PackageInstallObserver(fileName).packageInstalled(pkgName,
                    PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * Turns an install result into a broadcast through the enclosing receiver's mContext. Success
     * sends the package name; failure sends the file name without its directory and .apk suffix.
     */
    private class PackageInstallObserver {
        private String filePath = "";

        PackageInstallObserver(String fileName) {
            filePath = fileName;
        }

        public void packageInstalled(String pkgName, int returnCode) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "returnCode" + returnCode + ",fileName:"
                    + filePath);
            if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                LogUtils.log(TAG, LogUtils.getThreadName() + "returnCode" + returnCode
                        + "packageName" + pkgName);
                Intent installintent = new Intent(ACTION_INTENT_INSTALL);
                installintent.putExtra("packagename", pkgName);
                mContext.sendBroadcast(installintent);
            } else {
                Intent installfailentent = new Intent(ACTION_INTENT_INSTALL_FAILE);
                // For /x/y/foo.apk, end is 8 and the name sent is foo. A path without .apk keeps
                // everything after the last slash.
                int end = filePath.lastIndexOf(".apk");
                installfailentent.putExtra("filename", filePath.substring(
                        filePath.lastIndexOf("/") + 1, end < 0 ? filePath.length() : end));
                mContext.sendBroadcast(installfailentent);
            }
        }
    }

    /**
     * True only when the file parses as a package archive with a package name; a null result or
     * any exception gives false. It reads mContext, so it must run after onReceive.
     */
    public boolean isFileCompletion(String fileName) {
        boolean isComplete = false;
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageArchiveInfo(fileName,
                            PackageManager.GET_ACTIVITIES);
            if (info != null) {
                if (info.packageName != null) {
                    LogUtils.log("GNDetailsActivity", info.packageName);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return isComplete;
    }
}
