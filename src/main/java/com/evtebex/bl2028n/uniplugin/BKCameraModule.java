/*
 * Connects a uni-app page to a Wi-Fi camera device through the BKCameraClient singleton.
 * JS-callable methods start streaming, battery, version, device-info, light and OTA requests. The
 * client's callbacks answer by firing "CameraEvent" global events on the UI thread, told apart by
 * msgType (1 frame, 2 battery, 3 photo, 4 video, 5 version, 6 OTA, 7 chosen file, 8 device info, 9
 * light); most events carry state 1 for success and 2 for failure. Each frame is pushed to the
 * page, counted for a per-second fps figure, and used for a pending photo or an ongoing recording.
 * Firmware picked with the system file chooser is copied into app storage, its version is read
 * from its header, and a local HTTP server serves it.
 */
package com.evtebex.bl2028n.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.evtebex.bl2028n.uniplugin.camera.BKCameraClient;
import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;
import com.evtebex.bl2028n.uniplugin.camera.VedioRecord;
import com.evtebex.bl2028n.uniplugin.camera.callback.BatteryCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.CameraCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.DeviceInfoCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.DeviceLightCallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.OTACallback;
import com.evtebex.bl2028n.uniplugin.camera.callback.VersionCallback;
import com.evtebex.bl2028n.uniplugin.http.HttpServer;
import com.evtebex.bl2028n.uniplugin.utils.ByteUtils;
import com.evtebex.bl2028n.uniplugin.utils.FileUnit;
import com.evtebex.bl2028n.uniplugin.utils.NetworkUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BKCameraModule extends UniModule {


    public static final String TAG = "BKCameraModule";

    /**
     * Logged when the module is constructed and echoed back by testAsyncFunc.
     */
    private static final String VER = "V1.0.5";


    /**
     * Request code for NativePageActivity; onActivityResult reads the "respond" extra only for
     * results carrying this code.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * Request code for the file chooser started by openFileChooser, matched in the switch of
     * onActivityResult.
     */
    private static final int SELECT_FILE_REQ = 0X999;

    /**
     * Set by startTakePhoto and cleared by the next frame in receiveVedio, so one request saves
     * one frame; while no frames arrive, no photo is written.
     */
    private boolean takenPhoto = false;

    /**
     * While true, every received frame is decoded and appended to vedioRecord; stopRecordVedio()
     * only stops the recorder while this is still true.
     */
    protected boolean isVedio = false;

    /**
     * userName and productName come from the latest photo or recording call and form the middle of
     * picPath and vedioPath.
     */
    String userName = "";
    String productName = "";
    String picPath = "";
    String vedioPath = "";
    private HttpServer httpServer = null;
    /**
     * Requested together by reqeustPermissions when any one of them is not yet granted.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};
    /**
     * The set checked by the no-argument checkPermissions.
     */
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};
    /**
     * The saveDir option of the latest startRecordVedio call.
     */
    private String saveVedioPath = null;
    /**
     * Created on the first recording and reused for every later one.
     */
    private VedioRecord vedioRecord;

    /**
     * Turns off the client's debug mode on the shared singleton each time a module instance is
     * built.
     */
    public BKCameraModule() {
        Log.d(TAG, "BKCameraModule init " + VER);
        BKCameraClient.getInstance().setDebug(false);
    }

    @UniJSMethod(uiThread = false)
    public void startOTA(String filePath, UniJSCallback callback) {
        Log.d(TAG, "OTA filePath:" + filePath);
        BKCameraClient.getInstance().startOTA(filePath, otaCallback);
    }

    @UniJSMethod(uiThread = false)
    public void startReadDevVersion(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "开始读取设备版本号");
        BKCameraClient.getInstance().startGetVersion(versionCallback);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject startHttpServer(JSONObject options, UniJSCallback callback) {
        JSONObject retObj = new JSONObject();

        // The server is created when none is running. Later calls only report state 1 and the url.
        // A firmware file chosen before the start is served at once.
        if (httpServer == null) {
            httpServer = new HttpServer(HttpServer.SERVER_PORT);
            if (filePath != null && filePath.length() > 0) httpServer.setOTAFileByPath(filePath);
            try {
                httpServer.start();
                String url = "http://" + NetworkUtils.getWifiIpAddress(mUniSDKInstance.getContext()) + ":" + HttpServer.SERVER_PORT + "/" + HttpServer.REQ_OTA_PATH;
                Log.d(TAG, "httpServer start，local IP:" + NetworkUtils.getWifiIpAddress(mUniSDKInstance.getContext()));
                retObj.put("state", 1);
                retObj.put("url", url);

            } catch (IOException e) {
                retObj.put("state", 2);
                retObj.put("errInfo", e.getLocalizedMessage());
                // Dropped so the next call builds a fresh server instead of reporting a failed one
                // as running.
                httpServer = null;

                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "HttpServer已启动");
            String ip = NetworkUtils.getWifiIpAddress(mUniSDKInstance.getContext());
            String url = "http://" + ip + ":" + HttpServer.SERVER_PORT + "/" + HttpServer.REQ_OTA_PATH;
            retObj.put("state", 1);
            retObj.put("url", url);
        }

        return retObj;
    }

    @UniJSMethod(uiThread = true)
    public void openFileChooser(JSONObject options, UniJSCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (intent.resolveActivity(mUniSDKInstance.getContext().getPackageManager()) != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, SELECT_FILE_REQ);
        } else {
            // When no installed app handles GET_CONTENT, a market search for a file manager opens
            // instead, and no result returns to onActivityResult.
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=file manager"));
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivity(intent2);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject stopHttpServer(JSONObject options, UniJSCallback callback) {
        JSONObject retObj = new JSONObject();

        if (httpServer != null) {
            retObj.put("state", 1);
            httpServer.stop();
            // Cleared so startHttpServer creates a new server on its next call.
            httpServer = null;
        } else {
            retObj.put("state", 2);
            retObj.put("errInfo", "httpserver is null!");

        }
        return retObj;

    }

    @UniJSMethod(uiThread = false)
    public void startRecordVedio(JSONObject options, UniJSCallback callback) {

        userName = options.getString("userName");
        productName = options.getString("productName");
        saveVedioPath = options.getString("saveDir");
        Log.d(TAG, "saveVedioPath：" + saveVedioPath);
        // A missing saveDir fires a msgType 4 event and returns before the recorder or isVedio is
        // touched.
        if (saveVedioPath == null || saveVedioPath.length() == 0) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 4);
                    cameraEvent.put("state", 2);
                    cameraEvent.put("errCode", "缺少saveDir参数!!!");
                    cameraEvent.put("state", 11);
                    Log.d(TAG, "返回文件信息");

                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
            return;
        }
        // With saveDir "/data", userName "a" and productName "b" the video goes to
        // "/data/a/b/vedio/<current millis>.mp4".
        vedioPath = saveVedioPath + "/" + userName + "/" + productName + "/" + "vedio";
        checkDir(vedioPath);
        if (vedioRecord == null) vedioRecord = new VedioRecord();
        vedioRecord.start(vedioPath + "/" + System.currentTimeMillis() + ".mp4");
        // Set after the recorder starts, so the frames that follow feed it.
        isVedio = true;
        Log.d(TAG, "startRecordVedio");
    }

    @UniJSMethod(uiThread = false)
    public void stopRecordVedio(JSONObject options, UniJSCallback callback) {
        // Must run before isVedio is cleared, since the inner method only stops the recorder while
        // isVedio is true; its listener clears the flag again once the stop finishes.
        stopRecordVedio();
        isVedio = false;
        Log.d(TAG, "stopRecordVedio");
    }

    @UniJSMethod(uiThread = false)
    public void startSetDeviceLight(JSONObject options, UniJSCallback callback) {

        Log.d(TAG, "options:" + options);

        // getIntValue gives 0 for an absent key, so missing options are sent to the device as 0.
        int model = options.getIntValue("model");
        int brightness = options.getIntValue("brightness");

        BKCameraClient.getInstance().startSetDeviceLight(model, brightness, deviceLightCallback);
    }


    /**
     * Reports results as msgType 9; errors carry the code's name as errInfo, and no event fires
     * when the context is not an Activity.
     */
    DeviceLightCallback deviceLightCallback = new DeviceLightCallback() {
        @Override
        public void onError(ErrorCode code, Exception e) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, Object> cameraEvent = new HashMap<String, Object>();
                        cameraEvent.put("msgType", 9);
                        cameraEvent.put("state", 2);
                        cameraEvent.put("errInfo", code.toString());
                        mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);

                    }
                });
            }
        }

        @Override
        public void onDeviceLight(int model, int brightness) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, Object> cameraEvent = new HashMap<String, Object>();
                        cameraEvent.put("msgType", 9);
                        cameraEvent.put("state", 1);
                        cameraEvent.put("model", model);
                        cameraEvent.put("brightness", brightness);
                        mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);

                    }
                });
            }
        }
    };


    @UniJSMethod(uiThread = false)
    public void startGetDeviceInfo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "startGetDeviceInfo：" + options);
        // The reply comes back as a msgType 8 event from deviceInfoCallback.
        BKCameraClient.getInstance().startGetDeviceInfo(BKCameraClient.CMD_GET_DEVICE_INFO, deviceInfoCallback);
    }

    DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback() {
        @Override
        public void onError(ErrorCode code, Exception e) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, Object> cameraEvent = new HashMap<String, Object>();
                        cameraEvent.put("msgType", 8);
                        cameraEvent.put("state", 2);
                        cameraEvent.put("errInfo", code.toString());
                        mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                    }
                });
            }
        }

        @Override
        public void onDeviceInfo(String devInfo) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, Object> cameraEvent = new HashMap<String, Object>();
                        cameraEvent.put("msgType", 8);
                        cameraEvent.put("state", 1);
                        cameraEvent.put("devInfo", devInfo);
                        mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                    }
                });
            }
        }
    };

    /**
     * Creates the directory and any missing parents; failures are only logged, so a later write
     * into it fails instead.
     */
    private void checkDir(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists())
                file.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saveDir option of the latest startTakePhoto call.
     */
    private String savePicPath = null;

    @UniJSMethod(uiThread = false)
    public void startTakePhoto(JSONObject options, UniJSCallback callback) {
        userName = options.getString("userName");
        productName = options.getString("productName");
        savePicPath = options.getString("saveDir");
        Log.d(TAG, "savePicPath:" + savePicPath);

        // A missing saveDir fires a msgType 3 event and returns without arming a photo.
        if (savePicPath == null || savePicPath.length() == 0) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 3);
                    cameraEvent.put("state", 2);
                    cameraEvent.put("errCode", "缺少saveDir参数!!!");
                    cameraEvent.put("state", 10);
                    Log.d(TAG, "返回文件信息");
                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
            return;
        }
        // With saveDir "/data", userName "a" and productName "b" photos go to "/data/a/b/picture".
        picPath = savePicPath + "/" + userName + "/" + productName + "/picture";
        checkDir(picPath);
        Log.d(TAG, " picPath:" + new File(picPath).exists());
        // Set after picPath is built so the frame that answers it is saved in the new directory;
        // the save itself happens in receiveVedio.
        takenPhoto = true;
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Plays a raw sound on the UI thread; each player releases itself when playback
                // completes.
                final MediaPlayer mp = MediaPlayer.create(mUniSDKInstance.getContext(), R.raw.paizhao);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }
        });
    }


    /**
     * 获取当前wifi 热点ssid
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getConnectedWiFi(JSONObject options, UniJSCallback callback) {

        // Wi-Fi SSIDs are reported wrapped in double quotes, which are stripped below.
        String ssid = NetworkUtils.getConnectWifiSsid(mUniSDKInstance.getContext());

        JSONObject obj = new JSONObject();
        // A quoted name such as "\"Home\"" gives state 1 and ssid Home; an empty name gives state
        // 2.
        obj.put("state", ssid.length() > 0 ? 1 : 2);
        obj.put("ssid", ssid.replace("\"", ""));

        return obj;
    }


    @UniJSMethod(uiThread = false)
    public void reqeustPermissions(JSONObject options, UniJSCallback callback) {
        // Asks for the whole permissions array at once when at least one is missing.
        checkPermissions(permissions);
    }

    @UniJSMethod(uiThread = false)
    public void openCamera(JSONObject options, UniJSCallback callback) {
        // Frames from the device are delivered to cameraCallback.
        BKCameraClient.getInstance().startConnect(BKCameraClient.CMD_START, true, cameraCallback);

        // Any earlier timer is cancelled so only one task resets the frame counters.
        if (timer != null)
            timer.cancel();
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);

        // The first tick runs at once, then one every 1000 ms turns the frame count into fps.
        timer.schedule(new FpsTimerTask(), 0, 1000);

        // Counters restart at zero so the first figure counts only frames of this connection.
        fps = 0;
        picCountSec = 0;

    }

    @UniJSMethod(uiThread = false)
    public void stopCamera(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, options + "===>stopCamera ..." + callback);
        // Disconnects first; the timer is then cancelled and dropped.
        BKCameraClient.getInstance().disConnect(BKCameraClient.CMD_STOP);
        // The empty catch covers a null timer, as when stopCamera runs before openCamera.
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {

        }
    }

    @UniJSMethod(uiThread = false)
    public void startGetBattery(JSONObject options, UniJSCallback callback) {
        // The reply comes back as msgType 2 events from batteryCallback.
        BKCameraClient.getInstance().startGetBattery(BKCameraClient.CMD_BATTERY, batteryCallback);
    }


    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success>>>>>>>>>>1111>>>>>" + VER);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        Log.d(TAG, "testSyncFunc ...");
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "requestCode:" + requestCode);
        Log.d(TAG, "resultCode:" + resultCode);
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {//判断请求码，是否是从原生页面返回的
            String result = data.getStringExtra("respond");//解析返回结果
            Log.e(TAG, "原生页面返回----" + result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // A cancelled or failed pick stops here without any event.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "select fail! ");
            return;
        }

        switch (requestCode) {
            case SELECT_FILE_REQ:
                // For SELECT_FILE_REQ the chosen document's URI is in the result data.
                Uri uri = data.getData();
                Log.d(TAG, "uri:" + uri.toString());

                // Reset so a scheme other than file or content leaves it empty rather than
                // pointing at the previous choice.
                filePath = "";

                // File URIs are copied too, so each chosen firmware ends at the same path in app
                // storage.
                if (uri.getScheme().equals("file")) {
                    filePath = copyFile(uri, FileUnit.getFilePath());
                } else if (uri.getScheme().equals("content")) {
                    Bundle bundle = data.getExtras();
                    Uri auri;
                    // A URI under EXTRA_STREAM takes precedence over the data URI when the result
                    // carries one.
                    if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
                        auri = bundle.getParcelable(Intent.EXTRA_STREAM);
                    } else {
                        // single one file
                        auri = uri;
                    }
                    filePath = copyFile(auri, FileUnit.getFilePath());
                }

                Log.d(TAG, "filePath===>>>>:" + filePath);
                // copyFile returns null on failure. The path stays empty for any scheme other than
                // file or content. In both cases no event is fired. Without a running server, the
                // file is handed to the server when startHttpServer starts it.
                if (filePath != null && filePath.length() > 0) {
                    if (httpServer != null) httpServer.setOTAFileByPath(filePath);
                    // The version is read from the copied file, not from the source URI.
                    String fileVer = getVersionFromFile(filePath);
                    Log.d(TAG, "fileVer:" + fileVer);

                    ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> cameraEvent = new HashMap<String, Object>();
                            cameraEvent.put("msgType", 7);
                            cameraEvent.put("state", 1);
                            cameraEvent.put("filePath", filePath);
                            cameraEvent.put("fileVer", fileVer);
                            Log.d(TAG, "返回文件信息");
                            mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                        }
                    });
                }
                break;
        }

    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {

            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);//REQUEST_CODE是请求码
        }
    }

    /**
     * Created by openCamera and cancelled by stopCamera; drives FpsTimerTask.
     */
    private Timer timer;

    /**
     * Reports the device version as msgType 5; errors carry the code's ordinal as errCode, and
     * errInfo only when an exception is attached.
     */
    VersionCallback versionCallback = new VersionCallback() {
        @Override
        public void onGetVersion(String version) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 5);
                    cameraEvent.put("state", 1);
                    cameraEvent.put("ver", version);
                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
        }

        @Override
        public void onError(ErrorCode code, Exception e) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 5);
                    cameraEvent.put("state", 2);
                    cameraEvent.put("errCode", code.ordinal());

                    if (e != null) {
                        cameraEvent.put("errInfo", e.getLocalizedMessage());
                    }

                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
        }
    };


    /**
     * Reports OTA progress as msgType 6 with state 1 and a percent, and errors with state 2, the
     * code's ordinal and its name.
     */
    OTACallback otaCallback = new OTACallback() {
        @Override
        public void onError(ErrorCode code, Exception e) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 6);
                    cameraEvent.put("state", 2);
                    cameraEvent.put("errCode", code.ordinal());
                    cameraEvent.put("errInfo", code.toString());
                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
        }

        @Override
        public void onPercent(int percent) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map<String, Object> cameraEvent = new HashMap<String, Object>();
                    cameraEvent.put("msgType", 6);
                    cameraEvent.put("state", 1);
                    cameraEvent.put("percent", percent);
                    mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
                }
            });
        }
    };


    /**
     * Handles every frame: pushes it to the page, counts it for fps, and feeds a pending photo and
     * an ongoing recording.
     */
    CameraCallback cameraCallback = new CameraCallback() {

        @Override
        public void receiveVedio(byte[] bis, int angle, int videoWidth, int videoHeight, int frames) {
            try {
                // Base64.DEFAULT inserts line breaks into the output, and the page receives them
                // as part of the string.
                mjpegStr = Base64.encodeToString(bis, Base64.DEFAULT);

                mAngle = angle;
                // Counted here and turned into fps by FpsTimerTask each second.
                picCountSec++;
                // The same runnable is posted for every frame and reads the fields when it runs,
                // so a frame that arrives before it runs replaces the one it sends.
                if (mUniSDKInstance.getContext() instanceof Activity) {
                    ((Activity) mUniSDKInstance.getContext()).runOnUiThread(mjpegRunnable);
                }
                if (takenPhoto) {
                    // Named by the current time in milliseconds, so photos in one directory rarely
                    // share a name.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    checkDir(picPath);
                    String realPath = picPath + "/" + fileName;
                    Bitmap bmp = byteToBitmap(bis);
                    boolean saved = saveBitmapToFile(picPath, fileName, bmp);
                    // Cleared after the save, whatever its outcome, so one request saves one
                    // frame.
                    takenPhoto = false;
                    photoCallback(realPath, saved);
                }
                if (isVedio) {
                    // Decoded again here, separately from the photo, for the recorder.
                    vedioRecord.putBitmap(byteToBitmap(bis));
                }

            } catch (Exception e) {
                // Any failure on one frame is only logged, and the next frame is handled as usual.
                e.printStackTrace();
            }

        }
    };
    /**
     * The latest frame and its angle, written in receiveVedio and read by mjpegRunnable on the UI
     * thread.
     */
    String mjpegStr;
    int mAngle;

    /**
     * Sends msgType 1 with the latest frame, its angle and the fps from the last timer tick.
     */
    Runnable mjpegRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> cameraEvent = new HashMap<String, Object>();
            cameraEvent.put("msgType", 1);
            cameraEvent.put("mjpeg", mjpegStr);
            cameraEvent.put("angle", mAngle);
            cameraEvent.put("fps", fps);
            mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
        }
    };


    /**
     * Battery results are stored here by batteryCallback before the matching runnable is posted,
     * and the runnable reads them when it runs.
     */
    private int mErrorCode;
    private String mBatteryError = "";
    private int mBattery;
    private boolean mChargeing;
    BatteryCallback batteryCallback = new BatteryCallback() {
        @Override
        public void onError(ErrorCode code, Exception e) {
            // errInfo becomes the exception's message when one is given, otherwise the error
            // code's name.
            mErrorCode = code.ordinal();
            mBatteryError = code.toString();
            if (e != null) {
                mBatteryError = e.getLocalizedMessage();
            }
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(batteryFailRunnable);
            }
        }

        @Override
        public void receiveBattery(boolean chargeFlag, int battery) {
            mChargeing = chargeFlag;
            mBattery = battery;
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(batterySuccessRunnable);
            }
        }
    };

    /**
     * Sends msgType 2 with state 2, the error code's ordinal and the stored message.
     */
    Runnable batteryFailRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> cameraEvent = new HashMap<String, Object>();
            cameraEvent.put("msgType", 2);
            cameraEvent.put("state", 2);
            cameraEvent.put("errCode", mErrorCode);
            cameraEvent.put("errInfo", mBatteryError);
            mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
        }
    };

    /**
     * Sends msgType 2 with state 1, the charging flag and the battery level.
     */
    Runnable batterySuccessRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> cameraEvent = new HashMap<String, Object>();
            cameraEvent.put("msgType", 2);
            cameraEvent.put("chargeing", mChargeing);
            cameraEvent.put("battery", mBattery);
            cameraEvent.put("state", 1);
            mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
        }
    };

    /**
     * Runs once a second: if 15 frames arrived since the last tick, fps becomes 15 for the coming
     * second's frame events and the count restarts at 0.
     */
    class FpsTimerTask extends TimerTask {
        @Override
        public void run() {
            fps = picCountSec;
            picCountSec = 0;
        }
    }

    /**
     * Shared by the camera callback, the timer thread and the UI runnable, hence volatile.
     */
    volatile int fps = 0;
    volatile int picCountSec = 0;

    /**
     * Decodes encoded image bytes at full size, inSampleSize 1; BitmapFactory returns null when
     * the bytes cannot be decoded.
     */
    public Bitmap byteToBitmap(byte[] b) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        InputStream bs = new ByteArrayInputStream(b, 0, b.length);
        Bitmap bitmap = BitmapFactory.decodeStream(bs, null, options);
        try {
            bs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // 保存图片工具类
    private boolean saveBitmapToFile(String saveDir, String saveFile, Bitmap b) {

        // Writes the bitmap as a JPEG and returns whether the write completed; a null bitmap makes
        // compress throw, which is caught and gives false.
        Log.d(TAG, "saveDir:" + saveDir);
        Log.d(TAG, "saveFile:" + saveFile);
        FileOutputStream fos = null;
        try {
            File dir = new File(saveDir);
            if (!dir.exists()) dir.mkdirs();
            File f = new File(saveDir, saveFile);
            f.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes at quality 100 into memory, then writes all bytes in one call.
            b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();
            fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "保存图片失败" + e.getLocalizedMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends msgType 3 with state 1 or 2 and the path the photo was meant to have.
     */
    private void photoCallback(final String filePath, final boolean isSuccess) {
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> cameraEvent = new HashMap<String, Object>();
                cameraEvent.put("msgType", 3);
                cameraEvent.put("state", isSuccess ? 1 : 2);
                cameraEvent.put("filePath", filePath);
                Log.d(TAG, "返回拍照数据： " + filePath);
                Log.d(TAG, "file exist:" + new File(filePath).exists());
                mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
            }
        });
    }


    /**
     * Sends msgType 4 with state 1 or 2 and the path; errInfo is added only on failure.
     */
    private void vedioCallback(boolean isSuccess, String filePath, String errMsg) {

        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> cameraEvent = new HashMap<String, Object>();
                cameraEvent.put("msgType", 4);
                cameraEvent.put("state", isSuccess ? 1 : 2);

                if (!isSuccess) {
                    cameraEvent.put("errInfo", errMsg);
                }
                cameraEvent.put("filePath", filePath);
                mWXSDKInstance.fireGlobalEventCallback("CameraEvent", cameraEvent);
            }
        });
    }

    /**
     * Stops the recorder only when a recording is in progress; the listener decides success by
     * length and clears isVedio either way.
     */
    protected void stopRecordVedio() {
        if (vedioRecord != null && isVedio)
            vedioRecord.stop(new VedioRecord.StopRecordListener() {
                @Override
                public void onFinished(String filePath) {
                    Log.d(TAG, filePath + "===>" + new File(filePath).exists());
                    // A clip shorter than 1000 ms, say 800 ms, is deleted and reported as a
                    // failure; a 2500 ms clip is reported with state 1.
                    if (getLocalVideoDuration(filePath) < 1000) {
                        Log.d(TAG, "rm file:" + filePath);
                        FileUnit.removeFile(filePath);
                        vedioCallback(false, filePath, "视频时长小于1s");
                    } else {
                        vedioCallback(true, filePath, "");
                    }
                    isVedio = false;
                }

                @Override
                public void onError(Exception e, String filePath) {
                    Log.d(TAG, "vedioRecord onError");
                    vedioCallback(false, filePath, e.getLocalizedMessage());
                    isVedio = false;
                }

            });

    }

    /**
     * Returns the length in milliseconds from MediaPlayer, or 0 when the file cannot be opened,
     * which stopRecordVedio then treats as too short.
     */
    public int getLocalVideoDuration(String filePath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        int duration = 0;
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.release();
        return duration;
    }

    /**
     * Checks the location set.
     */
    private void checkPermissions() {
        checkPermissions(locationPermissions);
    }

    /**
     * Requests the whole array, with request code 0x98, when any single permission is not granted;
     * nothing is asked when all are granted.
     */
    private void checkPermissions(String[] permissions) {
        boolean hasPermissions = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }
        if (!hasPermissions) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, 0x98);
        }
    }

    /**
     * The copied firmware path, written by onActivityResult and handed to the server by
     * startHttpServer.
     */
    private String filePath;

    /**
     * Copies the URI's content under a fixed name in dstPath, replacing any earlier copy, and
     * returns that path or null on any exception.
     */
    private String copyFile(Uri uri, String dstPath) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        String filepath = dstPath + File.separator + "bk7231_wifi_camera_ota.rbl";

        try {
            inputStream = mUniSDKInstance.getContext().getContentResolver().openInputStream(uri);
            // The whole stream is read, however many bytes it reports available at first.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int len; (len = inputStream.read(chunk)) != -1; ) buffer.write(chunk, 0, len);
            byte[] data = buffer.toByteArray();
            File file = new File(filepath);
            // The file is opened without append below, so an existing copy is overwritten.
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(filepath, false);
            fileOutputStream.write(data);
            fileOutputStream.flush();
            return filepath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 解析firmware版本号
     */
    public String getVersionFromFile(String filePath) {
        // Reads the version as the bytes from offset 28 up to the first zero byte within the 76
        // bytes requested from the header: with a zero at index 34, verlen becomes 34, then 7, and
        // 6 bytes (28 to 33) form the string.
        try {
            byte[] headerBytes = FileUnit.readFile(filePath, 76);

            if (headerBytes != null) {
                int start = 28;
                int verlen = 0;
                for (int i = start; i < headerBytes.length; i++) {
                    if (headerBytes[i] == 0x0) {
                        verlen = i;
                        break;
                    }
                }
                // No zero byte from 28 on, or a header of 28 bytes or fewer, leaves verlen at 0
                // and gives "".
                if (verlen != 0) {
                    verlen = verlen - 27;

                    // A zero right at index 28 gives a zero-length array and an empty version.
                    byte[] verBytes = new byte[verlen - 1];
                    Log.d(TAG, "version：" + ByteUtils.byte2HexStr(headerBytes));
                    System.arraycopy(headerBytes, start, verBytes, 0, verlen - 1);
                    return new String(verBytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
