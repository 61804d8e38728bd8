/*
 * Stand-in for the push SDK's PushManager, which no registry here serves: only the members the app
 * calls. initialize starts the app's push service and hands the app a client id by the broadcast
 * that PushDemoReceiver reads (action 10002); sendFeedbackMessage records the receipt.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
    /** The action of the broadcasts to the app's receiver. */
    public static final String ACTION = "com.igexin.sdk.action.MESSAGE";
    private static PushManager instance;
    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    /** The receipts sent: task id, message id and action id. */
    public final List<String> receipts = new ArrayList<String>();

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context, Class service) {
        context.startService(new Intent(context, service));
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        receipts.add(taskid + " " + messageid + " " + actionid);
        return true;
    }
}
