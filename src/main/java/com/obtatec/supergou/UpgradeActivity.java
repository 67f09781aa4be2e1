/*
 * Base activity that ties each screen into the application's activity list and upgrade notice
 * flow. The first screen created, found by the empty list, starts the version check service. Every
 * screen registers for upgrade callbacks while resumed and unregisters on pause.
 */
package com.obtatec.supergou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtatec.supergou.utils.LogUtils;

public abstract class UpgradeActivity extends Activity {

	private static final String TAG = "UpgradeActivity";

	private GnSuperGouApp mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		super.onCreate(savedInstanceState);
		mApplication = (GnSuperGouApp)getApplication();		
		// This check must come before addActivity; otherwise the list is never empty here and the
		// service would never start.
		if (mApplication.isActivityStackEmpty()&&GnSuperGouApp.isEnableUpgrade()) {
			Intent UpGradeIntent = new Intent("android.intent.action.GN_APP_UPGRADE_CHECK_VERSION");
			UpGradeIntent.setPackage("com.obtatec.appupgrade");
			UpGradeIntent.putExtra("package", getApplicationContext()
					.getPackageName());
			startService(UpGradeIntent);
		}
		mApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		super.onDestroy();
		mApplication.removeAcitivity(this);
	}
	
    @Override
    protected void onResume() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onResume();
        mApplication.regiserVersionCallback(this);
    }
    
    @Override
    protected void onPause() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onPause();
        mApplication.unregiserVersionCallback(this);
    }

}
