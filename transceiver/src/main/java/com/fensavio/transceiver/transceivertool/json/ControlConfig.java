/*
 * Turns a cloud-control JSON reply into feature switches plus QoS and ICMP sub-configs, then
 * answers availability queries. parseJson writes the fields that the getters read, so until it
 * succeeds every availability getter returns false. Each getter ANDs its own switch with the
 * master transceiver switch. With that switch off, every availability getter returns false and
 * both sub-config getters return null. Switches absent from the input keep their prior value, so a
 * second parse overlays the first.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {
	private boolean transceiver = false;
	private boolean transceiverTask = false;
	private boolean transceiverSignalpipe = false;
	private boolean transceiverLocalTask = false;
	private boolean transceiverLocalMonitor = false;
	private boolean transceiverNetChange = false;
	private boolean transceiverLocation = false;
	private boolean transceiverStation = false;
	private boolean transceiverDbm = false;
	private boolean transceiverWifi = false;
	private boolean transceiverTaskCache = false;
	private boolean transceiverQos = false;
	private boolean transceiverIcmpRtt = false;
	private boolean transceiverIcmpParams = false;
	private boolean transceiverLossDetect = false;
	private boolean transceiverOpenLogCat = false;
	private long taskStorageTime = 0; 
	
	
	/**
	 * Owned here and filled in place by parseJson; the getters below hand out these same instances
	 * only while their switches are on.
	 */
	private final QosConfig qosCfg = new QosConfig();
	private final IcmpConfig icmpConfig = new IcmpConfig();
	
	/**
	 * Accepts either {"ret":0,"data":{"switch":{...},"config":{...}}} or a bare
	 * {"switch":{...},"config":{...}}. Returns false on a non-zero ret, a missing switch or config
	 * object, or any JSONException. Fields set before an exception stay set, so a failed parse can
	 * leave a mix of old and new values.
	 */
	public  boolean parseJson(JSONObject jsonObj) {
		JSONObject dataJsonObj;
		JSONObject switchJsonObj;
		JSONObject configJsonObj;
	
		try {
	            if (jsonObj.has("ret")) {
	            	int ret = jsonObj.getInt("ret");
		            // A non-zero ret returns before any field is touched, so the previous state is
		            // kept.
		            if (ret != 0) {
		            	return false;
		            }
		            
		            dataJsonObj = jsonObj.getJSONObject("data");
		            switchJsonObj = dataJsonObj.getJSONObject("switch");
		            configJsonObj = dataJsonObj.getJSONObject("config");
	            } else {
	            	if (!jsonObj.has("switch") || !jsonObj.has("config")) {
	            		LogUtil.e(ConfigConsts.LOG_TAG, "tgpacloud has no ret or switch,parse error");
		            	return false;
		            }
		            
		            switchJsonObj = jsonObj.getJSONObject("switch");
		            configJsonObj = jsonObj.getJSONObject("config");
	            }
			
			if (switchJsonObj.has("transceiver")) {
				transceiver = switchJsonObj.getBoolean("transceiver");
			}
			
			if (switchJsonObj.has("transceiverTask")) {
				transceiverTask = switchJsonObj.getBoolean("transceiverTask");
			}
			
			if (switchJsonObj.has("transceiverSignalpipe")) {
				transceiverSignalpipe = switchJsonObj.getBoolean("transceiverSignalpipe");
			}
			
			if (switchJsonObj.has("transceiverLocalTask")) {
				transceiverLocalTask = switchJsonObj.getBoolean("transceiverLocalTask");
			}
			
			if (switchJsonObj.has("transceiverLocalMonitor")) {
				transceiverLocalMonitor = switchJsonObj.getBoolean("transceiverLocalMonitor");
			}
			
			if (switchJsonObj.has("transceiverNetChange")) {
				transceiverNetChange = switchJsonObj.getBoolean("transceiverNetChange");
			}
			
			if (switchJsonObj.has("transceiverLocation")) {
				transceiverLocation = switchJsonObj.getBoolean("transceiverLocation");
			}

			if (switchJsonObj.has("transceiverStation")) {
				transceiverStation = switchJsonObj.getBoolean("transceiverStation");
			}
			
			if (switchJsonObj.has("transceiverDbm")) {
				transceiverDbm = switchJsonObj.getBoolean("transceiverDbm");
			}
			
			if (switchJsonObj.has("transceiverWifi")) {
				transceiverWifi = switchJsonObj.getBoolean("transceiverWifi");
			}

			// QoS is on only when its switch is true and the "qos" config parses, so an invalid
			// QoS config turns QoS off.
			if (switchJsonObj.has("transceiverQos") && configJsonObj.has("qos")) {
				// If either the switch or the qos object is absent, this block is skipped and
				// transceiverQos keeps its earlier value.
				JSONObject qosConfigObj = configJsonObj.getJSONObject("qos");
				// Because && short-circuits, a false switch skips qosCfg.parseJson and leaves its
				// values untouched.
				transceiverQos = switchJsonObj.getBoolean("transceiverQos") && qosCfg.parseJson(qosConfigObj);
			}
			
			if (switchJsonObj.has("transceiverIcmpRtt")) {
				transceiverIcmpRtt = switchJsonObj.getBoolean("transceiverIcmpRtt");
			}

			if (switchJsonObj.has("transceiverLossDetect")) {
				transceiverLossDetect = switchJsonObj.getBoolean("transceiverLossDetect");
			}
			
			if (switchJsonObj.has("transceiverOpenLogCat")) {
				transceiverOpenLogCat = switchJsonObj.getBoolean("transceiverOpenLogCat");
			}
			
			// Both the switch and taskCacheConfig must be present, and taskStorageTime is then
			// required. If it is missing, getLong throws and the parse returns false with
			// transceiverTaskCache already updated.
			if (switchJsonObj.has("transceiverTaskCache") && configJsonObj.has("taskCacheConfig")) {
				 transceiverTaskCache  =  switchJsonObj.getBoolean("transceiverTaskCache");
				 
				 JSONObject  taskStorageTimeConfigObj = configJsonObj.getJSONObject("taskCacheConfig");
				 taskStorageTime = taskStorageTimeConfigObj.getLong("taskStorageTime");
			}
			
			
			// Same pattern as QoS: the switch value and whether icmpConfig parsed.
			if (switchJsonObj.has("transceiverIcmpParams") && configJsonObj.has("icmpConfig")) {
				JSONObject icmpConfigObj = configJsonObj.getJSONObject("icmpConfig");
				// Likewise, a false switch skips icmpConfig.parseJson. A non-integer ICMP value
				// throws NumberFormatException out of that call, which the JSONException catch
				// does not handle, so it leaves this method.
				transceiverIcmpParams = switchJsonObj.getBoolean("transceiverIcmpParams") && icmpConfig.parseJson(icmpConfigObj);
			}
			
			return true;
		} catch (JSONException e) {
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
			return false;
		}
	}
	
	public boolean getTaskAvailable() {
		return transceiver && transceiverTask;
	}
	
	public boolean getSignalpipeAvailable() {
		return transceiver && transceiverSignalpipe;
	}
	
	public boolean getLocalTaskAvailable() {
		return transceiver && transceiverLocalTask;
	}
	
	public boolean getLocalMonitorAvailable() {
		return transceiver && transceiverLocalMonitor;
	}
	
	public boolean getNetChangeAvailable() {
		return transceiver && transceiverNetChange;
	}

	public boolean getLocationAvailable() {
		return transceiver && transceiverLocation;
	}
	
	public boolean getStationAvailable() {
		return transceiver && transceiverStation;
	}
	
	public boolean getDbmAvailable() {
		return transceiver && transceiverDbm;
	}
	
	public boolean getWifiAvailable() {
		return transceiver && transceiverWifi;
	}
	
	public boolean getTaskCacheAvailable() {
		return transceiver && transceiverTaskCache;
	}

     /**
      * Not gated by the master switch: returns the last parsed value, or 0 if taskCacheConfig was
      * never read.
      */
     public long getTaskStorageTime() {
		return taskStorageTime;
	}
	
	public boolean getQosAvailable() {
		return transceiver && transceiverQos;
	}
	
	/**
	 * Returns null rather than a default QosConfig whenever QoS is off, so callers must check for
	 * null or call getQosAvailable first.
	 */
	public QosConfig getQosConfig() {
		return transceiver && transceiverQos ? qosCfg : null;
	}

	/**
	 * No availability getter exists for the ICMP params switch; a non-null result is the only sign
	 * they are enabled.
	 */
	public IcmpConfig getIcmpConfig() {
		return transceiver && transceiverIcmpParams ? icmpConfig :null;
	}
	
	public boolean getIcmpRttAvailable() {
		return transceiver && transceiverIcmpRtt;
	}
	
	public boolean getLossDetectAvailable() {
		return transceiver && transceiverLossDetect;
	}

	public boolean getOpenLogCatAvailable() {
		return transceiver && transceiverOpenLogCat;
	}
}
