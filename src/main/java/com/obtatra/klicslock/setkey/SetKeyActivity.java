/*
 * Changes a lock's key over Bluetooth, then records the change on the server and locally. onCreate
 * resolves the current key and the LockObj from the extras and points the BLE handle at mHandler.
 * A submit with 16 hex digits sets if_send and reconnects. The next lock status (message 10) sends
 * the 0x35 packet. Its confirmation (message 35) sends request 236. A positive reply updates the
 * lock in memory and in the saved list, broadcasts update_lock and closes.
 */
package com.obtatra.klicslock.setkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.bluetooth.DataProcessUtil;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the lock at the "lock_mac" extra a new key: order 0x35 proven with its current key
 * ("lock_key"), then request 236 and the saved lock list.
 */
public class SetKeyActivity extends Activity {

	private EditText new_key;
	/**
	 * lock_key is the current key, used for the proof; key is the new key, set at submit.
	 */
	private String lock_mac, lock_key, key;
	private LockObj currentLock;
	/** Set by a submit, cleared when its 0x35 order goes out: one order per submit. */
	private boolean if_send = false;
	private NetInterface mNetObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setkey);
		mNetObj = new NetInterface(mHandler);
		lock_mac = getIntent().getStringExtra("lock_mac");
		lock_key = getIntent().getStringExtra("lock_key");
		// A lock not yet activated still holds the factory key.
		if (lock_key.equals("DEFAULT_LOCK_KEY"))
			lock_key = "0810151308107781";
		// The last lock whose lock_mac matches becomes currentLock; with no match it stays null.
		for (LockObj lock : SysApp.getMe().getLockObjs()) {
			if (lock.lock_mac.equals(lock_mac))
				currentLock = lock;
		}
		((TextView) this.findViewById(R.id.layout_name)).setText(R.string.set_key_str);
		((TextView) this.findViewById(R.id.setkey_lock)).setText(lock_mac);
		new_key = (EditText) this.findViewById(R.id.new_key);
		// Either way, the BLE handle reports to mHandler from here on.
		if (SysApp.getMe().GetBLEHandle() != null) {
			SysApp.getMe().GetBLEHandle().sethandler(mHandler, false);
		} else {
			SysApp.getMe().OpenBLEHandle(mHandler, false);
		}
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.setkey_submit:
			// Upper-cased so that lower-case input passes the check and the server gets one form.
			key = new_key.getText().toString().toUpperCase();
			// Exactly 16 hex digits, the 8 bytes that fill the second half of the packet's data.
			if (!key.matches("[0-9A-F]{16}")) {
				Toast.makeText(this, R.string.key_format_error, Toast.LENGTH_SHORT).show();
				break;
			}
			if_send = true;
			// Disconnecting first means Bleconnect opens a new link to this lock.
			SysApp.getMe().GetBLEHandle().disconnect();
			SysApp.getMe().GetBLEHandle().Bleconnect(lock_mac);
			break;
		case R.id.return_bt:
			this.finish();
			break;
		default:
			break;
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 10: // 锁的状态: id 8, safety 4, state, power
					if (if_send) {
						// Cleared before sending, so later status messages for the same submit
						// send nothing more.
						if_send = false;
						byte[] lock_data = (byte[]) msg.obj;
						// The proof is built from the lock id (bytes 0–7), the safety code (bytes
						// 8–11) and the current key. copyOf pads the 8-byte proof to 16 so that
						// the new key fits behind it.
						byte[] data = Arrays.copyOf(DataProcessUtil.getInstance().makeorder(
								Arrays.copyOfRange(lock_data, 0, 8), Arrays.copyOfRange(lock_data, 8, 12), lock_key), 16);
						System.arraycopy(DataProcessUtil.getInstance().hexStr2Bytes(key), 0, data, 8, 8);
						// makePacket wraps the 16 data bytes in header, command and checksum, so
						// the packet is 20 bytes long.
						SysApp.getMe().GetBLEHandle().blesend(DataProcessUtil.getInstance().makePacket((byte) 0x35, data));
					}
					break;
				case 35: { // 锁已换钥匙, 提交服务器
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("lock_id", String.valueOf(currentLock.lock_id));
					datas.put("key", key);
					// The reply arrives as message 236.
					mNetObj.Common(236, datas);
				}
					break;
				case 236: {
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					// Zero or less is an error code; the lock has changed its key, but the lists
					// keep the old one.
					if (result <= 0) {
						ShowError.error(SetKeyActivity.this, result);
						break;
					}
					// Both the LockObj list and its JSON copy are updated, so the saved list
					// matches what is in memory.
					for (LockObj lock : SysApp.getMe().getLockObjs()) {
						if (lock.lock_mac.equals(lock_mac)) {
							lock.key = key;
							lock.jihuo = 1;
						}
					}
					JSONArray mLockJSONs = SysApp.getMe().getUserInfo().mLockJSONs;
					for (int i = 0; i < mLockJSONs.length(); i++) {
						if (mLockJSONs.getJSONObject(i).getString("lock_mac").equals(lock_mac))
							mLockJSONs.getJSONObject(i).put("key", key).put("jihuo", 1);
					}
					// The whole list is saved under "Locks", replacing the earlier copy.
					SysApp.getMe().getConfig().saveData("Locks", mLockJSONs.toString());
					sendBroadcast(new Intent("com.obtatra.klicslock.update_lock"));
					// The link is closed only once the server has accepted the key.
					SysApp.getMe().GetBLEHandle().disconnect();
					setResult(1);
					finish();
				}
					break;
				case 20097:
					Toast.makeText(SetKeyActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case 20096:
					Toast.makeText(SetKeyActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case 20098:
					Toast.makeText(SetKeyActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case 20095:
					Toast.makeText(SetKeyActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(SetKeyActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
