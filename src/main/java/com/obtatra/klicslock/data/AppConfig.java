/*
 * Wraps the app's default SharedPreferences and keeps every value as a String, so ints, booleans
 * and floats pass through String.valueOf and come back from getData as text. It also holds
 * app-wide integer codes and the current device address. emptydata wipes the store but keeps three
 * entries.
 */
package com.obtatra.klicslock.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtatra.klicslock.utils.ComUtils;

/**
 * 配置文件
 * 
 */
public class AppConfig {
	private Context mContext;

	public AppConfig(Context con) {
		mContext = con;

		// 获取应用程序当前屏幕分辨率
		con.getResources().getDisplayMetrics();

		mSharePre = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private SharedPreferences mSharePre;
	public static final int ADD_CARD_WHAT = 100001;
	public static final int ADD_DOOR_WHAT = 100002;
	public static final int SCAN_QR_RESULT = 110001;
	public static final int AP_DOWN_OVER = 110002;

	/**
	 * Stays null until some caller assigns it; nothing here persists it.
	 */
	public String DeviceMAC = null;// 当前设备地址

	public void saveData(String key, String val) {
		if (mSharePre != null) {
			SharedPreferences.Editor mEdit = mSharePre.edit();
			mEdit.putString(key, val);
			// commit() writes synchronously. With a null mSharePre the call is silently ignored.
			mEdit.commit();
		}
	}

	public void saveData(String key, int val) {
		// Stored as text, so 3 becomes "3" and must be parsed back by the reader.
		saveData(key, String.valueOf(val));
	}

	public void saveData(String key, boolean val) {
		saveData(key, String.valueOf(val));
	}

	public void saveData(String key, float val) {
		saveData(key, String.valueOf(val));
	}

	/**
	 * Returns "" for an empty key, a missing entry, or a getString failure, such as a value that
	 * was stored as a non-String.
	 */
	public String getData(String key) {
		String reStr = "";
		if (!ComUtils.StrIsEmpty(key) && mSharePre != null) {
			try {
				reStr = mSharePre.getString(key, "");
			} catch (Exception e) {
			}
		}
		return reStr;
	}
	/**
	 * Clears all preferences except "versions", "language" and "server_url", which are read first
	 * and written back. "versions" is read with getInt, so it must have been saved as an int, not
	 * through saveData.
	 */
	public void emptydata()
	{
		int lastVersion = mSharePre.getInt("versions", 0);
		String yuyan = mSharePre.getString("language", "");
		String server = mSharePre.getString("server_url", "");
		mSharePre.edit().clear().commit();
		mSharePre.edit().putInt("versions", lastVersion).commit();
		mSharePre.edit().putString("language", yuyan).commit();
		mSharePre.edit().putString("server_url", server).commit();
	}
}
