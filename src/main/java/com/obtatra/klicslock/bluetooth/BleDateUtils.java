package com.obtatra.klicslock.bluetooth;

public class BleDateUtils {

	public static byte[] hexStr2Bytes(String src) {
		return DataProcessUtil.getInstance().hexStr2Bytes(src);
	}

	/**
	 * The status request 0x01; a non-empty keyHex rides along as the key the lock takes when it
	 * is activated.
	 */
	public static byte[] getId(String keyHex) {
		byte[] data = keyHex.length() > 0 ? hexStr2Bytes(keyHex) : new byte[0];
		return DataProcessUtil.getInstance().makePacket((byte) 0x01, data);
	}
}
