/*
 * Holds one app entry: name, icon, package, URLs, size, summary, download id, progress and a
 * Status. AppListAdapter turns the Status into the row's look. A new item starts as STATUS_NO.
 */
package com.obtatec.supergou.addapplication;

import android.graphics.Bitmap;

public class ItemInformation {
    
    private static final String TAG = "ItemInformation";
    private String mName;
    private Bitmap mBitmap;
    private String mpackageName;
    private String mIconurl;
    private String mApkurl;
    private String msize;
    private String mSummary;
    /**
     * Passed straight to the row's ProgressBar when the status is STATUS_LOADING.
     */
    private int progress;
    /**
     * The downloads provider row id, which StatusSetting fills from _ID.
     */
    private long downloadid;
    public boolean isloadding;
    public boolean ispending;
    private Status status;
    
    /**
     * INSTALL shows the installed mark, INSTALLING a full bar, LOADING the progress value, PENDING
     * an empty bar, and NO neither. StatusSetting maps pending downloads to PENDING, running ones
     * to LOADING and every other download state to NO.
     */
    public enum Status {
        STATUS_INSTALL, STATUS_INSTALLING, STATUS_PENDING, STATUS_LOADING, STATUS_NO;
    }
    
    public ItemInformation() {
        status = Status.STATUS_NO;
    }

    public Status getStatus(){
        return status;
    }
    
    public void setStatus(Status status){
        this.status = status;
    }

    public long getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(long downloadid) {
        this.downloadid = downloadid;
    }

    public String getMsize() {
        return msize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMpackageName() {
        return mpackageName;
    }

    public void setMpackageName(String mpackageName) {
        this.mpackageName = mpackageName;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public String getmIconurl() {
        return mIconurl;
    }

    public void setmIconurl(String mIconurl) {
        this.mIconurl = mIconurl;
    }

    public String getmApkurl() {
        return mApkurl;
    }

    public void setmApkurl(String mApkurl) {
        this.mApkurl = mApkurl;
    }

    public void setMsize(String msize) {
        this.msize = msize;
    }

    public String getmSummary() {
        return mSummary;
    }

    public void setmSummary(String mSummary) {
        this.mSummary = mSummary;
    }
}
