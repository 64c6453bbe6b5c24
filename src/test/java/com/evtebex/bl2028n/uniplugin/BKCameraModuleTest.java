package com.evtebex.bl2028n.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtebex.bl2028n.uniplugin.activity.VedioPlayActivity;
import com.evtebex.bl2028n.uniplugin.http.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class BKCameraModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new host per test, since JUnit makes a new test instance for each method.
     */
    private final UniAppHost host = new UniAppHost();
    private String options;
    /**
     * Collects every media player created, so tests can check that each one reached END.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host.setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Photos and videos are saved under saveDir/userName/productName, as the path checks
        // further down expect.
        options = "{\"userName\":\"ann\",\"productName\":\"p1\",\"saveDir\":\"" + tmp.getRoot() + "\"}";
    }

    private List<JSONObject> events(int msgType) {
        return host.events.stream().filter(e -> e.getIntValue("msgType") == msgType).collect(Collectors.toList());
    }

    /** Runs the UI loop until the n-th event of msgType has come, at most 10 s, and gives it. */
    private JSONObject await(int msgType, int n) throws Exception {
        for (int i = 0; i < 1000 && events(msgType).size() < n; i++) host.call("wait 10");
        // If the event never came, get(n - 1) throws and fails the test.
        return events(msgType).get(n - 1);
    }

    private JSONObject call(String line) throws Exception {
        return (JSONObject) host.call(line);
    }

    private File firmware(String version) throws Exception {
        // A 4096-byte zero file with the ASCII version at offset 28. For "V2.0.1", bytes 28-33
        // hold the text and byte 34 stays zero to end it.
        byte[] data = new byte[4096];
        byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, data, 28, v.length);
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    private static int status(String url) throws Exception {
        // getResponseCode returns 404 without throwing, so missing paths can be asserted.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void testCallsAnswer() throws Exception {
        assertEquals("success", call("testSyncFunc {}").getString("code"));
        host.call("testAsyncFunc {}");
        // The async result arrives through host.callbacks rather than as an event.
        assertEquals("success>>>>>>>>>>1111>>>>>V1.0.5", ((JSONObject) host.callbacks.get(0)).getString("code"));
    }

    @Test
    public void liveViewStreamsFramesUntilStopped() throws Exception {
        try (CameraStandIn camera = new CameraStandIn()) {
            host.call("openCamera {}");
            host.call("wait 4000");
            host.call("stopCamera {}");
            host.call("wait 300");
            List<JSONObject> frames = events(1);
            byte[] jpeg = Base64.decode(frames.get(0).getString("mjpeg"), Base64.DEFAULT);
            assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
            // Four seconds at about 10 frames a second gives roughly 40 frames, and 35 leaves room
            // for startup.
            assertTrue("frames " + frames.size(), frames.size() >= 35);
            // More than 10 distinct angles shows that the angle field follows the stream.
            assertTrue(frames.stream().map(f -> f.get("angle")).distinct().count() > 10);
            int fps = frames.get(frames.size() - 1).getIntValue("fps");
            assertTrue("fps " + fps, fps >= 8 && fps <= 11);
            // The frame count must not grow in 1.5 s after stopping.
            host.call("wait 1500");
            assertEquals(frames.size(), events(1).size());
        }
    }

    @Test
    public void photoSavesTheNextFrame() throws Exception {
        try (CameraStandIn camera = new CameraStandIn()) {
            host.call("openCamera {}");
            host.call("startTakePhoto " + options);
            String path = await(3, 1).getString("filePath");
            // After 300 ms on the main looper, the first media player created must have ended.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
            // A plain file named picture sits where bob's photo folder must go, so saving fails
            // with state 2.
            tmp.newFolder("bob", "p1");
            tmp.newFile("bob/p1/picture");
            host.call("startTakePhoto " + options.replace("ann", "bob"));
            assertEquals(2, await(3, 2).getIntValue("state"));
            host.call("stopCamera {}");
            assertTrue(path.startsWith(tmp.getRoot() + "/ann/p1/picture/"));
            assertEquals(240, BitmapFactory.decodeFile(path).getHeight());
        }
    }

    /** Records ms of live view and gives the video event. */
    private JSONObject record(int ms) throws Exception {
        try (CameraStandIn camera = new CameraStandIn()) {
            host.call("openCamera {}");
            host.call("startRecordVedio " + options);
            host.call("wait " + ms);
            host.call("stopRecordVedio {}");
            JSONObject video = await(4, 1);
            host.call("stopCamera {}");
            return video;
        }
    }

    @Test
    public void videoLastsAsLongAsTheRecording() throws Exception {
        JSONObject video = record(3000);
        assertEquals(1, video.getIntValue("state"));
        assertTrue(video.getString("filePath").startsWith(tmp.getRoot() + "/ann/p1/vedio/"));
        // The video's playing time must be within 500 ms of the three seconds recorded.
        assertEquals(3000, UniAppHost.durationMs(video.getString("filePath")), 500);
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void videoUnderOneSecondIsRemoved() throws Exception {
        JSONObject video = record(300);
        // A 300 ms recording is too short, so it reports state 2 and its file is gone.
        assertEquals(2, video.getIntValue("state"));
        assertFalse(new File(video.getString("filePath")).exists());
    }

    @Test
    public void photoAndVideoNeedSaveDir() throws Exception {
        // No camera and no saveDir: photo answers state 10 and video answers 11.
        host.call("startTakePhoto {}");
        host.call("startRecordVedio {}");
        assertEquals(10, events(3).get(0).getIntValue("state"));
        assertEquals(11, events(4).get(0).getIntValue("state"));
    }

    @Test
    public void batteryComesFromTheCamera() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("battery=76", "charging=true")) {
            host.call("startGetBattery {}");
            JSONObject battery = await(2, 1);
            assertEquals(76, battery.getIntValue("battery"));
            // The key is spelled chargeing in the event.
            assertTrue(battery.getBooleanValue("chargeing"));
        }
    }

    @Test
    public void versionComesFromTheCamera() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("version=V1.2.3")) {
            host.call("startReadDevVersion {}");
            assertEquals("V1.2.3", await(5, 1).getString("ver"));
        }
    }

    @Test
    public void deviceInfoIsAStationInfo() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("hwVer=HW9", "version=V1.2.3", "mac=02:11:22:33:44:55")) {
            host.call("startGetDeviceInfo {}");
            // The expected text fixes StationInfo's field order and quoting.
            assertEquals("{hwVer='HW9', version='V1.2.3', staIP='127.0.0.1', staMAC='02:11:22:33:44:55'}",
                    await(8, 1).getString("devInfo"));
        }
    }

    @Test
    public void lightReportsWhatTheCameraNowHas() throws Exception {
        try (CameraStandIn camera = new CameraStandIn()) {
            host.call("startSetDeviceLight {\"model\":1,\"brightness\":40}");
            assertEquals(40, await(9, 1).getIntValue("brightness"));
            // 200 does not fit a signed byte, so this checks the unsigned round trip.
            host.call("startSetDeviceLight {\"model\":2,\"brightness\":200}");
            JSONObject light = await(9, 2);
            assertEquals(2, light.getIntValue("model"));
            assertEquals(200, light.getIntValue("brightness"));
        }
    }

    @Test
    public void requestsWithoutCameraTimeOut() throws Exception {
        host.call("startGetBattery {}");
        host.call("startReadDevVersion {}");
        host.call("startGetDeviceInfo {}");
        host.call("startSetDeviceLight {\"model\":1,\"brightness\":40}");
        for (int msgType : new int[]{2, 5, 8, 9}) assertEquals(2, await(msgType, 1).getIntValue("state"));
        assertEquals("TIMEOUT", events(9).get(0).getString("errInfo"));
    }

    @Test
    public void httpServerStartsOnceAndStops() throws Exception {
        // Stopping a server that is not running answers state 2.
        assertEquals(2, call("stopHttpServer {}").getIntValue("state"));
        JSONObject started = call("startHttpServer {}");
        assertEquals("http://127.0.0.1:8686/ota.rbl", started.getString("url"));
        // No firmware has been chosen yet, so the OTA path is 404.
        assertEquals(404, status(started.getString("url")));
        // A second start while running answers the same result.
        assertEquals(started, call("startHttpServer {}"));
        assertEquals(1, call("stopHttpServer {}").getIntValue("state"));
        assertEquals(started, call("startHttpServer {}"));
        assertEquals(404, status(started.getString("url")));
        call("stopHttpServer {}");
        // With the port taken, start fails with state 2; once the socket closes, start succeeds
        // again.
        try (ServerSocket busy = new ServerSocket(HttpServer.SERVER_PORT)) {
            assertEquals(2, call("startHttpServer {}").getIntValue("state"));
        }
        assertEquals(404, status(call("startHttpServer {}").getString("url")));
        call("stopHttpServer {}");
    }

    @Test
    public void chosenFirmwareIsServedWithItsVersion() throws Exception {
        host.call("openFileChooser {}");
        ShadowActivity.IntentForResult chooser = shadowOf(host.activity).peekNextStartedActivityForResult();
        assertEquals("application/octet-stream", chooser.intent.getType());
        // A cancelled choice adds no firmware event, as the count of one after the pick confirms.
        host.module.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, new Intent());
        File file = firmware("V2.0.1");
        host.call("pick " + file);
        assertEquals(1, events(7).size());
        assertEquals("V2.0.1", events(7).get(0).getString("fileVer"));
        String url = call("startHttpServer {}").getString("url");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        // Only the exact OTA path is served.
        assertEquals(404, status(url + ".old"));
        // A provider's stream may report fewer bytes available than it holds.
        byte[] data = Files.readAllBytes(firmware("V2.0.2").toPath());
        Uri uri = Uri.parse("content://host.files/fw.rbl");
        // Split at 100 bytes, so available() first reports 100 of the 4096 bytes; the module must
        // read on to the end.
        shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(data, 0, 100), new ByteArrayInputStream(data, 100, data.length - 100)));
        host.module.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("V2.0.2", events(7).get(1).getString("fileVer"));
        // The running server now serves the new file without a restart.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        host.call("stopHttpServer {}");
    }

    @Test
    public void withoutPickerTheStoreSearchOpens() throws Exception {
        // With the picker activity removed, openFileChooser falls back to a store search.
        shadowOf(host.activity.getPackageManager()).removeActivity(new ComponentName("host.files", "host.files.Picker"));
        host.call("openFileChooser {}");
        assertEquals("market://search?q=file manager", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void firmwareUpdateEndsWithTheFileVersion() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("version=V1.0.0")) {
            String url = call("startHttpServer {}").getString("url");
            host.call("openFileChooser {}");
            host.call("pick " + firmware("V2.0.1"));
            host.call("startOTA " + url);
            int n = 1;
            while (await(6, n).getIntValue("percent") < 100) n++;
            assertTrue(n > 1);
            host.call("stopHttpServer {}");
            host.call("startReadDevVersion {}");
            // After the update, the camera reports the version taken from the served file.
            assertEquals("V2.0.1", await(5, 1).getString("ver"));
        }
    }

    @Test
    public void firmwareUpdateFailsWithoutTheFile() throws Exception {
        try (CameraStandIn camera = new CameraStandIn()) {
            // No server runs on that port, so the update ends with state 2.
            host.call("startOTA http://127.0.0.1:8686/ota.rbl");
            assertEquals(2, await(6, 1).getIntValue("state"));
        }
    }

    @Test
    public void versionIsTheTextAtOffset28UpToItsZero() throws Exception {
        assertEquals("V2.0.1", host.module.getVersionFromFile(firmware("V2.0.1").getPath()));
        assertEquals("", host.module.getVersionFromFile(firmware("").getPath()));
        File noZero = tmp.newFile();
        byte[] data = new byte[76];
        // 76 bytes of 'V' with no zero byte give an empty version.
        Arrays.fill(data, (byte) 'V');
        Files.write(noZero.toPath(), data);
        assertEquals("", host.module.getVersionFromFile(noZero.getPath()));
    }

    @Test
    public void wifiNameOnlyWhenConnected() throws Exception {
        JSONObject wifi = call("getConnectedWiFi {}");
        assertEquals(1, wifi.getIntValue("state"));
        assertEquals("HostWiFi", wifi.getString("ssid"));
        // Once the Wi-Fi link is no longer completed, the call answers state 2.
        shadowOf(host.wifi).setSupplicantState(SupplicantState.DISCONNECTED);
        assertEquals(2, call("getConnectedWiFi {}").getIntValue("state"));
    }

    @Test
    public void missingPermissionsAreRequested() throws Exception {
        // The command name is spelled as the module's method is.
        host.call("reqeustPermissions {}");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
        host.call("reqeustPermissions {}");
        // With everything granted, no new permission request is made.
        assertSame(request, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void nativePageRespondReachesTheModule() throws Exception {
        host.call("gotoNativePage {}");
        host.call("back");
        // The result is handed to the module directly, and the logged line must end with the
        // respond text the native page sets.
        host.module.onActivityResult(BKCameraModule.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag(BKCameraModule.TAG).stream().anyMatch(l -> l.msg.endsWith("----native page closed")));
    }

    @Test
    public void videoPageOpensWithItsLayout() {
        // setupActivity runs the page through create, start and resume.
        VedioPlayActivity page = Robolectric.setupActivity(VedioPlayActivity.class);
        ViewGroup content = page.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}
