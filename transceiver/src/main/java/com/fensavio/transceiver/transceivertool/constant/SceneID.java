/*
 * Each constant carries the lowercase text that getSceneID returns, for example "main_ui" for
 * MAIN_UI.
 */
package com.fensavio.transceiver.transceivertool.constant;

//任务执行场景，写入上报和TaskReq
public enum SceneID {
    START("start"),
    MAIN_UI("main_ui");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
