/*
 * Shows a timer and one button. The first click runs record() on ThreadPool; the second clears
 * recording, so the worker's loop ends and it finishes the MP3. The worker owns the AudioRecord,
 * the encoder and the file, and reaches the UI only through runOnUiThread, first for the elapsed
 * time and finally for the result and finish. The volatile flags are shared: recording ends the
 * loop, and cancelled makes the worker delete the file and skip its result. started is never
 * reset, so one screen makes one recording.
 */
package com.cytarex.android.pcmmp3;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.video.VideoRecorderActivity;
import com.growingio.android.sdk.agent.VdsAgent;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 44.1 kHz mono 16-bit PCM and encodes it to MP3 (LAME) on a worker
 * thread into Bandou/recorderVoice/ on external storage.
 * Extras in: LIMITED_TIME_LENGTH (long ms), VOICE_QUALITY (int: 1 low, 2 middle, 3+ high).
 * Result: RESULT_OK with "path", "size" (bytes) and "time" (ms); back before recording cancels.
 */
public class VoiceRecordActivity extends Activity implements View.OnClickListener {
    /**
     * Also turns byte counts into time: one second of 16-bit mono is SAMPLE_RATE * 2 = 88200
     * bytes.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Relative to the external storage root.
     */
    private static final String RECORDER_VOICE_SAVE_PATH = "Bandou/recorderVoice/";

    private Button button;
    private TextView timeText;
    private long maxTime;
    private int quality;
    /**
     * started is only touched on the UI thread; recording and cancelled are written on both
     * threads, hence volatile.
     */
    private boolean started;
    private volatile boolean recording, cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxTime = getIntent().getLongExtra("LIMITED_TIME_LENGTH", 0);
        // When absent this is 0, which record() treats like 2: 64 kbps at middle quality.
        quality = getIntent().getIntExtra("VOICE_QUALITY", 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        timeText = new TextView(this);
        timeText.setTextSize(32);
        layout.addView(timeText);
        button = new Button(this);
        button.setText("开始");
        button.setOnClickListener(this);
        layout.addView(button);
        setContentView(layout);
        showTime(0);
    }

    @Override
    public void onClick(View v) {
        if (!started) {
            started = true;
            recording = true;
            button.setText("停止");
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            });
        } else if (recording) {
            // The worker sees the flag, finishes the MP3 and returns the result.
            recording = false;
            // Disabled so stop cannot be pressed again while the worker finishes; the worker's
            // result then closes the screen.
            button.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // After stop was pressed, back is ignored until the worker finishes, so its result is not
        // lost.
        if (!started || recording) {
            // Back while recording discards the clip.
            cancelled = true;
            recording = false;
            setResult(RESULT_CANCELED);
            // The worker's later UI post sees cancelled and returns without touching this result.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a worker still running when the activity goes away, so its file is deleted and no
        // result is posted.
        if (recording) {
            cancelled = true;
            recording = false;
        }
        super.onDestroy();
    }

    private void showTime(long ms) {
        timeText.setText(VideoRecorderActivity.timeText(ms, maxTime));
    }

    /**
     * Worker: reads PCM until stopped or until the recorded audio reaches LIMITED_TIME_LENGTH, then
     * posts the result. The time is counted from the samples read, so it is the clip's duration.
     */
    private void record() {
        // Quality 1 gives 32 kbps low, 3 or more gives 128 kbps high, and anything else 64 kbps
        // middle.
        int bitRate = 64;
        int lameQuality = LameEncoder.QUALITY_MIDDLE;
        if (quality == 1) {
            bitRate = 32;
            lameQuality = LameEncoder.QUALITY_LOW;
        } else if (quality >= 3) {
            bitRate = 128;
            lameQuality = LameEncoder.QUALITY_HIGH;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), RECORDER_VOICE_SAVE_PATH);
        final File file = new File(dir, "VOICE_" + System.currentTimeMillis() + ".mp3");
        // Limit in PCM bytes: 10000 ms gives 10000 * 44100 / 1000 * 2 = 882000 bytes; 0 means
        // unlimited.
        long limitBytes = maxTime > 0 ? maxTime * SAMPLE_RATE / 1000 * 2 : 0;
        long total = 0;
        boolean ok = false;
        AudioRecord audioRecord = null;
        try {
            dir.mkdirs();
            LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                    bitRate, LameEncoder.CHANNEL_MODE_MONO, lameQuality, false);
            // Sizes come from the encoder, so each read fits one encode call.
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, pcm.length));
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                audioRecord.startRecording();
                long shownSecond = 0;
                while (recording && (limitBytes <= 0 || total < limitBytes)) {
                    // Shortens the last read so total stops exactly at the limit; with 1000 bytes
                    // left only 1000 are read.
                    int want = limitBytes > 0 ? (int) Math.min(pcm.length, limitBytes - total) : pcm.length;
                    int n = audioRecord.read(pcm, 0, want);
                    // A negative count is an error code from AudioRecord; the loop stops and keeps
                    // what was already encoded.
                    if (n < 0) {
                        break;
                    }
                    // Each chunk is encoded at once; encodeBuffer returns how many MP3 bytes it
                    // wrote into mp3.
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
                    total += n;
                    // Whole seconds of audio, so 176400 bytes gives 2; the UI is posted only when
                    // this changes, about once a second.
                    final long second = total / (SAMPLE_RATE * 2);
                    if (second != shownSecond) {
                        shownSecond = second;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTime(second * 1000);
                            }
                        });
                    }
                }
                audioRecord.stop();
                // Flushes the encoder's remaining frames before the stream closes, so the MP3 is
                // complete.
                out.write(mp3, 0, encoder.encodeFinish(mp3));
                encoder.close();
            } finally {
                out.close();
            }
            // Only reached when nothing threw; an empty or cancelled recording counts as failure.
            ok = total > 0 && !cancelled;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        // Cleared so a recording ended by the limit or by an error also reads as stopped on the UI
        // thread.
        recording = false;
        if (!ok) {
            // Removes partial, empty or cancelled files.
            file.delete();
        }
        final boolean success = ok;
        // 882000 bytes gives 882000 / 2 * 1000 / 44100 = 10000 ms.
        final long time = total / 2 * 1000 / SAMPLE_RATE;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cancelled activity has already set its result and finished.
                if (cancelled) {
                    return;
                }
                if (success) {
                    Intent data = new Intent();
                    data.putExtra("path", file.getAbsolutePath());
                    // size is the encoded MP3 length, read after the stream was closed.
                    data.putExtra("size", file.length());
                    data.putExtra("time", time);
                    setResult(RESULT_OK, data);
                } else {
                    VdsAgent.showToast(Toast.makeText(VoiceRecordActivity.this, "录音失败", Toast.LENGTH_SHORT));
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }
}
