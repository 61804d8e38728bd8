/*
 * Reads an email from the user and shares one lock with the account of that email. The lock comes
 * from SysApp's lock list, at the index given by the "position" extra. ButtonClick checks that the
 * email is non-empty and well-formed before it sends user_id, lock_id and email. A positive reply
 * adds an entry to the static list that the sharing screen reads, returns result code 1 and
 * closes; anything else leaves the screen open.
 */
package com.obtatra.klicslock.mylock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;
import com.obtatra.klicslock.utils.Validate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the lock at the "position" extra with the account of an email (request 214) and adds the
 * new share to ShareLocksActivity.Locks_list.
 */
public class ShareLockActivity extends Activity {

	private EditText share_email;
	private LockObj currentLock;
	private NetInterface mNetObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sharelock);
		mNetObj = new NetInterface(mHandler);
		// A missing extra falls back to index 0, the first lock.
		currentLock = SysApp.getMe().getLockObjs().get(getIntent().getIntExtra("position", 0));
		((TextView) this.findViewById(R.id.layout_name)).setText(R.string.share_lock_str);
		share_email = (EditText) this.findViewById(R.id.share_email);
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.share_submit:
			String email = share_email.getText().toString();
			// Empty input is checked first, so it gets its own message rather than the format
			// message.
			if (email.equals("")) {
				Toast.makeText(this, R.string.riempire_tutto_str, Toast.LENGTH_SHORT).show();
			} else if (!Validate.isEmail(email)) {
				Toast.makeText(this, R.string.import_correct_email, Toast.LENGTH_SHORT).show();
			} else {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("lock_id", String.valueOf(currentLock.lock_id));
				datas.put("email", email);
				// The reply arrives in mHandler as message 214.
				mNetObj.Common(214, datas);
			}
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
				case 214: {// 授权
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					// Zero or less is an error code for ShowError, and the screen stays open for
					// another try.
					if (result <= 0) {
						ShowError.error(ShareLockActivity.this, result);
						break;
					}
					// The new entry holds the server's fun_id and share_name for the share just
					// made.
					ShareLocksActivity.Locks_list.put(new JSONObject()
							.put("fun_id", JsonGet.getInt(recRoot, "fun_id"))
							.put("share_name", JsonGet.getStr(recRoot, "share_name")));
					// Result code 1 tells the caller that a share was added.
					setResult(1);
					finish();
				}
					break;
				case 20097:
					Toast.makeText(ShareLockActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case 20096:
					Toast.makeText(ShareLockActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case 20098:
					Toast.makeText(ShareLockActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case 20095:
					Toast.makeText(ShareLockActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				// A JSONException raised while building the entry ends up here.
				e.printStackTrace();
				Toast.makeText(ShareLockActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
