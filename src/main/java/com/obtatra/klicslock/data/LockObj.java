/*
 * Holds one lock's record, parsed field by field from a JSON object. The source JSON text is kept
 * and returned by toString. BLEHandleService matches lock_mac against scanned addresses and checks
 * jihuo to decide whether key is sent.
 */
package com.obtatra.klicslock.data;

import com.obtatra.klicslock.utils.JsonGet;

import org.json.JSONException;
import org.json.JSONObject;

public class LockObj {

	public int lock_id;
	public int guanlian_id;
	public String lock_mac;
	public String lock_name;
	public String lock_num;
	public int degree;
	public int type;
	public int jihuo = 0;
	public boolean if_open = false;
	public String facility_id;
	public String key;
	public String mInfoStr;

	public LockObj() {
	}

	public LockObj(JSONObject data) {

		// Kept verbatim for toString; an object built with the no-argument constructor returns
		// null there.
		mInfoStr = data.toString();

		lock_id = JsonGet.getInt(data, "lock_id");
		guanlian_id = JsonGet.getInt(data, "guanlian_id");
		lock_mac = JsonGet.getUStr(data, "lock_mac");
		lock_name = JsonGet.getUStr(data, "lock_name");
		lock_num = JsonGet.getUStr(data, "lock_num");
		degree = JsonGet.getInt(data, "degree");
		type = JsonGet.getInt(data, "type");
		
		try {
			if_open = data.getBoolean("if_open");
		} catch (JSONException e) {
			// A missing or non-boolean "if_open" makes the lock count as open.
			if_open = true;
		}

		facility_id = JsonGet.getUStr(data, "facility_id");
		key = JsonGet.getUStr(data, "key");
		jihuo = JsonGet.getInt(data, "jihuo");

	}
	public String toString()
	{
		return mInfoStr;
	}
}
