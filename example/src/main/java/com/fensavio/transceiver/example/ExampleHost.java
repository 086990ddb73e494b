/*
 * Runs one whole session as a single Robolectric test, which can also be started as a plain
 * program through main. The order matters: the servers listen and the device state is set before
 * TaskSystem starts, and the callback is registered before start. The reports are then awaited one
 * by one from the events TDataMaster keeps, and the run fails on the first report that never
 * arrives.
 */
package com.fensavio.transceiver.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.stubs.Backend;
import com.fensavio.transceiver.stubs.ProbeServers;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.tdatamaster.tdm.TDataMaster;
import com.tencent.gcloud.tasksystem.TaskSystem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The host app of the example: Robolectric stands in for the phone. It starts the stand-ins,
 * sets the device up, starts the SDK through TaskSystem and prints what the served tasks report.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Runs this class through JUnitCore so it works as a console program; each failure is printed
     * with its stack trace, and the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runGame() throws Exception {
        // The stubs.dir system property must be set; without it getProperty gives null and the
        // File constructor throws a NullPointerException.
        File stubs = new File(System.getProperty("stubs.dir"));
        File logcat = new File("/system/bin/logcat");
        // This path is on the file system of the machine running the JVM; the logcat from
        // stubs.dir is copied there only when nothing exists yet, so an existing file is never
        // replaced.
        if (!logcat.exists()) {
            logcat.getParentFile().mkdirs();
            Files.copy(new File(stubs, "logcat").toPath(), logcat.toPath());
            logcat.setExecutable(true);
        }
        Backend backend = new Backend("127.0.0.1", 443, new File(stubs, "keystore.p12"));
        backend.start();
        new ProbeServers("127.0.0.1").start();

        // The phone: permissions granted, a Wi-Fi network up, a file the server will ask for.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        FileUtil.saveFile(FileUtil.getExFileDir(app) + "/transfer/report.txt", "match 42 report\n");

        TaskSystem.Instance.init(app);
        TransceiverManager.getInstance().registerCallback(new VmpCallback() {
            @Override
            public int notifySystemInfo(String json) {
                System.out.println("[game callback] " + json);
                return 0;
            }
        });
        TaskSystem.Instance.start("example-openid", "https://127.0.0.1");

        // Each row holds an event name, a key and the expected value; the first four only need the
        // event itself, while ENQ_logcat waits until threads_status is "done". Each wait lasts up
        // to 30 s and they run in turn, so a failing run can take up to 150 s.
        for (String[] report : new String[][]{{"ENQ_sdk", "event_name", "ENQ_sdk"}, {"ENQ_ping", "event_name", "ENQ_ping"},
                {"ENQ_signalpipe", "event_name", "ENQ_signalpipe"}, {"ENQ_log", "event_name", "ENQ_log"},
                {"ENQ_logcat", "threads_status", "done"}}) {
            Map<String, String> event = TDataMaster.await(report[0], report[1], report[2], 30000);
            if (event == null) {
                throw new AssertionError("no report " + report[0]);
            }
            System.out.println("[report] " + report[0] + " " + event);
        }
        backend.stop();
    }
}
