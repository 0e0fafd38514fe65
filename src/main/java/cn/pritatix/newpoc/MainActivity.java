/*
 * Connects a Flutter UI to a native core loaded from the "poc" library, a BLE accessory, audio
 * output and a payment SDK. Messages to Flutter go over one BasicMessageChannel, mostly as
 * "TAG|field|..." strings, and calls from Flutter arrive on a MethodChannel served by
 * FlutterMethodHandler. handleDeviceMessage turns hex text frames into those messages and drives
 * the playback flags (playing, receiving, stopRequested) that WriteDataToPlayer checks. On the BLE
 * side, startScan fills devicesByAddress, connectDevice opens a GATT connection, writeBytes and
 * sendPingCommand write to writeCharacteristic, and disconnectDevice tears everything down.
 * Settings live in the SharedPreferences file "config", where "bleuuid" holds the address to
 * reconnect to automatically.
 */
package cn.pritatix.newpoc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    String lastNetworkType;
    /**
     * Text framed by sendTextFrame, which calls getBytes on it, so it must be set before that
     * call.
     */
    String textToSend;
    URLThread playbackThread;
    /**
     * Owned by playAudioFile and stopAudioFile, which keep at most one player alive.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created on the first startAudio and reused after that; stopAudio only stops it and never
     * releases it.
     */
    private AudioTrack audioTrack;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectDevice and nulled by disconnectDevice; every write and enable method does
     * nothing while it is null.
     */
    private BluetoothGatt gatt;
    /**
     * Device being connected or connected; startScan puts it back into devicesByAddress after
     * clearing the map, so a scan does not announce it again.
     */
    BLE_DEVICE connectedDevice;
    /**
     * Address that LE scans connect to automatically; a manual disconnect clears it.
     */
    String savedBleAddress;
    /**
     * Target of writeBytes and sendPingCommand; both drop their data while it is null.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic extraCharacteristic;
    /**
     * disconnectDevice turns its notification off before it closes the connection.
     */
    BluetoothGattCharacteristic indicateCharacteristic;
    int pendingValue = 0;
    int pendingFlag = 0;
    /**
     * At volume 60 of 100.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
    /**
     * Null until setupFlutterChannels runs, and every sendMessage call goes through it.
     */
    BasicMessageChannel<Object> flutterChannel;
    Handler uiHandler;
    private boolean ready = false;
    /**
     * Set when the core grants the microphone (type 0x99) and cleared on key-up or type 0x9C;
     * while it is set, a PTT key-down sends nothing.
     */
    boolean micPending = false;
    /**
     * True from the first 0x87 audio packet until 0x88 or stopAudio. WriteDataToPlayer writes only
     * while this or receiving is set.
     */
    boolean playing = false;

    boolean receiving = false;
    /**
     * Set by type 0x9C, so the next 0x87 that starts playback skips onIdle; each 0x87 or 0x88
     * resets it.
     */
    private boolean stopRequested = false;
    private boolean connecting = false;
    /**
     * Makes repeated key-down events count as one press until OnPTTKeyUp.
     */
    private boolean pttPressed = false;
    /**
     * While set, WriteDataToPlayer drops all PCM and returns 0.
     */
    boolean muted = false;
    /**
     * buildScanFilters makes one filter for each UUID in this list and the next one.
     */
    ArrayList<String> primaryServiceUuids = new ArrayList<>();
    ArrayList<String> secondaryServiceUuids = new ArrayList<>();
    /**
     * Scan results keyed by MAC address; connectDevice connects only to addresses found here.
     */
    Map<String, BLE_DEVICE> devicesByAddress = new HashMap<>();
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;

    private ScanFilter.Builder filterBuilder;
    private ScanSettings.Builder settingsBuilder;

    public boolean isForeground = false;
    private PhoneCallListener phoneCallListener;

    static {
        // A static initializer binds the native methods before any instance can call them; if the
        // library cannot be loaded, class initialization fails.
        System.loadLibrary("poc");
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // sendMessage needs flutterChannel, so the channels are set up before the native core and
        // the handler are initialised.
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setupFlutterChannels();
        String cDir = CacheHexUtil.getCacheDirPath(this);
        // The native core gets the app's cache directory; handleDeviceMessage later builds GPS
        // file paths under the same directory.
        cppInit(cDir);
        // MyApp.init gets this handler together with the activity.
        uiHandler = new MainHandler(this);
        MyApp.init(uiHandler, this);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or off-hook call stops playback through PhoneCallListener.
        phoneCallListener = new PhoneCallListener();
        tm.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = this.bluetoothManager.getAdapter();
        // An empty saved value leaves savedBleAddress null, so no device is connected
        // automatically.
        String savedAddress = GetConfigString("bleuuid");
        if (null != savedAddress && savedAddress.length() > 0) {
            savedBleAddress = savedAddress;
        }
        // Scan filters are matched as alternatives, so a device advertising any of these three
        // service UUIDs is reported.
        primaryServiceUuids.add("0000ffe0-0000-1000-8000-00805f9b34fb");
        primaryServiceUuids.add("00001812-0000-1000-8000-00805f9b34fb");
        secondaryServiceUuids.add("0000fe59-0000-1000-8000-00805f9b34fb");
        requestInternetNetwork();
    }

    /**
     * Hands the AT text to MyApp.sendText unchanged.
     */
    public static void onRecvAT(String str) {
        MyApp.sendText(str);
    }

    /**
     * Forwards the buffer to MyApp.sendRawData and returns 0 whatever happens there; len is not
     * used.
     */
    public static int onRecvEVRC(byte[] data, int len) {
        MyApp.sendRawData(data);
        return 0;
    }

    /**
     * The result is whatever MyApp.writeToPlayer returns for this slice of the buffer.
     */
    public static int onRecvPCM(byte[] data, int pos, int len) {
        return MyApp.writeToPlayer(data, pos, len);
    }

    @Override
    protected void onPause() {
        // isForeground is cleared first, so onResume can tell that the app came back from the
        // background.
        isForeground = false;
        super.onPause();
        boolean monkey = isMonkeyTest();
        // Under an automated monkey test, the background service is not started.
        if (!monkey) {
            Intent intent = new Intent(MainActivity.this, MyService.class);
            // 前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On Android O and later the service starts as a foreground service. An
                    // exception here is ignored so that pausing still completes.
                    startForegroundService(intent);
                } catch (Exception ignored) {
                }
            } else {
                startService(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A destroyed activity no longer reacts to calls.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is location, and a grant starts scanning. Codes 2 to 4 only report
        // denials.
        if (requestCode == 1) {
            // Only the first result is read; code 2 is requested with a single permission in
            // OnPTTKeyDown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                sendMessage("APP_MSG|录音权限已被禁用");
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                sendMessage("APP_MSG|摄像头权限已被禁用");
            }
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                sendMessage("APP_MSG|外部存储已被禁用");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service is stopped only on a return from the background. Because the flag starts
        // false, the first resume after onCreate also stops it.
        if (!isForeground) {
            isForeground = true;
            Intent intent = new Intent(MainActivity.this, MyService.class);
            this.stopService(intent);
        }
        isForeground = true;
    }

    /**
     * id is a resource id for MediaPlayer.create. Any earlier player is stopped and released
     * first, so sounds never overlap.
     */
    public void playAudioFile(int id, boolean looping) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.mediaPlayer = MediaPlayer.create(getBaseContext(), id);
        this.mediaPlayer.setLooping(looping);
        this.mediaPlayer.start();
    }

    public void stopAudioFile() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * The same callback instance is passed to startScan and stopScan, because the scanner
     * identifies a running scan by its callback.
     */
    private ScanCallback scanCallback = new BleScanCallback(this);

    /**
     * A single builder is reused and setServiceUuid overwrites its UUID, so each built filter
     * holds one UUID. With the current lists (two primary, one secondary) the result has three
     * filters. Below Lollipop it returns null, but startScan calls it only on Lollipop and later.
     */
    private List<ScanFilter> buildScanFilters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanFilters = new ArrayList<>();
            filterBuilder = new ScanFilter.Builder();
            int i = 0;
            while (true) {
                // Primary Services
                if (i >= primaryServiceUuids.size()) {
                    break;
                }
                ParcelUuid puuid = ParcelUuid.fromString(primaryServiceUuids.get(i));
                filterBuilder.setServiceUuid(puuid);
                scanFilters.add(filterBuilder.build());
                i++;
            }
            int i2 = 0;
            while (true) {
                // Secondary Services
                if (i2 >= secondaryServiceUuids.size()) {
                    break;
                }
                ParcelUuid puuid = ParcelUuid.fromString(secondaryServiceUuids.get(i2));
                filterBuilder.setServiceUuid(puuid);
                scanFilters.add(filterBuilder.build());
                i2++;
            }
            return scanFilters;
        }
        return null;
    }

    /**
     * Low-latency mode. On Android M and later, aggressive matching with all-matches reporting
     * means every advertisement reaches the callback, not just the first.
     */
    private ScanSettings buildScanSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            return settingsBuilder.build();
        }
        return null;
    }

    /**
     * This check and the three below report true below Android M, where permissions are granted at
     * install time.
     */
    final boolean hasCoarseLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    final boolean hasCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    final boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean hasRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    final void sendTextFrame() {
        // The frame is a three-byte header, then the text's bytes. The third byte is their count
        // cast to byte, so only its low eight bits are sent.
        byte[] bytes = this.textToSend.getBytes();
        // Example: a 300-byte text gives a 303-byte frame whose count byte is (byte)300, which is
        // 44. getBytes uses the platform default charset.
        byte[] raw = new byte[bytes.length + 3];
        raw[0] = -95;
        raw[1] = 1;
        raw[2] = ((byte) bytes.length);
        System.arraycopy(bytes, 0, raw, 3, bytes.length);
        writeBytes(raw);
    }

    /**
     * Asks for a network that has internet over Wi-Fi or cellular, where either transport is
     * acceptable; NetworkChangeCallback gets the manager so that it can act on the result.
     */
    private void requestInternetNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            manager.requestNetwork(request.build(), new NetworkChangeCallback(this, manager));
        }
    }

    final void sendPingCommand() {
        if (this.writeCharacteristic != null && null != gatt) {
            // A write with response.
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            this.writeCharacteristic.setValue(new byte[]{6});
            gatt.writeCharacteristic(this.writeCharacteristic);
        }
    }

    // 开始扫描蓝牙
    final void startScan() {
        // With Bluetooth off there is no scan and no SCAN_STARTED message, only the warning.
        if (!bluetoothAdapter.isEnabled()) {
            sendMessage("APP_MSG|蓝牙功能已关闭");
            return;
        }
        // Each scan starts with an empty map, so every nearby device is announced once per scan.
        devicesByAddress.clear();
        if (connectedDevice != null) {
            devicesByAddress.put(connectedDevice.device.getAddress(), connectedDevice);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            // The scanner is looked up once and cached. The enabled check above comes first
            // because the adapter gives no scanner while Bluetooth is off.
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            leScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
        }
        sendMessage("BT_DEVICE|SCAN_STARTED");
    }

    // 停止蓝牙扫描
    final void stopScan() {
        // SCAN_FINISHED is sent even if no scan was running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } else {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
        sendMessage("BT_DEVICE|SCAN_FINISHED");
    }

    void clearPttState() {
        micPending = false;
    }

    /**
     * 停止播放
     */
    void stopAudio() {
        // The flags are cleared before the track stops, so WriteDataToPlayer writes nothing more.
        // setPlayback(0) then tells the native core.
        playing = false;
        receiving = false;

        if (audioTrack != null) {
            audioTrack.stop();
        }
        setPlayback(0);
    }


    /**
     * 开始播放
     */
    void startAudio() {
        try {
            if (audioTrack == null) {
                // 8000 Hz mono 16-bit PCM with a 12800-byte buffer: 6400 samples, or 0.8 s of
                // audio. If construction throws, the exception is swallowed and audioTrack stays
                // null, so WriteDataToPlayer returns 0.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 12800, AudioTrack.MODE_STREAM);
            }
            if (audioTrack != null) {
                audioTrack.play();
            }
        } catch (Exception e) {

        }
    }

    void requestMicPrivilege() {
        // Each call starts a new RecordingTask thread; the flag is set first so key-down events
        // are ignored while it runs.
        micPending = true;
        new Thread(new RecordingTask(this)).start();
    }

    boolean isMonkeyTest() {
        return ActivityManager.isUserAMonkey();
    }


    // 处理设备信息
    void handleDeviceMessage(String data) {
        // Five leading characters are dropped after trimming. The next two hex digits give the
        // type; 0xFF and types that are not listed are ignored.
        String subData = data.trim().substring(5);
        int type = Integer.parseInt(subData.substring(0, 2), 16);
        if (type != 255) {
            switch (type) {
                case 0x84:
                    break;
                case 0x85:
                    // Hex offsets 2-4 give one byte and 4-12 and 12-20 give four bytes each.
                    int status = Integer.parseInt(subData.substring(2, 4), 16);
                    // Example: subData "8501000000010000000A" gives "LOGIN|1|1|10". A four-byte
                    // field of 80000000 or more makes parseInt throw NumberFormatException, since
                    // it parses signed ints.
                    int ruid = Integer.parseInt(subData.substring(4, 12), 16);
                    int gid = Integer.parseInt(subData.substring(12, 20), 16);
                    sendMessage(String.format("LOGIN|%d|%d|%d", status, ruid, gid));
                    break;
                case 0x87:
                    // 音频包
                    if (!playing) {
                        // An audio packet that arrives while idle starts playback. onIdle runs
                        // first unless a 0x9C stop came in before this packet.
                        if (!stopRequested) {
                            onIdle();
                        }
                        playing = true;
                        startAudio();
                    }
                    stopRequested = false;
                    break;
                case 0x88:
                    // 结束播放
                    stopRequested = false;
                    // stopAudio already clears playing, and onIdle runs only when playback was
                    // actually active.
                    if (playing) {
                        stopAudio();
                        onIdle();
                        playing = false;
                    }
                    break;
                case 0x8B:
                    // Hex offsets 6-14 and 14-22 are four-byte ids and 22-26 is two bytes. The
                    // rest goes through CacheHexUtil.hexToString for the name field.
                    int ptuid = Integer.parseInt(subData.substring(6, 14), 16);
                    int pguid = Integer.parseInt(subData.substring(14, 22), 16);
                    int puid = Integer.parseInt(subData.substring(22, 26), 16);
                    sendMessage(String.format("USER_STATUS|%d|%d|%d|%s", ptuid, pguid, puid, CacheHexUtil.hexToString(subData.substring(26))));
                    break;
                case 0x8C:
                    String cguid = subData.substring(6, 14);
                    sendMessage(String.format("USER_SPEAK_START|%d|%s", Integer.parseInt(cguid, 16), CacheHexUtil.hexToString(subData.substring(14))));
                    break;
                case 0x8D:
                    String dguid = subData.substring(6, 14);
                    sendMessage(String.format("USER_SPEAK_STOP|%d", Integer.parseInt(dguid, 16)));
                    break;
                case 0x99:
                    // 开始发言
                    requestMicPrivilege();// 开启麦克风
                    // The microphone thread is started before Flutter is told of the privilege.
                    sendMessage("SELF_GET_MIC_PRIVIL");
                    break;
                case 0x9C:
                    micPending = false;
                    // Ends microphone use and marks the next playback start to skip onIdle.
                    stopRequested = true;
                    break;
                case 0x9D:
                    String ctuid2 = subData.substring(6, 14);
                    // The GPS part is sent as raw hex, without decoding.
                    String cGPS = subData.substring(14);
                    sendMessage(String.format("DEVICE_GPS|%d|%s", Integer.parseInt(ctuid2, 16), cGPS));
                    break;
                case 0x9E:
                    String ctuid3 = subData.substring(6, 14);
                    String cGuid = subData.substring(14);
                    // Only logs where the downloaded GPS file is expected; Flutter gets no
                    // message.
                    Log.e("PTT", String.format("GPS信息下载完毕：%s/gps_%s_%d.dat", CacheHexUtil.getCacheDirPath(this), cGuid, Integer.parseInt(ctuid3, 16)));
                    break;
                case 0x9F:
                    // Everything from offset 6 onward is sent to Flutter as is.
                    sendMessage(subData.substring(6));
                    break;
                case 0xA0:
                    String ctuid4 = subData.substring(6, 14);
                    String cExInfo = subData.substring(14);
                    sendMessage(String.format("USER_EXINFO|%d|%s", Integer.parseInt(ctuid4, 16), cExInfo));
                    break;
                case 0xA1:
                    String enterCtuid = subData.substring(6, 14);
                    String enterCuid = subData.substring(14, 22);
                    int ctuid5 = Integer.parseInt(enterCtuid, 16);
                    int cuid = Integer.parseInt(enterCuid, 16);
                    sendMessage(String.format("P2P|ENTER|%d|%d", ctuid5, cuid));
                    break;
                case 0xA2:
                    String exitCtuid = subData.substring(6, 14);
                    // An exit message always carries 0 as its second id.
                    sendMessage(String.format("P2P|EXIT|%d|%d", Integer.parseInt(exitCtuid, 16), 0));
                    break;
            }
        }
    }

    //可重载的空闲方法
    void onIdle() {
    }

    void setupFlutterChannels() {
        // The channel names have to match the names used on the Flutter side. StandardMessageCodec
        // lets sendMessage(Object) send maps and lists as well as strings.
        flutterChannel = new BasicMessageChannel<>(getFlutterView(), "event.pritatix.cn/app2flutter", StandardMessageCodec.INSTANCE);
        MethodChannel callChannel = new MethodChannel(getFlutterView(), "call.pritatix.cn");
        callChannel.setMethodCallHandler(new FlutterMethodHandler(this));
    }

    final void startAlipayPayment(String orderInfo) {
        // payV2 blocks until the payment flow ends, so it runs on its own thread; the result map
        // goes to MyApp.sendPaymentResult.
        Runnable r = () -> {
            PayTask task = new PayTask(MainActivity.this);
            Map<String, String> result = task.payV2(orderInfo, true);
            MyApp.sendPaymentResult(result);

        };
        Thread payThread = new Thread(r);
        payThread.start();
    }

    // 连接蓝牙设备
    final void connectDevice(String address) {
        BLE_DEVICE device = null;
        if (devicesByAddress.containsKey(address)) {
            device = devicesByAddress.get(address);
        }
        // An address that is not in the current scan results is ignored, and nothing is sent.
        if (device == null) {
            return;
        }
        connectedDevice = device;
        // The connecting state stops the scan callback from starting a second connection to the
        // same device.
        connectedDevice.state = BluetoothProfile.STATE_CONNECTING;
        MyApp.sendStatusCode(BluetoothProfile.STATE_CONNECTING);
        gatt = device.device.connectGatt(this, true, new BleGattCallback(this));
    }

    /**
     * Every config getter and SaveConfig use the private "config" file; missing keys return the
     * given default, or "" for the one-argument GetConfigString.
     */
    public int GetConfigInt(String key, int defaultVal) {
        // All config access uses the same "config" file.
        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        return preferences.getInt(key, defaultVal);
    }

    public String GetConfigString(String key) {
        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public void OnPTTKeyDown() {
        // Key repeat is absorbed by pttPressed. When the permission is missing, the request (code
        // 2) is made once per press, and the press stays latched until key-up.
        if (!pttPressed) {
            pttPressed = true;
            if (!micPending) {
                if (hasRecordAudioPermission()) {
                    // String.format("%02X0000", 1) gives "010000"; key-up sends "020000".
                    writeAT2Core(String.format("%02X0000", 1));//按下PTT
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                }
            }
        }
    }

    public void OnPTTKeyUp() {
        // The native release is called on every key-up, even with no matching key-down; the
        // release command is sent only after a press.
        setPTTRelease();
        if (pttPressed) {
            pttPressed = false;
            clearPttState();
            writeAT2Core(String.format("%02X0000", 2));//放开PTT
        }
    }

    void sendMessage(String str) {
        this.flutterChannel.send(str);
    }

    /**
     * Overload for non-string payloads; both overloads need the channel from setupFlutterChannels.
     */
    void sendMessage(Object str) {
        this.flutterChannel.send(str);
    }

    public void SaveConfig(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // commit writes synchronously and blocks until the file is saved; its boolean result is
        // ignored.
        editor.commit();
    }

    public void SaveConfig(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String GetConfigString(String key, String defaultVal) {
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultVal);
    }

    public int WriteDataToPlayer(byte[] data, int len, int seq) {
        int sz = 0;
        // Returns the byte count from AudioTrack, which can be a negative error code, or 0 when
        // playback is inactive, muted or there is no track.
        if (this.playing || this.receiving) {
            if (this.audioTrack != null && !this.muted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android M and later, WRITE_BLOCKING waits until the whole buffer is
                    // queued; in stream mode the older overload also blocks.
                    sz = this.audioTrack.write(data, 0, len, AudioTrack.WRITE_BLOCKING);
                } else {
                    sz = this.audioTrack.write(data, 0, len);
                }
            }
        }
        return sz;
    }

    // 断开蓝牙设备
    void disconnectDevice(boolean isManually) {
        // A manual disconnect clears the saved address both in prefs and in memory, so scans stop
        // reconnecting. Any other disconnect keeps it for automatic reconnection.
        if (isManually) {
            SaveConfig("bleuuid", "");
            savedBleAddress = null;
        }
        if (connectedDevice != null) {
            // Re-announces the device with RSSI 0 and state 0 (STATE_DISCONNECTED), so Flutter
            // shows it as available again.
            sendMessage(String.format("BT_DEVICE|FIND_ONE|%s|%s|%d|%d", connectedDevice.device.getAddress(), connectedDevice.device.getName(), 0, 0));
        }
        if (gatt != null) {
            if (indicateCharacteristic != null) {
                gatt.setCharacteristicNotification(indicateCharacteristic, false);
            }
            gatt.disconnect();
            gatt.close();
        }
        // Every connection field is cleared even when gatt was already null, leaving the state
        // ready for a fresh connectDevice.
        indicateCharacteristic = null;
        writeCharacteristic = null;
        extraCharacteristic = null;
        gatt = null;
        connectedDevice = null;
    }

    private void writeBytes(byte[] data) {
        // Without a write characteristic or connection the data is dropped silently; the write
        // type is whatever was set last.
        if (writeCharacteristic != null && null != this.gatt) {
            writeCharacteristic.setValue(data);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Enables indications locally, then writes ENABLE_INDICATION_VALUE to every descriptor of the
     * characteristic. A true result means the writes were issued; their outcome is not checked.
     */
    protected final boolean enableIndication(BluetoothGattCharacteristic ch) {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null || ch == null) {
            return false;
        }
        // A characteristic that cannot indicate is left untouched.
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            return false;
        }
        gatt.setCharacteristicNotification(ch, true);
        for (BluetoothGattDescriptor descriptor : ch.getDescriptors()) {
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                this.gatt.writeDescriptor(descriptor);
            }
        }
        return true;
    }

    /**
     * Same steps as enableIndication, but it needs PROPERTY_NOTIFY and writes
     * ENABLE_NOTIFICATION_VALUE.
     */
    protected final boolean enableNotification(BluetoothGattCharacteristic ch) {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null || ch == null) {
            return false;
        }
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }
        gatt.setCharacteristicNotification(ch, true);
        for (BluetoothGattDescriptor descriptor : ch.getDescriptors()) {
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.gatt.writeDescriptor(descriptor);
            }
        }
        return true;
    }

    /**
     * Plays a file of 100-byte frames through decodeEVRC. stopRequested is volatile so that a stop
     * set from another thread is seen inside the loop.
     */
    public class URLThread extends Thread {
        public volatile boolean stopRequested;
        private int delaySeconds = 0;
        private String filePath;

        public URLThread(String filePath, int delaySeconds) {
            this.filePath = filePath;
            this.delaySeconds = delaySeconds;
            this.stopRequested = false;
        }

        // 按100字节一帧读取文件并解码播放
        @Override
        public void run() {
            try {
                if (delaySeconds > 0) {
                    // delaySeconds is converted to milliseconds in int arithmetic before the
                    // sleep.
                    Thread.sleep(delaySeconds * 1000);
                }
                MyApp.sendPlaybackState(0);
                FileInputStream fis = new FileInputStream(this.filePath);
                byte[] buf = new byte[100];
                while (true) {
                    int read = fis.read(buf);
                    // Frames are paced 180 ms apart. A 1000-byte file gives 10 frames, about 1.8
                    // s, plus a final 180 ms. A short last read is skipped.
                    if (read <= 0 || this.stopRequested) {
                        break;
                    }
                    if (read == 100)
                        decodeEVRC(buf, buf.length);
                    Thread.sleep(180);
                }
                fis.close();
                Thread.sleep(180);
            } catch (Exception e) {

            }
            // After a requested stop, stopAudio and the end state 1 are skipped. After a normal
            // end or an exception (such as a missing file), both still run.
            if (!this.stopRequested) {
                stopAudio();
                MyApp.sendPlaybackState(1);
            }
        }
    }

    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing or off-hook call stops playback in the native core; returning to idle does
            // nothing.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    uiStopPlayWhenPlaying();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // 无活动状态

            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * state holds BluetoothProfile constants; rssi is recorded when the scan callback first
     * creates the entry.
     */
    public class BLE_DEVICE {
        BluetoothDevice device;
        int rssi;
        int state; // 0 未连接 1 连接中
    }

    // 扫描蓝牙回调
    private BluetoothAdapter.LeScanCallback leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {
        // Devices with no name, an empty name or the name "NULL" are skipped entirely.
        String deviceName = bluetoothDevice.getName();
        if (deviceName != null && deviceName.length() > 0 && !deviceName.equals("NULL")) {
            // Each address is announced once per scan; later advertisements only go on to the
            // auto-connect check.
            BLE_DEVICE device = devicesByAddress.get(bluetoothDevice.getAddress());
            if (device == null) {
                device = new BLE_DEVICE();
                device.state = BluetoothProfile.STATE_DISCONNECTED;
                device.device = bluetoothDevice;
                device.rssi = rssi;
                devicesByAddress.put(bluetoothDevice.getAddress(), device);
                sendMessage(String.format("BT_DEVICE|FIND_ONE|%s|%s|%d|%d", bluetoothDevice.getAddress(), deviceName, rssi, BluetoothProfile.STATE_DISCONNECTED));
            }
            // When the saved address matches, a device not yet connecting is connected
            // automatically.
            if (savedBleAddress != null && bluetoothDevice.getAddress().equals(savedBleAddress) && device.state == BluetoothProfile.STATE_DISCONNECTED) {
                connectDevice(bluetoothDevice.getAddress());
            }
        }
    };

    public native void cppInit(String cDir);

    public native void notifyReconnect();

    public native void uiStopPlayWhenPlaying();

    /**
     * Takes the hex command strings built in OnPTTKeyDown and OnPTTKeyUp.
     */
    public native void writeAT2Core(String at);

    public native void writePCM2Core(short[] buf, int len);

    /**
     * URLThread passes only full 100-byte frames here.
     */
    public native void decodeEVRC(byte[] buf, int len);

    public native void logout();

    public native void loginGroup(String user, int ruid, int gid, int type, int seed, byte[] publicKey, String priKey);

    public native void setPlayback(int mode);

    public native void setMyName(byte[] bName);

    public native void setPTTRelease();

    public native void setExmask(int startMap);
}
