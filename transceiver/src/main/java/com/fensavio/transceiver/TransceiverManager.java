/*
 * Process-wide singleton behind a set of network measurements. init or initByXid stores identity,
 * the server host and the application context, sets up the report, cache and thread-pool helpers,
 * and queues an AutoInitTask. init also loads a control config, from a local file or an HTTPS form
 * post; parsing it runs startFunction, which can start the task thread and switch on icmp, loss
 * detection, logcat output and QoS cleanup. The task thread works through the shared taskList one
 * pending task at a time. The public detect, QoS and localTaskApi entry points check their input
 * on the caller's thread, then measure on a new thread, answer through callbacks and send a report
 * through ReportBase.
 */
package com.fensavio.transceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.command.autotask.AutoInitTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.SceneID;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.json.ControlConfig;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.json.QosStrategyReq;
import com.fensavio.transceiver.transceivertool.local.CustomPipe;
import com.fensavio.transceiver.transceivertool.local.IcmpDetect;
import com.fensavio.transceiver.transceivertool.local.IpInfoQuery;
import com.fensavio.transceiver.transceivertool.local.LocalDns;
import com.fensavio.transceiver.transceivertool.local.NetLatencyMonitor;
import com.fensavio.transceiver.transceivertool.local.NetworkInfo;
import com.fensavio.transceiver.transceivertool.local.NetworkInfoCallback;
import com.fensavio.transceiver.transceivertool.local.NetworkInfoParam;
import com.fensavio.transceiver.transceivertool.local.PingMonitor;
import com.fensavio.transceiver.transceivertool.local.QosService;
import com.fensavio.transceiver.transceivertool.local.UdpDetect;
import com.fensavio.transceiver.transceivertool.local.UploadFile;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.BaseStationManager;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LocationUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;
import com.fensavio.transceiver.transceivertool.util.NetworkChangeMonitor;
import com.fensavio.transceiver.transceivertool.util.TaskCacheManager;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;
import com.fensavio.transceiver.transceivertool.util.WifiUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransceiverManager {
    /**
     * Set by init. Once it is longer than one character, later init calls return early. It is also
     * posted as open_id in the cloud-control form.
     */
    public String openid = "";
    public String version = ConfigConsts.VERSION;
    public String appid = "";
    /**
     * Set only by initByXid; in this class it is only logged.
     */
    public String xid = "";
    /**
     * refreshNetworkInfo overwrites netprottype and netaccesstype. startQos goes on only when
     * netaccesstype is exactly "4G" or "5G".
     */
    public String netprottype = "";
    public String netaccesstype = "";
    public String baseUrl = "";
    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl = null;

    private Context mContext = null;

    /**
     * Log tag for this class. It is also the name of the directory under the external files dir
     * that holds the debug log file, which init, initByXid and initLogMode look for.
     */
    private final String tag = "ENQSDK";

    // The task thread iterates over a snapshot, so addTaskList from another thread cannot break it.
    private CopyOnWriteArrayList<TNetCommandTask> taskList = new CopyOnWriteArrayList<>();
    /**
     * Start point of the minimum interval that rebuildTaskList keeps between refills. This class
     * only reads it; while it is 0 the interval check passes at once.
     */
    public long lastQueryTaskCloudTime = 0;
    public long lastLbsRefreshTime = 0;

    /**
     * Shared callback. registerCallback sets it only when it is empty, and localTaskApi(String)
     * uses it as its default. startQos and stopQos push QoS state to it as notifySystemInfo JSON.
     */
    public VmpCallback signalPipeCallback = null;

    /**
     * mThread is the current task thread and runningFlag asks it to keep going. A task thread also
     * stops once mThread points at another thread, which is how start() replaces it.
     */
    private volatile Thread mThread = null;
    private volatile boolean runningFlag = false;

    /**
     * Starts as SceneID.START. init switches it to MAIN_UI and initByXid keeps START. Each
     * AutoInitTask created here takes the value the field has at that moment.
     */
    public String scene = SceneID.START.getSceneID();

    /**
     * Resolved by detectNetDelayInfo when the caller gives no IPs. It must be at least five
     * characters long, and setDetectNetDomain replaces it.
     */
    public String rttDomain = "speed-test.example";

    /**
     * Returns the live field that parseCloudConfig fills on the control thread, so callers see the
     * flags change after init returns.
     */
    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /**
     * Cancel switch for detectNetDelayInfo only. One field serves every run: each new call resets
     * it to false, and cancelDetectDelay sets it true for whichever run is polling.
     */
    private boolean isDetectDelayCancelFlag = false;
    /**
     * Holds the feature flags and QoS settings. Until parseCloudConfig parses a config it has the
     * ControlConfig defaults, and those gate start, stop, the QoS calls and localTaskApi.
     */
    private ControlConfig controlConfig = new ControlConfig();


    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private TransceiverManager() {

    }


    /**
     * The JVM loads this holder and creates INSTANCE once, on the first getInstance call, so the
     * singleton is built lazily without explicit locking.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * 初始化transceeiver manager
     *
     * @param _openid
     * @param _host
     * @param _context  上下文对象，用于获取具体信息如系统，存储路径等
     */
    public synchronized void init(String _openid, String _host, Context _context) {
        //只初始化一次
        if (openid.length() > 1) {
            // The guard checks openid, not mContext. initByXid leaves openid empty, so init after
            // initByXid still runs and overwrites the context, appid, scene and baseUrl. initByXid
            // after init returns here.
            LogUtil.i(tag, "[TransceiverManager.init] repeat init,so quit");
            return;
        }

        // Validation comes after the repeat check, so bad arguments on a later call are ignored
        // with only a log line. A rejected call changes no field.
        if (_context == null || _openid == null || _host == null || _openid.length() == 0 || _host.length() == 0) {
            LogUtil.e(tag, "[TransceiverManager.init] invalid params");
            return;
        }


        // Only the application context is kept, so the singleton does not hold on to an Activity
        // passed in.
        this.mContext = _context.getApplicationContext();
        this.openid = _openid;
        this.appid = this.mContext.getPackageName();
        this.scene = SceneID.MAIN_UI.getSceneID();

        String[] tmplist = _host.split("://");
        this.baseUrl = tmplist[tmplist.length - 1];
        if (this.baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
        }
        // If a debug log file already exists (openSDKLog creates one), logging is raised to level
        // 2 before any other helper starts.
        String exFilesDir = FileUtil.getExFileDir(this.mContext);
        String logPath = String.format("%s/%s/%s", exFilesDir, tag, ConfigConsts.DEBUG_LOG_FILE);
        if (LogUtil.checkDebugLogFile(logPath)) {
            LogUtil.d(TransceiverManager.getInstance().tag, "[TransceiverManager.init] found log file. logfile path: " + logPath);
            LogUtil.setLevel(2);
        }
        // These helpers are set up before the first task is queued, because the task thread
        // reports tasks and deletes them from TaskCacheManager.
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();

        initBuglyShareInfo();

        // Queues the first task with an empty parameter map. start() refuses to run while taskList
        // is empty, so this entry is what lets a later start() go ahead.
        HashMap<String, String> taskMsg = new HashMap<>();
        this.addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", taskMsg, scene));
        LogUtil.i(tag, String.format("[TransceiverManager.init] init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", this.getVersion(), this.baseUrl, this.xid, this.openid, this.appid, this.scene));
        // The control config is fetched on its own thread, and only its parse reaches
        // startFunction, which calls start() when tasks are enabled. init therefore returns before
        // the task thread exists.
        getCloudControl();
    }


    /**
     * 初始化transceeiver manager
     *
     * @param _xid
     * @param _host
     * @param _context  上下文对象，用于获取具体信息如系统，存储路径等
     */
    public synchronized void initByXid(String _xid, String _host, Context _context) {
        //只初始化一次
        if (this.mContext != null) {
            LogUtil.i(tag, "[TransceiverManager.initByXid] repeat init,so quit ");
            return;
        }

        // Here the host must have at least three characters, while init only rejects an empty
        // host.
        if (_context == null || _xid == null || _xid.length() == 0 || _host == null || _host.length() < 3) {
            LogUtil.e(tag, "[TransceiverManager.initByXid] invalid params");
            return;
        }

        this.mContext = _context.getApplicationContext();
        this.xid = _xid;
        this.appid = this.mContext.getPackageName();

        // initByXid keeps scene at START and never calls getCloudControl. The config stays at its
        // defaults and nothing here starts the task thread; a caller must call start(), which
        // still needs getTaskAvailable to be true.
        this.scene = SceneID.START.getSceneID();


        String[] tmplist = _host.split("://");
        this.baseUrl = tmplist[tmplist.length - 1];

        if (this.baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
        }
        String exFilesDir = FileUtil.getExFileDir(this.mContext);
        String logPath = String.format("%s/%s/%s", exFilesDir, tag, ConfigConsts.DEBUG_LOG_FILE);
        if (LogUtil.checkDebugLogFile(logPath)) {
            LogUtil.d(TransceiverManager.getInstance().tag, "[TransceiverManager.initByXid] found log file. logfile path: " + logPath);
            LogUtil.setLevel(2);
        }
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();
        initBuglyShareInfo();


        HashMap<String, String> taskMsg = new HashMap<>();
        this.addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", taskMsg, scene));
        LogUtil.i(tag, String.format("[TransceiverManager.initByXid] init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", this.getVersion(), this.baseUrl, this.xid, this.openid, this.appid, this.scene));
    }

    private int getUnExecuteTaskNum() {
        int unexecuteTaskNum = 0;
        for (TNetCommandTask taskItem : taskList) {
            if (taskItem.status == TaskStatus.TODO.getKey() || taskItem.status == TaskStatus.DOING.getKey() || taskItem.status == TaskStatus.REDO.getKey()) {
                unexecuteTaskNum++;
            }
        }
        return unexecuteTaskNum;
    }


    /**
     * The first non-null callback wins. A second registration is logged and dropped, so a caller
     * must unRegisterCallback before swapping callbacks.
     */
    public synchronized void registerCallback(VmpCallback callback) {
        if (callback != null) {
            if (this.signalPipeCallback == null) {
                this.signalPipeCallback = callback;
                LogUtil.d(tag, "[TransceiverManager.registerCallback] success");
            } else {
                LogUtil.d(tag, "[TransceiverManager.registerCallback] failed,repeat registe");
            }
        } else {
            LogUtil.d(tag, "[TransceiverManager.registerCallback] failed,callback is null");
        }
    }

    public void unRegisterCallback() {
        // When getSignalpipeAvailable is false the callback is not cleared and stays registered.
        if (!this.getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d(tag, "[TransceiverManager.unRegisterCallback] failed,callback func is closed");
            return;
        }
        if (signalPipeCallback != null) {
            this.signalPipeCallback = null;
            LogUtil.d(tag, "[TransceiverManager.unRegisterCallback] unregister success");
        } else {
            LogUtil.d(tag, "[TransceiverManager.unRegisterCallback] has not register callback");
        }
    }

    /**
     * Refills the queue only when three conditions hold: no task is pending, the list is no longer
     * than MAX_TASKLIST_SIZE, and MIN_QUERY_TASKCLOUD_INTERVAL has passed since
     * lastQueryTaskCloudTime. It then drops every finished task and leaves one fresh AutoInitTask.
     * Right after init the queued AutoInitTask is still pending, so the first call returns early.
     */
    private void rebuildTaskList() {
        int unexecuteTaskNum = this.getUnExecuteTaskNum();
        if (unexecuteTaskNum > 0) {
            LogUtil.d(tag, String.format(Locale.getDefault(), "[TransceiverManager.rebuildTaskList] failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return;
        }

        if (this.taskList.size() > ConfigConsts.MAX_TASKLIST_SIZE) {
            LogUtil.d(tag, String.format(Locale.getDefault(), "[TransceiverManager.rebuildTaskList] failed, tasklist size(%d) is too long", taskList.size()));
            return;
        }


        long currentTime = System.currentTimeMillis();
        long nextQueryTime = this.lastQueryTaskCloudTime + ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL;
        // Example: with lastQueryTaskCloudTime 10000 and an interval of 5000, nextQueryTime is
        // 15000. A call at 12000 returns here and a call at 15000 goes on.
        if (nextQueryTime > currentTime) {
            LogUtil.d(tag, String.format(Locale.getDefault(), "[TransceiverManager.rebuildTaskList] failed, query too frequently; last is %d, current is %d, min is %d", this.lastQueryTaskCloudTime, currentTime, ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The rebuild runs on the task thread before its loop, so the new AutoInitTask is picked
        // up in the first pass.
        this.taskList.clear();
        this.taskList.add(new AutoInitTask("sdk", 0, "sdk", params, scene));
        LogUtil.i(tag, "[TransceiverManager.rebuildTaskList] success");
    }

    /**
     * Returns ConfigConsts.VERSION rather than the public version field.
     */
    public String getVersion() {
        return ConfigConsts.VERSION;
    }

    public int getVersionCode() {
        return ConfigConsts.VERSIONCODE;
    }

    public String getExFileDir() {
        return FileUtil.getExFileDir(mContext);
    }


    /**
     * 停止transceiver任务线程
     *
     * @return 0成功，1终止异常，-1功能关闭
     */
    public synchronized int stop() {
        // When tasks are disabled in controlConfig, stop leaves the thread alone, keeps the
        // monitors registered and returns -1.
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "[TransceiverManager.stop] sdkValidable is false");
            return -1;
        }
        // Clearing runningFlag first makes the loop leave at its next check even if the interrupt
        // does not cut a task short. A task already inside executeTask runs on until it returns or
        // reacts to the interrupt.
        this.runningFlag = false;
        if (mThread == null) {
            LogUtil.e(tag, "[TransceiverManager.stop] 任务线程并没有被开启");
        } else {
            try {
                if (mThread.isAlive()) {
                    mThread.interrupt();
                    LogUtil.e(tag, String.format("[TransceiverManager.stop] 任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
                } else {
                    LogUtil.e(tag, "[TransceiverManager.stop] 任务线程已经自动退出");
                }
            } catch (Exception error) {
                error.printStackTrace();
                LogUtil.e(tag, String.format("[TransceiverManager.stop] 任务线程终止异常:%s", error.toString()));
                return 1;
            }
        }
        // The monitors are unregistered whether or not a thread existed, matching their
        // registration in start(). An exception from interrupt returns 1 before this point and
        // leaves them registered.
        BaseStationManager.getInstance().unregister();
        NetworkChangeMonitor.getInstance().unregister();
        return 0;
    }

    /**
     * 开始任务线程
     *
     * @return 0成功，-1失败
     */
    public synchronized int start() {
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "[TransceiverManager.start] sdkValidable is false");
            return -1;
        }
        if (mThread != null) {
            LogUtil.e(tag, "[TransceiverManager.start] mThread is not null; mThread.isAlive:" + mThread.isAlive());
        } else {
            LogUtil.e(tag, "[TransceiverManager.start] mThread is null");
        }
        // An empty taskList or a null context means init has not run yet.
        if (this.taskList.size() == 0 || this.mContext == null || this.openid == null || this.appid == null) {
            LogUtil.e(tag, "[TransceiverManager.start] please init first!");
            return -1;
        }

        // These run on every call that passes the checks, including calls made while a thread is
        // already running.
        LocationUtil.refreshLocation(this.mContext);
        BaseStationManager.getInstance().register();
        NetworkChangeMonitor.getInstance().register();
        try {
            // Only one task thread runs at a time. A call while it runs returns 0, yet the
            // location refresh and monitor registration above have already run again. A thread
            // that stop() asked to end but is still in its task is replaced: the new one waits
            // for it to end before it takes the next task.
            if (mThread == null || !mThread.isAlive() || !this.runningFlag) {
                final Thread previous = mThread;
                this.runningFlag = true;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The replacement thread waits here so two threads never execute tasks at
                        // once. If it is interrupted while waiting, it exits without running
                        // anything.
                        if (previous != null) {
                            try {
                                previous.join();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        rebuildTaskList();

                        // The identity check ends a replaced thread. Once start() installs a newer
                        // mThread, this one leaves at its next pass even though runningFlag is
                        // true again.
                        while (runningFlag && mThread == Thread.currentThread()) {
                            // When nothing is pending the thread ends. A later start() sees a dead
                            // thread, creates a new one, and that one first tries rebuildTaskList.
                            int unFinishTaskCount = getUnExecuteTaskNum();
                            if (unFinishTaskCount <= 0) {
                                break;
                            }

                            // 每轮只执行第一个未完成的任务
                            for (TNetCommandTask taskItem : taskList) {
                                if (taskItem.status == TaskStatus.TODO.getKey() || taskItem.status == TaskStatus.DOING.getKey() || taskItem.status == TaskStatus.REDO.getKey()) {
                                    if (taskItem.checkState() && taskItem.checkExecuteNum() && taskItem.checkPramaResult()) {
                                        taskItem.executeTask();
                                    }
                                    taskItem.reportResult();
                                    TaskCacheManager.getInstance().delTask(String.valueOf(taskItem.taskID));
                                    // Network type and protocol are refreshed after each task, so
                                    // the next task sees current values.
                                    refreshNetworkInfo();
                                    break;
                                }
                            }
                        }
                    }
                }, "tranceiverTask");

                // An exception that escapes a task is only logged, and the thread ends.
                // runningFlag stays true, and the next start() sees a dead thread and replaces it.
                mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LogUtil.e(tag, String.format("[TransceiverManager.start] 任务线程运行出现异常:%s", e.toString()));
                    }
                });
                mThread.start();
                LogUtil.e(tag, "[TransceiverManager.start] 任务线程已经被开启" + mThread.getState().toString());
            }
            return 0;
        } catch (Exception error) {
            // If creating or starting the thread throws, runningFlag is cleared so a later start()
            // tries again.
            runningFlag = false;
            LogUtil.e(tag, String.format("[TransceiverManager.start] 任务线程开启出现异常%s", error.toString()));
        }
        return -1;
    }

    public Context getAppContext() {
        return this.mContext;
    }

    /**
     * Index -1 appends. A positive index inserts at that position and throws
     * IndexOutOfBoundsException when it is larger than the size. Index 0 and any value below -1
     * drop the task without notice. Callers are serialised with one another, while the task thread
     * reads the copy-on-write list without locking.
     */
    public synchronized void addTaskList(int index, TNetCommandTask taskItem) {
        if (index == -1) {//add to tail
            this.taskList.add(taskItem);
        } else if (index > 0) {
            this.taskList.add(index, taskItem);
        }
    }

    /**
     * Called by the task thread after every task and by startQos before its 4G/5G check. Both
     * fields are plain strings written without locking.
     */
    public void refreshNetworkInfo() {
        //ipv4 and ipv6
        this.netaccesstype = NetUtil.getNetworkState(this.mContext);
        this.netprottype = NetUtil.getNetworkProtocol();
    }

    /**
     * Takes the target IPs from the caller or resolves rttDomain, checks them and the packet
     * settings, then runs one delay probe per IP on a new thread. Unless cancelDetectDelay is
     * called, the callback gets the NetworkInfo list once all probes finish or the wait time runs
     * out, and a report follows. Returns SUCCESS as soon as the thread starts, or an error code
     * when a check fails.
     */
    public int detectNetDelayInfo(final NetworkInfoParam rawNetworkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (this.mContext == null) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]please init first"); //未初始化
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // rawNetworkInfoParam is read before any check, so it must not be null.
        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));
        ArrayList<String> checkIps = new ArrayList<>();
        if (rawNetworkInfoParam.getIps() == null || rawNetworkInfoParam.getIps().size() == 0) {
            LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo]use inner url to start detect");

            if (null == this.rttDomain || this.rttDomain.length() < 5) {
                LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]please set rttDomain first"); //未初始化
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            }
            // getAllByName can return both IPv4 and IPv6 addresses, and all of them go into
            // checkIps. A failed lookup is swallowed and leaves checkIps empty, which the size
            // check below turns into ERROR_PARAM_TASK_INVALID.
            InetAddress[] addlist = null;
            try {
                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s", this.rttDomain));
                addlist = InetAddress.getAllByName(this.rttDomain);
                if (addlist != null) {
                    LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d", addlist.length));
                    for (InetAddress addItem : addlist) {
                        checkIps.add(addItem.getHostAddress());
                    }
                } else {
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo]getAllByName size is null");
                }
            } catch (Exception throwable) {
                throwable.printStackTrace();
            }

        } else {
            checkIps = rawNetworkInfoParam.getIps();
        }
        // The parameter is rebuilt from the caller's values so the resolved list can be put in;
        // every other field is copied over unchanged.
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder().count(rawNetworkInfoParam.getCount()).size(rawNetworkInfoParam.getSize())
                .sotimeout(rawNetworkInfoParam.getSotimeout()).waittime(rawNetworkInfoParam.getWaittime())
                .localSessionId(rawNetworkInfoParam.getLocalSessionId()).duration(rawNetworkInfoParam.getDuration())
                .ips(checkIps)
                .build();

        // Allowed ranges, all inclusive: 1–50 IPs, size 32–1000, count 0–20000, waittime
        // 2000–100000 and sotimeout 1–1500. For example, size 31 or waittime 1999 is rejected.
        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50"); //ip列表最大50
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000"); //包大小32-1000
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getWaittime() > 100000 || networkInfoParam.getWaittime() < 2000) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        // Reset before the thread starts, so it also undoes a cancel made for an earlier run that
        // is still polling.
        this.isDetectDelayCancelFlag = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                final HashMap<String, String> detectMsgMap = new HashMap<>();
                String localSessionId = networkInfoParam.getLocalSessionId();
                // The session id becomes both PingMonitor's rtt event id and the event_id in the
                // report.
                PingMonitor.getInstance().setRttEventId(localSessionId);
                detectMsgMap.put("event_id", localSessionId);
                detectMsgMap.put("event_type", eventType);
                detectMsgMap.put("client_type", "INET4");
                detectMsgMap.put("client_iptype", "4");
                detectMsgMap.put("client_addr", "");
                detectMsgMap.put("network_type", NetUtil.getNetworkState(TransceiverManager.this.getAppContext()));
                detectMsgMap.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsgMap.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsgMap.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsgMap.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectMsgMap.put("method", "udp");
                // method starts as udp and becomes icmp when the static NetworkInfo.icmpAvailable
                // is set. startFunction's probe and the other detect methods set it.
                if( NetworkInfo.icmpAvailable ) {
                    detectMsgMap.put("method", "icmp");
                }
                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<>();
                ArrayList<String> ipsResultList = new ArrayList<>();
                StringBuilder detailStringBuilder = new StringBuilder();
                long stepBeginTimeStamp = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                try {

                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo temp = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        temp.startDelayDetect();
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo]startDetect " + ip);
                        ipsTaskList.add(temp);
                    }
                    // Polls every 20 ms for at most 100 × count passes. With count 0 the loop does
                    // not run and the callback follows at once. Example: count 10 allows 1000
                    // passes, about 20 s of sleeping, though waittime usually ends the loop first.
                    for (int i = 0; i < 100 * networkInfoParam.getCount(); i++) {


                        if (isDetectDelayCancelFlag == true) {
                            LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                            for (NetworkInfo item : ipsTaskList) {
                                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            return;
                        }

                        long currentTime = System.currentTimeMillis();
                        // The 200 ms margin makes the timeout branch fire 200 ms before waittime.
                        // With waittime 2000, a pass at 1800 ms elapsed stops every probe and
                        // hands over the partial results.
                        if (currentTime - stepBeginTimeStamp + 200 < networkInfoParam.getWaittime()) {
                            int finishTaskCount = 0;
                            // Counts only the leading finished items and stops at the first
                            // unfinished one. The count equals the list size only when every probe
                            // is done.
                            for (NetworkInfo item : ipsTaskList) {
                                if (item.isFinishDetect()) {
                                    finishTaskCount++;
                                } else {
                                    break;
                                }
                            }

                            if (finishTaskCount == ipsTaskList.size()) {
                                //all finish
                                break;
                            }
                        } else {
                            for (NetworkInfo item : ipsTaskList) {
                                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            //超时单独回调
                            if (networkInfoCallback != null && isDetectDelayCancelFlag == false) {
                                LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] beyond waittime,but task is not be cancel, do callback anyway");
                                networkInfoCallback.notifyDelayInfo(ipsTaskList);
                            }

                            LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task");
                            break;
                        }

                        android.os.SystemClock.sleep(20);
                    }

                    if (isDetectDelayCancelFlag == true) {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                        return;
                    }

                    if (networkInfoCallback != null) {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(ipsTaskList);
                    } else {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] no callback");
                    }

                    // These results go only into the report, after the callback. An address longer
                    // than seven characters overwrites client_addr, so the last such item wins and
                    // an empty address is ignored.
                    for (NetworkInfo item : ipsTaskList) {
                        ipsResultList.add(item.generateResult());
                        if (item.getClientIp().length() > 7) {
                            detectMsgMap.put("client_addr", item.getClientIp());
                        }
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] client_addr:" + item.getClientIp());
                        detailStringBuilder.append(item.generateDetail());
                    }

                } catch (Exception error) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }
                long endTimestamp = System.currentTimeMillis();

                // Base station, wifi and location fields are best effort. The puts come after all
                // four lookups, so if any lookup throws, none of the four keys is added.
                try {
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");
                    String wifi = WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength");
                    String lbs = LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString();
                    detectMsgMap.put("cid", cid);
                    detectMsgMap.put("dbm", dbm);
                    detectMsgMap.put("wifi", wifi);
                    detectMsgMap.put("lbs", lbs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                detectMsgMap.put("detail", detailStringBuilder.toString());
                detectMsgMap.put("result", ipsResultList.toString());
                detectMsgMap.put("event_code", String.valueOf(eventCode));
                // The total time runs from the probe start to the end of probing and leaves out
                // the context lookups above.
                detectMsgMap.put("event_total_time", String.valueOf(endTimestamp - stepBeginTimeStamp));
                LogUtil.i(TransceiverManager.getInstance().tag, String.format("[detectNetDelayInfo]detectResult:%s", detectMsgMap.toString()));
                ReportBase.getInstance().report2Tdm(eventType, detectMsgMap);

            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    public void cancelDetectDelay() {
        LogUtil.i("ENQSDK", "[TransceiverManager.cancelDetectDelay] cancelDetectDelay");
        isDetectDelayCancelFlag = true;
    }


    /**
     * Same checks and polling as detectNetDelayInfo, without the wait-time and cancel checks and
     * without the DNS fallback, so ips must be given. It polls until every probe finishes or 1000
     * × count passes of about 20 ms go by, then calls back. The report carries an empty detail and
     * result.
     */
    public int detectDelayAndPkgLossInfo(final NetworkInfoParam rawNetworkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (this.mContext == null) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]please init first"); //未初始化
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder().count(rawNetworkInfoParam.getCount()).size(rawNetworkInfoParam.getSize()).sotimeout(rawNetworkInfoParam.getSotimeout()).waittime(rawNetworkInfoParam.getWaittime()).localSessionId(rawNetworkInfoParam.getLocalSessionId()).duration(rawNetworkInfoParam.getDuration()).ips(rawNetworkInfoParam.getIps()).build();

        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50"); //ip列表最大50
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000"); //包大小32-1000
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }


        // These are static switches for the whole process. Once set here, every later NetworkInfo
        // probe, including those of detectNetDelayInfo, reports method icmp and has loss detection
        // on. Nothing in this class sets them back to false.
        NetworkInfo.icmpAvailable = true;
        NetworkInfo.lossDetectAvailable = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                final HashMap<String, String> detectMsgMap = new HashMap<>();
                String localSessionId = networkInfoParam.getLocalSessionId();
                PingMonitor.getInstance().setRttEventId(localSessionId);
                detectMsgMap.put("event_id", localSessionId);
                detectMsgMap.put("event_type", eventType);
                detectMsgMap.put("client_type", "INET4");
                detectMsgMap.put("client_iptype", "4");
                detectMsgMap.put("client_addr", "");
                detectMsgMap.put("network_type", NetUtil.getNetworkState(TransceiverManager.this.getAppContext()));
                detectMsgMap.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsgMap.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsgMap.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsgMap.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectMsgMap.put("method", "udp");
                if( NetworkInfo.icmpAvailable ) {
                    detectMsgMap.put("method", "icmp");
                }
                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<>();
                long stepBeginTimeStamp = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                try {

                        for (String ip : networkInfoParam.getIps()) {
                            NetworkInfo temp = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                            temp.startDelayDetect();
                            LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo]startDetect " + ip);
                            ipsTaskList.add(temp);
                        }

                        // Example: count 5 allows 5000 passes, about 100 s of 20 ms sleeps, before
                        // the callback runs with whatever has finished.
                        for (int i = 0; i < 1000 * networkInfoParam.getCount(); i++) {


                            int finishTaskCount = 0;
                            for (NetworkInfo item : ipsTaskList) {
                                if (item.isFinishDetect()) {
                                    finishTaskCount++;
                                } else {
                                    break;
                                }
                            }

                            if (finishTaskCount == ipsTaskList.size()) {
                                //all finish
                                break;
                            }

                            android.os.SystemClock.sleep(20);
                        }
                    if (networkInfoCallback != null) {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(ipsTaskList);
                    } else {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo] no callback");
                    }

                } catch (Exception error) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }
                long endTimestamp = System.currentTimeMillis();

                try {
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");
                    String wifi = WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength");
                    String lbs = LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString();
                    detectMsgMap.put("cid", cid);
                    detectMsgMap.put("dbm", dbm);
                    detectMsgMap.put("wifi", wifi);
                    detectMsgMap.put("lbs", lbs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No per-IP result or detail is collected here, so both are sent as empty strings.
                detectMsgMap.put("detail", "");
                detectMsgMap.put("result", "");
                detectMsgMap.put("event_code", String.valueOf(eventCode));
                detectMsgMap.put("event_total_time", String.valueOf(endTimestamp - stepBeginTimeStamp));
                LogUtil.i(TransceiverManager.getInstance().tag, String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s", detectMsgMap.toString()));
                ReportBase.getInstance().report2Tdm(eventType, detectMsgMap);

            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Measures the average bandwidth to exactly one IP for a set duration on a new thread and
     * passes a JSON string to notifyBandwidth. Only the IP count and the duration (1–30000) are
     * checked; size, count and sotimeout go to NetworkInfo as given.
     */
    public int detectBandwidthInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (this.mContext == null) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetBandwidthInfo]please init first"); //未初始化
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (networkInfoParam.getIps().size() != 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }
        if (networkInfoParam.getDuration() > 30000 || networkInfoParam.getDuration() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");//检测范围
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                HashMap<String, String> detectMsgMap = new HashMap<String, String>();
                detectMsgMap.put("event_id", CosSigUtil.getUUID());
                detectMsgMap.put("event_type", eventType);
                detectMsgMap.put("client_type", "INET4");
                detectMsgMap.put("client_iptype", "4");
                detectMsgMap.put("client_addr", "");
                detectMsgMap.put("network_type", NetUtil.getNetworkState(TransceiverManager.this.getAppContext()));
                detectMsgMap.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsgMap.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsgMap.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsgMap.put("method", "http");
                long stepBeginTimeStamp = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                // The callback JSON starts as a success with bandwidth 0.0. On a probe error,
                // result becomes false and message carries the error text, while bandwidth stays
                // 0.0.
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    result.put("result", true);
                    result.put("message", "OK");
                    data.put("bandwidth", 0.0);
                    result.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e("ENQSDK", "[TransceiverManager.detectBandwidthInfo]generate callbackResult error:" + e.toString());
                }

                try {
                    NetworkInfo networkInfo = new NetworkInfo(networkInfoParam.getIps().get(0), networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                    LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s", networkInfo.getIp()));
                    networkInfo.startBandwidthDetect();
                    // The measurement window is timed by sleeping: duration plus 50 ms before the
                    // stop, then 50 ms more before the read. Duration 5000 gives about 5100 ms of
                    // sleep.
                    android.os.SystemClock.sleep(50 + networkInfoParam.getDuration());
                    networkInfo.stopBandwidthDetect();
                    android.os.SystemClock.sleep(50);
                    LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s", networkInfo.getIp()));

                    data.put("bandwidth", networkInfo.getAvgBandwidth());
                    detectMsgMap.put("detail", String.valueOf(networkInfo.getAvgBandwidth()));
                    detectMsgMap.put("result", String.valueOf(networkInfo.getAvgBandwidth()));

                } catch (Exception error) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + error.toString());
                    try {
                        result.put("result", false);
                        result.put("message", "detect error:" + error.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The callback runs on both success and failure, before the report is sent.
                // event_id here is a fresh UUID, not a caller session id.
                if (networkInfoCallback != null) {
                    networkInfoCallback.notifyBandwidth(result.toString());
                } else {
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:" + networkInfoParam.getIps().toString());
                }
                long endTimestamp = System.currentTimeMillis();
                detectMsgMap.put("event_code", String.valueOf(eventCode));
                detectMsgMap.put("event_total_time", String.valueOf(endTimestamp - stepBeginTimeStamp));
                ReportBase.getInstance().report2Tdm(eventType, detectMsgMap);
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Measures the delay to this device's own local IP and to one target IP, then the bandwidth to
     * that target. It delivers one JSON string with localDelay, totalDelay and bandwidth to
     * notifyDelayAndRateInfo. Checks: exactly one IP, duration 1–30000, size 32–1000, count
     * 0–20000 and sotimeout 1–1500.
     */
    public int detectDelayAndBandwidthInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (this.mContext == null) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetBandwidthInfo]please init first"); //未初始化
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (networkInfoParam.getIps().size() != 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }
        if (networkInfoParam.getDuration() > 30000 || networkInfoParam.getDuration() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");//检测范围
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]pkg size must between 32-1000"); //包大小32-1000
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        // Sets the process-wide icmp switch before probing, so this probe and later delay probes
        // report icmp.
        NetworkInfo.icmpAvailable = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                HashMap<String, String> detectMsgMap = new HashMap<String, String>();
                detectMsgMap.put("event_id", CosSigUtil.getUUID());
                detectMsgMap.put("event_type", eventType);
                detectMsgMap.put("client_type", "INET4");
                detectMsgMap.put("client_iptype", "4");
                detectMsgMap.put("client_addr", "");
                String networktype = NetUtil.getNetworkState(TransceiverManager.this.getAppContext());
                detectMsgMap.put("network_type", networktype);
                detectMsgMap.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsgMap.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsgMap.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsgMap.put("method", "http,icmp");
                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<>();
                ArrayList<NetworkInfo> ipsBandwidthTaskList = new ArrayList<>();
                ArrayList<String> ipsResultList = new ArrayList<>();
                StringBuilder detailStringBuilder = new StringBuilder();
                long stepBeginTimeStamp = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    result.put("result", true);
                    result.put("message", "OK");
                    data.put("localDelay", 0);
                    data.put("totalDelay", 0);
                    data.put("bandwidth", 0.0);
                    result.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]generate callbackResult error:" + e.toString());
                }



                // Without a local IP the callback gets result false, and the thread returns
                // without sending a report.
                String localIp = NetUtil.getLocalIp(TransceiverManager.this.getAppContext());
                if (localIp == null || localIp.equals("")) {
                    try {
                        result.put("result", false);
                        result.put("message", "get localIp failed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (networkInfoCallback != null) {
                        networkInfoCallback.notifyDelayAndRateInfo(result.toString());
                    }
                    return;
                }

                // The local probe is added first, so index 0 holds the local delay and index 1 the
                // target delay. Validation allows exactly one IP, so the list has two entries.
                try {
                    //本机地址的icmp时延
                    NetworkInfo temp = new NetworkInfo(localIp, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                    temp.startDelayDetect();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]startDetect " + localIp);
                    ipsTaskList.add(temp);

                    //检测目标ip的icmp时延
                    for (String ip : networkInfoParam.getIps()) {
                        temp = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        temp.startDelayDetect();
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]startDetect " + ip);
                        ipsTaskList.add(temp);
                    }


                    // Same 20 ms polling as the other delay detections, capped at 1000 × count
                    // passes.
                    for (int i = 0; i < 1000 * networkInfoParam.getCount(); i++) {
                        int finishTaskCount = 0;
                        for (NetworkInfo item : ipsTaskList) {
                            if (item.isFinishDetect()) {
                                finishTaskCount++;
                            } else {
                                break;
                            }
                        }

                        if (finishTaskCount == ipsTaskList.size()) {
                            //all finish
                            break;
                        }
                        android.os.SystemClock.sleep(20);
                    }

                    NetworkInfo localNetworkInfo = ipsTaskList.get(0);
                    NetworkInfo targetNetworkInfo = ipsTaskList.get(1);

                    data.put("localDelay", localNetworkInfo.getAvgDelay());
                    data.put("totalDelay", targetNetworkInfo.getAvgDelay());
                    // A local average of zero or less is reported as 0; the target average is
                    // passed through unchanged.
                    if (localNetworkInfo.getAvgDelay() <= 0) {
                        data.put("localDelay", 0);
                    }
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]detectResult, localDelay:" + localNetworkInfo.getAvgDelay() + ",targetDelay:" + targetNetworkInfo.getAvgDelay());

                    //检测目标ip的带宽
                    for (String ip : networkInfoParam.getIps()) {
                        temp = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        ipsBandwidthTaskList.add(temp);
                    }
                    for (NetworkInfo info : ipsBandwidthTaskList) {

                        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndBandwidthInfo]start bandwidth detect %s", info.getIp()));
                        info.startBandwidthDetect();
                        android.os.SystemClock.sleep(50 + networkInfoParam.getDuration());
                        info.stopBandwidthDetect();
                        android.os.SystemClock.sleep(50);
                        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndBandwidthInfo]start get result of bandwidth detect %s", info.getIp()));

                        data.put("bandwidth", info.getAvgBandwidth());
                    }
                    result.put("data", data);
                    if (networkInfoCallback != null) {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayAndRateInfo(result.toString());
                    } else {
                        LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo] no callback");
                    }

                } catch (Exception error) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectDelayAndBandwidthInfo]enq control listener func:false");
                }

                long endTimestamp = System.currentTimeMillis();
                detectMsgMap.put("detail", detailStringBuilder.toString());
                detectMsgMap.put("result", ipsResultList.toString());
                detectMsgMap.put("event_code", String.valueOf(eventCode));
                detectMsgMap.put("event_total_time", String.valueOf(endTimestamp - stepBeginTimeStamp));
                ReportBase.getInstance().report2Tdm(eventType, detectMsgMap);
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Runs a rate probe on 1–20 IPs, one after another, each for duration (200–5000 ms). It calls
     * notifyRateInfo for each IP while waittime (1–60000 ms) has not passed since the start, then
     * reports the results of every IP.
     */
    public int detectNetRateInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (this.mContext == null) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetRateInfo]please init first"); //未初始化
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (networkInfoParam.getIps().size() > 20 || networkInfoParam.getIps().size() == 0) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetRateInfo]ip list must between 1-20"); //ip列表最大20
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getDuration() > 5000 || networkInfoParam.getDuration() < 200) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetRateInfo]detect duration must between 200-5000"); //检测时长
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        if (networkInfoParam.getWaittime() > 60 * 1000 || networkInfoParam.getWaittime() < 1) {
            LogUtil.e("ENQSDK", "[TransceiverManager.detectNetRateInfo]waittime must between 1-60000"); //等待时间
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                final HashMap<String, String> detectMsgMap = new HashMap<>();
                detectMsgMap.put("event_id", CosSigUtil.getUUID());
                detectMsgMap.put("event_type", eventType);
                detectMsgMap.put("client_type", "INET4");
                detectMsgMap.put("client_iptype", "4");

                detectMsgMap.put("client_addr", "");
                detectMsgMap.put("network_type", NetUtil.getNetworkState(TransceiverManager.this.getAppContext()));
                detectMsgMap.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsgMap.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsgMap.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsgMap.put("method", "udp");
                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<NetworkInfo>();
                ArrayList<String> ipsResultList = new ArrayList<String>();
                StringBuilder detailStringBuilder = new StringBuilder();
                long stepBeginTimeStamp = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                try {

                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo temp = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        ipsTaskList.add(temp);
                    }


                    for (NetworkInfo item : ipsTaskList) {
                        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetRateInfo]start rate detect %s", item.getIp()));
                        // Each IP costs duration + 100 ms of sleep. Example: three IPs at 1000 ms
                        // finish at about 1100, 2200 and 3300 ms. With waittime 2500 the third
                        // callback is skipped, yet all three appear in the report.
                        item.startRateDetect();
                        android.os.SystemClock.sleep(50 + networkInfoParam.getDuration());
                        item.stopRateDetect();
                        android.os.SystemClock.sleep(50);
                        LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectNetRateInfo]start get result of rate detect %s", item.getIp()));

                        long listerCurrentTime = System.currentTimeMillis();
                        //超时单独回调
                        if (networkInfoCallback != null && listerCurrentTime - stepBeginTimeStamp < networkInfoParam.getWaittime()) {
                            networkInfoCallback.notifyRateInfo(item);
                        } else {
                            LogUtil.i("ENQSDK", "beyond waittime or no callback");
                        }

                    }

                    // As in detectNetDelayInfo, the last client address longer than seven
                    // characters is the one reported.
                    for (NetworkInfo item : ipsTaskList) {
                        ipsResultList.add(item.generateResult());
                        if (item.getClientIp().length() > 7) {
                            detectMsgMap.put("client_addr", item.getClientIp());
                        }

                        LogUtil.i("ENQSDK", "[TransceiverManager.detectNetRateInfo]client_addr:" + item.getClientIp());


                        detailStringBuilder.append(item.generateDetail());
                    }

                } catch (Exception error) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i("ENQSDK", "[TransceiverManager.detectNetRateInfo]enq control listener func:false");
                }
                long endTimestamp = System.currentTimeMillis();
                detectMsgMap.put("detail", detailStringBuilder.toString());
                detectMsgMap.put("result", ipsResultList.toString());
                detectMsgMap.put("event_code", String.valueOf(eventCode));
                detectMsgMap.put("event_total_time", String.valueOf(endTimestamp - stepBeginTimeStamp));
                ReportBase.getInstance().report2Tdm(eventType, detectMsgMap);
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * @return 本地监控接口，提供本地ip检测碎片回调
     */
    public int startLocalMonitor(String ip, String extendData, VmpCallback callback) {
        // startQos launches its request on its own thread, and that request may still be running
        // when PingMonitor starts. startQos returns quietly when its own checks fail, so the
        // returned code reflects only PingMonitor or the disabled feature.
        if (!this.getControlConfig().getLocalMonitorAvailable()) {
            LogUtil.i("ENQSDK", "localMonitor功能未打开");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        this.startQos(ip);
        return PingMonitor.getInstance().startMonitor(ip, extendData, callback);
    }


    /**
     * @return 本地监控接口，停止本地ip检测碎片回调
     */
    public int stopLocalMonitor() {
        // stopQos ignores its argument and cancels every QoS entry; PingMonitor is stopped after
        // that.
        this.stopQos("");
        return PingMonitor.getInstance().stopMonitor();
    }

    public void setDetectNetDomain(String rttDomain) {
        this.rttDomain = rttDomain;
    }

    /**
     * Asks the server for QoS on one IP and applies the returned IP-to-instance map through
     * QosService. Config and IP checks run on the caller's thread and return quietly. The network
     * checks, the optional native ping, the HTTPS request and the result handling run on a new
     * thread, which sends a qosInfo report and, once it has a response, pushes the QoS state to
     * signalPipeCallback.
     */
    public void startQos(String ip) {


        // Any string of four or more characters passes; nothing checks that it is an IP.
        if (ip == null || ip.length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return;
        }

        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
            return;
        }

        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos配置获取失败");
            return;
        }

        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qosType为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Only mobile data qualifies: after the refresh, netaccesstype must be exactly
                // "4G" or "5G".
                if (!(TransceiverManager.getInstance().netaccesstype.equals("4G") || TransceiverManager.getInstance().netaccesstype.equals("5G"))) {
                    LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用4G或者5G网络");
                    return;
                }

                String currentQosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                // Type rules: CMCC_QOS goes on at once; CTCC_QOS goes on only if
                // refreshSecurityToken returns true; Q_CLOUD_QOS refreshes the token but goes on
                // whatever it returns. Any other value stops without a report.
                switch (currentQosType) {
                    case ConfigConsts.CMCC_QOS:
                        LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + currentQosType + "]");
                        break;
                    case ConfigConsts.CTCC_QOS:
                        if (!QosService.getInstance().refreshSecurityToken()) {
                            LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用电信4G网络");
                            return;
                        }
                        LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + currentQosType + "], 当前正在使用电信4G网络");
                        break;
                    case ConfigConsts.Q_CLOUD_QOS: {
                        QosService.getInstance().refreshSecurityToken();
                    }
                    break;
                    default:
                        LogUtil.i("ENQSDK", String.format("qosService功能无法开启，qosType:[%s] is incorrect", currentQosType));
                        return;
                }

                // QoS for this IP is cleared even if the request below fails.
                QosService.getInstance().clearQosByIp(ip);

                ArrayList<String> netData = new ArrayList<>();
                HashMap<String, String> msg = new HashMap<String, String>();
                // Ping samples are taken only when detection is on and both frequency and duration
                // are positive. The count is the integer quotient: duration 1000 and frequency 300
                // give 3 pings. A frequency larger than the duration gives 0, so no ping is sent
                // and netData goes out empty.
                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                    int count = -1;
                    try {
                        count = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if (count > 0) {
                            // The byte string is passed as the ping payload, and the whole native
                            // result is added to netData as one string.
                            String res = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), count, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(res);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("ENQSDK", String.format("prepare netData error:%s", e.toString()));
                    }
                }

                ArrayList<String> ips = new ArrayList<>();
                ips.add(ip);
                msg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                msg.put("ip", ips.toString());
                msg.put("netData", netData.toString());
                //统计基站信息，dbm信息
                msg.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
                msg.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));

                // The request carries the IP list and the ping data, with connect and read
                // timeouts of 3 s.
                QosStrategyReq qosEnqReq = new QosStrategyReq(ips, netData, null);
                HttpUtil qosEnqclient = new HttpUtil();
                qosEnqclient.setmConnectTimeout(3000);
                qosEnqclient.setmReadTimeout(3000);
                final String qosEnqUrl = String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl, ConfigConsts.START_QOS);
                final String qosEnqResp = qosEnqclient.post(qosEnqUrl, qosEnqReq.generatePostParam(), 10000);
                // A null response is reported as ERROR_HTTP_RESP_NULL, and no state is sent to the
                // callback.
                if (qosEnqResp == null) {
                    msg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.getInstance().report2Tdm("qosInfo", msg);
                    LogUtil.e("ENQSDK", "enq qos server response is null");
                    return;
                }
                LogUtil.i("ENQSDK", "enq qos server response is " + qosEnqResp);
                int qosDuration = 0;
                String qosUuid = "";
                String qosTag = "";
                ArrayList<String> qosReferIps = new ArrayList<>();
                HashMap<String, String> qosIpInstanceMap = new HashMap<>();
                try {
                    final JSONObject qosEnqRespJson = new JSONObject(qosEnqResp);
                    // A response whose code is not 0, or that lacks data, throws nothing. The
                    // defaults stay (empty uuid and tag, duration 0, empty maps), no QoS is added,
                    // and the event is still reported as SUCCESS.
                    if (qosEnqRespJson.has("code") && qosEnqRespJson.getInt("code") == 0 && qosEnqRespJson.has("data")) {
                        qosUuid = qosEnqRespJson.getJSONObject("data").getString("uuid");
                        qosTag = qosEnqRespJson.getJSONObject("data").getString("tag");
                        qosDuration = qosEnqRespJson.getJSONObject("data").getInt("qosDuration");
                        // Durations outside 1–3600 become 3600: 0 and 7200 both turn into 3600,
                        // while 120 stays 120.
                        if (qosDuration > 3600 || qosDuration < 1) {
                            qosDuration = 3600;
                        }
                        // If uuid, tag, qosDuration, referIp or qosIpInstanceIdMap is missing, a
                        // getter throws JSONException, and the outer catch reports
                        // ERROR_HTTP_RESP_INVALID. Only the IPv4 entries of referIp are kept.
                        JSONArray referIps = qosEnqRespJson.getJSONObject("data").getJSONArray("referIp");
                        for (int i = 0; i < referIps.length(); ++i) {
                            String item = referIps.getString(i);
                            if (NetUtil.isIPv4(item)) {
                                qosReferIps.add(item);
                            }
                        }
                        JSONObject qosIpInstanceIdMapJson = qosEnqRespJson.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                        Iterator<String> iterator = qosIpInstanceIdMapJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // A single map value that cannot be read as a string is logged and
                            // skipped; the other entries are kept.
                            try {
                                String value = qosIpInstanceIdMapJson.getString(key);
                                qosIpInstanceMap.put(key, value);
                            } catch (JSONException error) {
                                LogUtil.e("ENQSDK", String.format("parse qosIpInstanceMap failed:%s", error.toString()));
                            }
                        }
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                    LogUtil.i("ENQSDK", String.format("parse qos server response failed:%s", error.toString()));
                    msg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                    ReportBase.getInstance().report2Tdm("qosInfo", msg);
                    return;
                }
                msg.put("qosUuid", qosUuid);
                QosService.getInstance().setQosEventId(qosUuid);
                QosService.getInstance().setQosEventTag(qosTag);
                msg.put("qosIp", qosIpInstanceMap.keySet().toString());
                msg.put("qosDuration", String.valueOf(qosDuration));
                msg.put("qosReferIp", qosReferIps.toString());
                msg.put("qosTag", qosTag);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectDetail = new JSONObject();
                try {
                    // The state object is sent even when no QoS was applied; qosStartUnixTimestamp
                    // 0 and an empty qosDuration mark that case.
                    jsonObjectDetail.put("qosState", QosService.getInstance().isQosByDevice());
                    jsonObjectDetail.put("qosStartUnixTimestamp", 0);
                    jsonObjectDetail.put("qosDuration", "");
                    jsonObjectDetail.put("qosTag", qosTag);
                    jsonObjectDetail.put("qosUuid", qosUuid);
                    jsonObject.put("qosInfo", jsonObjectDetail);


                    //开启ip支持qos
                    if (qosIpInstanceMap.size() > 0 && qosDuration > 0) {
                        ArrayList<String> hasQosIp = QosService.getInstance().addQosInfo(qosIpInstanceMap, qosDuration);
                        if (hasQosIp != null) {
                            msg.put("qosRes", hasQosIp.toString());
                        }

                        if (hasQosIp != null && hasQosIp.size() >= 1) {
                            //更新当前QOS相关的详细信息
                            jsonObjectDetail.put("qosState", QosService.getInstance().isQosByDevice());
                            // Once at least one IP has QoS, the start time is set in seconds since
                            // the epoch and qosDuration takes the clamped value from above.
                            jsonObjectDetail.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                            jsonObjectDetail.put("qosDuration", qosDuration);
                            jsonObject.put("qosInfo", jsonObjectDetail);
                            if (hasQosIp.size() == 1 && hasQosIp.get(0).compareToIgnoreCase(ip) == 0) {
                                LogUtil.i("ENQSDK", "qosed ip has been monitored");
                            }

                        } else {
                            LogUtil.i("ENQSDK", "none ip has been qos");
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                    LogUtil.i("ENQSDK", "Exception:" + error.toString());
                }

                if (TransceiverManager.getInstance().signalPipeCallback != null) {
                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonObject.toString());
                }
                msg.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                ReportBase.getInstance().report2Tdm("qosInfo", msg);
            }
        }).start();
    }

    /**
     * Does nothing when QoS is disabled in the config. Otherwise, on a new thread, it cancels
     * every QoS entry whatever ip says and pushes a zeroed qosInfo state to signalPipeCallback if
     * one is registered.
     */
    public void stopQos(String ip) {
        if (TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QosService.getInstance().cancelQosAll();

                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        JSONObject jsonObject = new JSONObject();
                        JSONObject jsonObjectDetail = new JSONObject();
                        try {
                            jsonObjectDetail.put("qosState", QosService.getInstance().isQosByDevice());
                            jsonObjectDetail.put("qosStartUnixTimestamp", 0);
                            jsonObjectDetail.put("qosDuration", 0);
                            jsonObjectDetail.put("qosTag", "");
                            jsonObjectDetail.put("qosUuid", "");
                            jsonObject.put("qosInfo", jsonObjectDetail);

                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonObject.toString());
                        } catch (JSONException error) {
                            error.printStackTrace();
                            LogUtil.i("ENQSDK", "Exception:" + error.toString());
                        }
                    }
                }
            }).start();
        }
    }

    private void getCloudControl() {
        if (mContext == null) {
            return;
        }
        final String configFile = String.format("%s/%s", FileUtil.getExFileDir(mContext), ConfigConsts.CLOUDCONTROLFILE);
        Thread controlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String controlRes = null;
                    if (FileUtil.checkFileExsits(configFile)) {
                        LogUtil.i("ENQSDK", "[TransceiverManager.getCloudControl] get gtpacloud by file");
                        //文件存在
                        controlRes = FileUtil.getStringFromFile(configFile);
                        parseCloudConfig(controlRes);
                    } else {
                        LogUtil.i("ENQSDK", "[TransceiverManager.getCloudControl] get tgpacloud by http");
                        HttpUtil httpClient = new HttpUtil();
                        httpClient.setmConnectTimeout(3000);
                        httpClient.setmReadTimeout(3000);
                        StringBuilder sBuilder = new StringBuilder();
                        // The body is a plain key=value list joined by '&' in this fixed order,
                        // starting sdk_type=task&plat_type=Android.
                        sBuilder.append("sdk_type=").append("task");
                        sBuilder.append("&plat_type=").append("Android");
                        String pkgName = TransceiverManager.this.mContext.getPackageName();
                        sBuilder.append("&pkg_name=").append(pkgName);
                        sBuilder.append("&manufacturer=").append(Build.MANUFACTURER);
                        sBuilder.append("&model=").append(Build.MODEL);
                        sBuilder.append("&os_version=").append(Build.VERSION.RELEASE);
                        sBuilder.append("&os_sdk=").append(Build.VERSION.SDK_INT);
                        sBuilder.append("&brand=").append(Build.BRAND);
                        sBuilder.append("&pkg_version=").append(TransceiverManager.this.mContext.getPackageManager().getPackageInfo(TransceiverManager.this.mContext.getPackageName(),0).versionName);
                        sBuilder.append("&device=").append(Build.DEVICE);
                        sBuilder.append("&open_id=").append(TransceiverManager.this.openid);
                        String controlUrl = String.format("https://%s/%s", TransceiverManager.this.baseUrl, ConfigConsts.CLOUDCONTROL_LOCATION);
                        controlRes = httpClient.postForm(controlUrl, sBuilder.toString());
                        parseCloudConfig(controlRes);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }, "tranceiverControl");
        controlThread.start();
    }

    /**
     * A null response is only logged. Otherwise startFunction runs whether or not parseJson
     * succeeds, using whatever controlConfig then holds. Text that is not a JSON object throws
     * before startFunction, so nothing starts.
     */
    private void parseCloudConfig(String controlRes) {
        if (controlRes != null) {
            LogUtil.i("ENQSDK", String.format("[TransceiverManager.parseCloudConfig] controlRes=%s", controlRes));
            try {
                JSONObject controlResJson = new JSONObject(controlRes);
                if (controlConfig.parseJson(controlResJson)) {
                    LogUtil.i("ENQSDK", "[TransceiverManager.parseCloudConfig] parse control config ok");
                } else {
                    LogUtil.i("ENQSDK", "[TransceiverManager.parseCloudConfig] parse control config fail");
                }
                startFunction();
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else {
            LogUtil.i("ENQSDK", "controlRes is null");
        }
    }


    /**
     * Applies the parsed config in this order: task thread, icmp probe, loss detection, logcat
     * level, QoS cleanup. Each branch can only switch its feature on; a disabled flag logs and
     * leaves any earlier setting in place. It runs on the control thread.
     */
    private void startFunction() {

        if (controlConfig.getTaskAvailable()) {
            //功能开启
            LogUtil.i("ENQSDK", "start enq task");
            // start() checks getTaskAvailable again and needs the AutoInitTask queued by init.
            // initByXid alone never reaches this path.
            TransceiverManager.getInstance().start();
        } else {
            LogUtil.i("ENQSDK", "任务功能关闭");
        }


        if (controlConfig.getIcmpRttAvailable()) {
            //功能开启
            LogUtil.i("ENQSDK", "start icmp rtt");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InetAddress targetAddr = null;
                    try {
                        //防止这里被卡死阻塞初始化
                        targetAddr = Inet4Address.getByName(TransceiverManager.getInstance().baseUrl);
                        int repeat = 3;
                        String data = "123456789";
                        int interval = 5;
                        int timeout = 500;
                        String res = NativeManager.getInstance().ping(targetAddr.getHostAddress(), data.getBytes(), repeat, interval, timeout);
                        LogUtil.i("ENQSDK", String.format("icmp rtt test:%s", res));
                        // The native result is a ';'-separated list in which -1.000 marks a lost
                        // reply. For "12.300;-1.000;15.100" two replies count, which is enough to
                        // switch icmp on.
                        String[] rttItems = res.split(";");
                        int rttCount = 0;
                        for (String rttItem : rttItems) {
                            if (rttItem.compareToIgnoreCase("-1.000") != 0 && rttItem.length() > 0) {
                                rttCount += 1;
                            }
                        }
                        if (rttCount > 0) {
                            NetworkInfo.icmpAvailable = true;
                            LogUtil.i("ENQSDK", "icmpAvailable is true,NetworkInfo will use icmp to detect delay");
                        }
                    } catch (UnknownHostException err) {
                        err.printStackTrace();
                    }
                }
            }).start();

        } else {
            LogUtil.i("ENQSDK", "icmp探测功能关闭");
        }

        if (controlConfig.getLossDetectAvailable()) {
            LogUtil.i("ENQSDK", "丢包率探测功能开启");
            NetworkInfo.lossDetectAvailable = true;
        } else {
            LogUtil.i("ENQSDK", "丢包率探测功能关闭");
        }

        // Level 7 replaces whatever level was set before, including the level 2 set for a debug
        // log file.
        if (controlConfig.getOpenLogCatAvailable()) {
            LogUtil.i("ENQSDK", "日志输出到logcat功能开启");
            LogUtil.setLevel(7);
        } else {
            LogUtil.i("ENQSDK", "日志输出到logcat功能关闭");
        }

        //qos功能
        if (controlConfig.getQosAvailable()) {
            LogUtil.i("ENQSDK", "start enq qos");
            // History cleanup needs both the QoS flag and a non-null QoS config, and it runs on
            // its own thread.
            if (controlConfig.getQosConfig() != null) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("ENQSDK", "ready to clearHistoryQos");
                        QosService.getInstance().clearHistoryQos();
                    }
                }).start();
            }
        } else {
            LogUtil.i("ENQSDK", "qosService功能关闭");
        }

    }

    /**
     * Uses the callback registered through registerCallback. If none is registered, the callback
     * is null and no failure is delivered.
     */
    public void localTaskApi(String taskParam) {
        this.localTaskApi(taskParam, this.signalPipeCallback);
    }

    /**
     * Parses a JSON command and dispatches on type and cmd. Type localTask runs log, dns,
     * customepipe, ping or udp through a new task object; type localMonitor starts or stops
     * NetLatencyMonitor for cmd icmp or ping. Each type is gated by its controlConfig flag. Once
     * dispatch is reached, a localTaskApi report with the invoke code is sent.
     */
    public void localTaskApi(String taskParam, VmpCallback callback) {
        int code = ErrorCode.SUCCESS.getKey();
        String msg = "";
        final LocalTaskParam localTask = new LocalTaskParam();
        try {
            LogUtil.i("ENQSDK", "[TransceiverManager.localTaskApi] src param is \n" + taskParam);
            final JSONObject jsonObject = new JSONObject(taskParam);
            boolean parseRe = localTask.parseJson(jsonObject);
            // An uninitialised manager is treated like bad parameters. Returning here still runs
            // finally, which sends the failure to the callback, but no report is sent.
            if (!parseRe || this.mContext == null) {
                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                msg = "parse params failed or has not init";
                LogUtil.i("ENQSDK", "[TransceiverManager.localTaskApi] parse params failed or has not init");
                return;
            }

            String uuid = CosSigUtil.getUUID();
            int errorCode = 0;
            // Type and action are compared ignoring case, but the switch matches cmd exactly, so
            // "PING" falls to default.
            if (localTask.type.compareToIgnoreCase("localTask") == 0) {
                if (!controlConfig.getLocalTaskAvailable()) {
                    LogUtil.i("ENQSDK", "[TransceiverManager.localTaskApi] localTaskApi 功能未打开");
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config func is closed";
                    return;
                }
                switch (localTask.cmd) {
                    case "log":
                        UploadFile uploadFileTask = new UploadFile();
                        errorCode = uploadFileTask.exceuteLocalTask(localTask, uuid, callback);
                        break;
                    case "dns":
                        LocalDns localDnsTask = new LocalDns();
                        errorCode = localDnsTask.exceuteLocalTask(localTask, uuid, callback);
                        break;
                    case "customepipe":
                        CustomPipe customPipe = new CustomPipe();
                        errorCode = customPipe.exceuteLocalTask(localTask, uuid, callback);
                        break;
                    case "ping":
                        IcmpDetect icmpDetect = new IcmpDetect();
                        errorCode = icmpDetect.exceuteLocalTask(localTask, uuid, callback);
                        break;
                    case "udp":
                        UdpDetect udpDetect = new UdpDetect();
                        errorCode = udpDetect.exceuteLocalTask(localTask, uuid, callback);
                        break;
                    default:
                        errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                }
            }
            //localMonitor
            else if (localTask.type.compareToIgnoreCase("localMonitor") == 0) {
                if (!controlConfig.getLocalMonitorAvailable()) {
                    LogUtil.i("ENQSDK", "[TransceiverManager.localTaskApi] localMonitorApi 功能未打开");
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config func is closed";
                    return;
                }
                switch (localTask.cmd) {
                    case "icmp":
                    case "ping":
                        if (localTask.action.compareToIgnoreCase("start") == 0) {
                            errorCode = NetLatencyMonitor.getInstance().start(localTask, callback);
                        } else if (localTask.action.compareToIgnoreCase("stop") == 0) {
                            NetLatencyMonitor.getInstance().stop();
                        } else {
                            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }
                        break;

                    default:
                        errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                }
            } else {
                // An unknown type is not rejected early; it is reported with
                // ERROR_PARAM_TASK_INVALID and then sent to the callback.
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            LogUtil.i(TransceiverManager.getInstance().tag, String.format(Locale.getDefault(), "[TransceiverManager.localTaskApi] call localTask done:errorCode=%d", errorCode));
            // Example: cmd "trace" under localTask gives ERROR_PARAM_TASK_INVALID, so msg becomes
            // "invokeCode is " followed by that code, and the callback carries both.
            if (errorCode != 0) {
                code = errorCode;
                msg = String.format(Locale.getDefault(), "invokeCode is %d", errorCode);
            }

            final HashMap<String, String> taskAttr = new HashMap<>();
            taskAttr.put("type", localTask.type);
            taskAttr.put("cmd", localTask.cmd);
            taskAttr.put("name", localTask.name);
            taskAttr.put("action", localTask.action);
            taskAttr.put("param", taskParam);
            taskAttr.put("taskUuid", uuid);
            taskAttr.put("invokeCode", String.valueOf(errorCode));
            // The execute fields are sent empty; this report records only the dispatch, not the
            // task's outcome.
            taskAttr.put("executeCode", "");
            taskAttr.put("executeTime", "");
            taskAttr.put("executeResult", "");
            ReportBase.getInstance().report2Tdm("localTaskApi", taskAttr);

        } catch (JSONException error) {
            // taskParam is not JSON: the same error callback as a failed parse.
            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            msg = "parse params failed or has not init";
            error.printStackTrace();
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                // Only failures produce a callback here. A successful invocation relies on the
                // task object itself to use the callback. Any other exception thrown while code is
                // still 0 produces neither a callback nor a report.
                if (callback != null && code != 0) {
                    JSONObject callbackData = new JSONObject();
                    callbackData.put("code", code);
                    callbackData.put("msg", msg);
                    //回填参数
                    callbackData.put("param", taskParam);
                    callbackData.put("cmd", localTask.cmd);
                    //返回数据
                    callbackData.put("data", "");

                    // The callback JSON nests a string: data maps localTaskApi to callbackData
                    // serialised as text, not to a JSON object.
                    JSONObject data = new JSONObject();
                    data.put("localTaskApi", callbackData.toString());

                    callback.notifySystemInfo(data.toString());
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }


    /**
     * Each query uses a new IpInfoQuery, and the result goes to callback.
     */
    public void queryIpOperatorAndAttribution(String ip, VmpCallback callback) {
        final IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip, callback);
    }


    /**
     * Same query as queryIpOperatorAndAttribution, with an empty string in place of an address.
     */
    public void queryClientRealIpOperatorAndAttribution(VmpCallback callback) {
        final IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution("", callback);
    }

    /**
     * The SharedPreferences write runs on its own thread, and apply() persists asynchronously. The
     * value written is ConfigConsts.VERSION, as getVersion returns.
     */
    private void initBuglyShareInfo() {
        if (this.getAppContext() == null) {
            LogUtil.i(TransceiverManager.getInstance().tag, "[TransceiverManager.localTaskApi] please init first");//未初始化
            return;
        }

        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = TransceiverManager.this.getAppContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(ConfigConsts.BUGLYSDKID, ConfigConsts.VERSION);
                    editor.apply();
                    LogUtil.i(TransceiverManager.getInstance().tag, "[TransceiverManager.localTaskApi] write bugly shared info ok");
                } catch (Exception err) {
                    err.printStackTrace();
                    LogUtil.e(TransceiverManager.getInstance().tag, "[TransceiverManager.localTaskApi] write bugly shared info err");
                }
            }
        }, "transceiverBuglyShared");
        initThread.start();
    }


    /**
     * Creates <external files dir>/ENQSDK/ and the debug log file inside it, then raises logging
     * to level 2 at once. init and initByXid look for the same file, so the raised level applies
     * on later starts as well, for as long as the file exists. Errors are printed and ignored.
     */
    public void openSDKLog() {
        try {
            String exFilesDir = FileUtil.getExFileDir(mContext);
            String logPath = String.format("%s/%s/%s", exFilesDir, tag, ConfigConsts.DEBUG_LOG_FILE);
            //先创建目录，再创建对应的log文件
            FileUtil.createDirs(String.format("%s/%s/", exFilesDir, tag));
            FileUtil.createFile(logPath);
            initLogMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by openSDKLog right after it creates the file; the path is built the same way as in
     * init and initByXid.
     */
    private void initLogMode() {
        String exFilesDir = FileUtil.getExFileDir(mContext);
        String logPath = String.format("%s/%s/%s", exFilesDir, tag, ConfigConsts.DEBUG_LOG_FILE);
        if (LogUtil.checkDebugLogFile(logPath)) {
            LogUtil.d(tag, "[TransceiverManager.checkLogMode]: found log file. logfile path: " + logPath);
            LogUtil.setLevel(2);
        }
    }

}
