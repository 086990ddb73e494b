/*
 * Contract for a local task: checkParam checks a string parameter map, and exceuteLocalTask runs
 * with extra data, a uuid and a callback, both returning int codes.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

//本地任务接口
public interface ILocalTask {

    int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback ENQLocalTaskCallback);

    int checkParam(HashMap<String, String> param);

}
