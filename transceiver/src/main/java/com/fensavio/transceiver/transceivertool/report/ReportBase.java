/*
 * Collects device and session identity once, finds a usable analytics reporter by reflection, and
 * sends events and files through it. init copies ids from the TransceiverManager singleton and
 * device facts from Build and DeviceInfoUtil into instance fields. It then resolves the TDM
 * reporter's methods and, only when that reporter is unusable, the Beacon reporter's. report2Tdm
 * merges those fields with caller data into one event map and prefers TDM over Beacon. upload2Tdm
 * sends a file either as a TDM binary or by HTTP PUT to a checked cos host. init must run first,
 * since both calls read the static flags and Method handles it sets.
 */
package com.fensavio.transceiver.transceivertool.report;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.util.DeviceInfoUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传单例类
 */
public class ReportBase {
    private static final String TAG = "ENQSDK";

    private String appid;
    private String openId;
    private String xid;
    private String manufacturer; //设备厂商
    private String model;        //设备型号
    private String mobileType;   //设备类型
    private String osType;      //操作系统
    private String osVersion;   //操作系统版本
    private String sdkVersion;
    private String isRoot;

    private String executeScene;
    /**
     * These static flags and handles are shared by every caller. They stay false or null until
     * init finds a reporter, and report2Tdm and upload2Tdm test them before each invoke.
     */
    private static boolean mIsBeaconAvailable = false;
    private static boolean mIsTdmAvailable = false;
    private static Method sMethodReportDataToBeacon;
    private static Method sMethodReportDataToTDMMap;
    private static Method sMethodReportDataToTDMBin;
    private static Object sTDMInstance;
    /**
     * Eager singleton: the instance fields stay null until init runs, and report2Tdm then sends
     * empty strings for them.
     */
    private static final ReportBase ourInstance = new ReportBase();

    public static ReportBase getInstance() {
        return ourInstance;
    }

    private ReportBase() {
    }

    /**
     * Runs the whole reporter probe on every call. A later call can set a flag to true, but
     * nothing here sets a flag back to false.
     */
    public void init() {
        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        executeScene = TransceiverManager.getInstance().scene;
        // mobile_type carries the emulator check as the text "true" or "false".
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        osType = "android";
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        sdkVersion = ConfigConsts.VERSION;
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());

        LogUtil.i(TAG, "ENQ transceivertool version is " + ConfigConsts.VERSION);
        // Two class names are tried in turn. A missing class only prints a stack trace and leaves
        // tdmReport null, so the TDM block is skipped.
        Class<?> tdmReport = null;
        try {
            tdmReport = Class.forName("com.tdatamaster.tdm.TDataMaster");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tdmReport == null){
            try {
                tdmReport = Class.forName("com.tencent.tdm.TDataMaster");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tdmReport != null) {
            try {
                Method sMethodGetInstance = tdmReport.getMethod("getInstance");
                // getInstance is static, so invoke gets a null receiver. The returned object is
                // the receiver for every later TDM call.
                sTDMInstance = sMethodGetInstance.invoke(null);
                sMethodReportDataToTDMMap = tdmReport.getMethod("reportEvent", int.class, String.class, Map.class);
                sMethodReportDataToTDMBin = tdmReport.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);
                Method sMethodGetTUID = tdmReport.getMethod("getTDMUID");
                String tdmUid = (String) sMethodGetTUID.invoke(sTDMInstance);
                LogUtil.d(TAG, "tdmUid is " + tdmUid);
                // A uid counts only when it is longer than three characters, so a three-character
                // uid leaves TDM unavailable and falls through to the Beacon probe. On success the
                // method returns at once, so the Beacon handle is never resolved and its flag
                // stays false.
                if (tdmUid != null && (tdmUid.length() > 3)) {
                    LogUtil.d(TAG, "tdm is avaiable.");
                    mIsTdmAvailable = true;
                    return;
                } else {
                    LogUtil.d(TAG, "tdm is not available.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.e(TAG, "check tdm exception. ");
            }
        }

        try {
            // Reached only when TDM is missing or unusable. The onUserAction handle is stored even
            // when the uid check fails, but report2Tdm uses it only if mIsBeaconAvailable is true.
            Class<?> userAction = Class.forName("com.tencent.beacon.event.UserAction");
            Method sMethodGetQimei = userAction.getMethod("getQIMEI");
            String beaconUid = (String) sMethodGetQimei.invoke(null);
            LogUtil.d(TAG, "beaconUid is " + beaconUid);
            sMethodReportDataToBeacon = userAction.getMethod("onUserAction", String.class,
                    boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);
            if (beaconUid != null && beaconUid.length() > 3) {
                LogUtil.d(TAG, "beacon is avaiable.");
                mIsBeaconAvailable = true;
            } else {
                LogUtil.d(TAG, "beacon is not available.");
            }
        } catch (Throwable e) {
            LogUtil.d(TAG, "check beacon exception. " + e.toString());
        }
    }

    /**
     * Builds the event in a ConcurrentHashMap, which rejects null values. That is why each field
     * is put only when non-null and null extras become empty strings. Every key is first filled
     * with "" so each event carries the full set of columns. Caller entries are put last and
     * overwrite built-in keys of the same name.
     */
    public void report2Tdm(String eventName, Map<String, String> extraInfo) {
        Map<String, String> eventInfo = new ConcurrentHashMap<>();
        // The report time is 14 digits, from year down to second, in the default locale and time
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        eventInfo.put("report_time", df.format(new Date()));
        eventInfo.put("sdk_version", "");
        eventInfo.put("appid", "");
        eventInfo.put("manufacturer", "");
        eventInfo.put("model", "");
        eventInfo.put("mobile_type", "");
        eventInfo.put("open_id", "");
        eventInfo.put("xid", "");
        eventInfo.put("executeScene", "");
        eventInfo.put("os_type", "");
        eventInfo.put("os_version", "");
        eventInfo.put("is_root", "");

        eventInfo.put("netprottype", "");
        eventInfo.put("netaccesstype", "");

        if (sdkVersion != null) eventInfo.put("sdk_version", sdkVersion);
        if (appid != null) eventInfo.put("appid", appid);
        if (manufacturer != null) eventInfo.put("manufacturer", manufacturer);
        if (model != null) eventInfo.put("model", model);
        if (mobileType != null) eventInfo.put("mobile_type", mobileType);
        if (openId != null) eventInfo.put("open_id", openId);
        if (xid != null) eventInfo.put("xid", xid);
        if (executeScene != null) eventInfo.put("executeScene", executeScene);
        if (osType != null) eventInfo.put("os_type", osType);
        if (osVersion != null) eventInfo.put("os_version", osVersion);
        if (isRoot != null) eventInfo.put("is_root", isRoot);

        if (TransceiverManager.getInstance().netprottype != null) {
            eventInfo.put("netprottype", TransceiverManager.getInstance().netprottype);
        }
        if (TransceiverManager.getInstance().netaccesstype != null) {
            eventInfo.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        }

        for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
            if (entry.getValue() != null) {
                eventInfo.put(entry.getKey(), entry.getValue());
            } else {
                eventInfo.put(entry.getKey(), "");
            }
        }

        boolean result = false;
        // TDM takes priority whenever init marked it usable; Beacon is tried only otherwise. Both
        // paths prepend "ENQ_" to the event name, so "ping" is sent as "ENQ_ping". Failures are
        // logged, never thrown, and nothing is returned to the caller.
        if (mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMMap != null) {
            try {
                sMethodReportDataToTDMMap.invoke(sTDMInstance, ConfigConsts.TDM_SRCID, "ENQ_" + eventName, eventInfo);
                LogUtil.i(TAG, String.format("[tdm]%s", eventInfo.toString()));
            } catch (Exception e) {
                LogUtil.d(TAG, "ReportBase:report2Tdm: exception.");
            }

        } else if (mIsBeaconAvailable && sMethodReportDataToBeacon != null) {
            try {
                // onUserAction is static, hence the null receiver. Reflection widens the two -1
                // ints to its long parameters, and its boolean result is only logged.
                result = (boolean) sMethodReportDataToBeacon.invoke(null, "ENQ_" + eventName, true, -1, -1, eventInfo, true, true);
                LogUtil.i(TAG, String.format("[beacon]%s %s", result, eventInfo.toString()));
            } catch (Exception e) {
                LogUtil.i(TAG, String.format("[beacon]%s %s", result, e.toString()));
            }

        } else {
            LogUtil.d(TAG, "tdm reportEvent is not Available");
        }
    }

    /**
     * Returns an ErrorCode key rather than throwing. uploadMethod is matched ignoring case.
     * "tdm-binary" hands the bytes from FileUtil.file2ByteArray and their length to TDM, "cos-put"
     * sends the file by HTTP PUT, and anything else yields ERROR_REPORTER_METHOD_UNSUPPORT. The
     * file is deleted after a TDM success only, but after every cos-put request returns, whatever
     * its status.
     */
    public int upload2Tdm(String filePath, String dstName, String host,
            String sig, String uploadMethod){
        if (uploadMethod.compareToIgnoreCase("tdm-binary")==0) {
            if (mIsTdmAvailable && sTDMInstance!=null && sMethodReportDataToTDMBin!=null) {
                try {
                    byte[] data = FileUtil.file2ByteArray(filePath);
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, ConfigConsts.TDM_SRCID, dstName, data, data.length);
                    LogUtil.d(TAG, String.format("upload file by tdm, ok "));
                    FileUtil.deleteFile(filePath);
                    return ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e(TAG, String.format("upload file by tdm, exception:%s", e.toString()));
                    return ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            }else{
                LogUtil.d(TAG, String.format("upload file by tdm, reporter unAvail "));
                return ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        }else if (uploadMethod.compareToIgnoreCase("cos-put") == 0) {
            // Before any split, host must be at least ten characters long, start with the default
            // bucket and end with the default domain from ConfigConsts.
            if (host == null || host.length() < 10) {
                LogUtil.e(TAG, String.format("uplod file by cos-put, host==null||host.length()<10"));
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if (!(host.startsWith(ConfigConsts.COS_DEFAULT_BUCKET)
                    &&host.endsWith(ConfigConsts.COS_DEFAULT_DOMAIN))) {
                LogUtil.e(TAG, String.format("uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN " +
                        "failed"));
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            // Splitting on dots must give exactly five labels. The first label must end with the
            // literal checked below, and the second must be "cos" in any letter case.
            String[] hostArray = host.split("\\.");
            if (hostArray.length != 5){
                LogUtil.e(TAG, String.format("uplod file by cos-put, parse hostArray length failed:%s",
                        hostArray.length));
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            if (!(hostArray[0].endsWith("COS_APPID_PLACEHOLDER")&&
                    hostArray[1].compareToIgnoreCase("cos")==0)){
                LogUtil.e(TAG, String.format("uplod file by cos-put, parse COS_DEFAULT_APPID or cos " +
                        "failed"));
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            int cosCode;
            String url = String.format("https://%s/%s", host, dstName);
            HttpUtil uploadClient = new HttpUtil();
            uploadClient.setmReadTimeout(3000);
            uploadClient.setmConnectTimeout(3000);
            cosCode = uploadClient.putFile(url, sig, filePath);
            FileUtil.deleteFile(filePath);
            // putFile's status is mapped as follows: 0 means no response, 200 means success, and
            // any other code is reported as a cos auth failure.
            if (cosCode == 0) {
                LogUtil.d(TAG, String.format("upload file by cos-put, http resp is null "));
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            } else if (cosCode == 200) {
                LogUtil.d(TAG, String.format("upload file by cos-put, ok "));
                return ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(TAG, String.format("upload file by cos-put, " +
                        "Remote cosServer response:cos auth fail"));
                return ErrorCode.ERROR_AUTH_COS.getKey();
            }
        } else{
            LogUtil.e(TAG, String.format("unSupport uploadMethod:%s", uploadMethod));
            return ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
    }

}
