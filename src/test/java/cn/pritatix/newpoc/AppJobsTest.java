/*
 * Drives MainActivity through the Flutter method channel using the AppTest helpers. It checks each
 * effect on Robolectric shadows, on the event list sent to Flutter, or in the core's log. Every
 * test starts from a fresh activity, so events and log lines count from app start. Media info must
 * be registered for each raw sound before the app opens it, and the payment test restores the
 * stub's static status for later tests.
 */
package cn.pritatix.newpoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.PayTask;

import io.flutter.view.FlutterView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2 and 9 to 12: plain Flutter calls, sounds, payment, permissions, keep-alive, phone and network. */
public class AppJobsTest extends AppTest {
    @Test
    public void plainCallsAnswerDirectly() {
        assertEquals(101, call("forward", "hello"));
        // Only the echo is listed, so starting the app sent Flutter nothing on this channel.
        assertEquals(Arrays.asList("hello"), events());
        assertEquals(0, call("setMyName", "alice"));
        assertTrue(coreLog().endsWith("setMyName alice\n"));
        assertEquals(0, call("backToDesktop", null));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, call("openURL", "https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        // An unknown method answers notImplemented, which the stub view turns into its sentinel,
        // compared by identity.
        assertSame(FlutterView.NOT_IMPLEMENTED, call("noSuchMethod", null));

        call("setMute", "TRUE");
        assertTrue(activity.muted);
        // Asked after TRUE, this only shows that yes does not clear the flag.
        call("setMute", "yes");
        assertTrue(activity.muted);
        call("setMute", "FALSE");
        assertFalse(activity.muted);
    }

    private DataSource raw(int id) {
        // This is the URI the app must pass for a raw resource; ShadowMediaPlayer rejects a data
        // source that has no media info, so 500 ms of it, with no preparation delay, is
        // registered.
        DataSource source = DataSource.toDataSource("android.resource://cn.pritatix.newpoc/" + id);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        return source;
    }

    @Test
    public void soundsPlayFromRawResources() {
        DataSource zizi = raw(R.raw.zizi), startTalk = raw(R.raw.start_talk), ring = raw(R.raw.ring);

        assertEquals(0, call("playAudioFile", "zizi.wav"));
        assertEquals(zizi, shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
        // A second play switches to startTalk's source and plays once, not looped.
        assertEquals(0, call("playAudioFile", "startTalk.wav"));
        assertEquals(startTalk, shadowOf(activity.mediaPlayer).getDataSource());
        assertFalse(activity.mediaPlayer.isLooping());
        assertEquals(0, call("stopAudioFile", null));
        assertNull(activity.mediaPlayer);
        // An unknown name still answers 0 but leaves no player.
        assertEquals(0, call("playAudioFile", "unknown.wav"));
        assertNull(activity.mediaPlayer);

        // startRing plays once, startRingCall loops, and stopRingCall releases the player to null.
        call("startRing", null);
        assertEquals(ring, shadowOf(activity.mediaPlayer).getDataSource());
        assertFalse(activity.mediaPlayer.isLooping());
        call("startRingCall", null);
        assertTrue(activity.mediaPlayer.isLooping() && activity.mediaPlayer.isPlaying());
        call("stopRingCall", null);
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void alipaySucceedsOnlyOnStatus9000() throws Exception {
        assertEquals(0, call("startAlipay", "order=1"));
        // The stub's default 6001 must end as FAILED; the result arrives after the call returns,
        // so await polls for it.
        await(() -> events().contains("PAYMENT|ALIPAY|FAILED"));

        PayTask.setResultStatus("9000");
        try {
            call("startAlipay", "order=2");
            await(() -> events().contains("PAYMENT|ALIPAY|SUCCESS"));
        } finally {
            // The status lives in a static field shared by every test in the JVM, so it goes back
            // to the default even when the wait fails.
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void permissionsAreAskedForAndDenialsReported() {
        // A missing permission answers -1 and requests it, with code 3 for the camera and 4 for
        // photos.
        assertEquals(-1, call("checkCameraPermission", null));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(-1, call("checkPhotoPermission", null));
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(0, call("checkCameraPermission", null));
        assertEquals(0, call("checkPhotoPermission", null));

        // Each of codes 2 to 4 gets a denial (-1) and then a grant (0); only denials add a
        // message, one per code in order.
        for (int code = 2; code <= 4; code++) {
            activity.onRequestPermissionsResult(code, new String[] {"p"}, new int[] {-1});
            activity.onRequestPermissionsResult(code, new String[] {"p"}, new int[] {0});
        }
        assertEquals(Arrays.asList("APP_MSG|录音权限已被禁用", "APP_MSG|摄像头权限已被禁用", "APP_MSG|外部存储已被禁用"), events());
    }

    @Test
    public void serviceKeepsTheAppAliveWhilePaused() {
        Application app = activity.getApplication();
        // setup already ran onResume, which stopped MyService; getNextStoppedService takes that
        // stop off the queue, so the later check sees only the new one.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start without running the service, so the test builds it from
        // the same intent and delivers one start command with flags 0 and id 1.
        MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("cn.pritatix.newpoc.N1", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.resume();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The host's active network, with the type name that the shadow leaves unset. */
    private NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void callsStopPlaybackAndNetworkChangesReconnect() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Ringing and off-hook each stop playback and idle does not, which gives two; split yields
        // one piece more than the matches because every log line ends with a newline, never with
        // the token.
        assertEquals(2, coreLog().split("uiStopPlayWhenPlaying").length - 1);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is the callback the app registered; the lines below feed it networks by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertFalse(coreLog().contains("notifyReconnect"));
        shadowOf(cm).setActiveNetworkInfo(null);
        callback.onAvailable(ShadowNetwork.newInstance(3));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        // Of mobile, no active network, and Wi-Fi announced twice as network 2, only Wi-Fi
        // reconnects, and only once.
        assertEquals(1, coreLog().split("notifyReconnect").length - 1);
    }
}
