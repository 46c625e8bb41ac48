/*
 * Runs a full-screen camera preview and records one clip with MediaRecorder, returning it as the
 * activity result. onResume opens the camera and surfaceCreated marks the surface live;
 * startPreview needs both, so whichever comes second starts the preview. A click starts recording.
 * A second click or a recorder limit stops it and keeps the clip, while onPause or back during
 * recording discard it. Every stop path ends in stopRecording, which releases recorder and camera
 * and finishes the activity, so one screen records at most one clip.
 */
package com.cytarex.android.bandou.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;

import java.io.File;
import java.util.Locale;

/**
 * Records a video with the back camera into a new .mp4 in VIDEO_SAVE_PATH and returns its file Uri.
 * Extras: LIMITED_TIME_LENGTH (ms), LIMITED_FILE_LENGTH (bytes), VIDEO_WIDTH and VIDEO_HEIGHT (in
 * the sensor's landscape order; the clip carries a 90 degree rotation), VIDEO_QUALITY.
 */
public class VideoRecorderActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        MediaRecorder.OnInfoListener {
    /**
     * Video bit rates for VIDEO_QUALITY 0, 1, 2 and 3 or more; 1 when absent.
     */
    private static final int[] BIT_RATES = {800000, 1500000, 3000000, 5000000};

    private SurfaceHolder holder;
    /**
     * Set between surfaceCreated and surfaceDestroyed; startPreview checks it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean surfaceReady;
    private Camera camera;
    /**
     * Non-null exactly while a recording runs; onClick, onBackPressed, onPause and onInfo all
     * branch on it.
     */
    private MediaRecorder recorder;
    private File videoFile;
    private Button button;
    private TextView timeText;
    /**
     * maxTime is LIMITED_TIME_LENGTH in ms, with 0 or less meaning no limit; startTime is the
     * elapsedRealtime when recording began and is the base of the timer text.
     */
    private long maxTime, startTime;
    private final Handler handler = new Handler();
    /**
     * Redraws the elapsed time and reschedules itself every second while recording. stopRecording
     * removes it so it cannot fire after finish. elapsedRealtime keeps wall-clock changes out of
     * the count.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTime(SystemClock.elapsedRealtime() - startTime);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxTime = getIntent().getLongExtra("LIMITED_TIME_LENGTH", 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        timeText = new TextView(this);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(18);
        root.addView(timeText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        button = new Button(this);
        button.setText("录制");
        button.setOnClickListener(this);
        root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // The callback sets surfaceReady; if openCamera ran before the surface existed, the
        // preview starts from surfaceCreated instead.
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Shows 00:00, plus the limit when one was given, before anything is recorded.
        showTime(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera each time the screen returns, since onPause releases it.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while recording discards the clip.
        if (recorder != null) {
            // stopRecording also releases the camera and finishes, so the else branch only covers
            // the idle case.
            stopRecording(false);
        } else {
            releaseCamera();
        }
    }

    @Override
    public void onBackPressed() {
        if (recorder != null) {
            stopRecording(false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (recorder == null) {
            startRecording();
        } else {
            stopRecording(true);
        }
    }

    /**
     * The recorder stops itself at the time or size limit; the clip recorded so far is returned.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recorder check ignores info events that arrive after stopRecording has already
        // cleared it.
        if (recorder != null && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
            stopRecording(true);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        // While recording, the preview belongs to the recorder and is left alone; stopRecording
        // then handles the camera.
        if (camera != null && recorder == null) {
            camera.stopPreview();
        }
    }

    private void openCamera() {
        // Keeps onResume and startRecording from opening the camera twice.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview for portrait; the recorded clip gets its rotation
            // from setOrientationHint.
            camera.setDisplayOrientation(90);
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure camera stays null, and startRecording reports that with a toast.
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        // Tries again in case onResume failed to open the camera.
        openCamera();
        if (camera == null) {
            VdsAgent.showToast(Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT));
            return;
        }
        Intent intent = getIntent();
        File dir = new File(intent.getStringExtra("VIDEO_SAVE_PATH"));
        dir.mkdirs();
        // The name uses the current time in ms, so recordings in one directory get distinct files
        // unless started in the same millisecond.
        videoFile = new File(dir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        int quality = intent.getIntExtra("VIDEO_QUALITY", 1);
        long maxSize = intent.getLongExtra("LIMITED_FILE_LENGTH", 0);
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can drive it.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // The setters keep MediaRecorder's required order: sources, then output format, then file,
        // size, bit rate and encoders. Moving one makes the call or prepare() throw.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setVideoSize(intent.getIntExtra("VIDEO_WIDTH", 640), intent.getIntExtra("VIDEO_HEIGHT", 480));
        // Quality is clamped into the array: 7 picks 5000000, -1 picks 800000 and the default 1
        // picks 1500000.
        recorder.setVideoEncodingBitRate(BIT_RATES[Math.max(0, Math.min(quality, BIT_RATES.length - 1))]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOrientationHint(90);
        if (maxTime > 0) {
            // setMaxDuration takes an int, so longer limits are capped at Integer.MAX_VALUE ms.
            recorder.setMaxDuration((int) Math.min(maxTime, Integer.MAX_VALUE));
        }
        if (maxSize > 0) {
            recorder.setMaxFileSize(maxSize);
        }
        recorder.setOnInfoListener(this);
        recorder.setPreviewDisplay(holder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The partial file is deleted and the state returns to idle so another click can
            // retry; the camera stays open.
            recorder.release();
            recorder = null;
            videoFile.delete();
            VdsAgent.showToast(Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT));
            return;
        }
        // The timer starts only after start() succeeded.
        startTime = SystemClock.elapsedRealtime();
        button.setText("停止");
        handler.post(ticker);
    }

    /**
     * Ends the recording and the screen: keep returns the file, otherwise it is deleted.
     */
    private void stopRecording(boolean keep) {
        // Stops the ticker first so it cannot update the text after the screen finishes.
        handler.removeCallbacks(ticker);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded
            keep = false;
        }
        // release and clearing the field run on both paths, so a later onInfo or onPause will not
        // stop the same recorder again.
        recorder.release();
        recorder = null;
        releaseCamera();
        if (keep) {
            // The result's data is a file Uri pointing at the clip.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(videoFile)));
        } else {
            videoFile.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void showTime(long ms) {
        timeText.setText(timeText(ms, maxTime));
    }

    /** "mm:ss", followed by " / mm:ss" of the limit when there is one; the voice recorder shows it too. */
    public static String timeText(long ms, long maxTime) {
        // For example ms 65000 and maxTime 120000 give 01:05 / 02:00.
        return maxTime > 0 ? format(ms) + " / " + format(maxTime) : format(ms);
    }

    private static String format(long ms) {
        // Leftover milliseconds are dropped and minutes are not capped at 59, so 3725000 ms gives
        // 62:05.
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
