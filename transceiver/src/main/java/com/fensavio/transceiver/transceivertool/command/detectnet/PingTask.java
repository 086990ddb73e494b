/*
 * Runs one ping probe against a host as a queued task and writes every outcome into the shared
 * result map, whose report keys the constructor seeds with empty strings. checkParamValid must run
 * first: it copies the host and clamped count, duration, size, address-family, sensitive-info and
 * method settings out of data into fields. executeTask then resolves the host through local DNS,
 * picks the first IPv4 and first IPv6 address, chooses which to probe from v4v6, and calls
 * doPingCmd. doPingCmd either calls the native pinger and turns its semicolon list into
 * statistics, or runs the system ping or ping6 command and feeds its text to parseDetailFromPing
 * and parseStepInfoFromPing. In "all" mode a host with both address families queues a second
 * PingTask that probes the IPv6 address.
 */
package com.fensavio.transceiver.transceivertool.command.detectnet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;
import com.fensavio.transceiver.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PingTask extends TNetCommandTask {
    /**
     * Copies msg into a new data map, so the defaults that checkParamValid writes back never touch
     * the caller's map. It also pre-fills result so every report key exists even when no ping
     * runs; taskid and event_type come from the arguments and event_id is a fresh UUID from
     * CosSigUtil.
     */
    public PingTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene)
    {
        super();
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<String, String>();
        this.data.putAll(msg);
        this.result = new HashMap<>();
        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_type", "");
        this.result.put("client_iptype", "");
        this.result.put("client_addr", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain", "");
        this.result.put("network_type", "");

        // Ping statistics keys; only doPingCmd overwrites them, so they stay empty when no address
        // of the requested family was resolved.
        this.result.put("ttl", "");
        this.result.put("send_pkg", "");
        this.result.put("rece_pkg", "");
        this.result.put("min_rtt", "");
        this.result.put("max_rtt", "");
        this.result.put("avg_rtt", "");
        this.result.put("pkg_loss_rate", "");

        this.result.put("dns_resolve_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    //data中参数
    private boolean hasDevided = false;
    /**
     * These fields are filled only by checkParamValid; if executeTask runs without it, they keep
     * "" and 0.
     */
    private String hostParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private String methodParam = "";

    /**
     * Validated values: pings to send (-c), deadline in seconds (-w) and payload bytes (-s) for
     * the system command; native mode passes count and size but not duration.
     */
    private int countParam = 0;
    private int durationParam = 0;
    private int sizeParam = 0;

    @Override
    public void executeTask() {
        // Start time for event_total_time, which therefore covers DNS resolution, the ping and
        // result parsing.
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Begin: msg=%s,startTimeStamp=%d",taskID, data.toString(),executeTaskStart));

        try{
            String v4 = null;
            String v6 = null;
            this.result.put("domain", hostParam); //填入域名信息
            this.result.put("send_size", String.valueOf(sizeParam));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type", TransceiverManager.getInstance().netprottype);
            // The comma list of sensitive-info names is split and whatever getGdprInfo returns is
            // merged into result; with the default "" the split yields a single empty name.
            this.result.putAll(SensitiveInfoMaganer.getGdprInfo(this.sensitiveInfoParam.split(",")));

            long getDnsStart = System.currentTimeMillis();
            ArrayList<String> ipList = NetUtil.getIPByLocalDns(this.hostParam);
            // dns_resolve_time is the wall-clock milliseconds spent inside getIPByLocalDns alone.
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - getDnsStart));

            InetAddress address;
            // Keeps only the first IPv6 and the first IPv4 entry, in the order getIPByLocalDns
            // returned them; for an address literal, getByName classifies it without a second
            // lookup, and entries of other types are ignored.
            for (int i=0;i<ipList.size();i++)
            {
                address=InetAddress.getByName(ipList.get(i));
                if (address instanceof Inet6Address) {
                    //解析到ipv6
                    if (v6 == null)
                        v6 = ipList.get(i);
                } else if (address instanceof Inet4Address) {
                    //解析到ipv4
                    if (v4 == null)
                        v4 = ipList.get(i);
                }
            }
            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", this.taskID, v4, v6, this.v4v6Param));
            // Matching is case-insensitive, so "ALL" or "V4" also work; any other value skips
            // every branch, so no ping runs, errorCode keeps the value it already had and status
            // still becomes DONE.
            if (this.v4v6Param.compareToIgnoreCase("all") == 0) {
                //填入结果一：ipv4结果
                if (v4 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4); //填入客户端地址
                    this.result.put("server_addr", v4); //填入服务端地址
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns4); //填入本地DNS
                    this.result.put("client_iptype", "4"); //填入ip类型
                    // In "all" mode the IPv4 probe always runs in this task when an IPv4 address
                    // exists.
                    this.errorCode = doPingCmd(v4, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                }
                //填入结果二：ipv6结果.若v4为null则直接使用结果一给出v6结果，如果v4有值则分裂新的v6任务和当前v4任务
                if (v6 != null && this.hasDevided == false) {
                    if (v4 == null) {
                        //v4为null，直接使用结果一给出v6结果
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp6); //填入客户端地址
                        this.result.put("server_addr", v6); //填入服务端地址
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns6); //填入本地DNS
                        this.result.put("client_iptype", "6"); //填入ip类型
                        // The device counts as IPv6-capable only when netprottype contains "6";
                        // otherwise the result carries ERROR_NETSTACK_UNSUPPORT and no ping is
                        // sent.
                        if (TransceiverManager.getInstance().netprottype.contains("6") == true)
                            errorCode = doPingCmd(v6, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                        else
                            errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                    } else {
                        //v4不为null，分裂新的v6任务
                        HashMap<String, String> newTask = new HashMap<String, String>(this.data);
                        // The copy keeps every checked and defaulted parameter and only forces
                        // v4v6 to "v6", so the queued task takes the v6-only branch and can never
                        // split again.
                        newTask.put("v4v6", "v6");
                        // The twin reuses this task's name, taskID and scene, so both reports
                        // carry the same taskid, while this task keeps only the IPv4 result.
                        TransceiverManager.getInstance().addTaskList(-1, new PingTask(this.name, this.taskID, "ping", newTask, taskScene));
                        LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", taskID, hostParam, v4, v6, data.get("v4v6")));
                        hasDevided = true;
                    }
                }
            }
            else if (this.v4v6Param.compareToIgnoreCase("v6") == 0) {
                //填入结果一：v6结果
                if (v6 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp6); //填入客户端地址
                    this.result.put("server_addr", v6); //填入服务端地址
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns6); //填入本地DNS
                    this.result.put("client_iptype", "6"); //填入ip类型
                    if (TransceiverManager.getInstance().netprottype.contains("6") == true)
                        errorCode = doPingCmd(v6, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                    else
                        errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                }
            }
            else if (this.v4v6Param.compareToIgnoreCase("v4") == 0) {
                //填入结果一：v4结果
                if (v4 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4); //填入客户端地址
                    this.result.put("server_addr", v4); //填入服务端地址
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns4); //填入本地DNS
                    this.result.put("client_iptype", "4"); //填入ip类型
                    errorCode = doPingCmd(v4, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                }
            }
            // A ping that failed inside doPingCmd still ends as DONE; its failure shows only in
            // errorCode.
            status = TaskStatus.DONE.getKey();
        }
        catch (Exception e)
        {
            // Reached when resolution or classification throws, for example getByName rejecting an
            // entry; no ping result is recorded for this task.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Fail:%s", taskID, e.toString()));
        }
        finally {
            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d End! ",taskID));
            // The finally block runs on both success and failure, so event_code and
            // event_total_time are always filled.
            this.result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            this.result.put("event_total_time", String.valueOf(executeTaskEnd-executeTaskStart));
        }
    }

    /**
     * Returns false only when data is null, lacks a type key, or has a missing or empty host.
     * Every other bad value is replaced by a default and written back into data, so a split-off
     * task copies the corrected values. Count, duration and size defaults are also recorded in
     * fixedParam.
     */
    @Override
    public boolean checkParamValid() {
        //检查data中参数是否合法
        if (data == null)
            return false;
        // Only the presence of type is checked; its value is not used here.
        if (data.containsKey("type") == false)
            return false;
        //检查host是否合法
        if (data.containsKey("host") == false || data.get("host") == null || data.get("host").length() < 1)
            return false;
        else
            this.hostParam = data.get("host");

        //生成fixedparam字段，检查各项参数是否完全情况，若不完全，填入默认值！！！
        StringBuilder sb = new StringBuilder();

        //检查count是否合法
        try{
            // A missing count makes parseInt(null) throw NumberFormatException, so it takes the
            // same default path as text that is not a number. The accepted range is 1 to 200;
            // "500", for example, is replaced by the default and "count:" plus that default goes
            // into fixedParam.
            int countTemp = Integer.parseInt(data.get("count"));
            if (countTemp > 200 || countTemp < 1)
            {
                //结果生成固定字段中为默认值3
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                sb.append("count:" + ConfigConsts.DEFAULT_PING_COUNT);
                this.countParam = ConfigConsts.DEFAULT_PING_COUNT;
            }
            else
            {
                //调用ping命令时使用-c参数
                this.countParam = countTemp;
            }
        }
        catch(Exception e)
        {
            //结果生成固定字段中为默认值3
            data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            sb.append("count:" + ConfigConsts.DEFAULT_PING_COUNT);
            this.countParam = ConfigConsts.DEFAULT_PING_COUNT;
        }

        //检查duration是否合法
        try{
            int durationTemp = Integer.parseInt(data.get("duration"));
            // Accepted range is 1 to 40 seconds; anything else, including a missing key, falls
            // back to DEFAULT_PING_DURATION.
            if (durationTemp > 40 || durationTemp < 1)
            {
                //结果生成固定字段中为默认值20
                data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
                sb.append("duration:" + ConfigConsts.DEFAULT_PING_DURATION);
                this.durationParam = ConfigConsts.DEFAULT_PING_DURATION;
            }
            else
            {
                //调用ping命令时使用-w参数
                this.durationParam = durationTemp;
            }
        }
        catch(Exception e)
        {
            //结果生成固定字段中为默认值20
            data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
            sb.append("duration:" + ConfigConsts.DEFAULT_PING_DURATION);
            this.durationParam = ConfigConsts.DEFAULT_PING_DURATION;
        }

        //检查size是否合法
        try{
            int sizeTemp = Integer.parseInt(data.get("size"));
            // Accepted range is 16 to 1500 bytes; anything else falls back to DEFAULT_PING_SIZE.
            if (sizeTemp > 1500 || sizeTemp < 16)
            {
                //结果生成固定字段中为默认值16
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                sb.append("size:" + ConfigConsts.DEFAULT_PING_SIZE);
                this.sizeParam = ConfigConsts.DEFAULT_PING_SIZE;
            }
            else
            {
                //调用ping命令时使用-s参数
                this.sizeParam = sizeTemp;
            }
        }
        catch(Exception e)
        {
            //结果生成固定字段中为默认值16
            data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            sb.append("size:" + ConfigConsts.DEFAULT_PING_SIZE);
            this.sizeParam = ConfigConsts.DEFAULT_PING_SIZE;
        }

        //检查v4v6是否合法
        if (data.containsKey("v4v6") == false || data.get("v4v6") == null) {
            //结果生成固定字段中为默认值all
            data.put("v4v6", "all");
        }
        // The value is not checked against all, v4 or v6 here; executeTask simply probes nothing
        // for an unknown value.
        this.v4v6Param = data.get("v4v6");

        //检查gdpr是否合法
        if (data.containsKey("sensitiveInfo") == false || data.get("sensitiveInfo") == null) {
            //结果生成固定字段中为默认值空
            data.put("sensitiveInfo", "");
        }
        this.sensitiveInfoParam = data.get("sensitiveInfo");

        //检查method是否合法
        if (data.containsKey("method") == false || data.get("method") == null) {
            //结果生成固定字段中为默认值system
            data.put("method", "system");
        }
        // Any method other than "native", compared case-insensitively, selects the system ping
        // command in doPingCmd.
        this.methodParam = data.get("method");

        //将fixedparam结果填入result中
        this.result.put("fixedParam", sb.toString());
        return true;
    }

    //从ping返回结果中解析标准信息
    private HashMap<String, String> parseDetailFromPing(String res)
    {
        //解析字符串成字段，包括丢包率等
        float transmit = 0;
        // Counters stay 0 when their pieces are not found in the summary line, and those zeros
        // decide which loss-rate branch is taken below.
        float error = 0;
        float receive = 0;
        float lossRate = 0;//保存Windows下的丢包率

        HashMap<String, String> info = new HashMap<String, String>();
        // Every key starts as "", so doPingCmd always copies a string and never null; null or
        // empty input returns this map unchanged.
        info.put("pkg_loss_rate", ""); //填入丢包率
        info.put("min_rtt", "");
        info.put("avg_rtt", "");
        info.put("max_rtt", "");
        info.put("send_pkg", ""); //填入发送数据包个数
        info.put("rece_pkg", ""); //填入接受数据包个数
        info.put("ttl", ""); //填入ttl字段，若没有填空字符串

        if (res == null || res.length() <= 0)
            return info;
        // Lowercasing lets keywords such as "TTL=" or "Packet Loss" match regardless of case.
        String ping = res.toLowerCase(); //全部转换成小写进行处理
        try
        {
            //抽取ttl字段
            if (ping.contains("ttl"))
            {
                // Uses the first "ttl" in the output, normally the first reply line: "icmp_seq=1
                // ttl=57 time=26.6 ms" gives the text after "=", split on spaces, whose first
                // piece "57" is parsed.
                String ttlStr = ping.substring(ping.indexOf("ttl"));
                ttlStr = ttlStr.substring(ttlStr.indexOf("=")+1);
                String[] strArray = ttlStr.split(" ");
                info.put("ttl", String.valueOf(Integer.parseInt(strArray[0]))); //填入ttl字段
            }
            // rtt min/avg/max/mdev = 26.608/26.608/26.608/0.000
            //抽取min,avg,max字段
            if (ping.contains("rtt"))
            {
                String lossStr = ping.substring(ping.indexOf("rtt"));
                // The +2 skips "= ", so "rtt min/avg/max/mdev = 26.608/27.1/28.0/0.5" splits on
                // "/" into min 26.608, avg 27.1 and max 28.0.
                lossStr = lossStr.substring(lossStr.indexOf("=")+2);
                String[] strArray = lossStr.split("/");
                info.put("min_rtt", String.valueOf(Float.parseFloat(strArray[0]))); //填入min_rtt
                info.put("avg_rtt", String.valueOf(Float.parseFloat(strArray[1]))); //填入avg_rtt
                info.put("max_rtt", String.valueOf(Float.parseFloat(strArray[2]))); //填入max_rtt
            }
            if (ping.contains("statistics"))
            {
                //抽取丢包率字段
                String lossStr = ping.substring(ping.indexOf("\n", ping.indexOf("statistics"))+1);
                // The summary is taken as the line right after the first line containing
                // "statistics".
                lossStr = lossStr.substring(0, lossStr.indexOf("\n"));
                //4 packets transmitted, 4 received, 0% packet loss, time 4004ms
                String[] strArray = lossStr.split(",");
                for(String str: strArray)
                {
                    // Each comma piece is parsed from the number before its keyword, e.g. "4
                    // packets transmitted, 3 received, 25% packet loss" gives transmit 4, receive
                    // 3 and lossRate 25.
                    if (str.contains("packets transmitted"))
                        transmit = Float.parseFloat(str.substring(0, str.indexOf("packets transmitted"))); //填入发送个数
                    else if (str.contains("received"))
                        receive = Float.parseFloat(str.substring(0, str.indexOf("received"))); //填入接受个数
                    else if (str.contains("errors"))
                        error = Float.parseFloat(str.substring(0, str.indexOf("errors"))); //填入错误个数
                    else if (str.contains("packet loss"))
                        lossRate = Float.parseFloat(str.substring(0, str.indexOf("%"))); //填入丢包率（windows下的丢包率字段）
                }
            }
            //1	0 received, +1 errors, 100% packet loss, time 0ms
            if (ping.contains("100%") && ping.contains("exceed") == false)
            {
                //全部网络不可达
                info.put("pkg_loss_rate", String.valueOf(lossRate)); //填入丢包率
                // With 100% loss and no "exceed" text, the parsed percentage is used directly and
                // the counts are stored as float text such as "3.0".
                info.put("send_pkg", String.valueOf(transmit)); //填入发送个数
                info.put("rece_pkg", String.valueOf(receive)); //填入接受个数
            }
            else if (transmit != 0)
            {
                //针对unicos、linux下的丢包率字段,通过received和transmit计算丢包率
                info.put("pkg_loss_rate", String.valueOf((transmit-receive)*100f/transmit)); //填入丢包率
                // The rate is computed from the counts: 4 transmitted and 3 received gives
                // (4-3)*100/4 = 25.0.
                info.put("send_pkg", String.valueOf(transmit)); //填入发送个数
                info.put("rece_pkg", String.valueOf(receive)); //填入接受个数
            }
            else if (lossRate == 0 && (error+receive) != 0)
            {
                //针对windows上的丢包率字段错误的问题，没有丢包时也显示0，无需矫正
                info.put("pkg_loss_rate", String.valueOf(error*100f/(error+receive))); //填入丢包率
                // With no transmitted count found, errors plus received stands in for packets
                // sent: 1 error and 3 received gives 1*100/4 = 25.0 and send_pkg "4.0".
                info.put("send_pkg", String.valueOf(error+receive)); //填入发送个数
                info.put("rece_pkg", String.valueOf(receive)); //填入接受个数
            }
            else
            {
                //windows上的小数点
                info.put("pkg_loss_rate", String.valueOf(lossRate)); //填入丢包率
            }
        }
        catch (Exception e)
        {
            // A parse failure keeps whichever fields were already filled and leaves the rest as
            // "".
            LogUtil.e("ENQSDK", e.toString());
        }
        return info;
    }

    //从ping返回结果中解析每次探测的时延
    private ArrayList<String> parseStepInfoFromPing(String res){
        //解析字符串成字段，ping逐个探测时延信息
        ArrayList<String> info = new ArrayList<>();
        // Returns one entry per probe line in output order; null or empty input gives an empty
        // list.
        if (res == null || res.length()<=0)
            return info;
        String ping = res.toLowerCase(); //全部转换成小写进行处理
        try
        {
            String[] pingList = ping.split("\n");
            for (String line : pingList){
                // A reply line such as "64 bytes from ...: icmp_seq=2 ttl=57 time=26.6 ms" adds
                // "26.6"; unreachable lines ("exceed") add "-1" and timeout lines add "-2".
                if (line.contains("ttl") && line.contains("icmp_seq") && line.contains("time=") && line.contains(" "))
                {
                    String pkg_time;
                    pkg_time = line.split("time=")[1].split(" ")[0];
                    info.add(pkg_time);
                }
                else if(line.contains("icmp_seq") && line.contains("exceed"))
                    info.add("-1");//“-1”标记网络不可达
                else if(line.contains("icmp_seq") && line.contains("timeout"))
                    info.add("-2");//“-2”标记请求超时
            }
        }
        catch (Exception e)
        {
            LogUtil.e("ENQSDK", e.toString());
        }
        return info;
    }

    /**
     * Returns SUCCESS unless starting or reading the probe throws; all statistics are written
     * straight into result rather than returned.
     */
    private int doPingCmd(String ip, int duration, int count, int size, String method)
    {
        int err = ErrorCode.SUCCESS.getKey();
        if (method.compareToIgnoreCase("native") == 0)
            try{
                // The payload buffer is size zero bytes and count is the number of probes; the
                // other two arguments are passed exactly as given.
                String pingResult = NativeManager.getInstance().ping(ip, new byte[size], count, 10, 200);
                // split drops trailing empty strings, so a trailing ";" does not count as an extra
                // sent packet.
                String[] rttList = pingResult.split(";");

                int sendPkg = 0;
                int recePkg = 0;
                float tempRtt;
                float minRtt = 0;
                float avgRtt = 0;
                float maxRtt = 0;
                for(String item : rttList)
                {
                    sendPkg++;
                    // Empty items and "-1.000" count as sent but lost; "12.5;-1.000;10.0" gives
                    // sent 3, received 2, min 10.0, max 12.5, avg 11.25 and loss rate 33.333332.
                    if (item == null || item.length() < 1 || item.compareToIgnoreCase("-1.000") == 0)
                        continue;
                    tempRtt = Float.parseFloat(item);
                    //填入max_rtt
                    if (tempRtt > maxRtt)
                        maxRtt = tempRtt;
                    //填入min_rtt
                    if (minRtt == 0) minRtt = tempRtt;
                    // minRtt 0 means unset, so the first reply always replaces it before later
                    // replies can lower it.
                    if (tempRtt < minRtt) minRtt = tempRtt;
                    //累加rtt用于计算avg_rtt
                    avgRtt += tempRtt;
                    //成功包加一
                    recePkg++;
                }

                //风格化原始信息，输出到result中
                this.result.put("raw_info", String.format("[%s]", pingResult.replaceAll(";", ","))); //填入各包的rtt
                // raw_info keeps every raw item, lost ones included, with ";" turned into ",".
                this.result.put("ttl", "na"); //native方式无ttl字段
                this.result.put("send_pkg", String.valueOf(sendPkg)); //填入发送数据包个数
                this.result.put("rece_pkg", String.valueOf(recePkg)); //填入接受数据包个数
                this.result.put("min_rtt", String.valueOf(minRtt));
                this.result.put("max_rtt", String.valueOf(maxRtt));
                // With no replies, avg_rtt keeps its earlier value, the empty string seeded by the
                // constructor.
                if (recePkg != 0)
                    this.result.put("avg_rtt", String.valueOf(avgRtt/recePkg));
                if (sendPkg != 0)
                    this.result.put("pkg_loss_rate", String.valueOf((float)(sendPkg-recePkg)/sendPkg*100f)); //填入丢包率
            }
            catch (Exception e)
            {
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
                e.printStackTrace();
            }
        else
        {
            Process process = null;
            StringBuilder sb = new StringBuilder();
            InputStreamReader inReader = null;
            LineNumberReader returnData = null;
            //拼接ping命令
            ArrayList<String> paramList = new ArrayList<>();
            String cmd = "ping";
            // Only IPv6 literals contain ":", so they go to ping6.
            if (ip.contains(":"))
                cmd = "ping6";
            paramList.add(cmd);
            paramList.add("-c");
            paramList.add(String.valueOf(count));
            paramList.add("-s");
            paramList.add(String.valueOf(size));
            paramList.add("-i");
            //发包间隔200ms
            paramList.add("0.2");
            paramList.add("-w");
            paramList.add(String.valueOf(duration));
            paramList.add(ip);
            try {
                process = Runtime.getRuntime().exec(paramList.toArray(new String[0]));
                // stderr is drained fully before stdout, so any error text comes first in sb and
                // is parsed together with the normal output.
                InputStreamReader errReader = new InputStreamReader(process.getErrorStream());
                returnData = new LineNumberReader(errReader);
                String line = "";
                while ((line = returnData.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                inReader = new InputStreamReader(process.getInputStream());
                returnData = new LineNumberReader(inReader);
                line = "";
                while ((line = returnData.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                err = ErrorCode.SUCCESS.getKey();
            } catch (Exception e) {
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
                e.printStackTrace();
                LogUtil.e("ENQSDK", e.toString());
            } finally {
                try {
                    if (inReader != null)
                        inReader.close();
                    if (process != null)
                        process.destroy();
                    if (returnData != null)
                        returnData.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //解析ping结果到result中
            LogUtil.v("ENQSDK", String.format("ping result:%s ", sb.toString()));
            // Parsing runs even after a read failure, so partial output can still fill fields
            // while err stays ERROR_PROCESS_EXECUTE_READ.
            HashMap<String, String> detail = parseDetailFromPing(sb.toString());
            ArrayList<String> stepsList = parseStepInfoFromPing(sb.toString());

            //风格化原始信息，输出到result中
            this.result.put("raw_info", stepsList.toString()); //填入各包的rtt
            this.result.put("ttl", detail.get("ttl")); //填入ttl字段，若没有填空字符串
            this.result.put("send_pkg", detail.get("send_pkg")); //填入发送数据包个数
            this.result.put("rece_pkg", detail.get("rece_pkg")); //填入接受数据包个数
            this.result.put("min_rtt", detail.get("min_rtt"));
            this.result.put("max_rtt", detail.get("max_rtt"));
            this.result.put("avg_rtt", detail.get("avg_rtt"));
            this.result.put("pkg_loss_rate", detail.get("pkg_loss_rate")); //填入丢包率
        }
        return err;
    }
}
