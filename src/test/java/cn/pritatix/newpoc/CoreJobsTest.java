package cn.pritatix.newpoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Jobs 3 to 6: login, PTT, P2P, core packets, received voice and file playback, through the core stand-in. */
public class CoreJobsTest extends AppTest {
    /**
     * All values are strings, as the Dart side sends them; the log check below shows the order in
     * which the core receives them.
     */
    private Map<String, Object> settings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("ip", "127.0.0.1");
        settings.put("name", "alice");
        settings.put("exinfo", "desk");
        settings.put("port1", "5000");
        settings.put("port2", "5001");
        settings.put("gid", "7");
        settings.put("uid", "42");
        settings.put("exmask", "3");
        return settings;
    }

    @Test
    public void loginGroupAndLogout() {
        assertEquals(0, call("loginGroup", settings()));
        // LOGIN|0|42|7 lists the uid before the gid.
        assertTrue(events().contains("LOGIN|0|42|7"));
        // setExmask goes first, then loginGroup with the ip, both ports, gid, uid, name and extra
        // info.
        assertTrue(coreLog().contains("setExmask 3\nloginGroup 127.0.0.1 5000 5001 7 42 alice desk\n"));

        assertEquals(0, call("logout", null));
        assertTrue(coreLog().endsWith("logout\n"));
    }

    /** The host's microphone reads from source; the array gets the app's recorder once it reads. */
    private static AudioRecord[] microphone(ShadowAudioRecord.AudioRecordSource source) {
        // The one-element array lets the provider lambda hand the recorder back to the test.
        AudioRecord[] recorder = new AudioRecord[1];
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder[0] = record;
            return source;
        });
        return recorder;
    }

    @Test
    public void pttRecordsWhileTheMicIsGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The host's microphone: at most 100 samples a read, so a frame takes two reads.
        AudioRecord[] recorder = microphone(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted sleep reads nothing rather than throwing.
                    return 0;
                }
                return Math.min(size, 100);
            }
        });
        call("loginGroup", settings());

        assertEquals(0, call("onPTTDown", null));
        assertTrue(coreLog().contains("writeAT2Core 010000\n"));
        assertTrue(events().contains("SELF_GET_MIC_PRIVIL"));
        await(() -> coreLog().contains("writePCM2Core 160\n"));
        // The log file exists, so -2 here is the refusal while the mic is held, not the -1 of a
        // missing file.
        assertEquals(-2, call("playback", activity.getCacheDir() + "/poc.log"));

        assertEquals(0, call("onPTTUp", null));
        // Release is set in the core before the 020000 command.
        assertTrue(coreLog().contains("setPTTRelease\nwriteAT2Core 020000\n"));
        events();
        assertFalse(activity.micPending);
        // A released AudioRecord reports STATE_UNINITIALIZED, so this waits for the recorder to be
        // released off the test thread.
        await(() -> recorder[0].getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    @Test
    public void aFailingRecorderGivesTheMicUp() throws Exception {
        AudioRecord[] recorder = microphone(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails, so the app must give the mic up and release the recorder on
                // its own.
                throw new IllegalStateException("no microphone");
            }
        });

        // +POC:99 alone, with no PTT press, is enough to make the app take the mic and start
        // recording.
        MainActivity.onRecvAT("+POC:99");
        assertTrue(events().contains("SELF_GET_MIC_PRIVIL"));
        await(() -> !activity.micPending);
        await(() -> recorder[0].getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    @Test
    public void pttAsksForTheMicWhenMissingAndIsRefusedWhileReceiving() throws Exception {
        assertEquals(0, call("onPTTDown", null));
        // Without the mic permission, PTT down still answers 0, but it only requests code 2 and
        // sends the core nothing.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(coreLog().contains("writeAT2Core"));

        File file = new File(activity.getCacheDir(), "voice.evrc");
        // 1000 zero bytes start a playback, and while it runs PTT down and up are both refused
        // with -1.
        Files.write(file.toPath(), new byte[1000]);
        assertEquals(0, call("playback", file.getPath()));
        assertEquals(-1, call("onPTTDown", null));
        assertEquals(-1, call("onPTTUp", null));
        await(() -> events().contains("PLAYBACK_ENDED"));
    }

    @Test
    public void reqP2PEntersThePeerSession() {
        Map<String, Object> peer = new HashMap<>();
        peer.put("gid", "7");
        peer.put("uid", "42");

        assertEquals(0, call("reqP2P", peer));
        // 2A is 42 in hex and 07 is 7: the command is 06 followed by the peer's gid and uid.
        assertTrue(coreLog().contains("writeAT2Core 060000000000070000002A\n"));
        assertTrue(events().contains("P2P|ENTER|7|42"));
    }

    @Test
    public void corePacketsBecomeFlutterEvents() {
        // Eight packets give seven events, since the 9E packet adds none to this channel. Ids are
        // hex, with 2A being 42, and text such as 31.2,121.5 passes as it is.
        MainActivity.onRecvAT("+POC:8B0000000000070000002A0001426F62");
        MainActivity.onRecvAT("+POC:8C00000000002A426F62");
        MainActivity.onRecvAT("+POC:8D00000000002A");
        MainActivity.onRecvAT("+POC:9D00000000002A31.2,121.5");
        MainActivity.onRecvAT("+POC:9E00000000002Agroup");
        MainActivity.onRecvAT("+POC:9F0000NOTICE|hi");
        MainActivity.onRecvAT("+POC:A000000000002Adesk");
        MainActivity.onRecvAT("+POC:A200000000000700000000");

        assertEquals(Arrays.asList("USER_STATUS|7|42|1|Bob", "USER_SPEAK_START|42|Bob", "USER_SPEAK_STOP|42",
                "DEVICE_GPS|42|31.2,121.5", "NOTICE|hi", "USER_EXINFO|42|desk", "P2P|EXIT|7|0"), events());
    }

    @Test
    public void receivedVoiceReachesFlutterAndThePlayerUnlessMuted() {
        byte[] evrc = {1, 2, 3};
        MainActivity.onRecvEVRC(evrc, evrc.length);
        // The EVRC frame reaches Flutter as its byte array, the first event.
        assertArrayEquals(evrc, (byte[]) events().get(0));

        byte[] pcm = new byte[320];
        // Before +POC:87 no PCM is taken; after it all 320 bytes are taken unless muted, and after
        // +POC:88 none again.
        assertEquals(0, MainActivity.onRecvPCM(pcm, 0, pcm.length));
        MainActivity.onRecvAT("+POC:87");
        events();
        assertTrue(activity.playing);
        assertEquals(pcm.length, MainActivity.onRecvPCM(pcm, 0, pcm.length));
        // While receiving, playback of an existing file is refused with -2.
        assertEquals(-2, call("playback", activity.getCacheDir() + "/poc.log"));

        call("setMute", "TRUE");
        assertEquals(0, MainActivity.onRecvPCM(pcm, 0, pcm.length));
        call("setMute", "FALSE");
        assertEquals(pcm.length, MainActivity.onRecvPCM(pcm, 0, pcm.length));

        MainActivity.onRecvAT("+POC:88");
        events();
        assertFalse(activity.playing);
        assertEquals(0, MainActivity.onRecvPCM(pcm, 0, pcm.length));
    }

    @Test
    public void playbackDecodesEveryFullFrameThroughTheCore() throws Exception {
        assertEquals(-1, call("playback", activity.getCacheDir() + "/missing.evrc"));

        List<Integer> written = new ArrayList<>();
        // Records the length of every AudioTrack write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        File file = new File(activity.getCacheDir(), "voice.evrc");
        // 250 bytes hold two full 100-byte frames; the last 50 bytes are never decoded or played.
        Files.write(file.toPath(), new byte[250]);

        assertEquals(0, call("playback", file.getPath()));
        await(() -> events().contains("PLAYBACK_ENDED"));
        assertEquals(Arrays.asList("PLAYBACK_STARTED", "PLAYBACK_ENDED"), events());
        assertTrue(coreLog().contains("setPlayback 1\ndecodeEVRC 100\ndecodeEVRC 100\nsetPlayback 0\n"));
        assertEquals(Arrays.asList(100, 100), written);
        // Playback clears receiving once it ends.
        assertFalse(activity.receiving);
    }
}
