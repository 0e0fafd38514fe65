/*
 * Dispatches method-channel calls from the Flutter side to MainActivity and answers each with an
 * integer code. Most calls run one activity method and reply 0; -1 and -2 mark refusals or a
 * missing file, and forward and getBatteryLevel reply 101. Some calls read the shared activity
 * flags receiving, playing and micPending before acting, and playback also sets them. Unknown
 * method names get notImplemented.
 */
package cn.pritatix.newpoc;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

/*
*自定义MethodCallHandler, 接收Flutter端的请求, 并向Flutter端返回结果 */
class FlutterMethodHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;

    FlutterMethodHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "forward":
                String message = (String) call.arguments;

                // The string goes straight to activity.sendMessage, and the reply is always 101.
                activity.sendMessage(message);
                result.success(101);
                break;
            case "setMyName":
                String name = (String) call.arguments;

                // The name is sent as bytes in the platform default charset.
                activity.setMyName(name.getBytes());
                result.success(0);
                break;
            case "getBatteryLevel":
                // Replies a fixed 101 without reading any battery state.
                result.success(101);
                break;
            case "playAudioFile":
                // The extension is dropped, so "zizi.mp3" selects R.raw.zizi. An unknown name
                // leaves resource at 0, so nothing plays, yet the reply is still 0.
                String soundName = ((String) call.arguments).split("\\.")[0];
                int resource = 0;

                switch (soundName) {
                    case "zizi":
                        resource = R.raw.zizi;
                        break;
                    case "startTalk":
                        resource = R.raw.start_talk;
                        break;
                }

                if (resource > 0) {
                    activity.playAudioFile(resource, false);
                }

                result.success(0);
                break;
            case "stopAudioFile":
                activity.stopAudioFile();
                result.success(0);
                break;
            case "backToDesktop":
                activity.moveTaskToBack(false);
                result.success(0);
                break;
            case "loginGroup":
                // The arguments must be a map holding ip, name, exinfo, port1, port2, gid, uid and
                // exmask. Each value is read through toString, so numbers and numeric strings both
                // parse, but a missing key throws before anything is sent. The exmask is set
                // before loginGroup runs.
                Map<String, Object> settings = (Map<String, Object>) call.arguments;
                String address = settings.get("ip").toString();
                String username = settings.get("name").toString();
                String exinfo = settings.get("exinfo").toString();
                int  port1 = Integer.parseInt(settings.get("port1").toString()),
                        port2 = Integer.parseInt(settings.get("port2").toString()),
                        gid = Integer.parseInt(settings.get("gid").toString()),
                        uid = Integer.parseInt(settings.get("uid").toString()),
                        exmask = Integer.parseInt(settings.get("exmask").toString());

                activity.setExmask(exmask);
                activity.loginGroup(address, port1, port2, gid, uid, username.getBytes(), exinfo);
                result.success(0);
                break;
            case "logout":
                activity.logout();
                result.success(0);
                break;
            case "onPTTDown":
                // PTT presses and releases are refused with -1 while audio is being received.
                if (activity.receiving) {
                    result.success(-1);
                    return;
                }

                activity.OnPTTKeyDown();
                result.success(0);
                break;
            case "onPTTUp":
                if (activity.receiving) {
                    result.success(-1);
                    return;
                }

                activity.OnPTTKeyUp();
                result.success(0);
                break;
            case "playback":
                String url = (String) call.arguments;

                // Playback is refused with -2 while audio is playing or while the microphone task
                // holds micPending, and with -1 if the file does not exist.
                if (activity.playing || activity.micPending) {
                    result.success(-2);
                    return;
                }

                File file = new File(url);

                if (file.exists()) {
                    // receiving is set before the thread starts, so PTT calls are refused during
                    // playback.
                    activity.receiving = true;
                    activity.setPlayback(1);
                    activity.startAudio();
                    // A playback thread that is still running is asked to stop, and the new thread
                    // is created with mode 1 instead of 0; the old thread is not joined.
                    if (activity.playbackThread != null && activity.playbackThread.isAlive()) {
                        activity.playbackThread.stopRequested = true;
                        activity.playbackThread = activity.new URLThread(url, 1);
                        activity.playbackThread.start();
                    } else {
                        activity.playbackThread = activity.new URLThread(url, 0);
                        activity.playbackThread.start();
                    }
                    result.success(0);
                } else {
                    result.success(-1);
                }
                break;
            case "openURL":
                String pageUrl = (String) call.arguments;
                // startActivity throws ActivityNotFoundException if no app can handle the URI.
                Uri uri = Uri.parse(pageUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                activity.startActivity(intent);
                result.success(0);
                break;
            case "startRing":
                activity.playAudioFile(R.raw.ring, false);
                result.success(0);
                break;
            case "startRingCall":
                // Plays the same ring sound as startRing, but with playAudioFile's second argument
                // set to true.
                activity.playAudioFile(R.raw.ring, true);
                result.success(0);
                break;
            case "stopRingCall":
                activity.stopAudioFile();
                result.success(0);
                break;
            case "setMute":
                String option = (String) call.arguments;

                // Only the exact strings "TRUE" and "FALSE" change muted; any other string leaves
                // it as it was and still replies 0.
                if (option.equals("TRUE")) {
                    activity.muted = true;
                } else if (option.equals("FALSE")) {
                    activity.muted = false;
                }

                result.success(0);
                break;
            case "firstBTScan":
                // With a saved address and location permission a scan starts here. Control then
                // falls into startBTScan, which calls startScan again under the same permission
                // check.
                if (activity.savedBleAddress != null && activity.hasCoarseLocationPermission()) {
                    activity.startScan();
                }
                // 继续执行startBTScan
            case "startBTScan":
                if (activity.hasCoarseLocationPermission()) {
                    activity.startScan();
                } else {
                    // Without permission, on Android M and later, location access is requested
                    // with code 0x01 and the reply is still 0; no scan starts in this call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 0x01);
                    }
                }

                result.success(0);
                break;
            case "stopBTScan":
                activity.stopScan();
                result.success(0);
                break;
            case "connectBTDevice":
                String deviceAddress = (String) call.arguments;

                activity.connectDevice(deviceAddress);
                result.success(0);
                break;
            case "disconnectBTDevice":
                activity.disconnectDevice(true);
                result.success(0);
                break;
            case "disconnectBTDeviceOnly":
                activity.disconnectDevice(false);
                result.success(0);
                break;
            case "startAlipay":
                String orderInfo = (String) call.arguments;

                activity.startAlipayPayment(orderInfo);
                result.success(0);
                break;
            case "reqP2P":
                Map<String, Object> p2pSettings = (Map<String, Object>) call.arguments;
                int  p2pGid = Integer.parseInt(p2pSettings.get("gid").toString()),
                        p2pUid = Integer.parseInt(p2pSettings.get("uid").toString());

                // The frame is two hex digits for 6, four zeros, then gid and uid as eight
                // uppercase hex digits each; gid 1 and uid 255 give "06000000000001000000FF".
                activity.writeAT2Core(String.format("%02X0000%08X%08X", 6, p2pGid, p2pUid));
                result.success(0);
                break;
            case "enterDFUMode":
                // The text frame is sent while still connected, and scanning is stopped afterwards
                // so that BleScanCallback does not reconnect the saved device.
                activity.sendTextFrame();
                activity.disconnectDevice(false);
                activity.stopScan();
                result.success(0);
                break;
            case "checkCameraPermission":
                // The camera and storage checks reply -1 after requesting the permission (codes 3
                // and 4), and 0 when it is already granted or the device is below Android M.
                if (!activity.hasCameraPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(new String[] {Manifest.permission.CAMERA }, 3);
                    result.success(-1);
                } else {
                    result.success(0);
                }
                break;
            case "checkPhotoPermission":
                if (!activity.hasStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                    result.success(-1);
                } else {
                    result.success(0);
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
