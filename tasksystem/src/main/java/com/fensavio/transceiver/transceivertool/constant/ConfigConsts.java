/*
 * Compile-time constants shared across the SDK: a log tag, version values, task limits, HTTP path
 * segments placed after a base host, probe hosts and ports, timeouts and file size limits. Because
 * they are static final primitives and strings, each class that reads them gets the value copied
 * in at compile time, so a change reaches that class only when it is recompiled.
 */
package com.fensavio.transceiver.transceivertool.constant;

public class ConfigConsts {
    /**
     * Used as the tag for all LogUtil calls in ControlConfig and CustomPipe.
     */
    public static final String LOG_TAG = "ENQSDK";
    public static final String CLOUDCONTROLFILE = "TGPA/.tgpacloud";
    public static final String VERSION = "1.1.0.1.1";
    public static final int VERSIONCODE = 10;
    public static final int TDM_SRCID = 20014;
    public static final String DEBUG_LOG_FILE = "enq.log";
    public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";
    public static final int MAX_TASK_NUM = 10;
    public static final int MAX_TASKLIST_SIZE = 100;
    /**
     * Written as 10 * 1000, which is 10000.
     */
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 10 * 1000;
    public static final int MAX_EXECUTE_COUNT = 3;


    /********Http相关参数********/
    //1. 任务接口
    public static final String TASK_LOCATION = "enq/probe_server";
    //2. 云控接口
    public static final String CLOUDCONTROL_LOCATION = "cloudctrl/cloud_ctrl";
    //3. ldns接口
    public static final String LDNS_LOCATION = "enq/probe_redis";
    //4. tgpaV6ip接口
    public static final String V6IP_LOCATION = "enq/getip";
    //5. 日志上传获取上传地址接口
    public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
    //6. 双管道http接口
    public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";

    /********域名相关参数********/
    //1. v6ip的域名
    public static final String V6IP_DOMAIN = "ipv6-lookup.example";
    //2. 通用ldns接口域名
    public static final String LDNS_DOMAIN = "ldns-probe.example";
    //3. 默认以及最大等待时间参数
    public static final int MAX_SLEEPTIME = 2000;
    /**
     * CustomPipe sets this as the read timeout and MAX_HTTPSTIME as the connect timeout.
     */
    public static final int MAX_HTTPTIME = 1000;
    public static final int MAX_HTTPSTIME = 3000;
    public static final int MAX_SOCKTIME = 1500;
    public static final int DEFAULT_PING_SIZE = 16;
    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_DURATION = 20;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_TRACERT_METHOD = 1;
    public static final int NATIVE_TRACERT_METHOD = 6;
    public static final String PROBE_HOST_V4 = "1.1.1.1";
    /**
     * The brackets let the IPv6 literal stand as the host part of a URL or be followed by a port.
     */
    public static final String PROBE_HOST_V6 = "[2001:db8::406]";
    public static final int PROBE_UDP_PORT = 6666;
    /**
     * 100*1024*1024 is 104857600; the product uses int arithmetic, so a first factor of 2048 or
     * more would overflow.
     */
    public static final int FILE_DEFAUT_MAXSIZE = 100*1024*1024;
    /**
     * 20*1024*1024 is 20971520, a fifth of FILE_DEFAUT_MAXSIZE.
     */
    public static final int FILE_COMPRESS_MAXSIZE = 20*1024*1024;
    public static final int FILE_DEFAUT_MAXNUM = 10;
    public static final String COS_DEFAULT_BUCKET = "transceivertool";
    public static final String COS_DEFAULT_APPID = "YOUR_COS_APPID";
    public static final String COS_DEFAULT_DOMAIN = ".myqcloud.com";
    public static final int MAX_RANGE_SIZE = 200;
    public static final int MIN_OSVERSON = 21;
    public static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
    public static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
}
