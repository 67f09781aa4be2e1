/*
 * Adds and removes app entries in a folder kept by the content provider at AUTHORITY, and asks
 * that provider how many free slots the folder has. Each request is a content URI under
 * /meta/superfolder/, ending in either the folder name or the app's package name. getFreeAreaCount
 * and insertToFolder both read mFolderName, so setmFolderName must be called first. insertToFolder
 * and deleteFromFolder build the same update URI, so an entry inserted for a package is removed by
 * passing an item with that package name.
 */
package com.obtatec.supergou.addapplication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obtatec.supergou.utils.LogUtils;

import java.io.ByteArrayOutputStream;

public class AddAppToFolder {
    
    private static final String TAG = "AddAppToFolder";
    public static final String AUTHORITY = "com.obtatec.launcher.settings";
    private long cid = 0;
    private String mFolderName;
    private Context mContext;
    private ContentResolver mContentResolver = null;

    public AddAppToFolder(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    public void setmFolderName(String mFolderName) {
        this.mFolderName = mFolderName;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    /**
     * Reads the first column of the first row the provider returns for the folder's emptycount
     * path. A null or empty cursor, or any exception from the query, yields 0, so 0 covers both a
     * full folder and a failed query.
     */
    public int getFreeAreaCount() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        Log.d("DownloadApps", LogUtils.getThreadName());
        final Uri CONTENT_URI_FREEAREA = Uri.parse("content://" + AUTHORITY
                + "/meta/superfolder/emptycount" + "/" + mFolderName);
        mContentResolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            LogUtils.log(TAG, LogUtils.getThreadName() + "mFolderName" + mFolderName);
            cursor = mContentResolver.query(
                    CONTENT_URI_FREEAREA, null, null, null, null);
            if (cursor!=null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                LogUtils.log(TAG, LogUtils.getThreadName() + cursor.getCount()
                        + cursor.getInt(0));
                // The int is read here, before the finally block closes the cursor.
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "e: 0000" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        LogUtils.log(TAG, LogUtils.getThreadName()
                + "return 0 finally");
        return 0;
    }

    public void insertToFolder(ItemInformation itemInformation) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        Log.d("DownloadApps", LogUtils.getThreadName());
        if (itemInformation.getMpackageName() != null && itemInformation.getMpackageName().length() > 0) {
            String packageName = itemInformation.getMpackageName();
            LogUtils.log(TAG, LogUtils.getThreadName() + "packageName" + packageName);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/meta/superfolder/update"
                    + "/" + packageName);
            Bitmap bm = itemInformation.getmBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapArray = baos.toByteArray();
            ContentValues values = new ContentValues();
            values.put("folderTitle", mFolderName);
            values.put("icon", bitmapArray);
            values.put("title", itemInformation.getmName());
            try {
                // On success uri holds the provider's result. If insert throws, the exception is
                // only logged and uri keeps the request URI for the log line below.
                uri = mContentResolver.insert(uri, values);
            } catch (Exception e) {
                LogUtils.log(TAG, LogUtils.getThreadName() + "e:: " + e);
            }
            LogUtils.log(TAG, LogUtils.getThreadName() + "uri:: " + uri);
        }
    }

    /**
     * Deletes through the update URI that insertToFolder uses, with no selection, so the package
     * name in the path alone picks the entry. Null or empty package names are skipped, and
     * provider errors are only logged.
     */
    public void deleteFromFolder(ItemInformation itemInformation) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        if (itemInformation.getMpackageName() != null && itemInformation.getMpackageName().length() > 0) {
            String packageName = itemInformation.getMpackageName();
            LogUtils.log(TAG, LogUtils.getThreadName() + "packageName" + packageName);
            Log.d("DownloadApps", LogUtils.getThreadName() + "jiajia delete" + packageName);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/meta/superfolder/update"
                    + "/" + packageName);
            try {
                mContentResolver.delete(uri, null, null);
            } catch (Exception e) {
                LogUtils.log(TAG, LogUtils.getThreadName() + "e:: " + e);
            }
        }
    }
}
