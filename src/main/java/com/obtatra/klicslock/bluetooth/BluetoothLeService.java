/*
 * Keeps one GATT link to a lock and turns its events into broadcasts. A bound caller gets the
 * service through LocalBinder, calls initialize to fetch the adapter, then connect. A connected
 * state starts service discovery, and only a successful discovery is broadcast;
 * enableTXNotification and writeRXCharacteristic look up the RX service on the link, so they
 * belong after that point. mBluetoothGatt is the link that connect replaces and every other method
 * uses.
 */
package com.obtatra.klicslock.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Holds the GATT link to one lock: it connects, writes packets to the RX characteristic and
 * broadcasts the link changes and the TX notifications that BLEHandleService listens for.
 */
public class BluetoothLeService extends Service {

	/**
	 * The service that holds both characteristics: RX is written to, TX sends notifications.
	 */
	private static final UUID RX_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * The descriptor written in enableTXNotification so that the lock starts sending TX
	 * notifications.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Returned from onBind, so a component in the same process can reach this instance directly
	 * through getService.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Each event leaves this object only as a broadcast; listeners receive it through their own
	 * receivers.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
				// Discovery must finish before getService in writeRXCharacteristic or
				// enableTXNotification can find the RX service.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
			// The raw notification bytes, passed on as the lock sent them.
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	/**
	 * True when the device has a Bluetooth adapter.
	 */
	public boolean initialize() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Any previous link is closed; the result arrives through mGattCallback.
	 */
	public void connect(String address) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// autoConnect is false, so this is a direct connection attempt to the given address.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * The value is a whole packet, such as the ones DataProcessUtil.makePacket builds.
	 */
	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rxChar = mBluetoothGatt.getService(RX_SERVICE_UUID).getCharacteristic(RX_CHAR_UUID);
		rxChar.setValue(value);
		mBluetoothGatt.writeCharacteristic(rxChar);
	}

	/**
	 * Turns on the lock's TX notifications, locally and in its CCC descriptor.
	 */
	public void enableTXNotification() {
		BluetoothGattCharacteristic txChar = mBluetoothGatt.getService(RX_SERVICE_UUID).getCharacteristic(TX_CHAR_UUID);
		// Enabling it locally only routes notifications to onCharacteristicChanged; the descriptor
		// write that follows is what makes the lock send them.
		mBluetoothGatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
}
