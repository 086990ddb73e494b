/*
 * Shared constants: the log tag that every JSON class here passes to LogUtil, local file paths,
 * version values, relative server paths, probe hosts and port, timing and ping or traceroute
 * defaults, file limits and QoS type names. Every member is static, so it is read from the class
 * without an instance.
 */
package com.fensavio.transceiver.transceivertool.constant;

public class ConfigConsts {
	public static final String LOG_TAG = "ENQSDK";
	public static final String CLOUDCONTROLFILE = "TGPA/.tgpacloud";
	/**
	 * Unlike the other fields this one is not final, so it can be reassigned at run time, and
	 * readers see whatever value it holds at that moment.
	 */
	public static  String QOSLOCALFILE = "ENQSDK/.enq";
	
    public static final String VERSION = "1.1.0.2.2";
    public static final int VERSIONCODE = 10;
    public static final int TDM_SRCID = 20014;

    public static final String DEBUG_LOG_FILE = "enq.log";
    
	public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";

	public static final int MAX_TASK_NUM = 10;
	public static final int MAX_TASKLIST_SIZE = 100;
	public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 10000;
	public static final int MAX_EXECUTE_COUNT = 3;
	
	/**
	 * These server paths are relative, with no leading slash, and all start with either enq/ or
	 * cloudctrl/.
	 */
	public static final String TASK_LOCATION = "enq/probe_server";
	public static final String CLOUDCONTROL_LOCATION = "cloudctrl/cloud_ctrl";
	public static final String LDNS_LOCATION = "enq/probe_redis";
	public static final String V6IP_LOCATION = "enq/getip";
	public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
	public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";
	public static final String START_QOS = "enq/startQos";
	public static final String STOP_QOS = "enq/stopQos";
	public static final String QUERY_QOS = "enq/queryQos";

	public static final String V6IP_DOMAIN = "ipv6-lookup.example";
	public static final String LDNS_DOMAIN = "ldns-probe.example";
	
	public static final int MAX_SLEEPTIME = 2000;
	public static final int MAX_HTTPTIME = 1000;
	public static final int MAX_HTTPSTIME = 3000;
	public static final int MAX_SOCKTIME = 1500;
	public  final static int DEFAULT_PING_SIZE = 16;
    public  final static int DEFAULT_PING_COUNT = 3;
    public  final static int DEFAULT_PING_DURATION = 20;
    public  final static int DEFAULT_TRACERT_MAX_HOP = 30;
    public  final static int DEFAULT_TRACERT_METHOD = 1;
    public  final static int NATIVE_TRACERT_METHOD = 6;

	public static final String PROBE_HOST_V4 = "1.1.1.1";
	/**
	 * The address is wrapped in square brackets, the form an IPv6 literal takes as a URL host,
	 * whereas PROBE_HOST_V4 above is bare.
	 */
	public static final String PROBE_HOST_V6 = "[2001:db8::406]";
	public static final int PROBE_UDP_PORT = 6666;
	/**
	 * Computed in int arithmetic: 1024*1024*100 is 104857600, and the 20 below gives 20971520. A
	 * multiplier of 2048 or more would overflow int.
	 */
	public static final int FILE_DEFAUT_MAXSIZE = 1024*1024*100;
	public static final int FILE_COMPRESS_MAXSIZE = 1024*1024*20;
	public static final int FILE_DEFAUT_MAXNUM = 10;
	public static final String  COS_DEFAULT_BUCKET = "transceivertool";
	public static final String  COS_DEFAULT_APPID = "YOUR_COS_APP_ID";
	public static final String  COS_DEFAULT_DOMAIN = ".myqcloud.com";
	public static final int MAX_RANGE_SIZE = 200;
	public static final int MIN_OSVERSON = 21;
	
	public  static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
	public  static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
	public static final String Q_CLOUD_QOS = "qCloud";
	public static final String CTCC_QOS = "ctcc4G";
	public static final String CMCC_QOS = "cmcc4G";

}
