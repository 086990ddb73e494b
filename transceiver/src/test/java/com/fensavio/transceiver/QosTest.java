/*
 * Runs a QoS grant and release against a local Backend stub while the device appears to be on an
 * LTE cellular network. The test points the manager at the stub, enables QoS with a token URL on
 * that stub, and registers a callback whose queue receives the qosInfo signals. startQos must then
 * produce a granted signal, TDataMaster reports for the QoS info and the token call, and a record
 * of the target IP in the ENQSDK file. stopQos must produce a released signal and drop the IP from
 * that record.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.stubs.Backend;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.tdatamaster.tdm.TDataMaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QosTest {
    @Test
    public void qosIsGrantedOn4GAndReleased() throws Exception {
        // The keystore path is relative, so the test expects to run from the module directory; the
        // address used below comes from getAddress rather than from a fixed port.
        Backend backend = new Backend("127.0.0.1", 0, new File("../stubs/keystore.p12"));
        backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Reading the data network type needs READ_PHONE_STATE, so it is granted before LTE is
        // set.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network reports cellular transport and the telephony data type is LTE, which
        // together make the device look like it is on 4G.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        TransceiverManager manager = TransceiverManager.getInstance();
        manager.initByXid("xid-1", "https://127.0.0.1", app);
        // baseUrl is overwritten after initByXid so that requests go to the stub, not to the URL
        // passed to init.
        manager.baseUrl = backend.getAddress();
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverQos\":true},\"config\":{\"qos\":"
                + "{\"securityTokenUrl\":\"https://" + backend.getAddress() + "/qos/token\",\"qosType\":\"qCloud\"}}}"));
        // Capacity 4 is enough here: the test reads one grant signal and one release signal.
        final BlockingQueue<String> signals = new ArrayBlockingQueue<>(4);
        // registerCallback keeps a callback that is already set, so the old one is removed first.
        manager.unRegisterCallback();
        manager.registerCallback(new VmpCallback() {
            @Override
            public int notifySystemInfo(String json) {
                signals.add(json);
                return 0;
            }
        });

        manager.startQos("127.0.0.1");
        JSONObject granted = new JSONObject(signals.poll(20, TimeUnit.SECONDS)).getJSONObject("qosInfo");
        assertTrue(granted.getBoolean("qosState"));
        assertEquals(600, granted.getInt("qosDuration"));
        // TDataMaster.await blocks for up to 5000 ms until the named event is reported, and
        // returns its fields.
        assertEquals("0", TDataMaster.await("ENQ_qosInfo", 5000).get("eventcode"));
        Map<String, String> token = TDataMaster.await("ENQ_qosApiMonitor", "function", "qos189gettoken", 5000);
        assertEquals("200", token.get("respCode"));
        // respMsg doubles as the failure message, so any unwanted text shows in the report.
        assertFalse(token.get("respMsg"), token.get("respMsg").contains("result"));
        // The ENQSDK record under the external files dir must list the target IP while QoS is
        // held, and must no longer list it after stopQos.
        String record = FileUtil.getStringFromFile(manager.getExFileDir() + "/ENQSDK/.enq");
        assertTrue(record, record.contains("127.0.0.1"));

        manager.stopQos("127.0.0.1");
        assertFalse(new JSONObject(signals.poll(20, TimeUnit.SECONDS)).getJSONObject("qosInfo").getBoolean("qosState"));
        assertFalse(FileUtil.getStringFromFile(manager.getExFileDir() + "/ENQSDK/.enq").contains("127.0.0.1"));
        backend.stop();
    }
}
