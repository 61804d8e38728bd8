package com.obtatra.klicslock.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.network.NetInterface;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the server for the newest version; only a newer one than the installed version stores its
 * address in UserInfo.downloadUrl and sends 30001 to the handler.
 */
public class UpdateManager {
    private Handler mHandler;
    private Context mContext;

    public UpdateManager(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    /**
     * Runs the request on the calling thread, so it must not be called on the main thread.
     */
    public void checkUpdate() {
        Message reply = new NetInterface(mHandler).send(201, new HashMap<String, String>());
        if (reply.what != 201) {
            return;
        }
        JSONObject rec = (JSONObject) reply.obj;
        try {
            int installed = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
            if (JsonGet.getInt(rec, "result") > 0 && JsonGet.getInt(rec, "version_code") > installed) {
                SysApp.getMe().getUserInfo().downloadUrl = JsonGet.getStr(rec, "url");
                mHandler.sendEmptyMessage(30001);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
