/*
 * Runs a request-answer protocol and a frame stream to the camera over one UDP socket that is
 * opened on first use. A request stores its callback in pending under its command byte, arms a
 * timeout and then sends. A daemon receiver thread passes each datagram to handle. handle either
 * gives a frame to cameraCallback or takes the waiting callback out of pending and decodes the
 * answer for it. One shared Timer runs both the timeouts and the stream keep-alive, so timeout
 * errors arrive on the timer thread while answers and frames arrive on the receiver thread.
 */
package com.evtebex.bl2028n.uniplugin.camera;

import android.util.Log;

import com.evtebex.bl2028n.uniplugin.camera.callback.BatteryCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.CameraCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.DeviceInfoCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.DeviceLightCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.OTACallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.VersionCallback;
import com.evtebex.bl2028n.uniplugin.utils.ByteUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Talks to the Wi-Fi camera over UDP through one socket. Every datagram starts with its command
 * byte, and the camera answers a request with the same byte. While started, the camera sends one
 * CMD_START datagram per frame: angle, width and height (16 bits each), the frame number (32 bits),
 * then the JPEG. The camera's address and port are the system properties bk.camera.host and
 * bk.camera.port.
 */
public class BKCameraClient {
    private static final String TAG = "BKCameraClient";

    /**
     * Command bytes. The start, stop, battery and device-info codes are public because callers
     * pass them in; the rest are fixed inside this class.
     */
    public static final int CMD_START = 1;
    public static final int CMD_STOP = 2;
    public static final int CMD_BATTERY = 3;
    public static final int CMD_GET_DEVICE_INFO = 4;
    private static final int CMD_VERSION = 5;
    private static final int CMD_LIGHT = 6;
    private static final int CMD_OTA = 7;

    /** OTA answers carry a percent; this one means the camera could not fetch the file. */
    private static final int OTA_FAILED = 0xFF;
    /**
     * Each wait for an answer may last this long, and so may each gap between OTA progress
     * answers.
     */
    private static final long TIMEOUT_MS = 3000;
    private static final long KEEP_ALIVE_MS = 1000;

    /**
     * Created eagerly, so every caller shares the one socket, pending map and timer.
     */
    private static final BKCameraClient instance = new BKCameraClient();

    /**
     * Read once when the class loads; Integer.getInteger falls back to the default when the
     * property is missing or not a number.
     */
    private final InetSocketAddress camera = new InetSocketAddress(
            System.getProperty("bk.camera.host", "192.168.4.1"), Integer.getInteger("bk.camera.port", 8030));
    /**
     * A daemon timer, so scheduled timeouts and keep-alives do not keep the process running.
     */
    private final Timer timer = new Timer(TAG, true);
    /** The callback waiting for each command's answer. */
    private final Map<Integer, Object> pending = new ConcurrentHashMap<>();
    /**
     * Holds one timeout task per command; awaitAnswer cancels the task it replaces.
     */
    private final Map<Integer, TimerTask> timeouts = new ConcurrentHashMap<>();
    /**
     * Created by the first send and kept after that; it is only touched under the instance lock
     * that send holds.
     */
    private DatagramSocket socket;
    /**
     * Volatile because the receiver thread reads it while startConnect and disConnect change it.
     */
    private volatile CameraCallback cameraCallback;
    private TimerTask keepAlive;
    private boolean debug;

    public static BKCameraClient getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Asks for frames. With keepAlive the command is repeated every second, as the camera stops
     * streaming when it hears none for a few seconds.
     */
    public synchronized void startConnect(int cmd, boolean keepAlive, CameraCallback callback) {
        cameraCallback = callback;
        // Cancels the earlier task so that two keep-alives never repeat the command side by side.
        if (this.keepAlive != null) this.keepAlive.cancel();
        // The field is the task; the boolean parameter of the same name only decides how the task
        // runs.
        this.keepAlive = new TimerTask() {
            @Override
            public void run() {
                sendQuietly(new byte[]{(byte) cmd});
            }
        };
        if (keepAlive) {
            // The first send happens at once, then one every KEEP_ALIVE_MS.
            timer.schedule(this.keepAlive, 0, KEEP_ALIVE_MS);
        } else {
            // Sent once on the calling thread, without going through the timer.
            this.keepAlive.run();
        }
    }

    public synchronized void disConnect(int cmd) {
        // Cleared first, so frames still arriving after the stop command are dropped in handle.
        cameraCallback = null;
        if (keepAlive != null) keepAlive.cancel();
        sendQuietly(new byte[]{(byte) cmd});
    }

    public void startGetBattery(int cmd, BatteryCallback callback) {
        // No arguments, so the datagram is the command byte alone.
        request(cmd, new byte[0], callback, callback::onError);
    }

    public void startGetVersion(VersionCallback callback) {
        request(CMD_VERSION, new byte[0], callback, callback::onError);
    }

    public void startGetDeviceInfo(int cmd, DeviceInfoCallback callback) {
        request(cmd, new byte[0], callback, callback::onError);
    }

    public void startSetDeviceLight(int model, int brightness, DeviceLightCallback callback) {
        // Each value is cut to its low 8 bits. Model 1 with brightness 40 sends {6, 1, 40}, and
        // brightness 200 goes out as byte 0xC8.
        request(CMD_LIGHT, new byte[]{(byte) model, (byte) brightness}, callback, callback::onError);
    }

    /**
     * The camera fetches the firmware from url itself and answers with its progress up to 100.
     */
    public void startOTA(String url, OTACallback callback) {
        // The URL follows the command byte with no length or terminator; the datagram's length
        // marks its end.
        request(CMD_OTA, url.getBytes(StandardCharsets.UTF_8), callback, callback::onError);
    }

    private void request(int cmd, byte[] args, Object callback, BiConsumer<ErrorCode, Exception> onError) {
        // Registered and armed before sending, so an answer that comes back at once already finds
        // its callback. A newer request for the same command replaces this callback and its timer.
        pending.put(cmd, callback);
        awaitAnswer(cmd, callback, onError);
        byte[] data = new byte[args.length + 1];
        data[0] = (byte) cmd;
        System.arraycopy(args, 0, data, 1, args.length);
        try {
            send(data);
        } catch (IOException e) {
            // remove(cmd, callback) succeeds only while this request is still the waiting one, so
            // the error is reported once and never for a newer request.
            if (pending.remove(cmd, callback)) onError.accept(ErrorCode.SOCKET_ERROR, e);
        }
    }

    /**
     * Reports a timeout unless an answer to cmd arrives within TIMEOUT_MS; a later call for the
     * same command starts the wait again.
     */
    private void awaitAnswer(int cmd, Object callback, BiConsumer<ErrorCode, Exception> onError) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Once an answer or a send error has taken the callback out, remove returns false
                // and the task ends silently, so an answered request reports no timeout.
                if (pending.remove(cmd, callback)) onError.accept(ErrorCode.TIMEOUT, null);
            }
        };
        TimerTask old = timeouts.put(cmd, task);
        if (old != null) old.cancel();
        timer.schedule(task, TIMEOUT_MS);
    }

    private synchronized void send(byte[] data) throws IOException {
        // The first send binds an ephemeral port and starts the receiver on that socket, so
        // answers return to the port the requests left from.
        if (socket == null) {
            DatagramSocket s = new DatagramSocket();
            Thread receiver = new Thread(() -> receive(s), TAG);
            receiver.setDaemon(true);
            receiver.start();
            socket = s;
        }
        if (debug) Log.d(TAG, "send " + ByteUtils.byte2HexStr(data));
        socket.send(new DatagramPacket(data, data.length, camera));
    }

    private void sendQuietly(byte[] data) {
        try {
            send(data);
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
        }
    }

    private void receive(DatagramSocket s) {
        // Large enough for any UDP payload, and reused for every datagram.
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                // Copied to the received length so that handle and the callbacks keep their own
                // array when the next datagram overwrites buf.
                handle(Arrays.copyOf(buf, packet.getLength()));
            } catch (Exception e) {
                // Any failure is logged and the loop carries on with the next datagram, including
                // a datagram too short for handle to parse.
                Log.e(TAG, "receive failed", e);
            }
        }
    }

    private void handle(byte[] d) throws IOException {
        if (debug) Log.d(TAG, "recv " + ByteUtils.byte2HexStr(d));
        int cmd = d[0];
        if (cmd == CMD_START) {
            // Copied once, so a concurrent disConnect cannot null it between the check and the
            // call.
            CameraCallback callback = cameraCallback;
            // Big-endian reads starting at offset 1: angle in bytes 1-2, width in 3-4, height in
            // 5-6, frame number in 7-10, and the JPEG from byte 11. Arguments are evaluated left
            // to right, so the reads fill the parameters in that order. The shorts are signed.
            ByteBuffer in = ByteBuffer.wrap(d, 1, d.length - 1);
            if (callback != null)
                callback.receiveVedio(Arrays.copyOfRange(d, 11, d.length), in.getShort(), in.getShort(), in.getShort(), in.getInt());
            return;
        }
        // OTA progress below 100 keeps the request waiting for the next answer.
        boolean progress = cmd == CMD_OTA && (d[1] & 0xFF) < 100;
        // A progress answer leaves the callback waiting, and any other answer removes it. For
        // example, OTA answers 40, 80 and 100 call onPercent three times, and only the 100 removes
        // the callback.
        Object callback = progress ? pending.get(cmd) : pending.remove(cmd);
        // With no request waiting, for example after a timeout, the late answer is dropped.
        if (callback == null) return;
        String text = new String(d, 1, d.length - 1, StandardCharsets.UTF_8);
        switch (cmd) {
            case CMD_BATTERY:
                ((BatteryCallback) callback).receiveBattery(d[1] != 0, d[2]);
                break;
            case CMD_VERSION:
                ((VersionCallback) callback).onGetVersion(text);
                break;
            case CMD_GET_DEVICE_INFO:
                ((DeviceInfoCallback) callback).onDeviceInfo(readStationInfo(text).toString());
                break;
            case CMD_LIGHT:
                ((DeviceLightCallback) callback).onDeviceLight(d[1], d[2] & 0xFF);
                break;
            case CMD_OTA:
                OTACallback ota = (OTACallback) callback;
                // 0xFF is not below 100, so this answer has already removed the callback, and the
                // update ends here.
                if ((d[1] & 0xFF) == OTA_FAILED) {
                    ota.onError(ErrorCode.DEVICE_REFUSED, null);
                } else {
                    // Restarts the TIMEOUT_MS wait from this answer; the callback stays in
                    // pending.
                    if (progress) awaitAnswer(cmd, ota, ota::onError);
                    ota.onPercent(d[1]);
                }
                break;
        }
    }

    /** Device info arrives as lines of name=value. */
    private static StationInfo readStationInfo(String text) throws IOException {
        Properties p = new Properties();
        // Properties also accepts ':' separators, '#' comments and backslash escapes, and a
        // missing name leaves its field null.
        p.load(new StringReader(text));
        StationInfo info = new StationInfo();
        info.setHwVer(p.getProperty("hwVer"));
        info.setVersion(p.getProperty("version"));
        info.setStaIP(p.getProperty("staIP"));
        info.setStaMAC(p.getProperty("staMAC"));
        return info;
    }
}
