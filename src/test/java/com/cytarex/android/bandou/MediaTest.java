/*
 * Covers BandouModule's media calls end to end. A page calls pickVideo, recordVideo, pickAudio,
 * recordAudio, getMediaInfo or uploadFiles. grant answers each permission request in turn and logs
 * its code, open checks and builds the activity the page started for a result, and answer hands
 * that activity's result back to the page, whose JS callback the test awaits. A media-store
 * ContentProvider registered before each test serves the rows the test added, while Robolectric's
 * metadata retriever, media player, media recorder and audio record shadows supply the device
 * side. Other tests call VideoSelectUtil, LocalMediaLoader and SelectMediaActivity directly.
 */
package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.hardware.Camera;
import android.media.*;
import android.net.*;
import android.os.*;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.images.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.video.*;
import com.cytarex.android.medialoader.*;
import com.cytarex.android.medialoader.bean.*;
import com.cytarex.android.medialoader.bean.MediaFile;
import com.cytarex.android.pcmmp3.*;
import com.google.gson.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import stubs.server.*;

import static android.media.MediaMetadataRetriever.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/** Video and audio, their pickers, recorders and permissions, media info and uploads. */
public class MediaTest extends AppTestBase {
    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * One Object[] per media-store row, in the column order that rows() builds.
     */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Permission request codes that grant answered, in the order the app asked for them.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Every cursor the provider handed out, so a test can check whether its user closed it.
     */
    private final List<Cursor> cursors = new ArrayList<>();
    /**
     * Intent of the activity last opened through open; answer needs it to route the result back.
     */
    private Intent started;

    /** The device's media store: answers every query with the rows a test put in. */
    @Before
    public void mediaStore() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor takes the query's own projection, and MatrixCursor.addRow rejects a
                // row whose length differs, so each test's rows must have exactly as many values
                // as the loader asks for.
                MatrixCursor cursor = new MatrixCursor(projection);
                // Every query receives all rows, whatever its uri, selection or order.
                rows.forEach(cursor::addRow);
                cursors.add(cursor);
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
        // Size 4 is the four bytes that media() writes, time 12 is 12345 ms in whole seconds, and
        // the 90-degree rotation swaps 1920×1080 to width 1080, height 1920.
        assertEquals(Map.of("path", mp4.getPath(), "info", Map.of("size", 4L, "time", 12L, "width", 1080, "height", 1920, "thumb", thumb)), reply);
        // The thumbnail is saved in the recorderVideo folder as the video's name plus .jpg.
        assertTrue(new File(thumb).length() > 0);

        // Position 2 is the .mov row: the page gets null and a toast saying only MP4 is supported.
        assertNull(pick(page, "pickVideo", 2));
        assertEquals("仅支持MP4格式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordVideoHandsLimitsToRecorderAndReadsBackItsFile() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        JsResults js = new JsResults();
        callModule(page, "recordVideo", Map.of("maxTime", 10, "maxSize", 2000000, "width", 720, "height", 1280, "quality", 2), js);
        grant(page);
        assertEquals(asList(258, 259, 263), codes);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The recorder must be started with request code 65.
        VideoRecorderActivity recorder = open(page, VideoRecorderActivity.class, 65);
        assertEquals(new File(ext, "Bandou/recorderVideo").getPath(), started.getStringExtra("VIDEO_SAVE_PATH"));

        child(recorder, 2).performClick(); // record
        ShadowMediaRecorder mr = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder"));
        // maxTime goes from seconds to milliseconds (10 → 10000), and the page's 720×1280 reaches
        // the recorder as width 1280, height 720.
        assertEquals(asList(10000, 2000000L, 1280, 720, 3000000),
                asList(mr.getMaxDuration(), mr.getMaxFileSize(), mr.getVideoWidth(), mr.getVideoHeight(), mr.getVideoEncodingBitRate()));
        File out = new File(mr.getOutputPath());
        // Five bytes, so the reply's size below is 5.
        Files.write(out.toPath(), new byte[]{1, 2, 3, 4, 5});
        video(out, 1280, 720, 90, 9900, "video/mp4");
        // the device reports the time limit
        mr.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        answer(page, recorder);
        // 9900 ms is truncated to 9 seconds, and the 90-degree rotation swaps 1280×720 back to
        // width 720, height 1280.
        assertEquals(Map.of("path", out.getPath(), "info", Map.of("size", 5L, "time", 9L, "width", 720, "height", 1280,
                "thumb", out.getPath() + ".jpg")), js.await());
    }

    @Test
    public void pickAudioGivesPathSizeAndDuration() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File mp3 = media("Music/a.mp3");
        audioRows(mp3);
        ShadowMediaPlayer.addMediaInfo(toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(3500, 0));
        // The player's 3500 ms duration is returned in milliseconds, unlike a video's time in
        // seconds.
        assertEquals(Map.of("path", mp3.getPath(), "info", Map.of("size", 4L, "time", 3500L)), pick(page, "pickAudio", 0));
    }

    @Test
    public void recordAudioRecordsMp3UpToTheTimeLimit() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        JsResults js = new JsResults();
        callModule(page, "recordAudio", Map.of("maxTime", 1), js);
        grant(page);
        // Microphone first, then storage, the order in which VoiceRecordUtil asks.
        assertEquals(asList(3, 7), codes);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read fills the whole buffer with a repeating, non-silent byte pattern, so
                // the encoder gets data every time it reads.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i * 37);
                return size;
            }
        });
        VoiceRecordActivity voice = open(page, VoiceRecordActivity.class, 67);
        child(voice, 1).performClick(); // start
        // With maxTime 1, the activity finishes by itself after one second of recording.
        waitFor("recording ends at the limit", voice::isFinishing);
        answer(page, voice);

        Map<?, ?> reply = (Map<?, ?>) js.await();
        File mp3 = new File((String) reply.get("path"));
        byte[] head = Files.readAllBytes(mp3.toPath());
        // An MP3 frame header begins with eleven set bits, which is what the two masks check on
        // the first two bytes.
        assertTrue(mp3.getName().endsWith(".mp3") && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // The reported time is exactly the one-second limit, 1000 ms.
        assertEquals(Map.of("size", mp3.length(), "time", 1000L), reply.get("info"));
    }

    @Test
    public void audioPickerShowsRowTextsAndTakesNewRecordings() throws Exception {
        audioRows(media("Music/a.mp3"), media("Music/b.mp3"));
        // Column 4 is size: 1536000 bytes is 1.46 MB at 1048576 bytes each, and the duration
        // column of 125000 ms shows as 02:05.
        rows.get(0)[4] = 1536000L;
        Intent intent = new Intent().putExtra("EXTRA_MEDIA_TYPE", 2).putExtra("EXTRA_SELECT_COUNT", 1).putExtra("EXTRA_SHOW_CAMERA", true);
        SelectMediaActivity audio = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        waitFor("rows", () -> list(audio).findViewHolderForAdapterPosition(1) != null);
        assertEquals("a.mp3", text(audio, 0, R.id.name));
        assertTrue(text(audio, 0, R.id.message).matches("1\\.46MB \\| \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d \\| 02:05"));
        assertEquals("录音", ((TextView) audio.findViewById(R.id.sliding_confirm_text)).getText().toString());
        audio.findViewById(R.id.sliding_confirm_layout).performClick();
        // The audio picker starts its own recorder with request code 124.
        open(audio, VoiceRecordActivity.class, 124);
        shadowOf(audio).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("path", media("Bandou/recorderVoice/r.mp3").getPath())
                .putExtra("size", 4L).putExtra("time", 3000L));
        // The recording is added to the list as a third row and appears first.
        waitFor("recording listed", () -> list(audio).getAdapter().getItemCount() == 3);
        assertEquals("r.mp3", text(audio, 0, R.id.name));
        // The recording's 3000 ms shows as 00:03.
        assertTrue(text(audio, 0, R.id.message).endsWith(" | 00:03"));
    }

    @Test
    public void deniedPermissionToastsTheMessageOfTheUtilityOwningItsBand() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // Storage is granted beforehand, so each call stops at the next permission, which is the
        // one denied.
        shadowOf(page.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        JsResults js = new JsResults();
        callModule(page, "pickVideo", js);
        deny(page, 4098, "获取相机使用权限失败");
        callModule(page, "recordVideo", Map.of(), js);
        deny(page, 258, "获取相机录像权限失败");
        callModule(page, "recordAudio", Map.of(), js);
        deny(page, 3, "获取录音权限失败");
        // Only the audio denial answers the page; the two video denials leave the callback
        // uncalled.
        assertEquals(asList((Object) null), js.values);

        // An interrupted request brings no results and counts as denied.
        callModule(page, "pickVideo", js);
        ShadowToast.reset();
        // Empty permission and result arrays are handled as a denial and still show the camera
        // message.
        page.onRequestPermissionsResult(4098, new String[0], new int[0]);
        assertEquals("获取相机使用权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAnswerToAPermissionAskedByAnEarlierPageStartsThePickerFromThePageThatGotIt() {
        WeexActivity old = openWeexPage("dist/main.js", null);
        callModule(old, "pickAudio", new JsResults());
        PermissionsRequest r = shadowOf(old).getLastRequestedPermission();
        WeexActivity recreated = openWeexPage("dist/main.js", null);
        shadowOf(recreated.getApplication()).grantPermissions(r.requestedPermissions);
        // The answer to the old page's request goes to the recreated page, which continues the
        // chain and asks the next permissions itself.
        answerPermission(recreated, r, 0);
        grant(recreated);
        assertEquals(asList(4103, 4099), codes); // write storage and microphone, asked by the new page
        open(recreated, SelectMediaActivity.class, 68);
        // the page that started an activity for a result is the one that gets it
        assertEquals("true false", ReflectionHelpers.getField(recreated, "mStartedActivity") + " " + ReflectionHelpers.getField(old, "mStartedActivity"));
    }

    @Test
    public void videoFileMessageSwapsSizeOnQuarterTurnsAndNamesEachError() throws Exception {
        assertArrayEquals(new Object[]{"地址为空"}, VideoSelectUtil.getVideoFileMessage(null));
        assertArrayEquals(new Object[]{"文件不存在"}, VideoSelectUtil.getVideoFileMessage(ext + "/none.mp4"));
        File f = media("v.mp4");
        Files.write(f.toPath(), new byte[0]);
        assertArrayEquals(new Object[]{"文件为空"}, VideoSelectUtil.getVideoFileMessage(f.getPath()));
        File broken = media("x.mp4");
        ShadowMediaMetadataRetriever.addException(toDataSource(broken.getPath()), new IllegalArgumentException());
        // A retriever exception is returned as the single value -2, not as a message.
        assertArrayEquals(new Object[]{-2}, VideoSelectUtil.getVideoFileMessage(broken.getPath()));

        f = media("v.mp4");
        for (int rotation : new int[]{0, 90, 180, 270}) {
            video(f, 1920, 1080, rotation, 12999, "video/mp4");
            boolean turned = rotation % 180 != 0;
            Object[] m = VideoSelectUtil.getVideoFileMessage(f.getPath());
            // 12999 ms is truncated to 12 seconds, and width and height are swapped only at 90 and
            // 270 degrees.
            assertEquals(asList(4L, 12L, turned ? 1080 : 1920, turned ? 1920 : 1080, "video/mp4"), asList(m).subList(0, 5));
            assertNotNull(m[5]);
        }
        // An unreadable width stays 0 and keeps the others (still turned 270: height first).
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "?");
        // The metadata still holds rotation 270, so height 1920 comes first and the unreadable
        // width becomes 0.
        assertEquals(asList(1080, 0), asList(VideoSelectUtil.getVideoFileMessage(f.getPath())).subList(2, 4));
    }

    @Test
    public void saveBitmapToPathReplacesAnOldThumbnailAndNamesItEvenWithoutBitmap() throws Exception {
        File old = media("Bandou/recorderVideo/v.mp4.jpg");
        String video = old.getPath().replace(".jpg", "");
        assertEquals(old.getPath(), VideoSelectUtil.saveBitmapToPath(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), video));
        // The 8×8 bitmap overwrites the four-byte file that media() created at the thumbnail path.
        assertNotEquals(4, old.length());
        assertEquals(video + "x.jpg", VideoSelectUtil.saveBitmapToPath(null, video + "x"));
        // With a null bitmap the name is still returned, but no file is written.
        assertFalse(new File(video + "x.jpg").exists());
    }

    @Test
    public void loaderGroupsRowsIntoRecentAllAndFoldersInOrderOfFirstAppearance() throws Exception {
        // gone/x.jpg is never created, so the loader skips it; only existing files are counted.
        rows(asList(new File(ext, "gone/x.jpg"), media("A/0.jpg")), "image/jpeg", 8, 8);
        for (int i = 1; i < 100; i++) {
            rows(asList(media("B/" + i + ".jpg")), "image/jpeg", 8, 8);
        }
        rows(asList(media("A/100.jpg")), "image/jpeg", 8, 8);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Object> seen = new ArrayList<>();
        new LocalMediaLoader(activity, LocalMediaLoader.TYPE_IMAGE, new LocalMediaLoader.LocalMediaLoaderListener() {
            public void loadAllFirstHundred(List<MediaFile> files) {
                seen.add(files.size());
            }

            public void loadComplete(List<MediaFolder> folders) {
                folders.forEach(f -> seen.add(f.DISPLAY_NAME + f.num));
            }
        }).loadMediaData();
        waitFor("folders", () -> seen.size() == 5);
        // The first batch holds 100 files. The recent folder shows 100 and "all" shows the 101
        // existing files. A (2) comes before B (99) because A's first file appeared first.
        assertEquals(asList(100, "最近100", "全部101", "A2", "B99"), seen);
        assertFalse(cursors.get(0).isClosed()); // the loader's, which it may hand back again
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

    /** Answers each permission request as a user granting it would, until the app asks no more. */
    private void grant(Activity activity) {
        PermissionsRequest r;
        // The loop stops when no request is pending or the last one is already granted (0), so
        // each answer must lead the app to its next request.
        while ((r = shadowOf(activity).getLastRequestedPermission()) != null && activity.checkSelfPermission(r.requestedPermissions[0]) != 0) {
            shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
            codes.add(r.requestCode);
            answerPermission(activity, r, 0);
        }
    }

    private <T extends Activity> T open(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // Class name and request code are joined so one assertion reports both.
        assertEquals(type.getName() + " " + requestCode, next.intent.getComponent().getClassName() + " " + next.requestCode);
        started = next.intent;
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private void answer(Activity from, Activity to) {
        shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Media store rows: path, name, date added (newest first), id, size, then the type's own columns. */
    private void rows(List<File> files, Object... columns) {
        for (File f : files) {
            // Each later row is one second older and has an id equal to its index: the third row
            // gets date 1699999998 and id 2. Size is 4 for every row.
            List<Object> row = new ArrayList<>(asList(f.getPath(), f.getName(), 1700000000L - rows.size(), rows.size(), 4L));
            row.addAll(asList(columns));
            rows.add(row.toArray());
        }
    }

    private void videoRows(File... files) {
        // Video rows add MIME type, width, height and duration.
        rows(asList(files), "video/mp4", 640, 480, 125000);
    }

    private void audioRows(File... files) {
        // Audio rows add MIME type, then the 125000 ms duration, then 0L.
        rows(asList(files), "audio/mpeg", 125000, 0L);
    }

    private File media(String name) throws Exception {
        File f = new File(ext, name);
        f.getParentFile().mkdirs();
        // Every media file holds four bytes, which is the size 4 expected throughout.
        return Files.write(f.toPath(), new byte[]{1, 2, 3, 4}).toFile();
    }

    private static void video(File f, int width, int height, int rotation, int ms, String mime) {
        int[] keys = {METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION, METADATA_KEY_DURATION, METADATA_KEY_MIMETYPE};
        String[] values = {"" + width, "" + height, "" + rotation, "" + ms, mime};
        // Metadata and the frame at time 1 are registered by path, so later calls with the same
        // path overwrite earlier values.
        for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), keys[i], values[i]);
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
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
        // Takes the first child of the content frame, then that child's view at index.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void getMediaInfoReadsAnImageSizeFromTheServer() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File png = ImagePickTest.image(StubServer.STORE, "info.png", 30, 20);
        String url = "http://test.example/files/info.png";
        // Numbers in the reply come back as doubles; a type-3 URL reports its pixel size, and time
        // is 0.
        assertEquals(Map.of("size", (double) png.length(), "time", 0.0, "width", 30.0, "height", 20.0, "type", 3.0),
                callAndAwait(page, "getMediaInfo", Map.of("url", url, "type", 3)));
        // Type 4 and a missing url both answer null.
        assertNull(callAndAwait(page, "getMediaInfo", Map.of("url", url, "type", 4)));
        assertNull(callAndAwait(page, "getMediaInfo", Map.of("type", 3)));
    }

    @Test
    public void uploadFilesSendsEachFileInTurnAndAnswersWithTheServersReplies() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File a = ImagePickTest.image(page.getCacheDir(), "a.png", 40, 30), b = ImagePickTest.image(page.getCacheDir(), "b.png", 30, 40);
        StubServer.clearRequests();
        Map<?, ?> reply = upload(page, 3, "file://" + a, b.getPath());
        // images go compressed, one after the other, and the answers come back in that order
        assertEquals(true, reply.get("result"));
        for (int i = 0; i < 2; i++) {
            String name = "compressfile_" + ImageLocationUtil.getLocationImageFileName(asList(a, b).get(i).getPath());
            StubServer.Request sent = StubServer.requests().get(i);
            // Each image is uploaded as a compressed copy named compressfile_ plus its location
            // file name, in list order.
            assertEquals("POST https://app.example/appbduser/upload " + name, sent + " " + sent.parts.get(0).filename);
            Map<?, ?> file = (Map<?, ?>) ((List<?>) reply.get("files")).get(i);
            assertEquals(0.0, file.get("status"));
            assertTrue(file.get("file_url").toString().endsWith("_" + name));
        }

        File clip = Files.write(new File(page.getCacheDir(), "clip.mp4").toPath(), new byte[]{1, 2, 3}).toFile();
        // Type 1 and type 2 go to separate video and audio endpoints, and each answer carries only
        // file_id and file_url.
        for (String[] oss : new String[][]{{"1", "video/uploadOssVideo"}, {"2", "audio/uploadOssAudio"}}) {
            StubServer.clearRequests();
            reply = upload(page, Integer.parseInt(oss[0]), clip.getPath());
            assertEquals("POST https://test.example/appbduser/" + oss[1], StubServer.requests().get(0).toString());
            Map<?, ?> file = (Map<?, ?>) ((List<?>) reply.get("files")).get(0);
            assertEquals(asList("file_id", "file_url"), asList(file.keySet().toArray()));
        }

        // A missing file and the unsupported type 4 both answer only result false.
        assertEquals(Map.of("result", false), upload(page, 3, new File(page.getCacheDir(), "none.png").getPath()));
        assertEquals(Map.of("result", false), upload(page, 4, a.getPath()));
    }

    private static Map<?, ?> upload(WeexActivity page, int type, String... paths) {
        // The paths travel as one JSON array string built by Gson.
        return (Map<?, ?>) callAndAwait(page, "uploadFiles", Map.of("type", type, "path", new Gson().toJson(paths)));
    }
}
