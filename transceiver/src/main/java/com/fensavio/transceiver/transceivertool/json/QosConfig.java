/*
 * Holds QoS detection settings with defaults and checks a JSON object against them. ControlConfig
 * enables QoS only when parseJson returns true.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QosConfig {

	private String securityTokenUrl = "https://qos.189.cn/qos-api/getToken?appid=YOUR_APP_ID";
	private String qosType = "";
	private boolean detect = false;
	private int detectFreq = 1000;
	private int detectDuration = 5000;
	private int detectTimeout = 200;
	private int detectSync = 0;
	
	/**
	 * Optional keys overwrite their fields first, and qosType is then required, so its absence
	 * throws and returns false. Fields already overwritten keep their new values even when false
	 * is returned.
	 */
	public  boolean parseJson(JSONObject jsonObj) {
		
		try {
		    if (jsonObj.has("securityTokenUrl")) {
		    	securityTokenUrl = jsonObj.getString("securityTokenUrl");
		    }
		    
		    if (jsonObj.has("detect")) {
		    	detect = jsonObj.getBoolean("detect");
		    }
		    
		    if (jsonObj.has("detectFreq")) {
		    	detectFreq = jsonObj.getInt("detectFreq");
		    }
		    
		    if (jsonObj.has("detectDuration")) {
		    	detectDuration = jsonObj.getInt("detectDuration");
		    }
		    
		    if (jsonObj.has("detectTimeout")) {
		    	detectTimeout = jsonObj.getInt("detectTimeout");
		    }
		    
		    
		    if (jsonObj.has("detectSync")) {
		    	detectSync = jsonObj.getInt("detectSync");
		    }
		    
		    qosType = jsonObj.getString("qosType");
		    
		    // Ends are included: detectFreq 5 to 2000, detectTimeout 100 to 1000, detectDuration 5
		    // to 60000. For example, detectFreq 3000 fails here, while 2000 passes.
		    if ((detectFreq > 2000 || detectFreq < 5) ||
		    	(detectTimeout < 100 || detectTimeout > 1000) ||
		    	(detectDuration < 5 || detectDuration > 60000)) {
		    	LogUtil.e(ConfigConsts.LOG_TAG, "云控参数错误");
		    	return false;
		    }
		    
		} catch (JSONException e) {
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
			return false;
		}
		
		return true;
	}
		
	public String getSecurityTokenUrl() {
		return securityTokenUrl;
	}
	
	public int getDetectFreq() {
		return detectFreq;
	}
	
	public int getDetectDuration() {
		return detectDuration;
	}
	
	public String getQosType() {
		return qosType;
	}
	
	public boolean isDetect() {
	    return detect;	
	}
	
	public int getDetectTimeout() {
		return detectTimeout;
	}
	
	/**
	 * detectSync has no range check and is returned as parsed, defaulting to 0.
	 */
	public int getDetecetSync() {
		return detectSync;
	}
}
