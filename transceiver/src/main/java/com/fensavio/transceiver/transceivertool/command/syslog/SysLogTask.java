/*
 * Collects Android logcat output on request, then zips and uploads it. executeTask prepares a
 * per-task log directory and a zip directory under the app's external files directory, and builds
 * one capture thread per requested buffer type. It then starts a worker thread that runs
 * startLogCatThread, uploadFiles and reportResult, while it waits up to 5 seconds for every
 * capture thread to signal it has begun. Capture threads share threadMap, both latches,
 * resultBuffer and the result map with the task. checkParamValid fills the defaults for
 * type_filter, duration and max_size, which later steps parse without null checks.
 */
package com.fensavio.transceiver.transceivertool.command.syslog;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.DateUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SysLogTask extends TNetCommandTask {
    /**
     * Created in startLogCatThread and sized to the number of capture threads; each thread counts
     * it down as its last step, so awaiting it means every log file has been closed.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Counted down at the top of each capture thread's run; executeTask's finally block waits on
     * it to decide whether setup succeeded.
     */
    private CountDownLatch countDownLatchAfterCreateThread = null;
    /**
     * External files dir + /ENQSDK/logcat/ + taskID; holds one logcat_<type>.log per capture
     * thread, and the whole directory is compressed.
     */
    private String logCatDirPath = "";
    /**
     * Shared zipFiles/ directory beside the per-task directories; the trailing slash lets zipFiles
     * append the file name directly.
     */
    private String logCatZipPath = "";
    private Thread executeThread = null;
    /**
     * Keyed by LogCatType value, so a type repeated in type_filter yields one thread only; stop()
     * empties it.
     */
    private Map<String,LogcatThread> threadMap;
    /**
     * A StringBuffer because several capture threads append "type:done;" or "type:failed;" to it
     * concurrently.
     */
    private StringBuffer resultBuffer = new StringBuffer();
    private String zipFilePath = "";
    /**
     * Unit is megabytes: checkParamValid caps max_size at this value and the capture thread
     * multiplies by 1024*1024, so 1024 allows about 1 GiB per file.
     */
    private static final long maxFileSize = 1024;
    private static final String logCatDir = "/ENQSDK/logcat/";

    /**
     * Copies msg into data and prefills result with every report key set to an empty string, so a
     * report holds the full key set even when a step fails early.
     */
    public SysLogTask(String name,long taskID, String type, Map<String,String> msg, String taskScene) {
        this.taskScene = taskScene;
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        data.putAll(msg);
        threadMap = new HashMap<>();

        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("type_filter","");
        result.put("duration","");
        result.put("threads_result","");
        result.put("threads_status","");
        result.put("exec_time","");
        result.put("filename","");
        result.put("filesize","");
        result.put("client_path","");
        result.put("server_path","");
        result.put("upload_time","");
        result.put("event_code","");
        result.put("event_total_time","");
    }

    @Override
    public void executeTask() {
        // Start time for event_total_time, which the finally block computes.
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Begin: msg=%s,startTimeStamp=%d"
                , taskID, this.data.toString(),executeTaskStart));

        try {

            result.put("duration",this.data.get("duration"));
            result.put("type_filter",this.data.get("type_filter"));
            result.put("network_type" , TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr" , TransceiverManager.getInstance().localIp4);
            String externalFile = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            this.logCatDirPath = externalFile + logCatDir + this.taskID;

            // On failure no threads are built; the finally block still runs and sets the final
            // status and error code, because the creation latch stays null.
            if (!FileUtil.createDirs(logCatDirPath)){
                LogUtil.e("ENQSDK","创建任务日志文件夹失败: " + logCatDirPath);
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            this.logCatZipPath = externalFile + logCatDir + "zipFiles/";
            if (!FileUtil.createDirs(logCatZipPath)){
                LogUtil.e("ENQSDK","创建任务日志压缩包文件夹失败: " + logCatZipPath);
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            // Only builds the threads; none of them is started here.
            this.errorCode = initLogCatThread();

            if (this.errorCode == ErrorCode.SUCCESS.getKey()){
                if (countDownLatchAfterCreateThread == null){
                    // One count per distinct buffer type, matching the countDown in each
                    // LogcatThread.run.
                    countDownLatchAfterCreateThread = new CountDownLatch(threadMap.size());
                }

                if (this.executeThread == null) {
                    // Collection and upload can last up to the requested duration, so they run
                    // here and executeTask itself returns after the short creation wait.
                    this.executeThread = new Thread(){
                        @Override
                        public void run() {
                            super.run();

                            //开始执行采集线程
                            errorCode = startLogCatThread();

                            if (errorCode == ErrorCode.SUCCESS.getKey()){
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i("ENQSDK","logcat线程执行完成");
                            }else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i("ENQSDK","logcat线程执行失败");
                            }

                            //上传文件
                            errorCode = uploadFiles();

                            //判断是否已上传
                            if (errorCode == ErrorCode.SUCCESS.getKey()){
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i("ENQSDK","logcat上传日志完成");
                                result.put("filename",data.get("logPath"));
                                // Size is read from the zip written by zipFiles, and client_path
                                // is set to that same zip path.
                                result.put("filesize",String.valueOf(FileUtil.getFileSize(zipFilePath)));
                                result.put("client_path",zipFilePath);
                                result.put("server_path",data.get("destName"));
                                result.put("upload_time",DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
                            }else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i("ENQSDK","logcat上传日志失败");
                            }
                            // Overwrites the "created" or "failed" value set by executeTask's
                            // finally block; threads_result is the concatenation, for example
                            // "main:done;radio:failed;".
                            result.put("threads_status","done");
                            result.put("threads_result",resultBuffer.toString());
                            reportResult();
                        }

                    };
                    this.executeThread.start();

                }

            }
            else {
                this.status = TaskStatus.FAILED.getKey();
                LogUtil.i("ENQSDK","执行失败");
            }

        }catch (Exception e){
            // Catches failures during setup, for example a NullPointerException from a missing
            // type_filter when checkParamValid was not called.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Fail:%s",taskID,e.toString()));
        }finally {

            try{
                // Success means only that every capture thread entered run within 5 seconds, not
                // that logs were collected; a null latch, as after an init or directory failure,
                // takes the failed branch.
                if (countDownLatchAfterCreateThread != null
                        && countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS)){
                    LogUtil.i("ENQSDK", "所有子线程已创建");
                    this.status = TaskStatus.DONE.getKey();
                    this.errorCode = ErrorCode.SUCCESS.getKey();
                    this.result.put("threads_status","created");
                }else {
                    LogUtil.w("ENQSDK", "达到等待超时时间，可能创建子线程失败");
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
                    this.result.put("threads_status","failed");
                }

            }catch (InterruptedException e){
                LogUtil.i("ENQSDK", "收到中断信号");
                // Interrupts the capture threads so they stop writing.
                stop();
            }

            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d End ", taskID));
            // These values cover setup and the creation wait only, not the collection that the
            // worker thread is still running.
            this.result.put("event_code",String.valueOf(this.errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            this.result.put("event_total_time",String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    /**
     * 初始化LogCatThread
     */
    private int initLogCatThread(){

        // The format is "type:filter;type:filter", e.g. "main:ActivityManager; radio" gives a main
        // thread run with -s ActivityManager and a radio thread with no filter; the default
        // "base:" gives base with an empty filter.
        String typeFilters = this.data.get("type_filter");
        String[] splitTypeFilteres = typeFilters.split(";");

        for (String str : splitTypeFilteres){
            String[] splitTypeAndFilter = str.split(":");
            String type = splitTypeAndFilter[0].trim();
            String filter = "";
            if (splitTypeAndFilter.length > 1){
                filter = splitTypeAndFilter[1].trim();

            }

            try{
                // valueOf matches enum constant names exactly and case-sensitively; an unknown
                // name throws IllegalArgumentException, which is caught below so that entry is
                // skipped.
                LogCatType logCatType = LogCatType.valueOf(type);
                if (threadMap.containsKey(logCatType.getValue())){
                    LogUtil.i("ENQSDK", String.format("type[%s]已存在",type));
                }else {
                    LogcatThread logcatThread = new LogcatThread(filter,logCatType);
                    // Daemon threads do not keep the process alive.
                    logcatThread.setDaemon(true);
                    logcatThread.setName(String.format("enq_log_%s_thread",logCatType.getValue()));
                    threadMap.put(logCatType.getValue(),logcatThread);
                }

            }catch (Exception e){
                LogUtil.e("ENQSDK", String.format("日志类型[%s]不存在",str));
            }
        }

        // Fails only when no entry named a valid type; a mix of valid and invalid entries still
        // succeeds.
        if (threadMap.size() < 1){
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 开始logcat采集
     */
    private int startLogCatThread(){

        if (this.countDownLatch != null){
            this.countDownLatch = null;
        }
        // A fresh latch on each call, sized to the threads about to start.
        this.countDownLatch = new CountDownLatch(threadMap.size());
        long threadExecInterval;
        long threadStart = System.currentTimeMillis();

        try {

            for (LogcatThread logcatThread : threadMap.values()){
                LogUtil.i("ENQSDK",String.format("线程[%s]启动",logcatThread.getName()));
                logcatThread.start();
            }

            // Seconds, already clamped to 1..3600 by checkParamValid.
            long duration = Integer.parseInt(this.data.get("duration"));
            // Returns true early when every thread ended by itself, for example because each
            // reached max_size.
            if (this.countDownLatch.await(duration,TimeUnit.SECONDS)){
                LogUtil.w("ENQSDK","所有子线程已停止");
            }else {
                LogUtil.i("ENQSDK","达到执行超时时间，主动停止子线程");
                // stop interrupts the threads and empties threadMap; they still hold the latch
                // field and count it down when they exit.
                stop();
                // 等子线程写完并关闭文件后再压缩上传
                this.countDownLatch.await();
            }
        }catch (InterruptedException e){
            LogUtil.i("ENQSDK","收到中断信号");
            stop();
        }

        threadExecInterval = System.currentTimeMillis() - threadStart;
        // Wall-clock milliseconds from starting the threads to this point.
        this.result.put("exec_time",String.valueOf(threadExecInterval));

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 上传压缩文件
     */
    public int uploadFiles(){
        // If the zip cannot be built, nothing is uploaded.
        if (!zipFiles()){
            LogUtil.e("ENQSDK","生成压缩文件失败");
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        String destName = data.get("destName");
        String authCode = data.get("authCode");
        String method = data.get("method");

        // The upload's own code is returned unchanged and compared with SUCCESS by the worker
        // thread.
        return ReportBase.getInstance().upload2Tdm(zipFilePath,
                destName,data.get("url"),authCode,method);

    }

    /**
     * 压缩文件到zip目录
     * @return 是否压缩成功
     */
    private boolean zipFiles(){

        File originFile = new File(logCatDirPath);
        File zipFileDir = new File(logCatZipPath);

        if (originFile.exists() && zipFileDir.exists()){

            String destFileName = data.get("destName");
            // Rejects a missing destName or one whose canonical path leaves the zip directory,
            // e.g. "../a.zip".
            if (destFileName == null || !isInsideDir(zipFileDir, new File(zipFileDir, destFileName))){
                LogUtil.e("ENQSDK", String.format("压缩文件名[%s]无效", destFileName));
                return false;
            }
            this.zipFilePath = logCatZipPath + destFileName;

            // Compresses the whole task directory, so every per-type log file goes into one
            // archive.
            return FileUtil.compress(logCatDirPath,zipFilePath);

        }

        return false;
    }

    private static boolean isInsideDir(File dir, File file){
        try {
            // Appending the separator keeps a sibling such as "zipFiles2/a.zip" from matching the
            // prefix, and also rejects a name that resolves to the directory itself.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * 停止所有子线程
     */
    public void stop(){

        // A second call after the map was cleared does nothing.
        if (threadMap.size() < 1){
            return;
        }

        for (LogcatThread logcatThread : threadMap.values()){
            if (logcatThread != null) {
                // interrupt only sets a flag or breaks a pending wait; the capture loop notices
                // within about 300 ms.
                logcatThread.interrupt();
            }
        }

        // Once cleared, later stop calls are no-ops; the stopped threads still count down
        // countDownLatch.
        threadMap.clear();

    }

    @Override
    public boolean checkParamValid() {
        // authCode, url and destName are required; the remaining keys get defaults. Returns false
        // for the first missing required key.
        if (data == null){
            return false;
        }

        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1){
            return false;
        }

        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1){
            return false;
        }

        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1){
            return false;
        }

        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1){
            data.put("method","tdm-binary");
        }

        if (!data.containsKey("type_filter") || data.get("type_filter") == null || data.get("type_filter").length() < 1){
            // "base:" selects the base type with no tag filter.
            data.put("type_filter","base:");
        }
        if (!data.containsKey("duration") || data.get("duration") == null || data.get("duration").length() < 1){
            data.put("duration","3600");
        }

        if (!data.containsKey("max_size") || data.get("max_size") == null || data.get("max_size").length() < 1){
            data.put("max_size", String.valueOf(maxFileSize));
        }
        //进行整数转换和判断，超出范围则设置为默认maxFileSize,不存在时使用默认值
        long max_size = Long.parseLong(data.get("max_size"));
        if (max_size < 1 || max_size > maxFileSize){
            data.put("max_size", String.valueOf(maxFileSize));
        }

        // Same clamp for duration: "7200" or "0" become 3600.
        int duration = Integer.parseInt(data.get("duration"));
        if (duration > 3600 || duration < 1){
            duration = 3600;
            data.put("duration", String.valueOf(duration));
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null){
            data.put("sensitiveInfo", "");
        }
        return true;
    }

    /**
     * Captures one logcat buffer into its own file until it is interrupted or the file reaches
     * max_size.
     */
    private class LogcatThread extends Thread{

        private LogCatType type;
        private String filter;
        /**
         * For radio with filter "RIL" this becomes /system/bin/logcat -b radio -s RIL; base adds
         * no -b, so logcat reads its default buffers.
         */
        List<String> logCmdList = new ArrayList<>();
        List<String> logClearCmdList = new ArrayList<>();
        String logcatPath = "";
        /**
         * Only a timed sleep monitor; no code here calls notify on it, so each wait ends after 300
         * ms or on interrupt.
         */
        private final Object lockObject = new Object();

        LogcatThread(String filter ,LogCatType type){
            this.type = type;
            this.filter = filter;
            logCmdList.add("/system/bin/logcat");

            if (type != LogCatType.base){
                logCmdList.add("-b");
                logCmdList.add(type.getValue());
            }

            if (!(filter == null || filter.isEmpty())){
                logCmdList.add("-s");
                logCmdList.add(filter);
            }

            logClearCmdList.add("/system/bin/logcat");
            logClearCmdList.add("-c");

            // Relies on executeTask having set logCatDirPath before initLogCatThread builds the
            // threads; otherwise logcatPath stays empty.
            if (logCatDirPath.length() > 0){
                logcatPath = String.format("%s/logcat_%s.log",logCatDirPath,type.getValue());
            }


        }

        @Override
        public void run() {
            super.run();

            // Tells executeTask this thread is running, before any file or process work.
            if (countDownLatchAfterCreateThread != null){
                countDownLatchAfterCreateThread.countDown();
            }

            LogUtil.i("ENQSDK",String.format("日志线程[%s]开始执行[type=%s][filter=%s]",
                    this.getName(),this.type.getValue(),this.filter));

            //删除原有log文件
            if (!FileUtil.deleteFile(this.logcatPath)){
                LogUtil.e("ENQSDK",String.format("删除文件[%s]失败",logcatPath));
            }

            //仍存在时再次删除log文件
            File logcatFile = new File(this.logcatPath);
            if (logcatFile.exists()){
                if (!logcatFile.delete()){
                    LogUtil.e("ENQSDK",String.format("删除文件[%s]失败",logcatPath));
                }
            }

            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            Process process = null;
            ProcessBuilder processBuilder = new ProcessBuilder();
            long messageLength =0;


            try{
                // createNewFile returns false if the file still exists, which is recorded as
                // failed.
                if (logcatFile.createNewFile()){
                    LogUtil.i("ENQSDK", String.format("创建文件[%s]成功",this.logcatPath));

                    LogUtil.i("ENQSDK", String.format("开始采集[%s]日志",this.type.getValue()));
                    fileOutputStream = new FileOutputStream(logcatFile,true);

                    // Runs logcat -c and waits for it to finish, so only entries logged after this
                    // point are captured.
                    Process clearProcess = processBuilder.command(logClearCmdList).start();
                    clearProcess.waitFor();
                    clearProcess.destroy();

                    process = processBuilder.command(logCmdList).start();
                    inputStream = process.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line = null;
                    boolean belowMaxSize = true;
                    // Megabytes to bytes: the default 1024 gives 1073741824.
                    long maxSize = Long.parseLong(data.get("max_size")) * 1024 * 1024;

                    while (true){

                        // ready() is checked first so readLine runs only when input is buffered,
                        // which keeps the loop from blocking where an interrupt would go
                        // unnoticed.
                        if (!Thread.currentThread().isInterrupted() && bufferedReader.ready()
                                && (line = bufferedReader.readLine()) != null){
                            // readLine strips the line ending, so a newline is added back;
                            // messageLength counts bytes in the platform default charset.
                            line = String.format("%s\n",line);
                            byte[] linesWrite = line.getBytes();
                            fileOutputStream.write(linesWrite);
                            messageLength += linesWrite.length;
                            // Below the limit, keep reading without sleeping.
                            if (messageLength < maxSize){
                                continue;
                            }
                            // The line that crosses the limit is still written, so the file can
                            // slightly exceed maxSize.
                            belowMaxSize = false;
                        }
                        // No input pending: sleep up to 300 ms. An interrupt during the wait
                        // throws InterruptedException and is logged as failed.
                        if (belowMaxSize && !bufferedReader.ready()){
                            synchronized (this.lockObject){
                                this.lockObject.wait(300);
                            }
                        }
                        // Exits when the interrupt flag was set outside the wait, or once the size
                        // limit is hit.
                        if (Thread.currentThread().isInterrupted() || !belowMaxSize){
                            break;
                        }
                    }
                    LogUtil.i("ENQSDK", String.format("停止采集[%s]日志",this.type.getValue()));
                    // Recorded as done both for a size-limit stop and for an interrupt seen
                    // through the flag.
                    resultBuffer.append(String.format("%s:done;",type.getValue()));
                }else {
                    LogUtil.e("ENQSDK", String.format("创建文件[%s]失败",this.logcatPath));
                    resultBuffer.append(String.format("%s:failed;",type.getValue()));
                }
            }catch (IOException e){
                LogUtil.e("ENQSDK", String.format("创建文件[%s]失败",this.logcatPath));
                resultBuffer.append(String.format("%s:failed;",type.getValue()));
            }catch (InterruptedException e){
                LogUtil.e("ENQSDK", String.format("线程[%s]被中断",this.getName()));
                resultBuffer.append(String.format("%s:failed;",type.getValue()));
            }catch (NumberFormatException e){
                LogUtil.e("ENQSDK", String.format("线程[%s]获取最大值失败",this.getName()));
                resultBuffer.append(String.format("%s:failed;",type.getValue()));
            }finally {

                // Closes the pipe, ends the logcat process and closes the file, so the zip step
                // sees complete data.
                if (inputStream != null){

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null){
                    process.destroy();
                }
                if (fileOutputStream != null){
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            LogUtil.i("ENQSDK",String.format("日志线程[%s]结束执行[type=%s][filter=%s]",
                    this.getName(),this.type.getValue(),this.filter));


            //线程完成和执行超时，都会执行这一步
            if(countDownLatch != null){
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Constant names are what type_filter must contain; each value is used as the map key, the -b
     * argument, the thread name suffix and the file name suffix.
     */
    private enum LogCatType{
        base("base"),
        radio("radio"),
        system("system"),
        events("events"),
        main("main");

        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        LogCatType(String value){
            this.value = value;

        }
    }
}
