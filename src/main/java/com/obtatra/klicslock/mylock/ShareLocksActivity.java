/*
 * Shows one lock's shared users and lets its owner revoke a share, delete the lock, open the share
 * and key-setting screens, or show a short temporary code. The lock is taken from SysApp's lock
 * list by the "position" extra. getLockList, Delete_Share and Delete_lock each send a request on a
 * new thread through NetInterface. mHandler acts on the reply whose code matches (213, 216, 233),
 * or shows a toast for a network error code. The static Locks_list holds the shared-user rows that
 * CardAdapter draws, and the handler replaces it after each list or revoke reply.
 */
package com.obtatra.klicslock.mylock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.bluetooth.BleDateUtils;
import com.obtatra.klicslock.bluetooth.DataProcessUtil;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.setkey.SetKeyActivity;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLocksActivity extends Activity {
	/* listView */
	private ListView listView;

	/* adapter */
	private CardAdapter mCardAdapter;

	// lock list
	public static JSONArray Locks_list = new JSONArray();

	boolean isxuanzhuan;
	private TextView operation_name;

	/**
	 * Index of the row whose revoke is in progress. The row dialog sets it before Delete_Share,
	 * and the 216 reply reads it to know which row to drop.
	 */
	private int sort = 0;
	/**
	 * Collects the kept lock rows in the 233 reply, then becomes the user's saved lock list.
	 */
	public JSONArray mLockJSONs = new JSONArray();
	private int Lock_id = 0;
	private ImageView mRefresh;
	private LockObj currentLock;
	private Animation mRefreshAnim;

	private TextView layout_name;
	private TextView temporary_password;
	private TextView hint_noLock;

	// 网络操作对象
	private NetInterface mNetObj;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sharelocks);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mNetObj = new NetInterface(mHandler);
		// Index into SysApp's lock list; 0 when the extra is absent.
		position=getIntent().getIntExtra("position", 0);
		currentLock=SysApp.getMe().getLockObjs().get(position);

		// 得到用于显示加载失败界面
		hint_noLock = (TextView) this.findViewById(R.id.hint_nolock);
		Locks_list = new JSONArray();
		layout_name = (TextView) this.findViewById(R.id.layout_name);
		layout_name.setText(currentLock.lock_name);
		mRefresh = (ImageView) this.findViewById(R.id.search_refresh);
		mRefreshAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.anim_rotate_refresh);
		mRefreshAnim.setInterpolator(new LinearInterpolator());

		temporary_password = (TextView) this
				.findViewById(R.id.temporary_password);
		// Shown as soon as the screen opens; the temporary-code button computes it again from the
		// current time.
		temporary_password.setText(getLocktemporaryKey(
				currentLock.key,
				currentLock.lock_mac));
		operation_name = (TextView) this.findViewById(R.id.operation_name);
		operation_name.setText(R.string.str_delete);
		/* 得到列表 */
		listView = (ListView) this.findViewById(R.id.listView1);
		/* 自定义adapter */
		mCardAdapter = new CardAdapter(this);// 导入布局并赋值
		listView.setAdapter(mCardAdapter);// 为listView赋值并显示

		// The list starts empty and fills when the 213 reply arrives.
		getLockList();
		LinearLayout set_key_str = (LinearLayout) this
				.findViewById(R.id.set_key_str);
		// A lock number of exactly ten characters that begins with "SK", e.g. "SK01234567", hides
		// the key-setting row; any other number keeps the row.
		if (currentLock.lock_num.length() == 10) {
			if (currentLock.lock_num.substring(0, 2).equals("SK")) {
				set_key_str.setVisibility(View.GONE);
			}
		}
	}


	// 查看锁的授权用户
	private void getLockList() 
	{
		// Runs off the main thread; the reply is handled by the 213 case of mHandler, which
		// replaces Locks_list.
		new Thread(new Runnable() 
	 {@Override
		 public void run() 
		 {Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo()
			.UID));
			datas.put("lock_id", String.valueOf(currentLock.lock_id
			 ));
			mNetObj.Common(213, datas);
		 }
	 }).start();
	}

	// 删除锁
	private void Delete_lock() 
	{
		new Thread(new Runnable() 
	 {@Override
		 public void run() 
		 {Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo()
			.UID));
			datas.put("lock_id", String.valueOf(currentLock.lock_id
			 ));
			// On success the 233 case removes this lock locally, broadcasts the update and closes
			// the screen.
			mNetObj.Common(233, datas);
		 }
	 }).start();
	}	
	
	// 解除授权
	private void Delete_Share(  final int fun_id) 
	{
		new Thread(new Runnable() 
	 {@Override
		 public void run() 
		 {Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo()
			.UID));
			datas.put("fun_id", String.valueOf(fun_id
			 ));
			mNetObj.Common(216, datas);//Delete_Share
		 }
	 }).start();
	}	
	/**
	 * Dispatches clicks by view id; ids not listed are ignored.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.share_lock:
			Intent resultIntent = new Intent(ShareLocksActivity.this,
					ShareLockActivity.class);
			// Passes the same position, so the next screen picks the same lock from SysApp.
			resultIntent.putExtra("position", position);
			ShareLocksActivity.this.startActivityForResult(resultIntent,
					1);
			break;
		case R.id.share_key_temporary:
			/* 生成密码 */
			String ss = getLocktemporaryKey(
					currentLock.key,
					currentLock.lock_mac);
			temporary_password.setText(ss);
			// Hidden here and shown again by mShowTemporaryPassword, which is posted to the handler
			// and starts the refresh animation.
			temporary_password.setVisibility(View.GONE);
			mHandler.post(mShowTemporaryPassword);
			break;
		case R.id.set_key_str:
			Intent keyIntent = new Intent(ShareLocksActivity.this,
					SetKeyActivity.class);
			keyIntent.putExtra("lock_mac", currentLock.lock_mac);
			// A lock whose jihuo is 0 is sent with a fixed key string instead of its stored key.
			if (currentLock.jihuo == 0) {
				keyIntent.putExtra("lock_key", "DEFAULT_LOCK_KEY");
			} else {
				keyIntent.putExtra("lock_key", currentLock.key);
			}
			ShareLocksActivity.this.startActivityForResult(keyIntent,
					1);
			break;
		case R.id.return_bt:
			this.finish();
			break;
		case R.id.operation_bt:
			// Deletion runs only after the user confirms; cancel just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_lock_warning);
			builder.setMessage(R.string.delete_lock_warning_hin);

			builder.setPositiveButton(R.string.str_affirm,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							Delete_lock();

							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.str_cancel,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog noticeDialog = builder.create();
			noticeDialog.show();
			break;
		default:
			break;
		}
	}
	/**
	 * Receives replies keyed by request code in msg.what, with msg.obj read as the parsed
	 * JSONObject. A result of zero or below goes to ShowError and leaves the data unchanged. JSON
	 * and number-format errors are caught and shown as a toast.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				int result; 
				switch (msg.what) {
 
				case 213: {// 授权用户列表
					JSONObject recRoot = (JSONObject) msg.obj;
					result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						ShowError.error(ShareLocksActivity.this, result);
						break;
					}
					JSONArray recData = recRoot.getJSONArray("infos");
					Locks_list = recData;

					if (Locks_list.length() <= 0) {
						hint_noLock.setText(R.string.no_share_lock);
					} else {
						hint_noLock.setText(R.string.share_lock_list);
					}

					mCardAdapter.notifyDataSetChanged();
				}

					break;
					case 216: {// 解除授权
						JSONObject recRoot = (JSONObject) msg.obj;
						result = JsonGet.getInt(recRoot, "result");
						if (result <= 0) {
							ShowError.error(ShareLocksActivity.this, result);
							break;
						}
						
						// Copies every row except the one at index sort. For example, with rows 0
						// to 3 and sort 1, rows 0, 2 and 3 remain in that order.
						JSONArray recData1 = new JSONArray();
						for(int i=0;i<Locks_list.length();i++)
						{
							if(i!=sort)
							{
								recData1.put(Locks_list.getJSONObject(i));
								
							}
						}
						Locks_list = recData1;

						mCardAdapter.notifyDataSetChanged();
					}

						break;
				
				case 233: {// 删除锁
					JSONObject recRoot = (JSONObject) msg.obj;
					result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						ShowError.error(ShareLocksActivity.this, result);
						break;
					}
					// LockObjempty is called before the loop re-adds a LockObj for each saved row
					// except the deleted lock, so the objects follow the JSON rows' order.
					SysApp.getMe().LockObjempty();
					 
					for(int i=0;i<SysApp.getMe().getUserInfo().mLockJSONs.length();i++)
					{
						if(currentLock.lock_id!=SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(i).getInt("lock_id"))
						{
					
						mLockJSONs.put(SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(i));
						SysApp.getMe().getLockObjs().add(new LockObj(SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(i)));	
						}
					}
					SysApp.getMe().getUserInfo().mLockJSONs = mLockJSONs;
					// Saves the kept rows as a JSON string under the "Locks" key.
					SysApp.getMe()
					.getConfig()
					.saveData("Locks",
							SysApp.getMe().getUserInfo().mLockJSONs.toString());
					// 发送广播 告知更新数据

					Intent mIntent = new Intent("com.obtatra.klicslock.update_lock");
					sendBroadcast(mIntent);
					ShareLocksActivity.this.finish();

				}
					break;

				// Each of the codes 20095 to 20098 only picks which toast message to show.
				case 20097:// 网络无法访问
					Toast.makeText(ShareLocksActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;
				case 20096:
					Toast.makeText(ShareLocksActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case 20098:
					Toast.makeText(ShareLocksActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;
				case 20095:
					Toast.makeText(ShareLocksActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(ShareLocksActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ShareLocksActivity.this,
						R.string.str_error_data_analyze, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
 

	private int position = 0;

	/**
	 * Derives a three-digit code from the current time, the lock MAC and the key. It builds an
	 * 8-byte block in which bytes 0 to 4 hold a minute bucket, the hour, the day, the month and
	 * the two-digit year, and bytes 5 to 7 take MAC bytes 5, 4 and 3 in that reversed order. The
	 * MAC string, with its colons removed, must decode to at least six bytes, and the key to at
	 * least eight.
	 */
	private String getLocktemporaryKey(String key, String macstr) {
		byte[] tem = new byte[8];
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		int year = curDate.getYear() + 1900;
		int month = curDate.getMonth() + 1;
		int day = curDate.getDate();
		int hour = curDate.getHours();
		int minute = curDate.getMinutes();

		tem[4] = (byte) ((year % 100) & 0xff);
		tem[3] = (byte) (month & 0xff);
		tem[2] = (byte) (day & 0xff);
		tem[1] = (byte) (hour & 0xff);
		// Minutes fall into buckets of (minute + 1) / 5: minute 3 gives 0, minute 4 gives 1 and
		// minute 59 gives 12, so the code changes about every five minutes.
		tem[0] = (byte) (((minute + 1) / 5) & 0xff);

		String mac = macstr.replace(":", "");

		byte[] oBytemac = DataProcessUtil.getInstance().hexStr2Bytes(mac);

		tem[5] = oBytemac[5];
		tem[6] = oBytemac[4];
		tem[7] = oBytemac[3];

		byte[] keyData = BleDateUtils.hexStr2Bytes(key);
		// Forms a 16-byte key from the first 8 key bytes followed by their bitwise complements;
		// for example, key byte 0x0F appears as 0xF0 at index 8.
		byte[] bytes = new byte[16];
		for (int i = 0; i < bytes.length; i++) {
			if (i < 8)
				bytes[i] = keyData[i];
			else
				bytes[i] = (byte) ~keyData[i - 8];
		}

		byte[] s = DataProcessUtil.getInstance().encrypt(tem, bytes, 32);

		int[] v = new int[8];
		for (int j = 0; j < 8; j++) {
			v[j] = s[j] & 0XFF;
		}
		// Each of the first eight encrypted bytes, read unsigned, is reduced to one digit from 1
		// to 9: 0xFF (255) gives 5, while 0x5A (90) gives 0 and then 1, so the code never contains
		// 0. Only the first three digits are returned.
		for (int i = 0; i < 8; i++) {
			v[i] = v[i] % 10;
			if (v[i] == 0)
				v[i] = 1;
		}
		String keystring = "";
		for (int ii = 0; ii < 3; ii++) {
			keystring += v[ii] + "";
		}
		return keystring;
	}

	/**
	 * 列表 item holder,用于检索item view.
	 */
	public final class ListItemHolder {
		public TextView text1;
		public ImageView imageView1;
		public TextView text2;
	}

	/**
	 * 自定义CardAdapter.
	 */
	public class CardAdapter extends BaseAdapter {

		/* 用于布局放大 */
		private LayoutInflater mInflater;

		/**
		 * Construct the Adapter
		 * 
		 * @param context
		 */
		public CardAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the static Locks_list on every call, so replacing that array and calling
			// notifyDataSetChanged is enough to redraw.
			return Locks_list.length();
		}

		@Override
		public Object getItem(final int position) {
			Object o = null;
			// An out-of-range position, or a get that throws, yields null.
			if (position < Locks_list.length()) {
				try {
					o = Locks_list.get(position);
				} catch (JSONException e) {
				}
			}
			return o;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 视图赋值
			ListItemHolder holder;
			// Inflates a row only when no recycled view is given. Only text1 is looked up, so the
			// holder's other fields stay null.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater
						.inflate(R.layout.view_sharelock_item, null);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.share_lock_name);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}

			try {
				holder.text1.setText(Locks_list.getJSONObject(position).getString("share_name"));
				// The listener is set again on every bind because a recycled view may now show a
				// different position.
				convertView.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击删除 授权用户

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ShareLocksActivity.this);
						builder.setTitle(R.string.str_delete_hint);
						builder.setMessage(R.string.str_locks_delete);

						builder.setPositiveButton(R.string.str_affirm,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										try {
											// sort must be set before the request starts, since
											// the 216 reply removes the row at that index. If the
											// row lacks fun_id, the exception is swallowed and no
											// request is sent, but the dialog still closes.
											sort = position;
											//解除授权
											Delete_Share( Locks_list.getJSONObject(position).getInt("fun_id"));
										} catch (JSONException e) {
										}
										
										

										dialog.dismiss();
									}
								});
						builder.setNegativeButton(R.string.str_cancel,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						Dialog noticeDialog = builder.create();
						noticeDialog.show();

					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private Runnable mShowTemporaryPassword = new Runnable() {

		@Override
		public void run() {
			// Toggles fill-after on each run, so the refresh icon alternately keeps and drops its
			// end state; the code is then shown again.
			mRefreshAnim.setFillAfter(!mRefreshAnim.getFillAfter());
			mRefresh.startAnimation(mRefreshAnim);
			temporary_password.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * 添加成功后更新查看锁的列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 redraws, by updating the hint and rebuilding the adapter over the
		// current Locks_list without fetching it again. RESULT_OK and RESULT_CANCELED do nothing.
		switch (resultCode) {
		case RESULT_OK:
			break;
		case RESULT_CANCELED:
			break;
		case 1:
			if (Locks_list.length() <= 0) {
				hint_noLock.setText(R.string.no_share_lock);
			} else {
				hint_noLock.setText(R.string.share_lock_list);
			}
			mCardAdapter = new CardAdapter(this);// 导入布局并赋值
			listView.setAdapter(mCardAdapter);// 为listView赋值并显示
			break;
		}
	}
}
