/*
 * Holds ICMP probe settings with built-in defaults and overlays them from a JSON object.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IcmpConfig {
	private int soTimeout = 500;
	private int sendCount = 1;
	private int sendInterval = 50;
	private int freq = 1000;
	
	/**
	 * Each key is optional, and a missing one keeps its current value. Values are read as text and
	 * passed to Integer.parseInt, so a string such as "500" is accepted. A non-integer value
	 * throws NumberFormatException, which is not caught here. No range is checked.
	 */
	public  boolean parseJson(JSONObject jsonObj) {
		try {
		    if (jsonObj.has("soTimeout")) {
		    	soTimeout = Integer.parseInt(jsonObj.getString("soTimeout"));
		    }
		    
		    if (jsonObj.has("sendCount")) {
		    	sendCount = Integer.parseInt(jsonObj.getString("sendCount"));
		    }
		    
		    if (jsonObj.has("sendInterval")) {
		    	sendInterval = Integer.parseInt(jsonObj.getString("sendInterval"));
		    }

			if (jsonObj.has("freq")) {
				freq = Integer.parseInt(jsonObj.getString("freq"));
			}
		} catch (JSONException e) {
			LogUtil.e(ConfigConsts.LOG_TAG, "[IcmpConfig.parseJson]\n" + e.toString());
			return false;
		}
		
		return true;
	}
	public int getSoTimeout() {
		return soTimeout;
	}
	
	public int getSendCount() {
		return sendCount;
	}
	
	public int getSendInterval() {
		return sendInterval;
	}

	public int getFreq() {
		return freq;
	}
	
}
