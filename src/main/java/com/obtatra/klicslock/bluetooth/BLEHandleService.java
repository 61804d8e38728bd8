/*
 * Runs a bound Android service that scans for BLE locks, writes commands through a bound
 * BluetoothLeService, and turns GATT broadcasts and reply packets into numbered Messages for a
 * caller-supplied Handler. onCreate binds that service and registers the broadcast receiver. The
 * first sethandler call starts a scan loop that alternates 15 s scans with 1 s pauses. Scan hits
 * are filtered by name and deduplicated through mBleAddress. After services are discovered,
 * notifications are enabled and an ID request is posted after a short delay, chosen by mif_main.
 */
package com.obtatra.klicslock.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.data.LockObj;

import java.util.ArrayList;

import org.json.JSONObject;

public class BLEHandleService extends Service {

	private final static String TAG = "LocalService";

	/**
	 * Tracks whether the periodic runnable last started a scan, so its next run knows whether to
	 * stop or start one.
	 */
	private boolean mScanning;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	private Handler mHandler = new Handler();
	private boolean if_first = false;
	/**
	 * Set by scanLeDevice; once false, the periodic runnable stops restarting scans and stops
	 * re-posting itself.
	 */
	private boolean Scanble = false;

	private static final long SCAN_PERIOD = 15000; // 15 秒后停止查找搜索.

	// 需要蓝蓝牙地址
	private ArrayList<String> mBleAddress = new ArrayList<String>();

	/**
	 * On bind, a successful initialize() is followed by disconnect() to drop any existing GATT
	 * connection before new connects are requested.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
			} else {
				mBluetoothLeService.disconnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	public IBinder binder = new LocalBinder();

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public BLEHandleService getService() {
			return BLEHandleService.this; // 返回Service的实例
		}
	}

	public void onCreate() {
		Log.i(TAG, "onCreate");
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// The receiver must be registered here because onDestroy unregisters it unconditionally.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		super.onCreate();
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	/**
	 * Stops scanning first so the adapter is not left scanning after the receiver and binding are
	 * released.
	 */
	public void onDestroy() {
		scanLeDevice(false);
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	public void Bleconnect(String mDeviceAddress) {
		// Relies on onServiceConnected having already set mBluetoothLeService.
		mBluetoothLeService.connect(mDeviceAddress);
	}

	public void disconnect() {
		if (mBluetoothLeService != null) {
			if (!mBluetoothLeService.initialize()) {
			} else {
				mBluetoothLeService.disconnect();
			}
		}
	}

	public void blesend(byte[] value) {
		mBluetoothLeService.writeRXCharacteristic(value);
	}

	private boolean mif_main;

	/**
	 * Only the first call starts the scan loop. Every call swaps the Handler that all later
	 * Messages go to and empties the seen-address list, so locks already found are reported again
	 * to the new Handler.
	 */
	public void sethandler(Handler handler, boolean if_main) {
		if (!if_first) {
			if_first = true;
			scanLeDevice(true);
		}

		mif_main = if_main;
		mHandler = handler;
		mBleAddress.clear();
		mBleAddress = new ArrayList<String>();
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Locks on the receiver object, so only calls to this receiver are serialized.
			synchronized (this) {
				if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					mHandler.sendEmptyMessage(5);
				} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					// Clearing the seen-address list lets the next scan report the same lock again
					// after a disconnect.
					mBleAddress.clear();
					mBleAddress = new ArrayList<String>();
					mHandler.sendEmptyMessage(6);
				} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					// Notifications are enabled before the ID request is written, so the lock's
					// reply arrives as ACTION_DATA_AVAILABLE.
					mBluetoothLeService.enableTXNotification();
					if (mif_main) {
						Get_lockId();
					} else {
						Get_slockId();
					}
				} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
						.equals(action)) {

					final byte[] txValue = intent
							.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
					// Only packets that checkPacket accepts with 1 are decoded. The Message is
					// sent for every accepted packet, and its what stays 0 when no branch sets it.
					if (mDataProcessUtil.checkPacket(txValue) == 1) {
						Message msg = new Message();
						// The low six bits of byte 2 pick the command. The test txValue[2] < -64
						// holds for signed bytes -128 to -65, which are the values whose top two
						// bits are binary 10. For example, 0xB1 is -79, so it passes, and its low
						// bits 0x31 give 49, sending 42 with bytes 3 to 16. For 0x71 the low bits
						// are also 49, but the value is positive, so the case sends 4.
						switch ((byte) (txValue[2] & 0x3F)) {

						case 1:
							byte lock_data[] = new byte[14];
							if (txValue[2] < -64)
							{
								for (int i = 0; i < 14; i++) {
									lock_data[i] = txValue[i + 3];
								}
								msg.what = 10;
								msg.obj = lock_data;
							} 
							break;

						case 49:
							if (txValue[2] < -64) {

								byte lock_op[] = new byte[14];
								for (int i = 0; i < 14; i++) {
									lock_op[i] = txValue[i + 3];
								}
								msg.what = 42;
								msg.obj = lock_op;

							} else {
								msg.what = 4;
							}
							break;
						case 50:
							if (txValue[2] < -64) {
								byte lock_close[] = new byte[14];
								for (int i = 0; i < 14; i++) {
									lock_close[i] = txValue[i + 3];
								}
								msg.what = 43;
								msg.obj = lock_close;

							}

							break;
						case 53:
							if (txValue[2] < -64) {
								byte lock_close[] = new byte[14];
								for (int i = 0; i < 14; i++) {
									lock_close[i] = txValue[i + 3];
								}
								msg.what = 35;
								msg.obj = lock_close;

							}
							break;
						case 42:
						case 43:
							// For commands 42 and 43, byte 15 decides the result: 2 gives 42, 1
							// gives 43, and any other value leaves what at 0.
							if (txValue[15] == 2)
								msg.what = 42;
							else if (txValue[15] == 1) {
								msg.what = 43;
							}
							break;

						default:
							break;
						}
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	};

	Runnable mGet_lockId = new Runnable() {
		public void run() {
			String key = "";
			// Locking is used as an index into the lock list. The stored key is sent only when
			// that lock's jihuo is 0; otherwise the key stays empty.
			if (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).jihuo == 0) {
				key = SysApp.getMe().getLockObjs()
					.get(SysApp.getMe().getUserInfo().Locking).key;
			}
			byte[] value1 = BleDateUtils.getId(key);
			mBluetoothLeService.writeRXCharacteristic(value1);
		}
	};
	Runnable msGet_lockId = new Runnable() {
		public void run() {
			byte[] value1 = BleDateUtils.getId("");
			mBluetoothLeService.writeRXCharacteristic(value1);
		}
	};

	public void Get_lockId() {
		// Posted with a 200 ms delay, after the notification enable of the same broadcast.
		mHandler.postDelayed(mGet_lockId, 200);
	}

	public void Get_slockId() {
		mHandler.postDelayed(msGet_lockId, 100);
	}

	@SuppressWarnings("deprecation")
	public void scanLeDevice(final boolean enable) {
		// With enable true, a scan starts at once and a runnable is posted for 15 s later. Each
		// run of that runnable either stops an active scan and re-posts after 1 s, or starts a
		// scan and re-posts after 15 s. Re-posts use whichever Handler mHandler holds at that
		// moment.
		Scanble = enable;
		if (Scanble) {
			// 设置多长时间之后停止扫描蓝牙设备
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 先对现在是否处于扫描状态做一个判断
					if (mScanning) {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mHandler.postDelayed(this, 1000);// 一秒以后再执行
					} else {
						mScanning = true;
						// When Scanble is false here, mScanning is still set true, but no scan
						// starts and nothing is re-posted, so the loop ends.
						if (Scanble != false) {
							mBluetoothAdapter.startLeScan(mLeScanCallback);
							mHandler.postDelayed(this, SCAN_PERIOD);// 15000毫秒以后再执行
						}
					}
				}
			}, SCAN_PERIOD);
			// 调用蓝牙适配器的startLeScan方法开始扫描
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			mScanning = true;
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);

		}

	}

	// 回调的时候执行
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {

			synchronized (this) {

				String deviceName = device.getName();
				// Only devices whose name contains "SLok" and whose address has not been seen
				// since the last clear are handled.
				if (deviceName != null && deviceName.indexOf("SLok") != -1) {
					if (device.getAddress() != null
							&& mBleAddress.indexOf(device.getAddress()) == -1) {
						mBleAddress.add(device.getAddress());
						// In main mode, a device is reported as message 8 only if it matches a
						// known lock_mac. Its "sort" value is that lock's list index, and only the
						// first match is used. Otherwise every new device is reported as message
						// 7.
						if (mif_main) {
							for (int i = 0; i < SysApp.getMe().getLockObjs()
									.size(); i++) {
								if (SysApp.getMe().getLockObjs().get(i).lock_mac
										.equals(device.getAddress())) {
									try {
										JSONObject mjs = new JSONObject();
										mjs.put("name", deviceName);
										mjs.put("address", device.getAddress());
										mjs.put("sort", i);
										Message msg = new Message();
										msg.what = 8;
										msg.obj = mjs;
										mHandler.sendMessage(msg);

									} catch (Exception e) {
									}
									break;
								}
							}
						} else {
							try {
								JSONObject mjs = new JSONObject();
								mjs.put("name", deviceName);
								mjs.put("address", device.getAddress());
								Message msg = new Message();
								msg.what = 7;
								msg.obj = mjs;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Field initializers run during construction, so this is set before the receiver can decode
	 * any packet.
	 */
	private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();

}
