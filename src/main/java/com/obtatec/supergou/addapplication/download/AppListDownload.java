/*
 * Fetches an app catalogue page by page over HTTP on a background thread, turns each JSON entry
 * into an ItemInformation, and hands the batch to the list adapter on mAddHandler's thread.
 * getPageData builds the request from mCurrentpage and the page length. getlistinfo returns the
 * body text or null, and transformJsonData reads success and hasnext before addItemData builds the
 * items. Icons are read from a local image folder when a file named after the last URL segment
 * exists, and AsyncImageLoader fetches them otherwise. After the items are appended, setStatus
 * marks each adapter item as installed, known to the download records, or neither, and outcomes
 * reach the caller's handler as DOWNLOAD_SUCCESS, DOWNLOAD_FAILED or NO_NET.
 */
package com.obtatec.supergou.addapplication.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.obtatec.supergou.addapplication.AddApplication;
import com.obtatec.supergou.addapplication.AppListAdapter;
import com.obtatec.supergou.addapplication.ItemInformation;
import com.obtatec.supergou.addapplication.StatusSetting;
import com.obtatec.supergou.addapplication.storage.StorageFolder;
import com.obtatec.supergou.utils.Constants;
import com.obtatec.supergou.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListDownload {
	private static final String TAG = "AppListDownload";
	private static final int ADD_ITEM = 1;
	private Handler mHandler;
	private Context mContext;
	private StorageFolder mStorageFolder;
	/**
	 * One-based page index sent as page=; it advances only after a successful page that reports
	 * hasnext, so a failed request retries the same page on the next call.
	 */
	private int mCurrentpage = 1;
	public AsyncImageLoader mAsyncImageLoader;
	private AppListAdapter mAppListAdapter;
	/**
	 * Number of items asked for per page, sent as perpage=.
	 */
	private int length;
	private boolean hasnext = true;
	private StatusSetting mStatusSetting;

	public AppListDownload() {
	};

	public AppListDownload(Context context, AppListAdapter appListAdapter,
			Handler handler, int pagelength) {
		LogUtils.log(TAG, LogUtils.getThreadName());
		mContext = context;
		mStorageFolder = new StorageFolder(mContext);
		mAppListAdapter = appListAdapter;
		mHandler = handler;
		// The loader shares this adapter, so icons that finish downloading refresh the same list.
		mAsyncImageLoader = new AsyncImageLoader(appListAdapter);
		mStatusSetting = new StatusSetting(context);
		length = pagelength;
	}

	public boolean isHasnext() {
		return hasnext;
	}

	//是否存在sdcard/supergou1234567890test测试文件
	public boolean isHasTestFile() {
		LogUtils.log(TAG, LogUtils.getThreadName());
		// The marker file sits directly under the external storage root and is checked on every
		// page fetch, so creating or deleting it switches the endpoint without a restart.
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		File testfile = new File(SDCardRoot + "supergou1234567890test");
		return testfile.exists();
	}

	//开始下载网络数据的接口
	public void getPageData() {
		LogUtils.log(TAG, LogUtils.getThreadName());
		// Each call starts its own thread, keeping network work off the caller's thread; results
		// come back only as handler messages.
		Runnable loadlist = new Runnable() {
			public void run() {
				LogUtils.log(TAG, LogUtils.getThreadName());
				try {
					StringBuffer urlChange;
					if (isHasTestFile()) {
						LogUtils.log(TAG, LogUtils.getThreadName() + "Constants.URL_TEST");
						urlChange = new StringBuffer("http://test.store.example/api/resource/list/");
					} else {
						urlChange = new StringBuffer("http://store.example/api/resource/list/");
					}
					// Example: page 3 with a length of 20 appends ?page=3&perpage=20 to the base
					// path.
					urlChange.append("?page=" + mCurrentpage);
					urlChange.append("&perpage=" + length);
					String res = getlistinfo(urlChange.toString());
					LogUtils.log(TAG, LogUtils.getThreadName() + "url:0000"+ urlChange);
					// A null body means the server answered with a status other than 200, reported
					// as NO_NET; connection and read failures instead throw and end in the catch
					// blocks as DOWNLOAD_FAILED.
					if (res != null) {
						JSONObject json = new JSONObject(res);
						boolean downloadresult = transformJsonData(json);
						if (downloadresult) {
							// When hasnext is false the page number stays put, so a further call
							// asks for the same last page again.
							if(hasnext) {
								mCurrentpage++;
							}
						}else {
							LogUtils.log(TAG, LogUtils.getThreadName() + "downloadresult:"+ downloadresult);
							mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_FAILED);
						}
					} else {
						mHandler.sendEmptyMessage(AddApplication.NO_NET);
					}
				} catch (JSONException e) {
					LogUtils.loge(TAG, "" + e);
					e.printStackTrace();
					LogUtils.log(TAG, LogUtils.getThreadName() + "JSONException");
					mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_FAILED);
				} catch (ConnectTimeoutException e) {
					LogUtils.loge(TAG, "" + e);
					e.printStackTrace();
					LogUtils.log(TAG, LogUtils.getThreadName() + "ConnectTimeoutException");
					mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_FAILED);
				} catch (UnsupportedEncodingException e) {
					LogUtils.loge(TAG, "" + e);
					e.printStackTrace();
					LogUtils.log(TAG, LogUtils.getThreadName() + "UnsupportedEncodingExcept");
					mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_FAILED);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.loge(TAG, "" + e);
					LogUtils.log(TAG, LogUtils.getThreadName() + "Exception");
					mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_FAILED);
				}
			}
		};
		Thread loadapplist = new Thread(loadlist);
		loadapplist.start();
	}

	/**
	 * Returns the response body as text for a 200 response and null for any other status;
	 * connection and read errors propagate to the caller.
	 */
	public String getlistinfo(String urlpath) throws JSONException,
			ConnectTimeoutException, IOException, Exception {
		LogUtils.log(TAG, LogUtils.getThreadName());
		URL url = new URL(urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10 * 1000);
		conn.connect();
		if (conn.getResponseCode() == 200) {
			LogUtils.log(TAG, LogUtils.getThreadName() + "net 200 ok");
			// the charset that the content type names, if any
			String contentType = conn.getContentType();
			// Example: a content type of application/json; charset=UTF-8 yields UTF-8 by taking
			// everything after the 8-character charset= marker.
			String contentEncoding = contentType != null && contentType.contains("charset=")
					? contentType.substring(contentType.indexOf("charset=") + 8).trim() : null;
			InputStream inStream = conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int len;
			// Reads one byte at a time into memory until end of stream, so the whole body is held
			// before it is decoded.
			while ((len = inStream.read()) != -1) {
				outStream.write(len);
			}
			byte[] buffer = outStream.toByteArray();
			outStream.close();
			inStream.close();
			conn.disconnect();
			if (contentEncoding != null) {
				return new String(buffer, contentEncoding);
			} else {
				// Without a charset the bytes are decoded with the platform default charset.
				return new String(buffer);
			}
		}
		conn.disconnect();
		return null;
	}

	//解析从网络上下载下来的json数据
	public boolean transformJsonData(JSONObject object) throws JSONException,
			UnsupportedEncodingException {
		LogUtils.log(TAG, LogUtils.getThreadName());
		// Both success and data.hasnext must be present, or getBoolean throws a JSONException that
		// getPageData reports as DOWNLOAD_FAILED; hasnext is stored even when success is false.
		boolean downloadresult = object.getBoolean("success");
		hasnext = object.getJSONObject("data").getBoolean("hasnext");
		if (downloadresult) {
			JSONArray jsonarray = object.getJSONObject("data").getJSONArray("list");
			// DOWNLOAD_SUCCESS goes out before the items are parsed, so a JSONException in
			// addItemData follows it with DOWNLOAD_FAILED.
			mHandler.sendEmptyMessage(AddApplication.DOWNLOAD_SUCCESS);
			addItemData(jsonarray);
		}
		return downloadresult;
	}

	//把每一个jsonObject转换成我们的扩展应用使用的格式，然后添加到mItemInformation中
	private void addItemData(JSONArray list) throws JSONException,
			UnsupportedEncodingException {
		String external = mStorageFolder.getSdcardpath();
		String directory = external + File.separator + Constants.IMAGE_FOLDER
				+ File.separator;
		// A fresh list per page; it is passed to mAddHandler rather than added here, so the
		// adapter's list changes only on that handler's thread.
		ArrayList<ItemInformation> mItemInformation = new ArrayList<ItemInformation>();
		int len = list.length();
		for (int i = 0; i < len; i++) {
			LogUtils.log(TAG, LogUtils.getThreadName() + "i::::" + i);
			ItemInformation item = new ItemInformation();
			JSONObject jsonObject = list.getJSONObject(i);
			item.setmName(jsonObject.getString("name"));
			item.setMpackageName(jsonObject.getString("package"));
			item.setmIconurl(jsonObject.getString("icon"));
			item.setmSummary(jsonObject.getString("resume"));
			// The size is read as a byte count and kept only as formatted text.
			long size = jsonObject.getLong("size");
			item.setMsize(Formatter.formatShortFileSize(mContext, size));
			try{
				// The decoded, trimmed link later serves as the key matched against download
				// records in setStatus and translateStatus; if decoding fails the item's apk url
				// stays unset.
				item.setmApkurl(URLDecoder.decode(jsonObject.getString("link"), "UTF-8").trim());
			}catch(UnsupportedEncodingException e){
				LogUtils.loge(TAG,""+e);
			}
			// Example: an icon URL ending in /img/a12.png gives the file name a12.png, the same
			// name AsyncImageLoader saves under.
			String filename = item.getmIconurl().substring(
					item.getmIconurl().lastIndexOf("/") + 1);
			if (isPictureexist(directory + filename)) {
				item.setmBitmap(BitmapFactory.decodeFile(directory + filename));
			} else {
				// The item is added now without a bitmap, and the list refreshes when the
				// background load finishes.
				mAsyncImageLoader.loadBitmap(item, directory);
			}
			mItemInformation.add(item);
		}
		Message message = mAddHandler.obtainMessage();
		message.what = ADD_ITEM;
		message.obj = mItemInformation;
		mAddHandler.sendMessage(message);
	}

	//设置每个应用的状态，是否存在状态，未知状态，安装状态
	private void setStatus() {
		// Runs on mAddHandler's thread after each batch and walks the adapter's whole list, not
		// only the new items, so earlier items are evaluated again.
		LogUtils.log(TAG, LogUtils.getThreadName());
		ArrayList<String> urllist = new ArrayList<String>();
		ArrayList<HashMap<String, ItemInformation>> arrlist = mStatusSetting
				.statusQuery();
		int len = mAppListAdapter.mItemInformation.size();
		LogUtils.log(TAG, LogUtils.getThreadName() + "size:" + len);
		for (int i = 0; i < len; i++) {
			ItemInformation item = mAppListAdapter.mItemInformation.get(i);
			// An item with no package name cannot be matched against installed apps, so it gets
			// STATUS_NO.
			if (item.getMpackageName().isEmpty()
					|| item.getMpackageName().length() <= 0) {
				LogUtils.log(TAG, LogUtils.getThreadName() + "app packagename is empty");
				item.setStatus(ItemInformation.Status.STATUS_NO);
			}else if (mStatusSetting.mAllAppNameList.contains(item
					.getMpackageName())) {
				LogUtils.log(TAG, LogUtils.getThreadName() + "this is installed");
				item.setStatus(ItemInformation.Status.STATUS_INSTALL);
			} else {
				// Only items whose apk link appears among recorded downloads take the status and
				// download id stored for that link.
				if (mStatusSetting.downloadInfoList.contains(item.getmApkurl())) {
					translateStatus(arrlist, item);
				} else {
					item.setStatus(ItemInformation.Status.STATUS_NO);
				}
			}
		}
		// This message has what 0, so handleMessage only refreshes the list and does not call
		// setStatus again.
		Message message = mAddHandler.obtainMessage();
		mAddHandler.sendMessage(message);
	}

	//根据下载数据库中记录的状态，翻译app对应的状态记录到itemInfomation中
	private void translateStatus(
			ArrayList<HashMap<String, ItemInformation>> arrlist,
			ItemInformation item) {
		LogUtils.log(TAG, LogUtils.getThreadName() + "size:" + arrlist.size());
		// If several records hold the same link, the last one in the list decides the status and
		// download id.
		for (int i = 0; i < arrlist.size(); i++) {
			if (arrlist.get(i).containsKey(item.getmApkurl())) {
				item.setStatus(arrlist.get(i).get(item.getmApkurl()).getStatus());
				item.setDownloadid(arrlist.get(i).get(item.getmApkurl()).getDownloadid());
			}
		}
	}

	//判断图片是存在
	private boolean isPictureexist(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	// 一个handler，用于把开启下载线程时候传递过来的每一个ItemInformation对象加入到mAppListAdapter的mItemInformation中
	private Handler mAddHandler = new Handler() {
		// Created with new Handler(), so it runs on the looper of the thread that built this
		// object; addItem and notifyDataSetChanged run there, not on the download thread.
		public void handleMessage(Message msg) {
			LogUtils.log(TAG, LogUtils.getThreadName());
			switch (msg.what) {
			case ADD_ITEM:
				mAppListAdapter.addItem((ArrayList<ItemInformation>) msg.obj);
				// the status is set once the new items are in the list
				setStatus();
				break;
			}
			// Every message, including the one from setStatus, ends with a refresh of the list.
			mAppListAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

}
