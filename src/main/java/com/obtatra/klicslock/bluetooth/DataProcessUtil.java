package com.obtatra.klicslock.bluetooth;

/**
 * The lock's packet format and cipher.
 * A packet is: byte 0 the header 0xAA, byte 1 the whole length, byte 2 the command, the data, and
 * a last byte holding the low 8 bits of the sum of all bytes before it.
 */
public class DataProcessUtil {

	private static final byte HEAD = (byte) 0xAA;
	private static final DataProcessUtil mInstance = new DataProcessUtil();

	public static DataProcessUtil getInstance() {
		return mInstance;
	}

	/**
	 * Upper-case hex, no separators: {0x0A, 0x1B} gives "0A1B".
	 */
	public String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Two hex digits of either case per byte: "0a1B" gives {0x0A, 0x1B}.
	 */
	public byte[] hexStr2Bytes(String src) {
		byte[] b = new byte[src.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public byte[] makePacket(byte command, byte[] data) {
		byte[] packet = new byte[data.length + 4];
		packet[0] = HEAD;
		packet[1] = (byte) packet.length;
		packet[2] = command;
		System.arraycopy(data, 0, packet, 3, data.length);
		packet[packet.length - 1] = checksum(packet);
		return packet;
	}

	/**
	 * 1 for a whole packet (header, length byte equal to the array length, checksum), else 0.
	 */
	public int checkPacket(byte[] packet) {
		if (packet.length < 4 || packet[0] != HEAD || (packet[1] & 0xFF) != packet.length
				|| packet[packet.length - 1] != checksum(packet)) {
			return 0;
		}
		return 1;
	}

	private byte checksum(byte[] packet) {
		int sum = 0;
		for (int i = 0; i < packet.length - 1; i++) {
			sum += packet[i];
		}
		return (byte) sum;
	}

	/**
	 * The 8-byte proof for an order: the lock id with each byte xor-ed by a byte of the safety
	 * code, encrypted with the lock key's 8 bytes followed by their complements.
	 */
	public byte[] makeorder(byte[] lockId, byte[] lockSafe, String keyHex) {
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (lockId[i] ^ lockSafe[i % 4]);
		}
		byte[] keyData = hexStr2Bytes(keyHex);
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = i < 8 ? keyData[i] : (byte) ~keyData[i - 8];
		}
		return encrypt(block, key, 32);
	}

	/**
	 * TEA: one 64-bit block, a 128-bit key, big-endian words.
	 */
	public byte[] encrypt(byte[] data, byte[] key, int rounds) {
		int v0 = word(data, 0), v1 = word(data, 4);
		int k0 = word(key, 0), k1 = word(key, 4), k2 = word(key, 8), k3 = word(key, 12);
		int sum = 0;
		for (int i = 0; i < rounds; i++) {
			sum += 0x9E3779B9;
			v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
			v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
		}
		byte[] out = new byte[8];
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (v0 >>> (24 - 8 * i));
			out[i + 4] = (byte) (v1 >>> (24 - 8 * i));
		}
		return out;
	}

	private int word(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}
}
