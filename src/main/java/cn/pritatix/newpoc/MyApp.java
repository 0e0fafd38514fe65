/*
 * Holds static references to MainActivity and its Handler, and offers static senders that wrap
 * events in Messages with fixed what codes (0 for text, 10 to 15 for the rest) for that Handler.
 * init must run before any sender, because each one dereferences handler, or mainActivity in
 * writeToPlayer. Every sender holds the same lock, so calls from different threads run one at a
 * time.
 */
package cn.pritatix.newpoc;

import android.os.Handler;
import android.os.Message;

import io.flutter.app.FlutterApplication;

/*
*自定义Application, 持有MainActivity及其Handler, 通过静态方法向Handler发送消息 */
public class MyApp extends FlutterApplication {
    public static MainActivity mainActivity = null;
    private static final Object lock = new Object();

    private static Handler handler = null;

    public static void init(Handler h, MainActivity main) {
        handler = h;
        mainActivity = main;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Raw bytes go out as code 10, and MainHandler passes the object to sendMessage unchanged.
     */
    static void sendRawData(byte[] buffer) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 10;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = buffer;

            handler.sendMessage(msg);
        }
    }

    /**
     * An action of 0 or 1 maps to playback started or ended, and MainHandler also reports it as
     * the device state.
     */
    public static void sendPlaybackState(int action) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 11;
            msg.arg1 = action;
            msg.arg2 = 0;
            msg.obj = null;
            handler.sendMessage(msg);
        }
    }

    public static void sendStatusCode(int code) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 12;
            msg.arg1 = code;
            msg.arg2 = 0;
            msg.obj = null;
            handler.sendMessage(msg);
        }
    }

    /**
     * The array is handed over, not copied, so callers should not reuse it before the handler
     * runs.
     */
    public static void sendEarphoneData(byte[] buffer) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 13;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = buffer;

            handler.sendMessage(msg);
        }
    }

    public static void sendText(String text) {
        synchronized (lock) {
            Message msg = Message.obtain();
            // Code 0: obj's toString goes to handleDeviceMessage.
            msg.what = 0;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = text;

            handler.sendMessage(msg);
        }
    }

    /**
     * Calls the activity directly on the caller's thread instead of posting a message, and passes
     * len before offset.
     */
    static int writeToPlayer(byte[] buffer, int offset, int len) {
        synchronized (lock) {
            return mainActivity.WriteDataToPlayer(buffer, len, offset);
        }
    }

    public static void sendPaymentResult(Object result) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 14;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = result;

            handler.sendMessage(msg);
        }
    }

    /**
     * Commands 0 to 3 select, in MainHandler, stopping the scan, disconnect handling, the
     * speech-on notice, and ping-then-disconnect.
     */
    public static void sendBluetoothCommand(int command) {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.what = 15;
            msg.arg1 = command;
            msg.arg2 = 0;
            msg.obj = null;
            handler.sendMessage(msg);
        }
    }
}
