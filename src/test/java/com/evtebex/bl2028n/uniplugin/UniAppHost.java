/*
 * Drives BKCameraModule the way a uni-app page and an Android phone would, under Robolectric.
 * setUp builds a resumed Activity, fakes a connected Wi-Fi network, registers a file picker and
 * media durations, then puts one UniSDKInstance into both of the module's instance fields. run
 * feeds each line of the calls file to call, and after each line prints the return value, any new
 * callbacks, any new global events and any new permission request. Callbacks and events pile up in
 * two shared lists, and run keeps its own counters into them so that each entry is printed once.
 */
package com.evtebex.bl2028n.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The example host: does what uni-app and the phone would, under Robolectric. Run as
 * {@code mvn -q test -Dtest=UniAppHost -Dcalls=FILE}; each line of FILE is one of
 * {@code method {json}} or {@code method text} (call that @UniJSMethod method), {@code wait ms}
 * (run the UI loop that long), {@code pick PATH} (answer the last activity started for a result
 * with that file) or {@code back} (open the started native page, leave it, hand its result on).
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    Activity activity;
    WifiInfo wifi;
    BKCameraModule module;
    /**
     * Every global event the page listener receives is copied here as a JSONObject of its params,
     * whatever its name, and run prints it as CameraEvent.
     */
    final List<JSONObject> events = new ArrayList<>();
    /**
     * Shared by every UniJSCallback that call builds, so a callback fired later, for example
     * during a wait line, is still printed.
     */
    final List<Object> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HostWiFi");
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        // From here on, getConnectionInfo on the application context's WifiManager returns this
        // info.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ComponentName picker = new ComponentName("host.files", "host.files.Picker");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The picker plus its filter lets a GET_CONTENT intent for openable octet-stream data
        // resolve to an activity instead of to none.
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("application/octet-stream");
        pm.addIntentFilterForActivity(picker, filter);
        // ShadowMediaPlayer asks this provider for each data source; its dataSource field is read
        // by reflection, and the second argument gives no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
        // One instance backs both fields, so events fired through either one reach the same list.
        UniSDKInstance page = new UniSDKInstance(activity, (name, params) -> events.add(new JSONObject(params)));
        module = new BKCameraModule();
        module.mUniSDKInstance = page;
        module.mWXSDKInstance = page;
    }

    /** The shutter sound lasts 200 ms; an MP4 as long as its video track. */
    static int durationMs(String source) {
        // A path such as a sound asset that does not end in .mp4 counts as 200 ms.
        if (!source.endsWith(".mp4")) return 200;
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(source))) {
            // getTotalDuration is in seconds, and the cast truncates: a track of 2.5004 s gives
            // 2500 ms.
            return (int) (MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalDuration() * 1000);
        } catch (Exception e) {
            // An unreadable file, or one with no video track, which fails on the null track, gives
            // a duration of 0.
            return 0;
        }
    }

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to stdout, interleaved with the transcript.
        ShadowLog.stream = System.out;
        int shownCallbacks = 0, shownEvents = 0;
        ShadowActivity.PermissionsRequest shownRequest = null;
        // The calls system property must be set; without it Paths.get receives null and the run
        // fails.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            Object result = call(line);
            if (result != null) System.out.println("returned " + JSON.toJSONString(result));
            while (shownCallbacks < callbacks.size()) System.out.println("callback " + JSON.toJSONString(callbacks.get(shownCallbacks++)));
            while (shownEvents < events.size()) System.out.println("CameraEvent " + events.get(shownEvents++).toJSONString());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Requests are compared by reference, so the first line prints nothing while no
            // request exists, which keeps the null request from being read.
            if (request != shownRequest) {
                shownRequest = request;
                System.out.println("permissions requested: " + Arrays.toString(request.requestedPermissions));
            }
        }
    }

    Object call(String line) throws Exception {
        // The limit of 2 keeps JSON containing spaces in one piece: "start {"a": 1}" gives the
        // words start and {"a": 1}.
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                // Real time passes, about 10 ms between idles, so "wait 500" runs main-looper
                // tasks for roughly half a second while other threads keep working.
                for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; Thread.sleep(10)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return null;
            case "pick":
                // Consumes the next queued start-for-result; if none is queued the result is null
                // and this line throws.
                int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
                module.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
                return null;
            case "back":
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                // The started component is loaded by class name, has to be an Activity subclass,
                // and is built with the started intent so its extras reach onCreate.
                Activity page = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
                page.finish();
                // If the page never set a result, this hands on code 0 (RESULT_CANCELED) and a
                // null intent.
                module.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
                return null;
        }
        // getMethods lists only public methods, inherited ones included; the first one with this
        // name and the annotation is the one used.
        for (Method m : BKCameraModule.class.getMethods()) {
            if (!m.getName().equals(words[0]) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // An empty argument becomes {} so the method gets an empty object; a String gets
                // the raw text, and any other parameter type stays null.
                if (types[i] == JSONObject.class) args[i] = JSON.parseObject(arg.isEmpty() ? "{}" : arg);
                else if (types[i] == String.class) args[i] = arg;
                else if (types[i] == UniJSCallback.class) args[i] = (UniJSCallback) callbacks::add;
            }
            // Returns null for a void method; an exception thrown inside arrives wrapped in
            // InvocationTargetException.
            return m.invoke(module, args);
        }
        // An unknown name, or one without @UniJSMethod, ends the run.
        throw new IllegalArgumentException("no such call: " + line);
    }
}
