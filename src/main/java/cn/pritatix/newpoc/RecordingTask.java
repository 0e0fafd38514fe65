package cn.pritatix.newpoc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/*
*自定义runnable线程, 用于向Core Module传输PCM数据. */
class RecordingTask implements Runnable {
    private final MainActivity activity;

    RecordingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 160 samples at 8000 Hz is one 20 ms frame.
        int frame_size = 160;

        // The loop runs while micPending is true. Clearing it elsewhere ends recording, and
        // playback is refused while it is set.
        activity.micPending = true;
        AudioRecord audioRecord = null;

        try {
            int iMinBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The internal buffer is twice the minimum size.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize * 2);
            short[] buffer = new short[iMinBufSize];
            int curr_size = 0, read = 0;

            audioRecord.startRecording();
            while (activity.micPending) {
                // Reads start at curr_size and ask only for the rest of the 160-sample frame, which
                // is sent once complete. Zero or negative results leave curr_size unchanged.
                read = audioRecord.read(buffer, curr_size, frame_size - curr_size);

                if (curr_size + read == frame_size) {
                    activity.writePCM2Core(buffer, frame_size);
                    curr_size = 0;
                } else if (read > 0) {
                    curr_size += read;
                    Thread.sleep(10);
                }
            }
            audioRecord.stop();
        } catch (Exception e) {
            // A recorder that fails gives the mic up, so PTT and playback are not refused.
            activity.micPending = false;
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}
