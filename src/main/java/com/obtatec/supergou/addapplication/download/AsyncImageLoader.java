/*
 * Fetches app icons on a fixed thread pool, stores each decoded bitmap on its ItemInformation,
 * refreshes the shared list adapter through a handler, and writes the image to a local folder as
 * PNG. loadBitmap queues the work, loadImageFromUrl downloads and decodes, and saveBitmap writes
 * the cache file named after the last URL segment; shutdown stops new tasks from being accepted.
 */
package com.obtatec.supergou.addapplication.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.obtatec.supergou.addapplication.AppListAdapter;
import com.obtatec.supergou.addapplication.ItemInformation;
import com.obtatec.supergou.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";
	private ExecutorService mExecutorService = null;
	private AppListAdapter mAppListAdapter;
	public static final int DEFAULT_COMPRESS_QUALITY = 90;
	/**
	 * Built with new Handler(), so it runs on the looper of the constructing thread, letting
	 * worker threads refresh the adapter without touching it themselves.
	 */
	private final Handler mhandler = new Handler() {
		public void handleMessage(Message message) {
			mAppListAdapter.notifyDataSetChanged();
			super.handleMessage(message);
		}
	};

	public AsyncImageLoader(AppListAdapter appListAdapter) {
		mAppListAdapter = appListAdapter;
		// thread count read from a system integer resource, capped at 10
		int maxThreadRunning = Resources.getSystem().getInteger(17694759);
		LogUtils.logd(TAG, LogUtils.getThreadName() + "maxThreadRunning = "
				+ maxThreadRunning);
		int nThreads;
		// Example: a value of 4 gives four threads, while 0 or 25 both give ten.
		if (maxThreadRunning <= 0 || maxThreadRunning > 10)
			nThreads = 10;
		else
			nThreads = maxThreadRunning;
		mExecutorService = Executors.newFixedThreadPool(nThreads);
	}
	
	public void loadBitmap(final ItemInformation item,final String path) {
		LogUtils.log(TAG, LogUtils.getThreadName());
		mExecutorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.log(TAG, LogUtils.getThreadName());
					item.setmBitmap(loadImageFromUrl(item.getmIconurl()));
					LogUtils.log(TAG, LogUtils.getThreadName()+ "load bitmap");
					// The list is refreshed before the file is written, so the icon shows even if
					// saving fails.
					mhandler.sendEmptyMessage(0);
					String filename = item.getmIconurl().substring(
							item.getmIconurl().lastIndexOf("/") + 1);
					saveBitmap(item.getmBitmap(), path, filename);
				} catch (Exception e1) {
					LogUtils.loge(TAG, LogUtils.getThreadName(), e1);
				}

			}
		});
	}

	protected Bitmap loadImageFromUrl(String imageUrl) {
		LogUtils.log(TAG, LogUtils.getThreadName());
		// Any open or read error is wrapped in a RuntimeException so the task's catch block logs
		// it; try-with-resources closes the stream.
		try (InputStream stream = new URL(imageUrl).openStream()) {
				return BitmapFactory.decodeStream(stream);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Tasks already queued still run after shutdown, while later loadBitmap calls are rejected by
	 * the executor.
	 */
	public void shutdown() {
		LogUtils.log(TAG, LogUtils.getThreadName());
		if (!mExecutorService.isShutdown()) {
			mExecutorService.shutdown();
			LogUtils.log(TAG, LogUtils.getThreadName()+ "I am shutdown..");
		}
	}
	
	private void saveBitmap(Bitmap bitmap,String directory,String filename)throws IOException{
		 LogUtils.log(TAG, LogUtils.getThreadName());
		 File filedir = new File(directory);
		 FileOutputStream stream = null;
		 
		 // The folder is opened to all users for read, write and execute before the file is
		 // written.
		 if(filedir.exists() || filedir.isDirectory() || filedir.mkdir()){
			 filedir.setReadable(true,false);
			 filedir.setWritable(true,false);
			 filedir.setExecutable(true,false);
			 try {
				 LogUtils.log(TAG, LogUtils.getThreadName()+ "try");
				File file = new File(directory, filename);
				file.createNewFile();
				LogUtils.log(TAG, LogUtils.getThreadName()+ "try00");
				file.setReadable(true,false);
				file.setWritable(true,false);
				file.setExecutable(true,false);
				stream = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, DEFAULT_COMPRESS_QUALITY, stream);
				LogUtils.log(TAG, LogUtils.getThreadName()+ "compress");
			} catch (FileNotFoundException e) {
				// A failed write removes the partial file so that isPictureexist in
				// AppListDownload does not take it for a cached icon.
				new File(directory, filename).delete();
				throw e;
			} catch (IOException e) {
				new File(directory, filename).delete();
				throw e;
			}finally{
				if(stream != null){
					stream.close();
				}
			}
		 }else{
			 LogUtils.log(TAG, LogUtils.getThreadName()+ "001:" + filedir.exists());
			 LogUtils.log(TAG, LogUtils.getThreadName()+ "002:" + filedir.isDirectory());
			 LogUtils.log(TAG, LogUtils.getThreadName()+ "003:" + filedir.mkdir());
			 LogUtils.log(TAG, LogUtils.getThreadName()+ "00");
		 }
	}
}
