/*
 * Turns the Messages posted through MyApp, keyed by msg.what, into calls on MainActivity, running
 * on this Handler's thread; most cases end in a text message sent with sendMessage. It decodes
 * earphone byte packets, payment results and Bluetooth commands. It reports device state as
 * "BT_DEVICE|FIND_ONE|address|name|rssi|state" strings, and cases 11 and 12 share that reporting
 * code by falling through.
 */
package cn.pritatix.newpoc;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

/*
*自定义Handler, 处理MyApp发送的消息, 并和MainActivity进行通信. */
class MainHandler extends Handler {
    private final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                activity.handleDeviceMessage(msg.obj.toString());
                break;
            case 7:
                activity.OnPTTKeyUp();
                break;
            case 10:
                activity.sendMessage(msg.obj);
                break;
            case 11:
                // After the playback text, control falls into case 12, so arg1 is also reported as
                // the device state: sendPlaybackState(1) sends PLAYBACK_ENDED and then FIND_ONE
                // with rssi 0 and state 1.
                if (msg.arg1 == 0) {
                    activity.sendMessage("PLAYBACK_STARTED");
                } else if (msg.arg1 == 1) {
                    activity.sendMessage("PLAYBACK_ENDED");
                }
                // 继续执行case 12
            case 12:
                // Nothing is reported when no device is connected, and the rssi is always sent as
                // 0 here.
                if (activity.connectedDevice != null) {
                    activity.sendMessage(String.format("BT_DEVICE|FIND_ONE|%s|%s|%d|%d", activity.connectedDevice.device.getAddress(), activity.connectedDevice.device.getName(), 0, msg.arg1));
                }
                break;
            case 13:
                byte[] buffer = (byte[]) msg.obj;

                if (buffer == null || buffer.length == 0) {
                    break;
                }

                // A first byte of 1 or 0 is a play or stop signal. Any other packet must be a
                // frame of A0 01, value, flag, length and payload: A0 01 03 07 02 followed by two
                // bytes stores pendingValue 3, pendingFlag 7 and those two bytes as text. The
                // length check keeps the copy inside the buffer.
                if (buffer[0] == 0x01) {
                    activity.sendMessage("EARPHONE_PLAY");
                } else if (buffer[0] == 0x00) {
                    activity.sendMessage("EARPHONE_STOP");
                } else {
                    if (buffer.length >= 5) {
                        int b1 = buffer[0] & 0xFF;
                        int b2 = buffer[1] & 0xFF;
                        int b3 = buffer[2] & 0xFF;
                        int b4 = buffer[3] & 0xFF;
                        int b5 = buffer[4] & 0xFF;

                        if (b1 == 0xA0 && b2 == 0x01 && b5 <= buffer.length - 5) {
                            byte[] data = new byte[b5];

                            System.arraycopy(buffer, 5, data, 0, b5);
                            activity.pendingValue = b3;
                            activity.pendingFlag = b4;
                            // The payload is decoded with the platform default charset.
                            activity.textToSend = new String(data);

                            // A packet handled after a disconnect has no device to name.
                            if (activity.connectedDevice != null) {
                                activity.sendMessage(String.format("BT_DEVICE_VERSION|%s|%d|%d|%s", activity.connectedDevice.device.getAddress(), b3, b4, activity.textToSend));
                            }
                        }
                    }
                }

                break;
            case 14:
                Map<String, String> result = (Map<String, String>) msg.obj;
                String status = "";

                for (String key : result.keySet()) {
                    if (key.equals("resultStatus")) {
                        status = result.get(key);
                    }
                }

                // Only a resultStatus of "9000" reports success; any other value, or a missing
                // key, reports failure.
                if (status.equals("9000")) {
                    activity.sendMessage("PAYMENT|ALIPAY|SUCCESS");
                } else {
                    activity.sendMessage("PAYMENT|ALIPAY|FAILED");
                }

                break;
            case 15:
                int cmd = msg.arg1;

                switch (cmd) {
                    case 0:
                        activity.stopScan();
                        break;
                    case 1:
                        // Command 1 resets every known device to disconnected and announces it
                        // again with its stored rssi, before disconnecting with the flag false.
                        for (String address : activity.devicesByAddress.keySet()) {
                            MainActivity.BLE_DEVICE d = activity.devicesByAddress.get(address);
                            d.state = BluetoothProfile.STATE_DISCONNECTED;
                            activity.sendMessage(String.format("BT_DEVICE|FIND_ONE|%s|%s|%d|%d", d.device.getAddress(), d.device.getName(), d.rssi, BluetoothProfile.STATE_DISCONNECTED));
                        }

                        activity.sendMessage("SPEAK_VIA_BLUETOOTH_OFF");
                        activity.disconnectDevice(false);

                        // new Handler() binds to this thread's looper, so the rescan runs on the
                        // same thread three seconds later.
                        new Handler().postDelayed(
                                () -> {
                                    activity.startScan();
                                },
                                3000);

                        break;
                    case 2:
                        activity.sendMessage("SPEAK_VIA_BLUETOOTH_ON");
                        break;
                    case 3:
                        // Command 3 is sent when discovery finds a writable characteristic in a
                        // secondary service; it pings and then disconnects with the flag set.
                        activity.sendPingCommand();
                        activity.disconnectDevice(true);
                        break;
                }

                break;
            case 16:
                activity.sendMessage(msg.obj.toString());
                break;
        }
    }
}
