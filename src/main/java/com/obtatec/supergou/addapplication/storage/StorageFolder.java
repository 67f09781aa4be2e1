/*
 * Picks a storage root path from the system's volume list. It takes the first entry when primary
 * external storage reports mounted, and the second otherwise (the first when there is no second).
 * Use the context constructor, because getSdcardpath needs the StorageManager it sets.
 */
package com.obtatec.supergou.addapplication.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.obtatec.supergou.utils.LogUtils;

public class StorageFolder {
    private StorageManager mStorageManager;
    private Context mContext;
    private static final String TAG = "StorageFolder";

    /**
     * Leaves mStorageManager null, so getSdcardpath fails on an instance built this way.
     */
    public StorageFolder() {

    }

    public StorageFolder(Context context) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        this.mContext = context;
        this.mStorageManager = (StorageManager)mContext.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * 设备插有SD卡则返回SD卡绝对路径， 否者返回手机固件绝对路径
     */
    public String getSdcardpath() {
        String folder = null;
        LogUtils.log(TAG, LogUtils.getThreadName());
        String[] storageVolume = mStorageManager.getVolumePaths();
        LogUtils.log(TAG, LogUtils.getThreadName() + "false or true : " + isExsdcardhas());
        if (isExsdcardhas()) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "folder0:" + storageVolume[0]);
            folder = String.valueOf(storageVolume[0]);
        } else {
            // a device with a single volume has no second path
            int index = storageVolume.length > 1 ? 1 : 0;
            LogUtils.log(TAG, LogUtils.getThreadName() + "folder" + index + ":" + storageVolume[index]);
            folder = String.valueOf(storageVolume[index]);
        }

        return folder;
    }


    /**
     * 判断外置sdcard是否存在状态是否可读写
     */
    public boolean isExsdcardhas() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        // Only MEDIA_MOUNTED counts, so a read-only, removed or unmounted state returns false.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }
}
