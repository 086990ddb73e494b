/*
 * Tracks mobile signal strength and reads the serving cell for reports. register and unregister
 * post work to the main executor, which attaches or detaches a PhoneStateListener that keeps the
 * latest valid dBm in globalDbm. getBaseStation reads operator names and the first registered cell
 * from TelephonyManager. On Android Q and above it then replaces the cell's dBm with globalDbm
 * once a reading has arrived. All three entry points stop early when the app context is missing or
 * the control config turns station collection off.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.TransceiverManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信号强度监听和基站信息
 */
public class BaseStationManager {

    private static final String TAG = "ENQSDK";

    private BaseStationManager() {}

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call, with no explicit
     * locking.
     */
    private static class BaseStationManagerInstance{
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    public static BaseStationManager getInstance(){
        return BaseStationManagerInstance.INSTANCE;
    }

    /**
     * -100 is the starting value, and getBaseStation treats it as "no reading yet". The field is
     * written from the listener callback and read from whatever thread calls getBaseStation.
     */
    private int globalDbm = -100;

    /**
     * Non-null means a listener has been attached. The field is set inside register's posted task
     * and cleared by unregister's task or when posting fails.
     */
    private PhoneStateListener listener = null;

    /**
     * Posts the attach step to the main executor instead of running it on the caller's thread, so
     * the method returns before listening starts. The Q check also covers getMainExecutor (API 28)
     * and getCellSignalStrengths (API 29), which are used later.
     */
    public void register() {
        final Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()){
            LogUtil.e(TAG, "信号强度采集模块关闭");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LogUtil.e(TAG, "SDK版本过低");
            return;
        }

        // Guards against a second listen call; the field is set only when the posted task runs,
        // which checks it again.
        if (listener != null) {
            LogUtil.w(TAG, "已经注册了监听信号强度");
            return;
        }

        try {
            context.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    TelephonyManager telephonyManager;
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) {
                        LogUtil.e(TAG, "获取telephonyManager为空");
                        return;
                    }
                    // A second register posted before this one ran finds the field set here.
                    if (listener != null) {
                        return;
                    }
                    // The listener is stored before listen so that unregister can later pass the
                    // same object. Only signal-strength events are requested.
                    listener = getPhoneStateListener();
                    if (listener != null) {
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        LogUtil.i(TAG,"开始监听信号强度成功");
                    }
                    else{
                        LogUtil.e(TAG,"开始监听信号强度出现listener为null");
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            listener = null;
        }
    }

    /**
     * Mirrors register: the detach runs on the main executor and passes the stored listener with
     * LISTEN_NONE to stop callbacks. Because the null check runs on the caller's thread, a call
     * made before register's task has run returns here.
     */
    public void unregister() {
        final Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()){
            LogUtil.e(TAG, "信号强度采集模块关闭");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LogUtil.e(TAG, "SDK版本过低");
            return;
        }

        if (listener == null) {
            LogUtil.w(TAG, "还未注册监听信号强度");
            return;
        }

        try{
            context.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    TelephonyManager telephonyManager;
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) {
                        LogUtil.e(TAG, "获取telephonyManager为空");
                        return;
                    }
                    if (listener != null){
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                        LogUtil.i(TAG, "停止监听信号强度成功");
                        listener = null;
                    }
                    else{
                        LogUtil.e(TAG, "停止监听信号强度中出现listener为null");
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the callback that refreshes globalDbm. If reading the strengths throws, the exception
     * is printed and the previous value is kept.
     */
    private PhoneStateListener getPhoneStateListener (){
        return new PhoneStateListener(){
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    List<CellSignalStrength> cellSignalStrengths = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cellSignalStrengths = signalStrength.getCellSignalStrengths();
                    }

                    // Each cell strength in the -100..0 dBm range overwrites globalDbm, so the
                    // last valid entry in the list wins. Values outside that range are skipped.
                    if (cellSignalStrengths != null){
                        for (CellSignalStrength cell : cellSignalStrengths) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (cell.getDbm() >= -100 && cell.getDbm() <= 0) {
                                    globalDbm = cell.getDbm();
                                }
                            }
                        }
                    }else{
                        // convert GSM ASU to dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        // Used only when there is no per-cell list: dBm = -113 + 2 × ASU, so ASU
                        // 20 gives -73. A negative ASU leaves globalDbm unchanged.
                        if (asu >= 0) {
                            globalDbm = -113 + 2 * asu;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * @return  基站信息
     */
    public Map<String, String> getBaseStation(){
        // Each early exit returns whatever was filled so far. That is an empty map before the
        // operator lookups, and the operator entries with empty cell fields after them.
        Context context = TransceiverManager.getInstance().getAppContext();
        final Map<String, String> result = new HashMap<>();
        if(!TransceiverManager.getInstance().getControlConfig().getStationAvailable()){
            LogUtil.e(TAG, "基站信息采集关闭");
            return result;
        }
        try {
            if (context == null) {
                return result;
            }

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager==null){
                return result;
            }

            String simOperatorName = telephonyManager.getSimOperatorName();
            String simOperator = telephonyManager.getSimOperator();
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            telephonyManager.getNetworkOperator();

            // type, cid and dbm start empty so the keys exist even when no cell is read.
            result.put("simOperator", simOperator);
            result.put("simOperatorName", simOperatorName);
            result.put("networkOperatorName", networkOperatorName);
            result.put("type", "");
            result.put("cid", "");
            result.put("dbm", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Cell info needs fine location on M and above. checkSelfPermission returns 0 when
                // the permission is granted, so any other value returns the operator entries only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != 0) {
                    return result;
                }
                List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                if (cellInfoList != null) {
                    for (CellInfo cellInfo : cellInfoList) {
                        // Only the first registered cell is used, because the loop breaks after
                        // it. A registered cell of another kind is reported as type "none", cid -1
                        // and dbm 0.
                        if (cellInfo.isRegistered()) {
                            long cid = -1;
                            String type = "none";
                            int dbm = 0;


                            if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                                CellSignalStrengthLte cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();

                                // An LTE cell is labeled "nr" when NetUtil.is5GConnected returns
                                // true, else "lte". In both cases cid comes from getCi.
                                if (NetUtil.is5GConnected()) {
                                    type = "nr";
                                } else {
                                    type = "lte";
                                }

                                cid = cellIdentity.getCi();
                                dbm = cellSignalStrength.getDbm();
                            } else if (cellInfo instanceof CellInfoGsm) {
                                CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                                CellSignalStrengthGsm cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();

                                type = "gsm";
                                cid = cellIdentity.getCid();
                                dbm = cellSignalStrength.getDbm();
                            } else if (cellInfo instanceof CellInfoCdma) {
                                CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
                                CellSignalStrengthCdma cellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();

                                type = "cdma";
                                cid = cellIdentity.getBasestationId();
                                dbm = cellSignalStrength.getDbm();
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                                CellSignalStrengthWcdma cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();

                                type = "wcdma";
                                cid = cellIdentity.getCid();
                                dbm = cellSignalStrength.getDbm();
                            }

                            result.put("type", type);
                            result.put("cid", String.valueOf(cid));
                            result.put("dbm", String.valueOf(dbm));
                            break;
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // On Q and above a listener reading replaces the cell's dbm, and it also fills dbm when no
        // cell was read or reading cells threw. The starting -100 counts as no reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && globalDbm != -100){
            result.put("dbm", String.valueOf(globalDbm));
        }

        return result;
    }

}
