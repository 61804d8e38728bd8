/*
 * Lets the user add a lock from a code that arrives as the "data" intent extra and is shown as the
 * lock number. A ten-character code starting with "SK" skips Bluetooth and uses a fixed MAC
 * string. Any other code first gets runtime permissions, then starts or reuses the app-wide BLE
 * handle with mHandler as its callback. Discovered devices reach mHandler as JSON, fill mJSONArray
 * and appear in a drop-down list, and picking one connects to it. Submitting posts mAdd_lock,
 * which sends the form through NetInterface; mHandler then stores the accepted lock, saves it,
 * broadcasts an update and closes the screen.
 */
package com.obtatra.klicslock.addlock;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.bluetooth.DataProcessUtil;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.popup.CustomProgressDialog;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.PermissionsChecker;
import com.obtatra.klicslock.utils.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanAddActivity extends Activity {
	private TextView layout_name,lock_num,lock_mac;
	private EditText lock_name;
	private LinearLayout click_select_mac,click_scan;
	private Context context;
	private PermissionsChecker mPermissionsChecker;
	private boolean isRequireCheck;
	private static final int PERMISSION_REQUEST_CODE = 0;

	/**
	 * The whole set is checked, but only the entries not yet granted are requested.
	 */
	private final String[] PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN
	};

	/**
	 * The address picked from the device list; it is shown in lock_mac and passed to Bleconnect.
	 */
	private String mDeviceAddress;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	/**
	 * Devices found so far, as JSON objects with "name" and "address" keys; list row positions
	 * equal indices here, which the item click relies on.
	 */
	private JSONArray mJSONArray = new JSONArray();

	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;

	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanadd);
		context = this.getApplicationContext();

		layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(R.string.scan_lock_code);

		// Replies to network requests come back to mHandler, whose case 231 handles the add
		// request sent from mAdd_lock.
		mNetObj = new NetInterface(mHandler);

		WindowManager wm = this.getWindowManager();
		// Popup width is the display width minus the fortydp dimension, e.g. 1080 px minus 120 px
		// gives 980 px.
		width = wm.getDefaultDisplay().getWidth();
		int popW = (int) getResources().getDimension(R.dimen.fortydp);
		width = width - popW;

		// Created here because mHandler dismisses it on every message, so it must exist before any
		// callback arrives.
		progressDialog = CustomProgressDialog.createDialog(this);
		lock_num = (TextView) findViewById(R.id.lock_num);
		lock_name = (EditText) findViewById(R.id.lock_name);
		lock_mac = (TextView) findViewById(R.id.lock_mac);
		click_select_mac = (LinearLayout) findViewById(R.id.click_select_mac);
		click_scan = (LinearLayout) findViewById(R.id.click_scan);
		source = getIntent().getStringExtra("data");

		lock_num.setText(source);

		// Ten-character "SK" codes are added without a Bluetooth scan
		if(source.length()==10 && source.substring(0,2).equals("SK")) {
			click_select_mac.setVisibility(View.GONE);
			// A fixed MAC string is written into lock_mac, so mAdd_lock's check on lock_mac passes
			// without choosing a device.
			lock_mac.setText("1234500001");
			if_getnum = true;
		}else {
			if_getnum = false;
			// Below Android 6.0 permissions are granted at install time, so BLE starts at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				permissions();
			} else {
				Op_Ble();
			}
		}

		// Listens for the same action this activity broadcasts after a successful add; the
		// receiver does nothing with it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obtatra.klicslock.update_lock");
		registerReceiver(myReceiver, filter);
	}

	/**
	 * With no adapter the activity closes. With Bluetooth off it asks the user and continues in
	 * onActivityResult. Otherwise it reuses the shared handle when locks already exist, only
	 * redirecting its callbacks to mHandler, or opens a new one.
	 */
	private void Op_Ble(){
		mLeDeviceListAdapter = new LeDeviceListAdapter(context);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.str_undetected_ble, Toast.LENGTH_SHORT).show();
			finish();
		}else {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}else if (SysApp.getMe().getLockObjs().size()>0){
				SysApp.getMe().GetBLEHandle().sethandler(mHandler,false);
			}else {
				SysApp.getMe().OpenBLEHandle(mHandler,false);
			}
			// A source of "ble" changes the title and hides click_scan; that same text is also
			// what was shown as the lock number.
			if(source.equals("ble")){
				layout_name.setText(R.string.bleadd_add_str);
				click_scan.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches by view id; mHandler also calls it with click_select_mac to open or reopen the
	 * device list.
	 */
	public void ButtonClick(View v){
		switch (v.getId()){
			case R.id.add_lock:
				// An early check for an empty name; mAdd_lock repeats it because it reads the
				// fields again when it runs.
				if(lock_name.getText().toString().length()<1){
					Toast.makeText(this, R.string.error_2519_str, Toast.LENGTH_SHORT).show();
				}else{
					// Posted rather than run inline, so it executes on the main looper after this
					// click returns.
					mHandler.post(mAdd_lock);
				}

				break;
			case R.id.click_select_mac:
				// if_found turns true with the first discovered device, so before that there is no
				// list to show.
				if(if_found) {
					View view = LayoutInflater.from(this).inflate(R.layout.layout_saan_sloklist, null);
					final ListView lock_list = (ListView) view.findViewById(R.id.lock_list);
					lock_list.setAdapter(mLeDeviceListAdapter);
					lock_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							try {
								// position indexes mJSONArray directly, matching the adapter's
								// rows; a read failure is swallowed and the popup stays open.
								mDeviceAddress = mJSONArray.getJSONObject(position).getString("address");
								lock_mac.setText(mDeviceAddress);
								SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
								menuPop.dismiss();
							} catch (Exception e) {
							}
						}
					});

					// A new popup is built on each open, sized to the precomputed width and the
					// list's height.
					menuPop = new PopupWindow(view, width, WindowManager.LayoutParams.WRAP_CONTENT, false);
					// A background is needed for outside touches to dismiss the popup.
					ColorDrawable dw = new ColorDrawable(Color.WHITE);
					menuPop.setBackgroundDrawable(dw);
					menuPop.setOutsideTouchable(true);
					menuPop.update();
					menuPop.setFocusable(true);

					int[] location = new int[2];
					v.getLocationOnScreen(location);
					// Anchored just below the clicked row.
					menuPop.showAsDropDown(v);
				}else {
					Toast.makeText(this, R.string.not_select_lock, Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.return_bt:
				finish();
				break;
		}
	}

	private int width = 0;
	/**
	 * Requests only permissions not yet granted; if none are missing, BLE starts at once.
	 */
	private void permissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPermissionsChecker = new PermissionsChecker(this);
			isRequireCheck = true;
		}
		if (isRequireCheck) {
			String[] mPERMISSIONS = mPermissionsChecker.judgePermissions(PERMISSIONS);
			if (mPERMISSIONS.length != 0) {
				// The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
				ActivityCompat.requestPermissions(this, mPERMISSIONS, PERMISSION_REQUEST_CODE);
			} else {
				Op_Ble();
			}
		} else {
			isRequireCheck = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				isRequireCheck = true;
				// If any requested permission is refused, BLE never starts and no device list is
				// built.
				if (verifyPermissions(grantResults)) {
					Op_Ble();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Returns true only when at least one result exists and every one is granted. For example,
	 * {GRANTED, DENIED} stops at the second entry and gives false, and an empty array also gives
	 * false.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		boolean granted = false;
		if (grantResults.length >= 1) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
				granted = true;
			}
		}
		return granted;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// myReceiver is set in its field initializer, so this always unregisters the receiver
		// registered in onCreate.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_ENABLE_BT) {
			// Bluetooth was off when Op_Ble ran, so the shared handle is opened here rather than
			// reused.
			if (resultCode == RESULT_OK) {
				SysApp.getMe().OpenBLEHandle(mHandler,false);
				Toast.makeText(this, R.string.ble_open_str, Toast.LENGTH_SHORT).show();
			}else if(resultCode == RESULT_CANCELED){
				Toast.makeText(this, R.string.allow_ble_open_str, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows mJSONArray as the device list. It holds no rows itself and reads the outer field on
	 * each call, so the new array from clear is seen at once.
	 */
	class LeDeviceListAdapter extends BaseAdapter {

		private Context context;

		public LeDeviceListAdapter(Context context) {
			super();
			this.context = context;

		}

		/**
		 * Returns false only when an equal entry is already stored; otherwise it appends and
		 * returns true, even if reading the array threw. Callers refresh and reopen the list only
		 * on true.
		 */
		public boolean addDevice(JSONObject device) {
			try {
				for (int i = 0; i < mJSONArray.length(); i++) {
					if (mJSONArray.getJSONObject(i).equals(device)) {
						return false;
					}
				}
				mJSONArray.put(device);
			} catch (Exception e) {
			}
			return true;
		}

		public void clear() {
			mJSONArray = new JSONArray();
		}

		@Override
		public int getCount() {
			return mJSONArray.length();
		}

		@Override
		public Object getItem(int i) {
			// Returns null for a bad index instead of throwing.
			JSONObject object = null;
			try {
				object = mJSONArray.getJSONObject(i);
			} catch (Exception e) {
			}

			return object;

		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Rows are recycled: a row is inflated once and its text views are cached in a
			// ViewHolder tag.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			try {
				// A device missing "name" or "address" keeps the text of the recycled row.
				final String deviceName = mJSONArray.getJSONObject(i).getString("name");
				viewHolder.deviceName.setText(deviceName);
				viewHolder.deviceAddress.setText(mJSONArray.getJSONObject(i).getString("address"));
			} catch (Exception e) {
			}

			return view;
		}
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;

	}


	/**
	 * Registered for the update_lock action but ignores every broadcast it receives.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
		}
	};

	/**
	 * Builds the add request from the three displayed fields. If lock_mac still holds either
	 * prompt string, no device was picked, so it refuses. Otherwise it shows the progress dialog,
	 * which mHandler dismisses on the reply, and sends the request with code 231.
	 */
	Runnable mAdd_lock = new Runnable() {
		@Override
		public void run() {
			lock_num_str = lock_num.getText().toString();
			lock_mac_str = lock_mac.getText().toString();
			lock_name_str = lock_name.getText().toString();
			if(lock_name_str.length()>0) {
				if (lock_mac_str.equals(getResources().getString(R.string.not_find_lock)) || lock_mac_str.equals(getResources().getString(R.string.select_ble_lock))) {
					Toast.makeText(ScanAddActivity.this, R.string.not_select_lock, Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.setMessage(getResources().getString(R.string.submit_request_str));
					progressDialog.show();
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("lock_name", lock_name_str);
					datas.put("lock_mac", lock_mac_str);
					datas.put("lock_num", lock_num_str);
					mNetObj.Common(231,datas);
				}
			}else{
				Toast.makeText(ScanAddActivity.this, R.string.error_2519_str, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Set when the first device arrives; gates the device list.
	 */
	private boolean if_found = false;
	/**
	 * Set when a lock number is known, either on the SK code path or from a case 10 message.
	 */
	private boolean if_getnum = false;
	private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();
	private CustomProgressDialog progressDialog;
	private NetInterface mNetObj;
	private PopupWindow menuPop;

	/**
	 * The *_str copies are filled in mAdd_lock and read back in case 231, so the stored lock holds
	 * exactly the submitted values.
	 */
	private String lock_num_str,lock_mac_str,lock_name_str,source;
	/**
	 * Receives both BLE and network callbacks on the main thread, keyed by msg.what.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Any message ends the progress dialog of a pending request, even a BLE message.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what){
				case 10:
					if(msg.obj!=null){
						// The payload must hold at least eight bytes; the first eight become the
						// lock number, replacing the code shown at start.
						byte[] lock_data = (byte[]) msg.obj;
						if_getnum = true;
						byte[] lockId = new byte[8];
						for(int i=0;i<8;i++){
							lockId[i] = lock_data[i];
						}
						lock_num_str = mDataProcessUtil.bytes2HexString(lockId);
						lock_num.setText(lock_num_str);
					}
					break;

				case 7:
					JSONObject recRoot = (JSONObject) msg.obj;
					// The first device opens the list automatically. Later devices join the list
					// and reopen it, so the new entry shows, only while it is already showing.
					if(!if_found) {
						if_found = true;
						lock_mac.setText(R.string.select_ble_lock);
						if (mLeDeviceListAdapter.addDevice(recRoot)) {
							mLeDeviceListAdapter.notifyDataSetChanged();
							ButtonClick(click_select_mac);
						}
					} else {
						if(mLeDeviceListAdapter.addDevice(recRoot) && menuPop.isShowing()){
							menuPop.dismiss();
							mLeDeviceListAdapter.notifyDataSetChanged();
							ButtonClick(click_select_mac);
						}
					}
					break;

				case 231:
					recRoot = (JSONObject) msg.obj;
					try {
						int result  = JsonGet.getInt(recRoot,"result");
						// A positive result means the server accepted the lock; zero or a negative
						// result goes to ShowError.
						if(result>0){
							// Combines the server's ids and key with the submitted fields; degree
							// and type start at 0.
							JSONObject New_lock = new JSONObject();
							New_lock.put("lock_id", JsonGet.getStr(recRoot, "lock_id"));
							New_lock.put("guanlian_id", JsonGet.getStr(recRoot, "guanlian_id"));
							New_lock.put("key", JsonGet.getStr(recRoot, "key"));
							New_lock.put("jihuo", JsonGet.getStr(recRoot, "jihuo"));
							New_lock.put("lock_name",lock_name_str);
							New_lock.put("lock_mac",lock_mac_str);
							New_lock.put("lock_num",lock_num_str);
							New_lock.put("degree",0);
							New_lock.put("type",0);

							SysApp.getMe().getUserInfo().mLockJSONs.put(New_lock);
							SysApp.getMe().getLockObjs().add(new LockObj(New_lock));
							// The whole lock array is saved again under "Locks", so the stored
							// copy matches memory.
							SysApp.getMe().getConfig().saveData("Locks",SysApp.getMe().getUserInfo().mLockJSONs.toString());
							Intent mIntent = new Intent("com.obtatra.klicslock.update_lock");
							// Sent only after the in-memory list and the saved copy are updated.
							sendBroadcast(mIntent);
							// Any BLE link opened while choosing a device is closed before the
							// screen finishes.
							SysApp.getMe().GetBLEHandle().disconnect();
							finish();
						}else {
							ShowError.error(ScanAddActivity.this, result);
						}

					} catch (Exception e) {
						Toast.makeText(ScanAddActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
					}

					break;
				// Codes 20095 to 20098 each show a different network error toast; the dialog was
				// already dismissed above.
				case 20095:
					Toast.makeText(ScanAddActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				case 20096:
					Toast.makeText(ScanAddActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case 20097:
					Toast.makeText(ScanAddActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case 20098:
					Toast.makeText(ScanAddActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}

	};

}
