/*
 * Reads the upgrade check result from the boolean extra "result" (false if absent) and, only when
 * upgrade support was detected, passes it to the application, which shows or holds the notice.
 */
package com.obtatec.supergou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtatec.supergou.utils.LogUtils;

public class UpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "UpdateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		boolean hasVersion = intent.getBooleanExtra("result", false);
		Log.d(TAG, "onReceive() haveVersion = " + hasVersion);
		if (GnSuperGouApp.isEnableUpgrade()) {
			GnSuperGouApp app = (GnSuperGouApp) context
					.getApplicationContext();
			app.setHaveUpgradeInfo(hasVersion);
		}
	}

}
