/*
 * Handles broadcasts from the push SDK and acts on two kinds of them. A pass-through payload whose
 * type is 1 triggers a refetch of the user's lock list. A new client ID triggers a submission of
 * that ID with the stored UID. Each broadcast builds a NetInterface bound to mHandler, and
 * mHandler acts on messages whose codes match those requests (211 and 217) as well as on network
 * error codes. The lock-list reply is merged with the in-memory locks, sorted, saved under
 * "Locks", rebuilt into SysApp's lock objects and announced with ACTION_NAME.
 */
package com.obtatra.klicslock.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.network.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 BroadcastReceiver, 编写一个接收个推消息的类.
 */
public class PushDemoReceiver extends BroadcastReceiver {

    public static StringBuilder payloadData = new StringBuilder();
    private Context context;
    /**
     * Client ID from the latest 10002 broadcast; it is copied into user info and saved only after
     * the server accepts it.
     */
    private String Pushid = "";
    /**
     * Set when a submission is queued and again when one succeeds; it stops further client-ID
     * broadcasts from queuing duplicates.
     */
    private boolean whether_commit = false;

    private NetInterface mNetObj;
    private final String ACTION_NAME = "com.obtatra.klicslock.update_lock";

    /**
     * 部件更新handles
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared on every message, so an error code or a failed 217 reply lets the next
            // client-ID broadcast queue a new submission.
            whether_commit = false;
            try {
                switch (msg.what) {

                    case 20095: //网络错误
                        Toast.makeText(
                                context,
                                R.string.str_error_network,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 20096:
                        Toast.makeText(
                                context,
                                R.string.str_error_net_submit,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 20097:
                        Toast.makeText(context, R.string.str_error_net_io,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 20098:
                        Toast.makeText(context, R.string.str_error_net_url,
                                Toast.LENGTH_SHORT).show();
                        break;

                    case 217:  //更新推送ID
                        JSONObject rec = (JSONObject) msg.obj;

                        int result = JsonGet.getInt(rec, "result");
                        if (result <= 0) { //错误
                            ShowError.error(context, result);
                        } else {
                            // Only a successful reply copies the pending Pushid into user info and
                            // config, so after a failure the stored value is unchanged.
                            SysApp.getMe().getUserInfo().Pushid = Pushid;
                            SysApp.getMe().getConfig().saveData("Pushid", SysApp.getMe().getUserInfo().Pushid);
                            whether_commit = true;
                        }
                        break;

                    case 211:        //回调锁租列表-用于推送消息时候使用
                        JSONObject rec2 = (JSONObject) msg.obj;
                        try {
                            result = JsonGet.getInt(rec2, "result");
                            if (result <= 0) { //错误
                                ShowError.error(context, result);
                            } else {
                                try {
                                    JSONArray recData = rec2.getJSONArray("infos");
                                    for (int j = 0; j < recData.length(); j++) {
                                        // These defaults apply to locks that are not in memory;
                                        // when a lock_id matches, the in-memory degree and if_open
                                        // overwrite them, and if ids repeat the last match wins.
                                        recData.getJSONObject(j).put("degree", 0);
                                        recData.getJSONObject(j).put("if_open", false);
                                        for (int k = 0; k < SysApp.getMe().getLockObjs().size(); k++) {
                                            if (recData.getJSONObject(j).getInt("lock_id") == SysApp.getMe().getLockObjs().get(k).lock_id) {
                                                recData.getJSONObject(j).put("degree", SysApp.getMe().getLockObjs().get(k).degree);
                                                recData.getJSONObject(j).put("if_open", SysApp.getMe().getLockObjs().get(k).if_open);
                                            }
                                        }
                                    }
                                    // The sorted order and the saved "Locks" JSON both keep the
                                    // degree values carried over from memory.
                                    recData = Encrypt.sortJsonArrayByKey(recData, "degree"); //排序并保存
                                    SysApp.getMe().getUserInfo().mLockJSONs = recData;
                                    SysApp.getMe().getConfig().saveData("Locks", SysApp.getMe().getUserInfo().mLockJSONs.toString());

                                    // The in-memory list is cleared and rebuilt from the sorted
                                    // recData with degree reset to 0.
                                    SysApp.getMe().LockObjempty();
                                    for (int i = 0; i < recData.length(); i++) {
                                        // Only the rebuilt LockObj list gets degree 0; the "Locks"
                                        // config saved above keeps the merged degrees.
                                        recData.getJSONObject(i).put("degree", 0);
                                        SysApp.getMe().getLockObjs().add(new LockObj(recData.getJSONObject(i)));
                                    }
                                    // Tells listeners for ACTION_NAME that the in-memory lock list
                                    // has been replaced.
                                    Intent mIntent = new Intent(ACTION_NAME);
                                    context.sendBroadcast(mIntent);

                                } catch (JSONException e) {
                                    // Reached when the reply has no infos array or an entry lacks
                                    // an int lock_id.
                                    Toast.makeText(context, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(
                                    context,
                                    R.string.str_error_data_format,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();

            }
        }
    };

    /**
     * Requests the lock list for the saved UID under code 211, so mHandler's 211 case processes
     * the reply.
     */
    Runnable mAdd_lock = new Runnable() {
        @Override
        public void run() {
            String UID_str = SysApp.getMe().getConfig().getData("UID");

            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_id", UID_str);
            mNetObj.Common(211, datas);
        }
    };

    /**
     * Runs one second after a client ID arrives and submits the field Pushid with the UID under
     * code 217.
     */
    Runnable Submit_Pushid = new Runnable() {
        @Override
        public void run() {
            //输入user_id, push_id
            String UID = SysApp.getMe().getConfig().getData("UID");
            // Resets user info to the stored ID; the value sent is the field Pushid, which user
            // info receives only on success.
            SysApp.getMe().getUserInfo().Pushid = SysApp.getMe().getConfig().getData("Pushid");
            // Nothing is sent when the client ID or the saved UID is empty.
            if (Pushid.equals("") || UID.equals("")) {
                return;
            }
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_id", UID);
            datas.put("push_id", Pushid);
            mNetObj.Common(217, datas);
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A new NetInterface is made on each broadcast and bound to mHandler, which handles the
        // codes of its requests.
        mNetObj = new NetInterface(mHandler);
        // Kept for the toasts and broadcasts that mHandler issues after onReceive returns.
        this.context = context;
        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // smartPush第三方回执调用接口
                PushManager.getInstance().sendFeedbackMessage(
                        context, taskid, messageid, 90001);
                if (payload != null) {
                    // Decoded with the platform default charset; a payload that is not JSON or has
                    // no int type is ignored silently.
                    String data = new String(payload);
                    try {
                        JSONObject recdata = new JSONObject(data);
                        int type = recdata.getInt("type"); //消息类型1.更新部件
                        switch (type) {
                            case 1:
                                // Posted, so the request starts on mHandler's thread after
                                // onReceive returns.
                                mHandler.post(mAdd_lock);
                                break;
                            default:
                        }
                    } catch (Exception e) {
                    }

                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String UID_str = SysApp.getMe().getConfig().getData("UID");
                // Stored before the check, so the newest ID is the one sent. For example, if IDs A
                // and B arrive 300 ms apart, A queues a submission for 1000 ms later, B is blocked
                // by whether_commit but overwrites Pushid, and B is what gets submitted.
                Pushid = bundle.getString("clientid");
                // A submission is queued only when none is pending or confirmed and a UID is
                // saved.
                if (!whether_commit && !UID_str.equals("")) {
                    whether_commit = true;
                    // Removing any queued copy first means at most one submission is pending at a
                    // time.
                    mHandler.removeCallbacks(Submit_Pushid);
                    mHandler.postDelayed(Submit_Pushid, 1000);
                }
                break;

            case 10007:
                break;

            case 10009:
                String code = bundle.getString("code");
                switch (Integer.valueOf(code)) {
                    default:
                }
                break;
        }
    }

}
