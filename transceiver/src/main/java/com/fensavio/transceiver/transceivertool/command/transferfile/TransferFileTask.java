/*
 * Uploads log files from app storage to a remote server as one zip archive per file. The caller is
 * expected to run checkParamValid first: it copies and normalises keys from the message map into
 * the *Param fields, and executeTask reads only those fields. executeTask checks the path, then
 * builds a newest-first list of matching files through getFileListOrderByTimeDesc. If several
 * files match, it hands each file to a new TransferFileTask queued on TransceiverManager. If one
 * file matches, it zips it with compressFile and calls ReportBase.upload2Tdm. Both paths write
 * their outcome into the shared result map, which is reported as an event.
 */
package com.fensavio.transceiver.transceivertool.command.transferfile;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Inherits name, taskScene, taskID, type, data, result, status and errorCode from TNetCommandTask;
 * this class fills status and errorCode, and the result map is its only other output.
 */
public class TransferFileTask extends TNetCommandTask {
    /**
     * The *Param fields keep these empty or zero values until checkParamValid succeeds, so
     * executeTask depends on that call having run first.
     */
    private String logPathParam = "";
    private String authCodeParam = "";
    private String authCodesParam = "";
    private String urlParam = "";
    private String destNameParam = "";
    private String methodParam = "";
    /**
     * Clamped by checkParamValid to the range 1..FILE_DEFAUT_MAXNUM; out-of-range or unparsable
     * input becomes that maximum.
     */
    private int maxFileNumParam = 0;
    private long maxFileSizeParam = 0;

    /**
     * The message map is copied into data, so later normalisation does not touch the caller's map.
     * Every report key is pre-filled with an empty string, so the result always carries the full
     * key set even when the task fails early. Each instance gets a fresh event_id, while split
     * child tasks reuse the parent's taskid.
     */
    public TransferFileTask(String name, long taskid, String msgtype, Map<String,String> msg, String taskScene){
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = msgtype;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result.put("taskScene",taskScene);
        this.result.put("taskid", String.valueOf(taskid));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("network_type","");
        this.result.put("client_addr","");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    @Override
    public void executeTask(){
        // Start time for event_total_time, which the finally block computes on every exit path,
        // including early returns.
        long executeTaskStart = System.currentTimeMillis();
        // 日志中不输出授权码
        HashMap<String, String> logData = new HashMap<>(this.data);
        // Only the log copy loses the auth codes; data itself keeps them, so split child tasks
        // still inherit authCodes.
        logData.remove("authCode");
        logData.remove("authCodes");
        LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Begin: msg=%s,startTimeStamp=%d",this.taskID,logData.toString(),executeTaskStart));
        try {
            if(!this.checkFileGDPR(this.logPathParam)){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: checkFileGDPR fail",this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }
            // filename and client_path record the raw logPath from the message, not the resolved
            // absolute path or the pattern match.
            this.result.put("filename", this.data.get("logPath"));
            this.result.put("client_path", this.data.get("logPath"));
            this.result.put("server_path", this.data.get("destName"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            String logPath = this.logPathParam;
            // A relative logPath is resolved under the external files directory; checkFileGDPR has
            // already rejected any path containing "..".
            if(!logPath.startsWith("/")){
                logPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPath;
            }
            ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(logPath);
            if(fileList.size() == 0){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: Get src filelist is empty",this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            // 如果源文件list大于1，按更新时间拆分成多个任务分别上传
            if(fileList.size() > 1){
                // 拆分成多个任务
                String[] authCodeArrays = this.authCodesParam.split(";;");
                // Element 0 of the ";;"-split list is never used; file i takes element i+1. So the
                // list needs at least maxFileNum+1 elements. For example, with maxFileNum 3,
                // "x;;a;;b;;c" splits into 4 elements and passes, and files 0..2 get a, b and c.
                // This check uses maxFileNum even when fewer files were found.
                if((authCodeArrays.length-1) < this.maxFileNumParam){
                    LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: maxFileNum=%d,authcode.size=%d",this.taskID,this.maxFileNumParam,authCodeArrays.length));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                // Files are newest first, so the newest maxFileNum files are kept. Each child gets
                // destName suffixed _1, _2, … in that order.
                for(int i = 0;(i < fileList.size()) && (i < this.maxFileNumParam);i++){
                    String authCodeItem = authCodeArrays[i+1];
                    String destNameItem = String.format(Locale.getDefault(),"%s_%d",this.destNameParam,i+1);
                    String logPathItem = fileList.get(i).fileHandle.getPath();
                    // The child copies the whole normalised data map, including the clamped
                    // maxFileNum and maxFileSize, and overrides three keys. Its logPath names
                    // exactly one existing file, so when it runs it takes the single-file branch.
                    HashMap<String, String> newTask = new HashMap<>(this.data);
                    newTask.put("authCode",authCodeItem);
                    newTask.put("destName",destNameItem);
                    newTask.put("logPath", logPathItem);
                    // The child keeps this task's name, taskID and scene but is typed "log". This
                    // parent then ends as DONE without uploading anything itself.
                    TransceiverManager.getInstance().addTaskList(1,new TransferFileTask(this.name,this.taskID,"log",newTask,this.taskScene));
                    LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d add task: logPath=%s,destName=%s",this.taskID,logPathItem,destNameItem));
                }
                this.status = TaskStatus.DONE.getKey();
                this.errorCode = ErrorCode.SUCCESS.getKey();
                return;
            }
            // Only the single-file path reaches here, so the sum covers one file whose length was
            // read when the list was built. A size of 0 (empty or unreadable file) fails the lower
            // bound.
            long fileSize = this.getFileSize(fileList,this.maxFileNumParam);
            this.result.put("filesize", String.valueOf(fileSize));
            if((fileSize > this.maxFileSizeParam) || (fileSize < 1)){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: Src fileSize is not ok: %d",this.taskID,fileSize));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }
            String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            if(exFileDir == null || (exFileDir.length() == 0)){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: can not get exFileDir",this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            String zipPath;
            // Normalises the separator. For example, "/ext" and "/ext/" both give
            // "/ext/ENQSDK/zipfiles/".
            if(!exFileDir.endsWith("/")){
                zipPath = String.format("%s/ENQSDK/zipfiles/",exFileDir);
            }
            else{
                zipPath = String.format("%sENQSDK/zipfiles/",exFileDir);
            }
            File zipPathFile = new File(zipPath);
            if(!zipPathFile.exists()){
                // The mkdirs result is only logged. A directory that cannot be created surfaces
                // later, as a compress failure or an exception.
                LogUtil.v("ENQSDK",String.valueOf(zipPathFile.mkdirs()));
            }
            zipPath = String.format("%s%s",zipPath,this.destNameParam);
            // destName comes from the message and is appended to the directory. Canonical-path
            // containment stops values such as "../x" from placing the zip outside zipfiles.
            if(!isInsideDir(zipPathFile, new File(zipPath))){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: invalid destName %s",this.taskID,this.destNameParam));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            this.errorCode = this.compressFile(fileList, zipPath, this.maxFileNumParam);
            long compressEnd = System.currentTimeMillis();
            LogUtil.v("ENQSDK",String.valueOf(compressEnd));
            // Any compress error, or a missing output file, is reported as ERROR_SYSTEM_COMPRESS.
            // This replaces the more specific code that compressFile returned.
            if(this.errorCode != ErrorCode.SUCCESS.getKey() || !FileUtil.checkFileExsits(zipPath)){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: Compress zip file %s",this.taskID,zipPath));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }
            long zipFileSize = FileUtil.getFileSize(zipPath);
            // A second size limit applies to the compressed archive, separate from the source-size
            // limit in maxFileSizeParam.
            if((zipFileSize > ConfigConsts.FILE_COMPRESS_MAXSIZE) || (zipFileSize < 1)){
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Failed: compressed filesize is not ok: %d",this.taskID,zipFileSize));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }
            this.errorCode = ReportBase.getInstance().upload2Tdm(zipPath, this.destNameParam, this.urlParam, this.authCodeParam, this.methodParam);
            long uploadFileEnd = System.currentTimeMillis();
            // upload_time measures only the upload call, timed from the end of compression.
            this.result.put("upload_time", String.valueOf(uploadFileEnd-compressEnd));
            if(this.errorCode == ErrorCode.SUCCESS.getKey()) {
                this.status = TaskStatus.DONE.getKey();
            } else if (this.errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                this.status = TaskStatus.REDO.getKey();
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Fail:response is null(timeout) ",this.taskID));
            } else {
                this.status = TaskStatus.FAILED.getKey();
                LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ",this.taskID));
            }
            return;
        } catch (Exception e) {
            // Also catches IOException from the canonical-path checks and runtime errors from the
            // path and file code, and reports them all as an unknown failure.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Fail:%s",this.taskID,e.toString()));
            return;
        } finally{
            LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d End ",this.taskID));
            // Runs after every return above, so event_code always reflects the final errorCode,
            // including the early-failure codes.
            this.result.put("event_code", String.valueOf(this.errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            this.result.put("event_total_time", String.valueOf(executeTaskEnd-executeTaskStart));
        }
    }

    /**
     * Returns false as soon as a required key (type, logPath, authCode, authCodes, url, destName)
     * is missing or empty, which leaves the later fields unset. Optional keys get defaults written
     * back into data, so split children inherit the normalised values.
     */
    @Override
    public boolean checkParamValid(){
        if(this.data == null){
            return false;
        }
        if(!this.data.containsKey("type")){
            return false;
        }
        if(!this.data.containsKey("logPath") || this.data.get("logPath") == null || this.data.get("logPath").length() < 1){
            return false;
        }
        else{
            this.logPathParam = this.data.get("logPath");
        }
        if(!this.data.containsKey("authCode") || this.data.get("authCode") == null || this.data.get("authCode").length() < 1){
            return false;
        }
        else{
            this.authCodeParam = this.data.get("authCode");
        }
        if(!this.data.containsKey("authCodes") || this.data.get("authCodes") == null || this.data.get("authCodes").length() < 1){
            return false;
        }
        else{
            this.authCodesParam = this.data.get("authCodes");
        }
        if(!this.data.containsKey("url") || this.data.get("url") == null || this.data.get("url").length() < 1){
            return false;
        }
        else{
            this.urlParam = this.data.get("url");
        }
        if(!this.data.containsKey("destName") || this.data.get("destName") == null || this.data.get("destName").length() < 1){
            return false;
        }
        else{
            this.destNameParam = this.data.get("destName");
        }
        if(!this.data.containsKey("bucket") || this.data.get("bucket") == null || this.data.get("bucket").length() < 1){
            // Only data gets the default bucket; no field of this class reads bucket.
            this.data.put("bucket",ConfigConsts.COS_DEFAULT_BUCKET);
        }
        if(!this.data.containsKey("method") || this.data.get("method") == null || this.data.get("method").length() < 1){
            this.data.put("method","tdm-binary");
        }
        this.methodParam = this.data.get("method");
        try{
            // A missing key gives parseInt(null), which throws and falls into the catch, so
            // absence behaves like an invalid value.
            int maxFileNum = Integer.parseInt(this.data.get("maxFileNum"));
            if (maxFileNum < 1 || maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
                this.data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
                this.maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
            } else {
                this.maxFileNumParam = maxFileNum;
            }
        }catch (Exception e){
            this.data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
            this.maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
        }
        try {
            // Parsed as int, so a value beyond int range throws and falls back to
            // FILE_DEFAUT_MAXSIZE instead of being compared.
            int maxFileSize = Integer.parseInt(this.data.get("maxFileSize"));
            if (maxFileSize < 1 || maxFileSize > ConfigConsts.FILE_DEFAUT_MAXSIZE) {
                this.data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
                this.maxFileSizeParam = ConfigConsts.FILE_DEFAUT_MAXSIZE;
            } else {
                this.maxFileSizeParam = maxFileSize;
            }
        }catch (Exception e){
            this.data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
            this.maxFileSizeParam = ConfigConsts.FILE_DEFAUT_MAXSIZE;
        }
        // Only null or absence is replaced; an empty sensitiveInfo is kept as given.
        if(!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }
        return true;
    }

    /**
     * Compares canonical paths, with symlinks and ".." resolved, and adds a trailing separator to
     * the base. This keeps a sibling such as "zipfiles2" from matching "zipfiles". The length test
     * rejects a target that resolves to the directory itself, such as "sub/..".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        if(!basePath.endsWith(File.separator)){
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
    }

    /**
     * Sums the sizes of the first maxFileNum entries. For example, sizes 100, 50, 30 with
     * maxFileNum 2 give 150. An out-of-range maxFileNum returns 0, which the caller's lower bound
     * then rejects.
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList,int maxFileNum){
        long fileSize = 0;
        if (maxFileNum < 1 || maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
            return fileSize;
        }
        int count = 0;
        for(UploadFileInfo item: fileList){
            if(count >= maxFileNum){
                break;
            }
            fileSize = fileSize + item.fileSize;
            count++;
        }
        return fileSize;
    }

    /**
     * Writes the first maxFileNum files of the list into one zip. Each entry takes the bare file
     * name. Returns SUCCESS, ERROR_SYSTEM_NO_FILE or ERROR_SYSTEM_IO, and never throws
     * IOException.
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList,String zipFile,int maxFileNum){
        int error = ErrorCode.SUCCESS.getKey();
        File dstFile = new File(zipFile);
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(dstFile));
            int count = 0;
            for(UploadFileInfo srcFile: fileList){
                fis = new FileInputStream(srcFile.fileHandle);
                zos.putNextEntry(new ZipEntry(srcFile.fileHandle.getName()));
                int len;
                byte[] buffer = new byte[1024];
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                count++;
                // The count is checked after a file is written, so at least one file goes into the
                // zip even when maxFileNum is below 1.
                if(count>=maxFileNum){
                    break;
                }
            }
            zos.close();
        } catch (FileNotFoundException e) {
            error = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            error = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally{
            try{
                if(null != zos){
                    zos.close();
                }
                if(null != fis){
                    fis.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * Captures modification time and length once, at construction, so later changes to the file do
     * not affect sorting or size checks.
     */
    private static class UploadFileInfo implements Comparable<UploadFileInfo>{
        private File fileHandle;
        private long modifyTime;
        private long fileSize;

        private UploadFileInfo(File file){
            this.fileHandle = file;
            this.modifyTime = file.lastModified();
            this.fileSize = file.length();
        }

        @Override
        public int compareTo(UploadFileInfo o) {
            // Orders oldest first; the caller reverses the sorted list to get newest first.
            return Long.compare(this.modifyTime, o.modifyTime);
        }
    }

    // 如果FilePath不存在，把最后一级作为正则表达式匹配父目录中的文件
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String filePath){
        // Either way, the list holds only regular files, newest first. Subdirectories are skipped
        // and not searched.
        ArrayList<UploadFileInfo> fileList = new ArrayList<UploadFileInfo>();
        String targetFilePath = filePath;
        // Drops one trailing slash so that the last path segment is the name, or the pattern,
        // rather than an empty string.
        if(filePath != null && filePath.endsWith("/")){
            targetFilePath = filePath.substring(0,filePath.length()-1);
        }
        if(!FileUtil.checkFileExsits(targetFilePath)){ // 文件名作为正则
            // Splitting on "/" means the pattern itself cannot contain a slash. For example,
            // "/x/logs/app_.*" splits into "", "x", "logs", "app_.*".
            String[] pathSplitArray = targetFilePath.split("/");
            // A path with fewer than three segments, such as "/name", has no usable parent
            // directory, so nothing is returned.
            if(pathSplitArray.length < 3){
                return fileList;
            }
            String targetLastPathItem = pathSplitArray[pathSplitArray.length-1];
            Pattern targetLastPathPattern = null;
            try {
                // An invalid regex returns an empty list, which executeTask reports as
                // ERROR_SYSTEM_FILELIST_EMPTY.
                targetLastPathPattern = Pattern.compile(targetLastPathItem);
            }catch (Exception e){
                e.printStackTrace();
                return fileList;
            }
            StringBuilder targetParentPathBuilder = new StringBuilder();
            for(int i = 0;i < pathSplitArray.length-1;i++){
                // Empty segments from leading or doubled slashes are dropped, and the parent is
                // always rebuilt as an absolute path; "/x//logs/p" gives "/x/logs".
                if(pathSplitArray[i].length() > 0){
                    targetParentPathBuilder.append("/").append(pathSplitArray[i]);
                }
            }
            File f = new File(targetParentPathBuilder.toString());
            if(f.isFile()){
                // If the parent is itself a file, that file is returned and the pattern is
                // ignored.
                fileList.add(new UploadFileInfo(f));
            }
            else if(f.isDirectory()){
                File[] dirList = f.listFiles();
                if(dirList == null){
                    return fileList;
                }
                for(File fileItem:dirList){
                    if(!fileItem.isFile()){
                        continue;
                    }
                    // matches() must cover the whole file name. "app_.*" matches "app_1.log" but
                    // not "old_app_1.log".
                    if(targetLastPathPattern.matcher(fileItem.getName()).matches()){
                        fileList.add(new UploadFileInfo(fileItem));
                    }
                }
            }
            Collections.sort(fileList);
            // Reversing after an ascending stable sort puts the newest first and reverses the
            // order of files with equal timestamps.
            Collections.reverse(fileList);
            return fileList;
        }
        File f = new File(targetFilePath);
        if(f.isFile()){
            fileList.add(new UploadFileInfo(f));
        }
        else if(f.isDirectory()){
            File[] dirList = f.listFiles();
            if(dirList == null){
                return fileList;
            }
            for(File fileItem:dirList){
                if(!fileItem.isFile()){
                    continue;
                }
                fileList.add(new UploadFileInfo(fileItem));
            }
        }
        Collections.sort(fileList);
        Collections.reverse(fileList);
        return fileList;
    }

    /**
     * Returns false when the external files directory or package name is unavailable, or when the
     * path contains "..". An absolute path must also lie inside the app directory according to
     * FileUtil.isInAppDir. A relative path passes here and is later joined under the external
     * files directory.
     */
    private boolean checkFileGDPR(String filePath){
        String appFilePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String appPackageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if(appFilePath == null || appFilePath.length() == 0 || appPackageName == null || appPackageName.length() == 0){
            return false;
        }
        if(filePath.contains("..")){
            return false;
        }
        if(filePath.startsWith("/")){
            return FileUtil.isInAppDir(TransceiverManager.getInstance().getAppContext(), filePath);
        }
        return true;
    }
}
