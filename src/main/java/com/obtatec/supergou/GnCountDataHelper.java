/*
 * Sends one statistics hit to a remote endpoint as an HTTP GET whose query string carries a
 * user-agent derived string plus caller-supplied pairs. sendCountData starts a new thread that
 * calls sendGetRequest. That method picks the base address through getCountUrl, builds the URL and
 * fires the request without reading the response. Because getCountUrl checks the file system on
 * every call, the target can switch between calls.
 */
package com.obtatec.supergou;

import android.content.Context;
import android.os.Environment;

import com.obtatec.supergou.utils.LogUtils;
import com.obtatec.supergou.utils.UAUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GnCountDataHelper {

	private static final String TAG = "GnCountDataHelper";
	private static final String COUNT_URL = "http://shop.example/api/resource/tj";
	private static final String COUNT_TEST_URL = "http://shop-test.example/api/resource/tj";
	/**
	 * Name of a marker entry looked up directly under the external storage root; its existence
	 * alone selects COUNT_TEST_URL.
	 */
	private static final String COUNT_FILE_PATH_FLAG_TEST = "gnsupergoucount1234567890test";
	private Context mContext;

	public GnCountDataHelper(Context context) {
		mContext = context;
	}

	public void sendGetRequest(Map<String, String> map) {
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			// Connect and read each time out after 3000 ms, so an unreachable server ends the
			// attempt quickly and the exception is only logged.
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			// UserAgent 标识携带
			HttpProtocolParams.setUserAgent(httpParams,
					UAUtils.getUserAgent(mContext));
			LogUtils.log(TAG, "uastring=" + UAUtils.getUserAgent(mContext));
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// 组装统计URL链接, 参数拼接在URL后面
			String countUrl = getCountUrl();
			countUrl = countUrl + "/?" + UAUtils.getCountUserAgent(mContext);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// For a map {searchKey=red shoes} the URL becomes base + "/?" + the count
				// user-agent string + "&searchKey=red+shoes": each value is encoded as a query
				// value; entries follow the map's iteration order.
				countUrl = countUrl + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
			}
			HttpGet httpGet = new HttpGet(countUrl);
			LogUtils.log(TAG, "Http Count URL:  " + countUrl);
			// 发送请求
			httpClient.execute(httpGet);
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.loge(TAG, "" + e);
		}
	}

	private String getCountUrl() {
		String sdcardDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		File specialFile = new File(sdcardDir + COUNT_FILE_PATH_FLAG_TEST
				+ File.separator);
		String url = "";
		if (specialFile.exists()) {
			LogUtils.log(TAG, "COUNT_TEST_URL");
			url = COUNT_TEST_URL;
		} else {
			LogUtils.log(TAG, "COUNT_URL");
			url = COUNT_URL;
		}
		return url;
	}

	public void sendCountData(final Map<String, String> map) {
		new Thread() {
			public void run() {
				sendGetRequest(map);
				super.run();
			}
		}.start();
	}
}
