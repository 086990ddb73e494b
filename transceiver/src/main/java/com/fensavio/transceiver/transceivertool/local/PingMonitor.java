/*
 * Runs a background loop that repeatedly pings one address through the native layer and reports
 * each round's timings along with cell, Wi-Fi, location, QoS and network-change details.
 * startMonitor checks its input, loads the ICMP settings, registers the base-station and
 * network-change listeners and starts one named worker thread. The loop runs while _runningFlag is
 * set and paces itself to the configured period. stopMonitor clears that flag, interrupts the
 * worker and unregisters the listeners. The worker reads the singleton's fields, such as the event
 * ids and the period, again on every round.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.json.IcmpConfig;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.BaseStationManager;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.LocationUtil;
import com.fensavio.transceiver.transceivertool.util.NetworkChangeMonitor;
import com.fensavio.transceiver.transceivertool.util.WifiUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 定时ping监控管理器
 */
public class PingMonitor {
	private final static String TAG = "ENQSDK";
	private PingMonitor() {
	}

	/**
	 * Holder class whose static field is created the first time getInstance is called, giving one
	 * shared instance without explicit locking.
	 */
	private static class PingMonitorInstance {
		private static final PingMonitor INSTANCE = new PingMonitor();
	}

	public static PingMonitor getInstance() {
		return PingMonitorInstance.INSTANCE;
	}

	/**
	 * Worker thread from the latest successful start; it is kept after stopping so a later start
	 * can join it.
	 */
	private Thread _pingWorkerThread = null;
	/**
	 * Loop condition for the worker; set just before a new thread is created and cleared by
	 * stopMonitor or by a failed start.
	 */
	private boolean _runningFlag = false;
	/**
	 * 巡测周期
	 */
	private int _freq = 1 * 1000;
	/**
	 * Wall-clock bounds of the current round; they set the window used for the network-change
	 * query.
	 */
	private long _startTime = 0;
	private long _endTime = 0;
	private int _soTimeout = 500;
	private int _sendCount = 1;
	private int _sendInterval = 50;

	/**
	 * Reused for every report; it is cleared and refilled at the start of each round's reporting
	 * step.
	 */
	ConcurrentHashMap<String, String> msg = new ConcurrentHashMap<>();

	/**
	 * Regenerated on each startMonitor call, even one that finds the worker already running; that
	 * worker picks up the new id on its next round.
	 */
	private String monitorEventId = "";
	private String rttEventId = "";

	/**
	 * 巡测方法
	 * @return 错误码
	 */
	public int startMonitor(final String ip,final String extendData, final VmpCallback vmpCallback) {
		// 调用前先初始化
		if (TransceiverManager.getInstance().getAppContext() == null) {
			LogUtil.e(TAG,"[PingMonitor.startMonitor]please init");
			return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
		}
		if (ip.length() < 1) {
			LogUtil.e(TAG,"[PingMonitor.startMonitor]param is invalid");
			return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
		}
		if (_pingWorkerThread != null) {
			LogUtil.e(TAG,"[PingMonitor.startMonitor] _pingWorkerThread is not null; _pingWorkerThread.isAlive:"+_pingWorkerThread.isAlive());
		} else {
			LogUtil.e(TAG,"[PingMonitor.startMonitor] _pingWorkerThread is null");
		}

		// When no ICMP config exists, the values from the defaults or from the last config stay in
		// force.
		IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
		if (icmpConfig != null) {
			_soTimeout = icmpConfig.getSoTimeout();
			_sendCount = icmpConfig.getSendCount();
			_sendInterval = icmpConfig.getSendInterval();
			_freq = icmpConfig.getFreq();
		}

		monitorEventId =  CosSigUtil.getUUID();
		try {
			// 上一个线程已被stopMonitor叫停但还在跑完当前一轮时，等它退出后重新开启
			if (_pingWorkerThread != null && !_runningFlag) {
				// Blocks the caller until a stopped worker finishes its current round. If this
				// wait is interrupted, the catch below resets the flag and returns failure.
				_pingWorkerThread.join();
			}
			if (_pingWorkerThread != null && _pingWorkerThread.isAlive()) {
				LogUtil.e(TAG,"[PingMonitor.startMonitor] tranceiverPingMonitor任务线程正在运行");
			} else {
				// The flag is set before the thread starts so that the first loop check passes.
				_runningFlag = true;
				_pingWorkerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while (_runningFlag) {
							_startTime = System.currentTimeMillis();
							String costTime = NativeManager.getInstance().ping(ip, "123456".getBytes(), _sendCount, _sendInterval, _soTimeout);

							StringBuilder tempCostTime = new StringBuilder();
							// A result with no ";" or "." is replaced by one entry per send. For
							// example, with _sendCount 3 it becomes "-10;-10;-10;" if the raw text
							// contains "-10", and "-1;-1;-1;" otherwise, including when the result
							// is null.
							if (costTime == null || (!costTime.contains(";")) || (!costTime.contains("."))) {
								if (costTime != null && costTime.contains("-10")){
									for (int i = 0; i < _sendCount; i++) {
										tempCostTime.append("-10;");
									}
								}else{
									for (int i = 0; i < _sendCount; i++) {
										tempCostTime.append("-1;");
									}
								}
								costTime = tempCostTime.toString();
							}
							_endTime = System.currentTimeMillis();
							String cid = "";
							String dbm = "";
							String wifi = "";
							String lbs = "";
							// A failure in any lookup leaves that value and every later one as "",
							// and the round still reports.
							try {
								cid = BaseStationManager.getInstance().getBaseStation().get("cid");
								dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");
								wifi = WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength");
								lbs = LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString();
							} catch (Exception e) {
								LogUtil.e(TAG,String.format("[PingMonitor.startMonitor] 获取基站 wifi location信息出现异常%s", e.toString()));
							}
							if (vmpCallback != null) {
								vmpCallback.notifySystemInfo(costTime);
							}

							// Every key is first set to "" so each report carries the full key
							// set. Null values are then skipped, since ConcurrentHashMap rejects
							// null values.
							msg.clear();
							msg.put("ip", "");
							msg.put("rtt", "");
							msg.put("cid", "");
							msg.put("dbm", "");
							msg.put("wifi", "");
							msg.put("lbs", "");
							msg.put("monitorUuid", "");
							msg.put("qosEventId", "");
							msg.put("qosTag", "");
							msg.put("rttEventId", "");
							msg.put("hasIpQos", "");
							msg.put("hasDeviceQos", "");
							msg.put("netprottype", "");
							msg.put("netaccesstype", "");
							msg.put("netChange", "");
							msg.put("extendData", "");

							if (ip != null) {
								msg.put("ip", ip);
							}
							if (costTime != null) {
								msg.put("rtt", costTime);
							}
							if (cid != null) {
								msg.put("cid", cid);
							}
							if (dbm != null) {
								msg.put("dbm", dbm);
							}
							if (wifi != null) {
								msg.put("wifi", wifi);
							}
							if (lbs != null) {
								msg.put("lbs",lbs);
							}
							if (monitorEventId != null) {
								msg.put("monitorUuid",monitorEventId);
							}
							if (QosService.getInstance().getQosEventId() != null) {
								msg.put("qosEventId",QosService.getInstance().getQosEventId());
							}
							if (QosService.getInstance().getQosEventTag() != null) {
								msg.put("qosTag",QosService.getInstance().getQosEventTag());
							}
							if (rttEventId != null) {
								msg.put("rttEventId",rttEventId);
							}
							if (String.valueOf(QosService.getInstance().isQosByIp(ip)) != null) {
								msg.put("hasIpQos",String.valueOf(QosService.getInstance().isQosByIp(ip)));
							}
							if (String.valueOf(QosService.getInstance().isQosByDevice()) != null){
								msg.put("hasDeviceQos",String.valueOf(QosService.getInstance().isQosByDevice()));
							}
							if (TransceiverManager.getInstance().netprottype != null) {
								msg.put("netprottype",TransceiverManager.getInstance().netprottype);
							}
							if (TransceiverManager.getInstance().netaccesstype != null) {
								msg.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
							}
							// The window starts one second before the ping began and ends when the
							// timing finished.
							if (NetworkChangeMonitor.getInstance().getNetworkChangeInfo(_startTime - 1000, _endTime) != null) {
								msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(_startTime - 1000, _endTime));
							}
							if (extendData != null){
								msg.put("extendData", extendData);
							}
							// The map is passed while this thread still owns it and clears it on
							// the next round.
							ReportBase.getInstance().report2Tdm("pingMonitor", msg);

							// 时间控制：按巡测周期等待后进行下一次巡测
							long sleep = _freq - (System.currentTimeMillis() - _startTime);
							// Example: with _freq 1000 and a round that took 300 ms, the thread
							// sleeps 700 ms. A round longer than the period starts the next one
							// right away.
							if (sleep > 1) {
								try {
									Thread.sleep(sleep);
								} catch (InterruptedException e) {
									// An interrupt from stopMonitor lands here; the loop then
									// rechecks the cleared flag and exits.
									e.printStackTrace();
								}
							}

						}
					}
				}, "tranceiverPingMonitor");
				// The location refresh and the listener registrations run before start, so they
				// are in place when the first round reads them.
				LocationUtil.refreshLocation(TransceiverManager.getInstance().getAppContext());
				BaseStationManager.getInstance().register();
				NetworkChangeMonitor.getInstance().register();
				_pingWorkerThread.start();
				LogUtil.e(TAG,"[PingMonitor.startMonitor] tranceiverPingMonitor任务线程已经被开启");
			}
		} catch (Exception ex) {
			// Clearing the flag keeps a later start from trying to join a thread that was never
			// run.
			_runningFlag = false;
			LogUtil.e(TAG,String.format("[PingMonitor.startMonitor] tranceiverPingMonitor任务线程开启出现异常%s", ex.toString()));
			return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
		}

		return ErrorCode.SUCCESS.getKey();
	}

	/**
	 * 关闭巡测
	 * @return 错误码
	 */
	public int stopMonitor(){
		if (_pingWorkerThread != null && _pingWorkerThread.isAlive()) {
			// The flag must be cleared before the interrupt, so that the woken loop sees false and
			// stops. The worker is not joined, so a round already in progress may still report
			// after this method returns.
			_runningFlag = false;
			try {
				_pingWorkerThread.interrupt();
				BaseStationManager.getInstance().unregister();
				NetworkChangeMonitor.getInstance().unregister();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i(TAG,String.format("[PingMonitor.stopMonitor] tranceiverPingMonitor关闭出现异常"));
				return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
			}
			LogUtil.i(TAG,"[PingMonitor.stopMonitor] tranceiverPingMonitor关闭成功");
			return ErrorCode.SUCCESS.getKey();
		} else{
			// Returns success whether the worker was never started or has already exited.
			LogUtil.i(TAG,"[PingMonitor.stopMonitor] tranceiverPingMonitor线程并没有被开启或者已经退出");
			return ErrorCode.SUCCESS.getKey();
		}
	}

	/**
	 * 关闭巡测
	 * @return 错误码
	 */
	public int stopMonitor(String _ip) {
		// Performs the same shutdown as the no-argument stopMonitor.
		if (_pingWorkerThread != null && _pingWorkerThread.isAlive()) {
			_runningFlag = false;
			try {
				_pingWorkerThread.interrupt();
				BaseStationManager.getInstance().unregister();
				NetworkChangeMonitor.getInstance().unregister();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i(TAG,String.format("[PingMonitor.stopMonitor] tranceiverPingMonitor关闭出现异常"));
				return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
			}
			LogUtil.i(TAG,"[PingMonitor.stopMonitor] tranceiverPingMonitor关闭成功");
			return ErrorCode.SUCCESS.getKey();
		} else{
			LogUtil.i(TAG,"[PingMonitor.stopMonitor] tranceiverPingMonitor线程并没有被开启或者已经退出");
			return ErrorCode.SUCCESS.getKey();
		}
	}

	/**
	 * The worker reads this value on each round, so a change appears in the next report.
	 */
	public void setRttEventId(String rttEventId) {
		this.rttEventId = rttEventId;
	}

	public String getMonitorEventId(){
		return monitorEventId;
	}

	public String getRttEventId(){
		return rttEventId;
	}
}
