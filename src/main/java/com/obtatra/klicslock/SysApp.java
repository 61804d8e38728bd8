/*
 * Holds process-wide state reached through the static getMe: the app config, the current user, the
 * lock list and the bound BLE service. onCreate fills these in before any activity is created, so
 * activities may call getMe from their own onCreate.
 */
package com.obtatra.klicslock;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.obtatra.klicslock.bluetooth.BLEHandleService;
import com.obtatra.klicslock.data.AppConfig;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SysApp extends Application {
	private static final String TAG = "SysApp";

	private static SysApp mMe;
	private AppConfig mConfig;
	private UserInfo mUser;
	private List<LockObj> mLockObjs = new ArrayList<LockObj>();
	public BLEHandleService mBLEHandleService;

	@Override
	public void onCreate() {
		// Assigned first, so that code run while building AppConfig or UserInfo can already reach
		// getMe.
		mMe = this;
		mConfig = new AppConfig(mMe);
		mUser = new UserInfo();
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	public static SysApp getMe() {
		return mMe;
	}

	public AppConfig getConfig() {
		return mConfig;
	}

	public UserInfo getUserInfo() {
		return mUser;
	}

	public void setUser(UserInfo user) {
		mUser = user;
	}

	public List<LockObj> getLockObjs() {
		return mLockObjs;
	}

	/**
	 * Binds BLEHandleService, creating it if needed. Once connected, the service gets the caller's
	 * handler and if_main flag; until then, and after a disconnect, GetBLEHandle returns null.
	 */
	public void OpenBLEHandle(final Handler handler, final boolean if_main) {
		Intent service = new Intent(this, BLEHandleService.class);
		bindService(service, new ServiceConnection() {
			// 当Service建立了连接， 则该方法被调用
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				mBLEHandleService = ((BLEHandleService.LocalBinder) service)
						.getService();
				mBLEHandleService.sethandler(handler, if_main);
			}

			// 当Service断开的时候系统回调此方法
			public void onServiceDisconnected(ComponentName className) {
				mBLEHandleService = null;
			}
		}, Service.BIND_AUTO_CREATE);
	}

	public BLEHandleService GetBLEHandle() {
		return mBLEHandleService;
	}

	/**
	 * Replaces the list with a new instance, so lists obtained earlier from getLockObjs are left
	 * cleared and are no longer the one held here.
	 */
	public void LockObjempty() {
		mLockObjs.clear();
		mLockObjs = new ArrayList<LockObj>();
	}
}
