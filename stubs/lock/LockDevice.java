/*
 * Stand-in for a door lock, which is a Bluetooth LE device, played through Robolectric's Bluetooth
 * shadows. It speaks the app's own protocol (DataProcessUtil): it answers the status request 0x01,
 * opens on 0x31 and takes a key on 0x35 when the order's proof was made with its key. Everything
 * runs on the test thread; the app sees the answers when the test idles the main looper.
 */
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.obtatra.klicslock.bluetooth.DataProcessUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class LockDevice {

	private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final DataProcessUtil util = DataProcessUtil.getInstance();
	private final String mac;
	private final BluetoothDevice device;
	private final byte[] id = new byte[8];
	private final byte[] safe = new byte[4];
	private String key = "0810151308107781";
	private String pendingKey = "";
	private byte state = 1;
	private final byte power = 80;
	// The TX characteristic and the last written bytes seen, for each gatt this lock has accepted.
	private final Map<BluetoothGatt, BluetoothGattCharacteristic> txOf = new HashMap<>();
	private final Map<BluetoothGatt, byte[]> seen = new HashMap<>();

	public LockDevice(String mac) {
		this.mac = mac;
		Random random = new Random();
		random.nextBytes(id);
		random.nextBytes(safe);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName("SLok" + mac.replace(":", ""));
	}

	/** Reports the lock to every running LE scan. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Accepts the app's new connections to this lock and answers each packet written since the last call. */
	public void serve() {
		for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			if (!txOf.containsKey(gatt) && !shadow.isClosed()) {
				BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
				tx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
				service.addCharacteristic(tx);
				shadow.addDiscoverableService(service);
				shadow.allowCharacteristicNotification(tx);
				txOf.put(gatt, tx);
				state = 1;
				shadow.notifyConnection(mac);
			} else if (shadow.isConnected() && shadow.getLatestWrittenBytes() != seen.get(gatt)) {
				byte[] packet = shadow.getLatestWrittenBytes();
				seen.put(gatt, packet);
				if (util.checkPacket(packet) == 1) {
					answer(gatt, packet);
				}
			}
		}
	}

	private void answer(BluetoothGatt gatt, byte[] packet) {
		byte command = packet[2];
		byte[] data = Arrays.copyOfRange(packet, 3, packet.length - 1);
		boolean right = data.length >= 8 && Arrays.equals(Arrays.copyOf(data, 8), util.makeorder(id, safe, key));
		if (command == 0x01) {
			pendingKey = util.bytes2HexString(data);
			right = true;
		} else if (command == 0x31 && right) {
			state = 2;
		} else if (command == 0x35 && right) {
			String newKey = data.length > 8 ? util.bytes2HexString(Arrays.copyOfRange(data, 8, data.length)) : pendingKey;
			if (newKey.length() > 0) {
				key = newKey;
			}
		}
		byte[] status = new byte[14];
		System.arraycopy(id, 0, status, 0, 8);
		System.arraycopy(safe, 0, status, 8, 4);
		status[12] = state;
		status[13] = power;
		BluetoothGattCharacteristic tx = txOf.get(gatt);
		tx.setValue(util.makePacket((byte) (right ? command | 0x80 : command), status));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
	}

	public boolean isOpen() {
		return state == 2;
	}

	public String key() {
		return key;
	}
}
