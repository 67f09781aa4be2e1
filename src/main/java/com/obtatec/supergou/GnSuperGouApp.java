/*
 * Application object that tracks live activities and hands pending upgrade notices to the activity
 * currently in front. onCreate records once whether the upgrade package is installed, and other
 * classes read that through isEnableUpgrade. A notice set by setHaveUpgradeInfo is shown at once
 * if an activity is registered, or held until the next regiserVersionCallback. The flag is cleared
 * once startVersionActivity has been called, so each notice is shown a single time.
 */
package com.obtatec.supergou;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obtatec.supergou.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class GnSuperGouApp extends Application {

	private static final String TAG = "GNSuperGouApp";
	/**
	 * Static so that the static isEnableUpgrade can return it; it stays false until onCreate finds
	 * the upgrade package.
	 */
	private static boolean sUPGRADESUPPORT = false;
	private boolean mHaveUpgradeInfo = false;
	private Activity mRunningActivity = null;
	/**
	 * exit only calls finish on each entry; entries leave the list later through removeAcitivity,
	 * so the loop does not change the list while iterating.
	 */
	private List<Activity> mActivities = new LinkedList<Activity>();

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeAcitivity(Activity activity) {
		mActivities.remove(activity);
	}

	public boolean isActivityStackEmpty() {
		return mActivities.isEmpty();
	}

	public void exit() {
		try {
			for (Activity activity : mActivities) {
				if (activity != null) {
					activity.finish();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		super.onCreate();

		PackageManager pm = getPackageManager();
		if (null != pm) {
			try {
				// Used only as an existence probe: NameNotFoundException means the package is
				// absent, and upgrades stay disabled.
				pm.getApplicationInfo("com.obtatec.appupgrade",
						PackageManager.GET_ACTIVITIES);
				sUPGRADESUPPORT = true;
			} catch (PackageManager.NameNotFoundException e) {
				sUPGRADESUPPORT = false;
			}
		}

	}

	/**
	 * 升级服务的接听端调用此接口，将升级消息交给此接听端
	 */
	public void setHaveUpgradeInfo(boolean haveVersion) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		mHaveUpgradeInfo = haveVersion;
		Log.d(TAG, "setHaveVersion () haveVersion = " + haveVersion);
		if (mHaveUpgradeInfo) {
			if (null != mRunningActivity) {
				startVersionActivity(mRunningActivity);
				// The flag is reset only when a dialog was actually started; with no registered
				// activity it stays true for the next registration.
				mHaveUpgradeInfo = false;
			}
		}

	}

	/**
	 * 此Activity接听升级消息时，调用此接口，注册自己 参数：
	 * 
	 * @param activity
	 *            即调用此接口的Activity
	 * */
	public void regiserVersionCallback(Activity activity) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		mRunningActivity = activity;
		Log.d(TAG, "regiserVersionCallback () activity = "
				+ activity.getClass().getName() + " mHaveUpgradeInfo = "
				+ mHaveUpgradeInfo);
		if (mHaveUpgradeInfo) {
			startVersionActivity(activity);
			mHaveUpgradeInfo = false;
		}

	}

	/**
	 * 升级消息处理完成后，调用这里的函数，取消注册
	 * 
	 * @param activity
	 *            即调用此接口的Activity
	 */
	public void unregiserVersionCallback(Activity activity) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		Log.d(TAG, "unregiserVersionCallback () activity = "
				+ activity.getClass().getName());
		mRunningActivity = null;
	}

	/**
	 * 升级服务的接听端调用此接口，收到升级消息后提示用户
	 * 
	 * @param activity
	 *            即调用此接口的Activity
	 * */
	private void startVersionActivity(Activity activity) {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		if (null != activity) {
			Intent intentCall = new Intent("com.obtatec.appupgrade.action.GN_APP_UPGRAGE_SHOW_DIALOG");
			intentCall.putExtra("package", getPackageName());
			activity.startActivity(intentCall);
		} else {
			Log.e(TAG, "startVersionActivity() " + "activity is null");
		}

	}

	public static boolean isEnableUpgrade() {
		LogUtils.logd(TAG, LogUtils.getThreadName());
		return sUPGRADESUPPORT;
	}

}
