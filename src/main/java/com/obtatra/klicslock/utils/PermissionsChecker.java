/*
 * Narrows a list of runtime permissions down to the ones the app does not hold. The constructor
 * keeps the application context, not the caller's context. judgePermissions checks each name in
 * order through ContextCompat and returns the denied ones as a new array. That array is empty when
 * every permission is granted or none are passed.
 */
package com.obtatra.klicslock.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * 权限管理工具类
 *
 */
public class PermissionsChecker {
    private Context mContext;

    public PermissionsChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 判断所申请的权限未启用的数组
     */
    public String[] judgePermissions(String... permissions) {
        ArrayList<String> perArray = new ArrayList<String>();
        for (String str : permissions) {
            if (deniedPermission(str)) {
                perArray.add(str);
            }
        }
        return perArray.toArray(new String[perArray.size()]);
    }

    // 判断权限是否被拒绝
    private boolean deniedPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
