/*
 * Shows a paged grid of downloadable apps and lets the user add one to a folder, which downloads
 * it and tracks it until it is installed. Pages are requested through AppListDownload, either at
 * startup or when the grid scrolls near its end. Results come back as MyHandler messages, which
 * also release mGetDateLock so the next page can be fetched. Tapping a cell opens an overlay drawn
 * over that cell, with a pointer triangle and a description panel. Download progress comes from a
 * ContentObserver on the download provider, and install results come from broadcasts. Both match
 * rows to list items by download id and refresh the overlay only when the changed item sits at
 * mPosition and the overlay has been shown.
 */
package com.obtatec.supergou.addapplication;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.supergou.GnCountDataHelper;
import com.obtatec.supergou.R;
import com.obtatec.supergou.UpgradeActivity;
import com.obtatec.supergou.addapplication.download.AppListDownload;
import com.obtatec.supergou.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the observer's and the receiver's only link to the adapter list, so every status
 * change in ItemInformation passes through its handlers. The overlay view fields stay null until
 * the first item click builds the overlay.
 */
public class AddApplication extends UpgradeActivity implements
        AdapterView.OnItemClickListener {

    private final static String TAG = "Addapplication";
    private DownloadManager mDownloadManager;
    /**
     * Provider URI that the observer is registered on and queries. The query is narrowed to rows
     * whose notificationpackage equals this app's package.
     */
    private final static String ALL_DOWNLOAD = "content://downloads/all_downloads";
    private InstallingReceiver mReceiver = null;// 安装广播
    /**
     * Index in mAppListAdapter.mItemInformation of the item whose overlay was last opened. The
     * observer, the receiver and the handler compare list indexes against it to decide whether the
     * overlay must be refreshed too.
     */
    private int mPosition = 0;
    private AppListAdapter mAppListAdapter = null;
    /**
     * The overlay copy of the tapped cell's progress bar. It is assigned only in initToplayer, so
     * it is null until the first item click.
     */
    private ProgressBar itemProgress;
    private TextView itemText;
    private ImageView mImageView;
    private GridView mGridView;
    private View mProgressBar;
    private View mToplayer;
    private View mNoNet;
    private View mDownload;
    private ImageView installview;
    private TextView add;
    private TextView added;
    private Button mCancel;
    private Button mInstall;
    /**
     * Pixel height of the description panel. It is raised to 320 in getScreenSize when density
     * exceeds 1.5, and setTriangleLocation uses it to decide between placing the panel above or
     * below the cell.
     */
    private int HeightRectangle = 245;
    /**
     * Top of the window content view, cached in initToplayer. Screen coordinates have this
     * subtracted before they are used as AbsoluteLayout positions.
     */
    private int contentTop = 0;
    private AddAppToFolder mAddAppToFolder;
    private AppListDownload mDownloader;
    public static final String ACTION_INTENT_INSTALL = "com.obtatec.addapplication.install";
    public static final String ACTION_INTENT_INSTALLING = "com.obtatec.addapplication.installing";
    public static final String ACTION_INTENT_INSTALL_FAILE = "com.obtatec.addapplication.install.fail";
    public static final String ACTION_INTENT_DOWNLOAD_FAILE = "com.obtatec.addapplication.download.fail";
    public StatusSetting mStatusSetting;// 软件安装状态设置
    private MyHandler mHandler;
    /**
     * Static flag that stops the "latest" toast from repeating on every scroll. It is set after
     * the toast is shown once and cleared whenever another page is requested.
     */
    public static boolean isLoadComplete = false;
    /**
     * Message codes handled by MyHandler. DOWNLOAD_APP_FAILED is posted from reSetStatus with the
     * list index in arg1.
     */
    public static final int NO_NET = 1;
    public static final int DOWNLOAD_APP_FAILED = 2;
    public static final int DOWNLOAD_SUCCESS = 3;
    public static final int DOWNLOAD_FAILED = 4;
    /**
     * Set true on the first item click and not cleared when the overlay is hidden. Later status
     * updates therefore keep writing to the overlay views for mPosition even while the overlay is
     * gone.
     */
    private Boolean isDisplayToper = false;
    private int screenwidth = 0;
    private int screenheight = 0;
    private DownloadChangeObserver mDownloadChangeObserver;
    /**
     * Page size passed to the adapter and the downloader. getScreenSize sets it to 16 or 20, so it
     * must run before they are constructed.
     */
    private int length = 0;
    /**
     * Pixel size of the pointer triangle, and the gaps kept between the cell, the triangle and the
     * screen bottom when placing the panel.
     */
    private static final int triangleWidth = 28;
    private static final int triangleHeight = 14;
    private static final int minSpan = 8;
    private static final int minSpanBottom = 20;

    /**
     * Called by AutoLoadListener, which is attached to the grid as its scroll listener. A new page
     * is requested only when the downloader reports another page and mGetDateLock is true.
     * Clearing the lock right after the request keeps repeated scroll callbacks from issuing
     * duplicate requests until MyHandler gets a result.
     */
    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {
        @Override
        public void execute() {
            LogUtils.log(TAG, LogUtils.getThreadName());
            if (mDownloader.isHasnext() && mGetDateLock) {
                isLoadComplete = false;
                mDownloader.getPageData();
                mGetDateLock = false;
            } else {
                // When no further page is available, or a load is still in flight, the toast shows
                // only once until the next request resets the flag.
                if (isLoadComplete != true) {
                    Toast.makeText(AddApplication.this,
                            getString(R.string.update_latest),
                            Toast.LENGTH_SHORT).show();
                    isLoadComplete = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        // getScreenSize must come before the adapter and downloader are built, because both take
        // length, which it computes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list);
        getScreenSize();
        mHandler = new MyHandler();
        mStatusSetting = new StatusSetting(this);
        mAppListAdapter = new AppListAdapter(this, length);
        mDownloader = new AppListDownload(this, mAppListAdapter, mHandler,
                length);
        mAddAppToFolder = new AddAppToFolder(this);

        // Without the extras the folder id is 0 and the name is null; both are handed to
        // AddAppToFolder unchanged.
        long cid = getIntent().getLongExtra("superFolderID", 0);
        String foldername = getIntent().getStringExtra("superFolderName");
        mAddAppToFolder.setCid(cid);
        mAddAppToFolder.setmFolderName(foldername);
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // No page is fetched here. onResume sees an empty list and calls initview, which starts
        // the first load.
        setupView();
        registerReceiver();
    }

    /**
     * Starts false so that scroll callbacks before the first page result do nothing. MyHandler
     * sets it true on success, failure and no-network.
     */
    private boolean mGetDateLock = false;

    /**
     * Hides the grid, the overlay and the no-network view until the first load reports back. It
     * then wires the scroll listener, adapter and click listener to the grid.
     */
    private void setupView() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        initActionbar();
        mProgressBar = findViewById(R.id.progress_list);
        mGridView = (GridView) findViewById(R.id.applist);
        mGridView.setVisibility(View.GONE);
        // A transparent selector, so tapped cells show no highlight.
        mGridView.setSelector(new ColorDrawable(0));
        mToplayer = findViewById(R.id.toplayer);
        mToplayer.setVisibility(View.GONE);
        mNoNet = findViewById(R.id.no_net);
        mNoNet.setVisibility(View.GONE);
        // These controls live inside the overlay, and mCancel sits inside the download-state
        // group. That is why they are looked up on those views rather than on the activity.
        add = (TextView) mToplayer.findViewById(R.id.add);
        added = (TextView) mToplayer.findViewById(R.id.added);
        mDownload = mToplayer.findViewById(R.id.download_state);
        mCancel = (Button) mDownload.findViewById(R.id.cancel);
        mInstall = (Button) mToplayer.findViewById(R.id.install);
        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
        mGridView.setOnScrollListener(autoLoadListener);
        mGridView.setAdapter(mAppListAdapter);
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Starts the first page load when a network is connected. Otherwise it shows only the
     * no-network view. isNetworkAvailable also broadcasts an alert intent when offline.
     */
    private void initview() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        if (isNetworkAvailable()) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "length::::" + length);// 根据不同显示屏显示数据
            mDownloader.getPageData();
        } else {
            mGridView.setVisibility(View.GONE);
            mToplayer.setVisibility(View.GONE);
            mNoNet.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the overlay for the tapped cell. It records the position used by later status updates
     * and disables the grid, so only one cell can be opened at a time.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, final int position,
            long id) {
        LogUtils.log(TAG, LogUtils.getThreadName() + "mPosition:" + position);
        isDisplayToper = true;
        mPosition = position;
        mToplayer.requestFocus();
        TextView view = (TextView) itemView.findViewById(R.id.app_name);
        // The listener is replaced on each click. Tapping the overlay hides it and re-enables the
        // grid, and the Back key does the same.
        mToplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToplayer.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setEnabled(true);
            }
        });
        mGridView.setEnabled(false);// 解决可以同时点击多个
        int[] location = new int[2];
        // Screen coordinates of the cell. initToplayer subtracts contentTop from them to position
        // the overlay copy in the same place.
        itemView.getLocationOnScreen(location);
        ItemInformation item = mAppListAdapter.mItemInformation.get(position);

        mToplayer.setVisibility(View.VISIBLE);
        initToplayer(item, location, itemView.getWidth(), itemView.getHeight());

    }

    /**
     * notifyForDescendants is true, so changes to individual download rows under the URI also
     * reach onChange. It is called only from DOWNLOAD_SUCCESS while no observer exists, so it
     * registers at most once.
     */
    private void registerObserver() {
        /**
         * 监听下载
         */
        mDownloadChangeObserver = new DownloadChangeObserver();
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(Uri.parse(ALL_DOWNLOAD), true,
                mDownloadChangeObserver);
    }

    /**
     * Registers for the four install and download actions that InstallingReceiver handles.
     * onDestroy unregisters it.
     */
    private void registerReceiver() {
        mReceiver = new InstallingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTENT_INSTALL);
        filter.addAction(ACTION_INTENT_INSTALLING);
        filter.addAction(ACTION_INTENT_INSTALL_FAILE);
        filter.addAction(ACTION_INTENT_DOWNLOAD_FAILE);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Replaces the action bar title and home icon with a custom view. Its symble icon sends the
     * task to the background instead of finishing the activity.
     */
    private void initActionbar() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setCustomView(R.layout.custom_applist_action_bar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_SHOW_HOME);
        mImageView = (ImageView) findViewById(R.id.symble);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddApplication.this.moveTaskToBack(false);
            }
        });
    }

    /*
     * 刷新列表中各应用的安装状态
     */
    @Override
    protected void onResume() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        // An empty list, whether on first start or after an earlier failed load, triggers a page
        // load. Otherwise every item's install state is checked again against the installed
        // packages.
        if (mAppListAdapter.mItemInformation.size() == 0) {
            initview();
        } else {
            // Fills mStatusSetting.mAllAppNameList, which both checks below read.
            mStatusSetting.getAllAPPName();
            // This local shadows the page-size field of the same name.
            int length = mAppListAdapter.mItemInformation.size();
            for (int i = 0; i < length; i++) {
                ItemInformation item = mAppListAdapter.mItemInformation.get(i);
                // 把所有未安装已经安装的的状态设置出来
                if (mStatusSetting.mAllAppNameList.contains(item
                        .getMpackageName())) {
                    item.setStatus(ItemInformation.Status.STATUS_INSTALL);
                }
                // 重新安装卸载后添加到桌面的状态设置出来
                if (item.getStatus() == ItemInformation.Status.STATUS_INSTALL
                        && !mStatusSetting.mAllAppNameList.contains(item
                                .getMpackageName())) {

                    item.setStatus(ItemInformation.Status.STATUS_NO);
                    if (isDisplayToper == true && i == mPosition) {
                        installview.setVisibility(View.GONE);
                        add.setVisibility(View.VISIBLE);
                        added.setVisibility(View.GONE);
                        mDownload.setVisibility(View.GONE);
                        mInstall.setVisibility(View.GONE);
                        itemText.setText(item.getmName());
                        itemProgress.setVisibility(View.GONE);
                    }
                }

                // The adapter is notified once per item, inside the loop.
                mAppListAdapter.notifyDataSetChanged();
            }
        }
        super.onResume();

    }

    @Override
    protected void onPause() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        super.onDestroy();
        // Shuts down the image loader held by the downloader.
        mDownloader.mAsyncImageLoader.shutdown();
        // The catch keeps onDestroy from failing if unregistering throws. mDownloadChangeObserver
        // is still null when no page ever loaded successfully.
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
            if (mDownloadChangeObserver != null) {
                getContentResolver()
                        .unregisterContentObserver(mDownloadChangeObserver);
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, LogUtils.getThreadName(), e);
        }
    }

    // 网络判断
    public boolean isNetworkAvailable() {
        LogUtils.log(TAG,
                LogUtils.getThreadName() + LogUtils.getThreadName());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        LogUtils.log(TAG, LogUtils.getThreadName()
                + "in fragement is net can use ?");
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            LogUtils.log(TAG, LogUtils.getThreadName()
                    + "in fragement  net is can not use ?");
            Intent intent = new Intent("gn.android.intent.action.SHOW_3GWIFIALERT");
            intent.putExtra("appname", getPackageName());
            LogUtils.log(
                    TAG,
                    LogUtils.getThreadName() + "mcontext.getPackageName() = ? "
                            + getPackageName());
            LogUtils.log(TAG, LogUtils.getThreadName()	+ "in fragement  sendBroadcast ?");
            sendBroadcast(intent);
            return false;

        }

    }

    /**
     * Only the fully mounted state counts; a read-only or absent card returns false.
     */
    public boolean isSdcardWriteable() {
        String sdcardState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sdcardState);
    }

    // 点击添加
    public void add(ItemInformation item) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        int room = mAddAppToFolder.getFreeAreaCount();
        if (room == 0) {
            Toast.makeText(this,
                    getResources().getString(R.string.no_room_hint),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (isNetworkAvailable()) {
            if (isSdcardWriteable()) {
                if (item.getMpackageName() != null
                        && item.getMpackageName().length() > 0) {
                    // 下载
                    downloadapk(item);
                    // 添加到桌面
                    mAddAppToFolder.insertToFolder(item);
                } else {
                    Toast.makeText(this,
                            getString(R.string.package_name_error),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.shut_usb),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_net), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Sets overlay controls from the item's status. Installed shows the installed marker,
     * installing shows a full bar with the installing drawable, loading shows progress with the
     * cancel group, pending shows the wait drawable without setting a value, and not added shows
     * the add button. Any other status leaves the overlay as it was.
     */
    private void setTopLayerDisplay(ItemInformation item) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        // 当前显示已经安装
        if (item.getStatus() == ItemInformation.Status.STATUS_INSTALL) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "add gray");
            installview.setVisibility(View.VISIBLE);
            added.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
            mDownload.setVisibility(View.GONE);
            mInstall.setVisibility(View.GONE);
            itemProgress.setVisibility(View.GONE);
            itemText.setText(item.getmName());

            // 正在安装
        } else if (item.getStatus() == ItemInformation.Status.STATUS_INSTALLING) {
            installview.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            added.setVisibility(View.GONE);
            mDownload.setVisibility(View.GONE);
            mInstall.setVisibility(View.VISIBLE);
            itemProgress.setVisibility(View.VISIBLE);
            itemProgress.setProgressDrawable(getResources().getDrawable(
                    R.drawable.progressbar_installing_style));
            // Installing has no measurable progress, so the bar is simply filled to 100.
            itemProgress.setProgress(100);
            itemText.setText(getString(R.string.install));

            // 正在下载
        } else if (item.getStatus() == ItemInformation.Status.STATUS_LOADING) {
            installview.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            added.setVisibility(View.GONE);
            mDownload.setVisibility(View.VISIBLE);
            mInstall.setVisibility(View.GONE);
            itemProgress.setVisibility(View.VISIBLE);
            itemProgress.setProgressDrawable(getResources().getDrawable(
                    R.drawable.progressbar_loadding_style));
            LogUtils.log(TAG, LogUtils.getThreadName());
            itemProgress.setProgress(item.getProgress());
            itemText.setText(getString(R.string.download));
            // 等待下载
        } else if (item.getStatus() == ItemInformation.Status.STATUS_PENDING) {
            installview.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            added.setVisibility(View.GONE);
            mDownload.setVisibility(View.VISIBLE);
            mInstall.setVisibility(View.GONE);
            itemText.setText(getString(R.string.wait));
            itemProgress.setVisibility(View.VISIBLE);
            itemProgress.setProgressDrawable(getResources().getDrawable(
                    R.drawable.progressbar_spendding_style));
            // 未添加
        } else if (item.getStatus() == ItemInformation.Status.STATUS_NO) {
            installview.setVisibility(View.GONE);
            add.setVisibility(View.VISIBLE);
            add.setEnabled(true);
            added.setVisibility(View.GONE);
            mDownload.setVisibility(View.GONE);
            mInstall.setVisibility(View.GONE);
            itemText.setText(item.getmName());
            itemProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes an open overlay. With no overlay open, it sends the task to the background
     * instead of finishing, so the loaded list survives.
     */
    @Override
    public void onBackPressed() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        if (mToplayer.getVisibility() == View.VISIBLE) {
            mToplayer.setVisibility(View.GONE);
            mGridView.setEnabled(true);
        } else {
            LogUtils.log(TAG, LogUtils.getThreadName() + "finish");
            moveTaskToBack(false);

        }
    }

    @Override
    public void finish() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        super.finish();
    }

    /*
     * downloadManager
     */
    public void downloadapk(ItemInformation item) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        /*
         * 发送下载情况的统计
         */
        String url = item.getmApkurl();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file name is the text after the last '/'; for example, "a/b/app.apk" gives
        // "app.apk". With no '/', lastIndexOf returns -1 and the whole URL becomes the name.
        int findindex = url.lastIndexOf("/");
        String filename = url.substring(findindex + 1);
        LogUtils.logd(TAG, LogUtils.getThreadName() + "url:" + url + "item.mName" + item.getmName()
                + filename);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, filename);
        long dowmloadId = mDownloadManager.enqueue(request);
        item.setDownloadid(dowmloadId);
        LogUtils.log(TAG, LogUtils.getThreadName() + "dowmloadId" + dowmloadId);
        Map<String, String> map = new HashMap<String, String>();
        map.put("downloadURL", item.getmApkurl());
        map.put("apkSize", String.valueOf(item.getMsize()));
        GnCountDataHelper mCountDataHelper = new GnCountDataHelper(this);
        mCountDataHelper.sendCountData(map);
    }

    /**
     * The Handler is created when the observer is constructed, which happens inside MyHandler on
     * the main thread. onChange therefore runs on the main thread and may touch views directly.
     */
    private class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(new Handler());
            LogUtils.log(TAG, LogUtils.getThreadName());
        }

        /**
         * The uri argument is not used; it behaves the same as the no-argument constructor.
         */
        public DownloadChangeObserver(Uri uri) {
            super(new Handler());

            LogUtils.log(TAG, LogUtils.getThreadName());
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "selfChange = "
                    + selfChange);
            ContentResolver resolver = AddApplication.this
                    .getContentResolver();
            Cursor cur = resolver.query(Uri.parse(ALL_DOWNLOAD), null,
                    "notificationpackage=?", new String[] { AddApplication.this
                            .getApplicationContext().getPackageName() }, null);
            if (cur != null && cur.getCount() != 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    long downloadid = cur.getLong(cur.getColumnIndex("_id"));
                    int markDelete = cur.getInt(cur
                            .getColumnIndex("deleted"));
                    // Rows flagged deleted are treated as cancelled tasks. The row is not removed,
                    // since the provider already marked it.
                    if (markDelete != 1) {
                        // If the status column is missing, status stays 0, matches no case and the
                        // row is skipped. Otherwise the raw value is passed through
                        // StatusSetting.translate before it is compared with the DownloadManager
                        // constants.
                        int status = 0;
                        int statusIndex = cur
                                .getColumnIndex("status");
                        if (statusIndex != -1) {
                            status = StatusSetting.translate(cur
                                    .getInt(statusIndex));
                        }
                        switch (status) {

                        case DownloadManager.STATUS_PENDING:
                            setUIProgress(downloadid,
                                    ItemInformation.Status.STATUS_PENDING,
                                    R.string.wait,
                                    R.drawable.progressbar_spendding_style, 0);
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            LogUtils.log(TAG, LogUtils.getThreadName()	+ "loadding.... ");
                            long mCurrentBytes = cur.getLong(cur
                                    .getColumnIndexOrThrow("current_bytes"));
                            long mTotalBytes = cur.getLong(cur
                                    .getColumnIndexOrThrow("total_bytes"));
                            // 总大小未知时进度按0处理
                            int progressAmount = mTotalBytes > 0
                                    ? (int) (mCurrentBytes * 100 / mTotalBytes) : 0;
                            // The result is capped at 100 in case the current byte count exceeds
                            // the reported total.
                            int progress = (progressAmount > 100) ? 100
                                    : progressAmount;
                            setUIProgress(downloadid,
                                    ItemInformation.Status.STATUS_LOADING,
                                    R.string.download,
                                    R.drawable.progressbar_loadding_style,
                                    progress);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // Failed downloads are also removed from DownloadManager; deleted rows
                            // below are not.
                            reSetStatus(downloadid, R.string.download_fail,
                                    true);
                            break;
                        default:
                            break;
                        }
                    } else {
                        LogUtils.log(TAG, LogUtils.getThreadName()	+ "found the delete intent ");
                        reSetStatus(downloadid, R.string.cancel_task, false);
                    }
                    mAppListAdapter.notifyDataSetChanged();
                    cur.moveToNext();
                }
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        /**
         * Updates every list item carrying this download id. The overlay changes only when the
         * matching index is mPosition and itemProgress exists, which means the overlay has been
         * built at least once.
         */
        private void setUIProgress(long downloadId,
                ItemInformation.Status status, int stringId, int drawableId,
                int progress) {
            LogUtils.log(TAG, LogUtils.getThreadName());
            for (int i = 0; i < mAppListAdapter.mItemInformation.size(); i++) {
                ItemInformation item = mAppListAdapter.mItemInformation.get(i);
                if (downloadId == item.getDownloadid()) {
                    item.setStatus(status);
                    item.setProgress(progress);
                    if (itemProgress != null && isDisplayToper == true
                            && i == mPosition) {
                        add.setVisibility(View.GONE);
                        mDownload.setVisibility(View.VISIBLE);
                        itemText.setText(getString(stringId));
                        itemProgress.setVisibility(View.VISIBLE);
                        itemProgress.setProgressDrawable(getResources()
                                .getDrawable(drawableId));
                        itemProgress.setProgress(progress);

                    }
                }

            }

        }

        /**
         * Acts only on items still in STATUS_LOADING. Setting them back to STATUS_NO makes later
         * rescans of the same failed or deleted row skip them, so the toast and folder removal
         * happen once. The handler message refreshes the overlay if that index is open.
         */
        private void reSetStatus(long downloadId, int id, boolean isNeedRemove) {
            LogUtils.log(TAG, LogUtils.getThreadName());
            for (int i = 0; i < mAppListAdapter.mItemInformation.size(); i++) {
                ItemInformation item = mAppListAdapter.mItemInformation.get(i);
                if (downloadId == item.getDownloadid()
                        && item.getStatus() == ItemInformation.Status.STATUS_LOADING) {
                    LogUtils.log(
                            TAG,
                            LogUtils.getThreadName() + "downloadId:"
                                    + downloadId + "isNeedRemove:"
                                    + isNeedRemove);
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = i;
                    msg.what = DOWNLOAD_APP_FAILED;
                    mHandler.sendMessage(msg);
                    mAddAppToFolder.deleteFromFolder(item);
                    item.setStatus(ItemInformation.Status.STATUS_NO);
                    Toast.makeText(AddApplication.this,
                                    item.getmName()
                                            + getResources().getString(id),
                                    Toast.LENGTH_LONG).show();
                    if (isNeedRemove) {
                        mDownloadManager.remove(item.getDownloadid());
                    }
                }
            }
        }
    }

    /**
     * Matches items by download id, by exact package name, or by the package name containing the
     * file name. Any item that matches any of the three is updated, so one broadcast can change
     * several items. Without a "downloadid" extra the id is -1.
     */
    class InstallingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, LogUtils.getThreadName());
            long downId = intent.getLongExtra("downloadid", -1);
            String packageName = (String) intent
                    .getCharSequenceExtra("packagename");
            String filename = (String) intent
                    .getCharSequenceExtra("filename");
            LogUtils.log(TAG, " download id : " + downId);
            for (int i = 0; i < mAppListAdapter.mItemInformation.size(); i++) {
                ItemInformation item = mAppListAdapter.mItemInformation.get(i);
                // 根据downid 或包名 或文件名称是否存在进行筛选
                if (downId == item.getDownloadid()
                        || (packageName != null && packageName.equals(item
                                .getMpackageName()))
                        || (filename != null && item.getMpackageName()
                                .contains(filename))) {

                    // The literal equals ACTION_INTENT_INSTALLING. The item moves to installing,
                    // and an open overlay shows a full installing bar.
                    if (intent.getAction().equals(
                            "com.obtatec.addapplication.installing")) {

                        item.setStatus(ItemInformation.Status.STATUS_INSTALLING);

                        if (isDisplayToper == true && i == mPosition) {
                            installview.setVisibility(View.GONE);
                            added.setVisibility(View.GONE);
                            add.setVisibility(View.GONE);
                            mDownload.setVisibility(View.GONE);
                            mInstall.setVisibility(View.VISIBLE);
                            itemText.setText(R.string.install);
                            itemProgress.setVisibility(View.VISIBLE);
                            itemProgress.setProgressDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.progressbar_installing_style));
                            itemProgress.setProgress(100);
                        }
                    } else if (intent.getAction().equals(
                            "com.obtatec.addapplication.install")) {

                        item.setStatus(ItemInformation.Status.STATUS_INSTALL);
                        String name = item.getmName();
                        if (isDisplayToper == true && i == mPosition) {
                            installview.setVisibility(View.VISIBLE);
                            add.setVisibility(View.GONE);
                            added.setVisibility(View.VISIBLE);
                            mDownload.setVisibility(View.GONE);
                            mInstall.setVisibility(View.GONE);
                            itemText.setText(name);
                            itemProgress.setVisibility(View.GONE);
                        }
                        Toast.makeText(AddApplication.this,
                                        name
                                                + getResources()
                                                        .getString(R.string. install_success),
                                        Toast.LENGTH_LONG).show();
                    } else if (intent.getAction().equals(
                            ACTION_INTENT_DOWNLOAD_FAILE)
                            || intent.getAction().equals(
                                    ACTION_INTENT_INSTALL_FAILE)) {

                        // Both failure actions undo the add. The item goes back to not added,
                        // leaves the folder and has its download removed, and the toast text
                        // depends on which action arrived.
                        item.setStatus(ItemInformation.Status.STATUS_NO);

                        String name = item.getmName();
                        if (isDisplayToper == true && i == mPosition) {
                            installview.setVisibility(View.GONE);
                            added.setVisibility(View.GONE);
                            add.setVisibility(View.VISIBLE);
                            mDownload.setVisibility(View.GONE);
                            mInstall.setVisibility(View.GONE);
                            itemText.setText(name);
                            itemProgress.setVisibility(View.GONE);
                        }
                        mAddAppToFolder.deleteFromFolder(item);
                        mDownloadManager.remove(item.getDownloadid());
                        if (intent.getAction().equals(
                                ACTION_INTENT_DOWNLOAD_FAILE)) {
                            Toast.makeText(AddApplication.this,
                                            name
                                                    + getResources()
                                                            .getString(R.string. download_fail),
                                            Toast.LENGTH_LONG).show();
                        } else if (intent.getAction().equals(
                                ACTION_INTENT_INSTALL_FAILE)) {
                            Toast.makeText(AddApplication.this,
                                            name
                                                    + getResources()
                                                            .getString(R.string. install_fail),
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            mAppListAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there. arg1 is read for
     * every message but used only by DOWNLOAD_APP_FAILED, as a list index.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.log(TAG, LogUtils.getThreadName());
            int position = msg.arg1;
            switch (msg.what) {
            // Releases the paging lock. The no-network view replaces the grid only when nothing
            // has loaded yet; with items already shown, only the toast appears.
            case NO_NET:
                LogUtils.log(TAG, LogUtils.getThreadName() + "case NO_NET:");
                mGetDateLock = true;
                if (mAppListAdapter.mItemInformation.size() == 0) {
                    mProgressBar.setVisibility(View.GONE);
                    mGridView.setVisibility(View.GONE);
                    mToplayer.setVisibility(View.GONE);
                    mNoNet.setVisibility(View.VISIBLE);
                }
                Toast.makeText(
                        AddApplication.this,
                        getResources().getString(R.string.no_net),
                        Toast.LENGTH_LONG).show();
                break;

            // Resets the open overlay to the not-added state. The item's status was already set by
            // reSetStatus before this message was posted.
            case DOWNLOAD_APP_FAILED:
                if (isDisplayToper && position == mPosition) {
                    installview.setVisibility(View.GONE);
                    add.setVisibility(View.VISIBLE);
                    add.setEnabled(true);
                    added.setVisibility(View.GONE);
                    mDownload.setVisibility(View.GONE);
                    mInstall.setVisibility(View.GONE);
                    itemProgress.setVisibility(View.GONE);
                    itemText.setText(mAppListAdapter.mItemInformation.get(position).getmName());
                }
                break;
            // Shows the grid and releases the paging lock. Download tracking is set up here on the
            // first successful page, because registerObserver is called only while the observer is
            // still null.
            case DOWNLOAD_SUCCESS:
                mProgressBar.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mNoNet.setVisibility(View.GONE);
                mGetDateLock = true;
                if (mDownloadChangeObserver == null) {
                    registerObserver();
                }
                break;
            // With an empty list, every view, including the no-network one, is hidden, leaving
            // only the toast.
            case DOWNLOAD_FAILED:
                mGetDateLock = true;
                if (mAppListAdapter.mItemInformation.size() == 0) {
                    mProgressBar.setVisibility(View.GONE);
                    mGridView.setVisibility(View.GONE);
                    mToplayer.setVisibility(View.GONE);
                    mNoNet.setVisibility(View.GONE);
                }
                Toast.makeText(
                        AddApplication.this,
                        getResources().getString(R.string.load_fail),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * Builds the overlay for one item. It places a copy of the cell at the cell's on-screen
     * position, fills it from the item, then places the triangle and the full-width description
     * panel beside it. It also stores the overlay's text, progress and installed-marker views in
     * fields that the observer, the receiver and the handler later update.
     */
    private void initToplayer(ItemInformation item, int[] location, int width,
            int height) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        View itemView = mToplayer.findViewById(R.id.item_part);
        ImageView itemChoice = (ImageView) itemView.findViewById(R.id.app_icon);
        itemText = (TextView) itemView.findViewById(R.id.app_name);
        itemProgress = (ProgressBar) itemView.findViewById(R.id.progress);
        installview = (ImageView) itemView.findViewById(R.id.isinstall);
        // AbsoluteLayout positions are relative to the content area, while location is in screen
        // coordinates. The content top is therefore subtracted from every y value here and in
        // setTriangleLocation.
        contentTop = getWindow().findViewById(android.R.id.content).getTop();
        AbsoluteLayout.LayoutParams newParam = new AbsoluteLayout.LayoutParams(
                width, height, location[0], location[1] - contentTop);
        itemView.setLayoutParams(newParam);
        itemChoice.setImageBitmap(item.getmBitmap());
        setTopLayerDisplay(item);

        ImageView triangle = (ImageView) mToplayer.findViewById(R.id.triangle);
        // Returns the panel's top in screen coordinates, either below or above the cell. The panel
        // is then laid out at that y minus contentTop.
        int y = setTriangleLocation(triangle, location, width, height);
        View describe = mToplayer.findViewById(R.id.describe);
        AbsoluteLayout.LayoutParams newParam1 = new AbsoluteLayout.LayoutParams(
                screenwidth, HeightRectangle, 0, y - contentTop);
        describe.setLayoutParams(newParam1);
        TextView itemHead = (TextView) mToplayer.findViewById(R.id.item_name);
        itemHead.setText(item.getmName());
        TextView itemResume = (TextView) mToplayer
                .findViewById(R.id.item_resume);
        itemResume.setText(item.getmSummary());
        TextView itemSize = (TextView) mToplayer.findViewById(R.id.item_size);
        itemSize.setText(getString(R.string.size) + item.getMsize());

        // The add and cancel listeners are replaced on each call and act on the item captured
        // here, so they always refer to the most recently opened item.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(item);
            }
        });

        // Cancelling removes the download, takes the item out of the folder and resets it to not
        // added. The observer's later deleted-row pass then finds the item no longer loading and
        // skips it.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.log(TAG, LogUtils.getThreadName()
                        + "canceldownload id: " + item.getDownloadid());
                mDownloadManager.remove(item.getDownloadid());
                mAddAppToFolder.deleteFromFolder(item);
                add.setVisibility(View.VISIBLE);
                added.setVisibility(View.GONE);
                mDownload.setVisibility(View.GONE);
                mInstall.setVisibility(View.GONE);
                item.setStatus(ItemInformation.Status.STATUS_NO);
                setTopLayerDisplay(item);
                mAppListAdapter.notifyDataSetChanged();
                LogUtils.log(
                        TAG,
                        LogUtils.getThreadName() + "item.download:"
                                + item.getDownloadid() + ",name:"
                                + item.getmName());
                Toast.makeText(
                        AddApplication.this,
                        item.getmName()
                                + getString(R.string.cancel_task),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Centres the triangle horizontally on the cell. For example, a cell at x = 100 with width 160
     * gives 100 + 80 - 14 = 166. The panel goes below when the space under the cell, minus the 8
     * and 20 pixel gaps, fits HeightRectangle, and above otherwise. The method returns the panel's
     * top y in screen coordinates.
     */
    private int setTriangleLocation(ImageView view, int[] location, int width,
            int height) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        LogUtils.log(TAG, LogUtils.getThreadName() + "screen width:"
                + screenwidth + "screen height:" + screenheight + "width: "
                + width + "????" + location[1]);
        int triangheight;
        int matrixheighht;
        int triangwidth = location[0] + width / 2 - triangleWidth / 2;
        LogUtils.log(TAG, LogUtils.getThreadName() + "triangwidth :?? "
                + triangwidth);
        // Example: screen height 854 with a cell at y = 500 and height 200 gives 854 - 200 - 500 -
        // 28 = 126. That is less than 245, so the panel goes above. The triangle lands at 500 - 8
        // - 14 = 478 and the panel at 478 - 245 = 233.
        if (screenheight - height - location[1] - minSpan - minSpanBottom >= HeightRectangle) {
            // bottom
            LogUtils.log(TAG, LogUtils.getThreadName() + "bottom");
            triangheight = location[1] + height + minSpan;
            view.setImageResource(R.drawable.triangle);
            matrixheighht = triangheight + triangleHeight;
        } else {
            // top
            LogUtils.log(TAG, LogUtils.getThreadName() + "top");
            triangheight = location[1] - minSpan - triangleHeight;
            // Above the cell the triangle must point down, so a rotated copy of the same drawable
            // is used.
            view.setImageBitmap(getRotateBitmap());
            matrixheighht = triangheight - HeightRectangle;
        }
        LogUtils.log(TAG, LogUtils.getThreadName() + "triangheight :?? "
                + triangheight);
        AbsoluteLayout.LayoutParams newparam = new AbsoluteLayout.LayoutParams(
                triangleWidth, triangleHeight, triangwidth, triangheight
                        - contentTop);
        view.setLayoutParams(newparam);
        return matrixheighht;
    }

    /**
     * Decodes the triangle drawable, rotates it 180 degrees into a new bitmap and recycles the
     * decoded source. A fresh bitmap is created on each call.
     */
    private Bitmap getRotateBitmap() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        Bitmap img = BitmapFactory.decodeResource(getResources(),
                R.drawable.triangle);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap newImg = Bitmap.createBitmap(img, 0, 0, width, height, matrix,
                true);
        img.recycle();
        return newImg;
    }

    /**
     * Caches the screen size in pixels and derives two values. HeightRectangle becomes 320 when
     * density exceeds 1.5. The page size is 16 for heights up to 900 pixels and 20 above; for
     * example, a 1280 pixel tall screen loads 20 items per page.
     */
    private void getScreenSize() {
        LogUtils.log(TAG, LogUtils.getThreadName());
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        screenwidth = metric.widthPixels;
        screenheight = metric.heightPixels;
        if (density > 1.5) {
            HeightRectangle = 320;
        }
        if (screenheight <= 900) {
            length = 16;
        } else {
            length = 20;
        }
        LogUtils.log(TAG, LogUtils.getThreadName() + "screenheight:"
                + screenheight + "length::::" + length);
    }

}
