package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.hardware.Camera;
import android.media.*;
import android.net.*;
import android.os.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.video.*;
import com.cytarex.android.medialoader.*;
import com.cytarex.android.pcmmp3.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;

import static android.media.MediaMetadataRetriever.*;
import static com.cytarex.android.bandou.video.VideoSelectUtil.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/**
 * Jobs 9-11 and 28: video and audio picking and recording, the picker screens and permission routing;
 * then the rules they rest on.
 */
public class MediaTest extends AppTestBase {
    private final File ext = Environment.getExternalStorageDirectory();
    private final List<Object[]> rows = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private Intent started;

    /** The device's media store: answers every query with the rows a test put in. */
    @Before
    public void mediaStore() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                rows.forEach(cursor::addRow);
                return cursor;
            }

            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    @Test
    public void pickVideoGivesMp4InfoWithThumbnailAndRejectsOtherTypes() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File mp4 = media("DCIM/a.mp4"), mov = media("DCIM/b.mov");
        videoRows(mp4, mov);
        video(mp4, 1920, 1080, 90, 12345, "video/mp4");
        video(mov, 640, 480, 0, 3000, "video/quicktime");

        Object reply = pick(page, "pickVideo", 1);
        // storage for the video utility, then the picker's own chain
        assertEquals(asList(263, 4102, 4098, 4099), codes);
        String thumb = new File(ext, "Bandou/recorderVideo/a.mp4.jpg").getPath();
        assertEquals(Map.of("path", mp4.getPath(), "info", Map.of("size", 4L, "time", 12L, "width", 1080,
                "height", 1920, "thumb", thumb)), reply);
        assertTrue(new File(thumb).length() > 0);

        assertNull(pick(page, "pickVideo", 2));
        assertEquals("仅支持MP4格式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordVideoHandsLimitsToRecorderAndReadsBackItsFile() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        JsResults js = new JsResults();
        callModule(page, "recordVideo", Map.of("maxTime", 10, "maxSize", 2000000, "width", 720, "height", 1280,
                "quality", 2), js);
        grant(page);
        assertEquals(asList(258, 259, 263), codes);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoRecorderActivity recorder = open(page, VideoRecorderActivity.class, 65);
        assertEquals(new File(ext, "Bandou/recorderVideo").getPath(), started.getStringExtra("VIDEO_SAVE_PATH"));

        child(recorder, 2).performClick(); // record
        ShadowMediaRecorder mr = shadowOf((MediaRecorder) field(recorder, "recorder"));
        assertEquals(10000, mr.getMaxDuration());
        assertEquals(2000000L, mr.getMaxFileSize());
        assertEquals(1280, mr.getVideoWidth());
        assertEquals(720, mr.getVideoHeight());
        assertEquals(3000000, mr.getVideoEncodingBitRate());
        File out = new File(mr.getOutputPath());
        Files.write(out.toPath(), new byte[]{1, 2, 3, 4, 5});
        video(out, 1280, 720, 90, 9900, "video/mp4");
        // the device reports the time limit
        mr.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        answer(page, recorder);

        assertEquals(Map.of("path", out.getPath(), "info", Map.of("size", 5L, "time", 9L, "width", 720,
                "height", 1280, "thumb", out.getPath() + ".jpg")), js.await());
    }

    @Test
    public void pickAudioGivesPathSizeAndDuration() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File mp3 = media("Music/a.mp3");
        audioRows(mp3);
        ShadowMediaPlayer.addMediaInfo(toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(3500, 0));

        assertEquals(Map.of("path", mp3.getPath(), "info", Map.of("size", 4L, "time", 3500L)),
                pick(page, "pickAudio", 0));
    }

    @Test
    public void recordAudioRecordsMp3UpToTheTimeLimit() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        JsResults js = new JsResults();
        callModule(page, "recordAudio", Map.of("maxTime", 1), js);
        grant(page);
        assertEquals(asList(3, 7), codes);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i * 37);
                }
                return size;
            }
        });
        VoiceRecordActivity voice = open(page, VoiceRecordActivity.class, 67);
        child(voice, 1).performClick(); // start
        waitFor("recording ends at the limit", voice::isFinishing);
        answer(page, voice);

        Map<?, ?> reply = (Map<?, ?>) js.await();
        File mp3 = new File((String) reply.get("path"));
        byte[] head = Files.readAllBytes(mp3.toPath());
        assertTrue(mp3.getName().endsWith(".mp3") && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        assertEquals(Map.of("size", mp3.length(), "time", 1000L), reply.get("info"));
    }

    @Test
    public void pickersShowRowTextsAndTakeNewRecordings() throws Exception {
        File v = media("Movies/v.mp4"), rec = media("Bandou/recorderVideo/r.mp4");
        videoRows(v);
        video(rec, 640, 480, 0, 65000, "video/mp4");
        SelectMediaActivity picker = picker(1);
        assertEquals("02:05", text(picker, 1, R.id.videoTime));
        row(picker, 0).findViewById(R.id.image).performClick();
        open(picker, VideoRecorderActivity.class, 124);
        shadowOf(picker).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rec)));
        waitFor("recording listed", () -> list(picker).getAdapter().getItemCount() == 3);
        assertEquals("01:05", text(picker, 1, R.id.videoTime));

        File a = media("Music/a.mp3"), b = media("Music/b.mp3"), voice = media("Bandou/recorderVoice/r.mp3");
        rows.clear();
        audioRows(a, b);
        rows.get(0)[4] = 1536000L;
        SelectMediaActivity audio = picker(2);
        assertEquals("a.mp3", text(audio, 0, R.id.name));
        assertTrue(text(audio, 0, R.id.message).matches("1\\.46MB \\| \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d \\| 02:05"));
        assertEquals("录音", ((TextView) audio.findViewById(R.id.sliding_confirm_text)).getText().toString());
        audio.findViewById(R.id.sliding_confirm_layout).performClick();
        open(audio, VoiceRecordActivity.class, 124);
        shadowOf(audio).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("path", voice.getPath())
                .putExtra("size", 4L).putExtra("time", 3000L));
        waitFor("recording listed", () -> list(audio).getAdapter().getItemCount() == 3);
        assertEquals("r.mp3", text(audio, 0, R.id.name));
        assertTrue(text(audio, 0, R.id.message).endsWith(" | 00:03"));
    }

    @Test
    public void deniedPermissionToastsTheMessageOfTheUtilityOwningItsBand() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        shadowOf(page.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        JsResults js = new JsResults();
        callModule(page, "pickVideo", js);
        deny(page, 4098, "获取相机使用权限失败");
        callModule(page, "recordVideo", Map.of(), js);
        deny(page, 258, "获取相机录像权限失败");
        callModule(page, "recordAudio", Map.of(), js);
        deny(page, 3, "获取录音权限失败");
        assertEquals(asList((Object) null), js.values);
    }

    @Test
    public void videoFileMessageSwapsSizeOnQuarterTurnsAndNamesEachError() throws Exception {
        assertArrayEquals(new Object[]{"地址为空"}, getVideoFileMessage(null));
        assertArrayEquals(new Object[]{"文件不存在"}, getVideoFileMessage(ext + "/none.mp4"));
        File f = media("v.mp4");
        Files.write(f.toPath(), new byte[0]);
        assertArrayEquals(new Object[]{"文件为空"}, getVideoFileMessage(f.getPath()));
        File broken = media("x.mp4");
        ShadowMediaMetadataRetriever.addException(toDataSource(broken.getPath()), new IllegalArgumentException());
        assertArrayEquals(new Object[]{-2}, getVideoFileMessage(broken.getPath()));

        f = media("v.mp4");
        for (int rotation : new int[]{0, 90, 180, 270}) {
            video(f, 1920, 1080, rotation, 12999, "video/mp4");
            boolean turned = rotation % 180 != 0;
            Object[] m = getVideoFileMessage(f.getPath());
            assertEquals(asList(4L, 12L, turned ? 1080 : 1920, turned ? 1920 : 1080, "video/mp4"), asList(m).subList(0, 5));
            assertNotNull(m[5]);
        }
        // an unreadable width stays 0 and keeps the others (still turned 270: height first)
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "?");
        assertEquals(asList(1080, 0), asList(getVideoFileMessage(f.getPath())).subList(2, 4));
    }

    @Test
    public void saveBitmapToPathReplacesAnOldThumbnailAndNamesItEvenWithoutBitmap() throws Exception {
        File old = media("Bandou/recorderVideo/v.mp4.jpg");
        String video = old.getPath().replace(".jpg", "");
        assertEquals(old.getPath(), saveBitmapToPath(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), video));
        assertNotEquals(4, old.length());
        assertEquals(video + "x.jpg", saveBitmapToPath(null, video + "x"));
        assertFalse(new File(video + "x.jpg").exists());
    }

    private void deny(WeexActivity page, int code, String toast) {
        PermissionsRequest r = shadowOf(page).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        answerPermission(page, r, -1);
        assertEquals(toast + ",请赋予权限！", ShadowToast.getTextOfLatestToast());
    }

    /** Calls a pick method, grants what it asks, picks the row in the picker and returns the page's reply. */
    private Object pick(WeexActivity page, String method, int position) {
        JsResults js = new JsResults();
        callModule(page, method, js);
        grant(page);
        SelectMediaActivity picker = open(page, SelectMediaActivity.class, 68);
        waitFor("rows", () -> list(picker).findViewHolderForAdapterPosition(position) != null);
        row(picker, position).findViewById(R.id.select).performClick();
        picker.findViewById(R.id.sliding_confirm_layout).performClick();
        answer(page, picker);
        return js.await();
    }

    private SelectMediaActivity picker(int type) {
        Intent intent = new Intent().putExtra("EXTRA_MEDIA_TYPE", type).putExtra("EXTRA_SELECT_COUNT", 1)
                .putExtra("EXTRA_SHOW_CAMERA", true);
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        waitFor("rows", () -> list(picker).findViewHolderForAdapterPosition(rows.size() - (type == 2 ? 1 : 0)) != null);
        return picker;
    }

    /** Answers each permission request as a user granting it would, until the app asks no more. */
    private void grant(Activity activity) {
        PermissionsRequest r;
        while ((r = shadowOf(activity).getLastRequestedPermission()) != null
                && activity.checkSelfPermission(r.requestedPermissions[0]) != 0) {
            shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
            codes.add(r.requestCode);
            answerPermission(activity, r, 0);
        }
    }

    private <T extends Activity> T open(Activity from, Class<T> type, int requestCode) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        started = next.intent;
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private void answer(Activity from, Activity to) {
        shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Media store rows: path, name, date added (newest first), id, size, then the type's own columns. */
    private void rows(List<File> files, Object... columns) {
        for (File f : files) {
            List<Object> row = new ArrayList<>(asList(f.getPath(), f.getName(), 1700000000L - rows.size(), rows.size(), 4L));
            row.addAll(asList(columns));
            rows.add(row.toArray());
        }
    }

    private void videoRows(File... files) {
        rows(asList(files), "video/mp4", 640, 480, 125000);
    }

    private void audioRows(File... files) {
        rows(asList(files), "audio/mpeg", 125000, 0L);
    }

    private File media(String name) throws Exception {
        File f = new File(ext, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        return f;
    }

    static void video(File f, int width, int height, int rotation, int ms, String mime) {
        String p = f.getPath();
        ShadowMediaMetadataRetriever.addMetadata(p, METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(p, METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(p, METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        ShadowMediaMetadataRetriever.addMetadata(p, METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(p, METADATA_KEY_MIMETYPE, mime);
        ShadowMediaMetadataRetriever.addFrame(p, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private static RecyclerView list(Activity picker) {
        return picker.findViewById(R.id.RecyclerView);
    }

    private static View row(Activity picker, int position) {
        return list(picker).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity picker, int position, int id) {
        return ((TextView) row(picker, position).findViewById(id)).getText().toString();
    }

    private static View child(Activity activity, int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
