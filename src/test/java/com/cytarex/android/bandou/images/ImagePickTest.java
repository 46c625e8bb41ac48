/*
 * Tests image picking, uploading, loading and showing. The tests drive Weex module calls on a
 * page, answer the permission prompts and started activities in order, and read each callback
 * reply as a map. They also run the picker and preview screens, the image loader and its cache,
 * the compressor and the pager view directly. Images are real files written by image, so decoding
 * and size checks run on actual pixels. Uploads go to StubServer, and stopping it turns each later
 * upload into a failure reply.
 */
package com.cytarex.android.bandou.images;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.support.v4.view.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.ImageLocationUtil;
import com.cytarex.android.bandou.util.imgaeloader.*;
import com.cytarex.android.bandou.weex.view.*;
import com.cytarex.android.medialoader.*;
import com.sothree.slidinguppanel.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;

import stubs.server.*;

import static android.Manifest.permission.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Image picking and upload, the picker screen, preview, loader and pager view. */
public class ImagePickTest extends AppTestBase {

    /** A real image file with noisy pixels. */
    public static File image(File dir, String name, int w, int h) throws Exception {
        // One ARGB pixel for each point, written row by row.
        int[] px = new int[w * h];
        // The generator is seeded by the width, so images of the same width get the same noise.
        Random r = new Random(w);
        // Alpha is always opaque. Each column adds the same step to all three colour channels, and
        // up to 63 of noise goes on top. For example, column 4 adds 4 * 0x10101 / 4 = 0x10101,
        // which is 1 in each channel.
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | (i % w) * 0x10101 / 4 + r.nextInt(64);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A name ending in "png" is saved as PNG and any other name as JPEG, both at quality
            // 100. The size checks in the tests depend on this format.
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    private static Map<?, ?> call(WeexActivity page, String method, String options) {
        // Calls the module method with callback id "cb" and casts what reply yields to a map. The
        // tests read the "result" code and the file fields from that map.
        return (Map<?, ?>) reply(() -> callModule(page, method, JSON.parseObject(options), "cb"));
    }

    private static Map<?, ?> answer(WeexActivity page, Intent request, int code, Intent data) {
        // Feeds an activity result for the given request back to the page, then takes the
        // callback's reply the same way call does.
        return (Map<?, ?>) reply(() -> shadowOf(page).receiveResult(request, code, data));
    }

    @Test
    public void pickImageAsksPermissionsThenCropsCompressesAndUploads() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // Without read permission the call replies -2 and shows a toast. It asks for nothing.
        assertEquals(-2.0, call(page, "pickImage", "{}").get("result"));
        assertEquals("权限不足，无法读取相册，请赋予存储访问权限！", ShadowToast.getTextOfLatestToast());

        shadowOf(page.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // With read permission granted, the module asks for write and then camera, one permission
        // per request. The loop grants each one and answers it before the next request appears.
        callModule(page, "pickImage", JSON.parseObject("{}"), "cb");
        for (String permission : new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}) {
            PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
            assertEquals(asList(permission), asList(asked.requestedPermissions));
            shadowOf(page.getApplication()).grantPermissions(permission);
            answerPermission(page, asked, 0);
        }
        IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is started only after both answers, with request code 68 and a selection
        // count of 1.
        assertEquals(68, picker.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.intent.getIntExtra("EXTRA_SELECT_COUNT", 0));
        // Cancelling the picker gives the same -2 as a missing permission.
        assertEquals(-2.0, answer(page, picker.intent, Activity.RESULT_CANCELED, null).get("result"));

        File photo = image(page.getExternalFilesDir("DCIM"), "photo.png", 900, 700);
        callModule(page, "pickImage", JSON.parseObject("{}"), "cb");
        picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker returns the chosen paths in the "select_result" list, and the crop request
        // follows at once.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(asList(photo.getPath()))));
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(5, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("com.cytarex.android.bandou.fileprovider", crop.intent.getData().getAuthority());
        // The crop app reads the picture through the granted URI and writes its crop to EXTRA_OUTPUT.
        Bitmap source = BitmapFactory.decodeStream(page.getContentResolver().openInputStream(crop.intent.getData()));
        // The test writes to the output path itself, so the crop result carries no data intent.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // The 700 by 700 square starts at x = 100 in the 900 by 700 photo.
            Bitmap.createBitmap(source, 100, 0, 700, 700).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<?, ?> reply = answer(page, crop.intent, Activity.RESULT_OK, null);
        // A reply of 0 means success, with file_id and file_url filled in.
        assertEquals(0.0, reply.get("result"));
        String url = (String) reply.get("file_url");
        assertTrue(url, url.startsWith("https://app.example/files/" + reply.get("file_id") + "_compressImage_"));
        byte[] stored = Files.readAllBytes(new File(StubServer.STORE, url.substring(26)).toPath());
        // The width stays 700, so compression kept the crop's size while turning it into a JPEG of
        // at most 100 KB.
        assertEquals(700, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        assertEquals((byte) 0xFF, stored[0]); // a JPEG, not the PNG the crop app wrote
        assertTrue(stored.length <= 100 * 1024);

        StubServer.stop();
        // The crop output is still on disk, so answering the same crop again only fails at the
        // upload. That gives -1, which tells an upload failure apart from a -2 cancel.
        assertEquals(-1.0, answer(page, crop.intent, Activity.RESULT_OK, null).get("result"));
    }

    @Test
    public void uploadMultImageCompressesAndUploadsEachInOrder() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File a = image(page.getExternalFilesDir("DCIM"), "a.png", 300, 200), b = image(page.getExternalFilesDir("DCIM"), "b.jpg", 200, 300);
        // No "path" option gives -2.
        assertEquals(-2.0, call(page, "uploadMultImage", "{}").get("result"));
        List<String> paths = asList("file://" + a, a.getParent() + "/missing.png", "file://" + b);
        String options = JSON.toJSONString(Collections.singletonMap("path", paths));
        Map<?, ?> reply = call(page, "uploadMultImage", options);
        assertEquals(true, reply.get("result"));
        List<?> images = (List<?>) reply.get("image");
        // The missing file is skipped, so only two images come back and the result is still true.
        assertEquals(2, images.size());
        List<StubServer.Request> sent = StubServer.requests();
        for (int i = 0; i < 2; i++) {
            // The last two requests are the two uploads, in list order: a, then b.
            StubServer.Part part = sent.get(sent.size() - 2 + i).parts.get(0);
            assertTrue(part.filename.startsWith("compressfile_"));
            assertEquals((byte) 0xFF, part.data[0]);
            // Widths 300 and 200 match the originals, so small images are recompressed to JPEG
            // without scaling.
            assertEquals(i == 0 ? 300 : 200, BitmapFactory.decodeByteArray(part.data, 0, part.data.length).getWidth());
            assertTrue(((Map<?, ?>) images.get(i)).get("file_url").toString().endsWith(part.filename));
        }

        StubServer.stop();
        // With the server stopped, the whole call reports false.
        assertEquals(false, call(page, "uploadMultImage", options).get("result"));
    }

    /** Adds a photo to the media store as a camera app does, taken at the given second. */
    private static String addPhoto(ContentResolver resolver, String folder, String name, long added) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        // DATE_ADDED is set by a separate update after the insert. The picker's newest-first order
        // follows these seconds.
        resolver.update(uri, values, null, null);
        // The DATA column gives the file path the store assigned. An 8 by 8 image is written
        // there, so the row points at a real file.
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            return image(file.getParentFile(), file.getName(), 8, 8).getPath();
        }
    }

    private static View tile(RecyclerView list, int position, int id) {
        // Waits until the row is bound, because the holder is null until the adapter lays it out.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Draws a frame as the display does, which moves the panel's slide on. */
    static boolean frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Draws the whole decor view into a throwaway bitmap of the window's size.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Always true, so it can lead a waitFor condition joined with &&.
        return true;
    }

    @Test
    public void pickerListsNewestFirstByFolderCapturesSelectsUpToCountAndReturnsPaths() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        shadowOf(page.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        String newest = null;
        for (int i = 0; i < 101; i++) {
            // Photos p0 to p98 go to DCIM/Camera and p99 and p100 to Pictures/Shots, with added
            // times 1000 to 1100. That makes p100 the newest.
            newest = addPhoto(page.getContentResolver(), i < 99 ? "DCIM/Camera" : "Pictures/Shots", "p" + i + ".png", 1000 + i);
        }
        callModule(page, "pickMultImage", JSON.parseObject("{maxCount:2}"), "cb");
        IntentForResult start = shadowOf(page).getNextStartedActivityForResult();
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, start.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.RecyclerView);
        RecyclerView folders = picker.findViewById(R.id.SlidingRecyclerView);
        // Four folder rows come from the two folders plus the two rows shown later at the top.
        waitFor("folders loaded", () -> folders.getAdapter().getItemCount() == 4);
        // With 101 photos in the store, the oldest one, p0, is left out.
        assertEquals(101, grid.getAdapter().getItemCount()); // camera tile + the 100 newest

        // The camera tile: the camera app writes the photo where asked, and it joins the list after the tile.
        tile(grid, 0, R.id.image).performClick();
        IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is named IMG_ followed by eight digits, an underscore and six digits, with a
        // .jpg ending, under Bandou/cameraImage.
        assertTrue(out.getPath(), out.getPath().matches(".*/Bandou/cameraImage/IMG_\\d{8}_\\d{6}\\.jpg"));
        File photo = new File(Environment.getExternalStorageDirectory(), "Bandou/cameraImage/" + out.getLastPathSegment());
        image(photo.getParentFile(), photo.getName(), 8, 8);
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The captured photo joins the grid even though it was never added to the media store.
        waitFor("captured photo listed", () -> grid.getAdapter().getItemCount() == 102);

        // Tile 1 is the captured photo and tile 2 is p100. Tile 3 would make three, above the
        // maxCount of 2.
        tile(grid, 1, R.id.select).performClick();
        tile(grid, 2, R.id.select).performClick();
        tile(grid, 3, R.id.select).performClick();
        assertEquals("已达到最高选择数量", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) picker.findViewById(R.id.sliding_confirm_num)).getText().toString());

        SlidingUpPanelLayout panel = picker.findViewById(R.id.sliding_layout);
        picker.findViewById(R.id.layout_title_right).performClick();
        // The panel's slide moves only as frames are drawn, so every check draws one.
        waitFor("panel open", () -> frame(picker) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(((TextView) tile(folders, i, R.id.name)).getText() + " " + ((TextView) tile(folders, i, R.id.count)).getText());
        }
        // The folder rows count only media store photos, not the captured one. The first row
        // counts all 101, although the grid showed 100.
        assertEquals(asList("最近 101", "全部 101", "Shots 2", "Camera 99"), rows);
        ((View) tile(folders, 2, R.id.name).getParent()).performClick();
        assertEquals("Shots", ((TextView) picker.findViewById(R.id.layout_title_text)).getText().toString());
        // A folder view has no camera tile, so only the two Shots photos are listed.
        assertEquals(2, grid.getAdapter().getItemCount());
        waitFor("panel closed", () -> frame(picker) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);

        picker.findViewById(R.id.sliding_confirm_layout).performClick();
        assertTrue(picker.isFinishing());
        Map<?, ?> paths = (Map<?, ?>) reply(() -> shadowOf(page).receiveResult(start.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent()));
        assertEquals(asList("file://" + photo, "file://" + newest), paths.get("path"));
    }

    @Test
    public void capturedPhotoJoinsAListOfOnlyTheCameraTileAndTheTileRecycledForAPhotoShowsItsMarker() throws Exception {
        // Media type 0 with the camera shown, and the store is still empty here.
        Intent intent = new Intent().putExtra("EXTRA_MEDIA_TYPE", 0).putExtra("EXTRA_SHOW_CAMERA", true);
        SelectMediaActivity empty = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        RecyclerView grid = empty.findViewById(R.id.RecyclerView);
        // An empty store leaves only the camera tile.
        waitFor("camera tile", () -> grid.getAdapter().getItemCount() == 1);
        tile(grid, 0, R.id.image).performClick();
        IntentForResult capture = shadowOf(empty).getNextStartedActivityForResult();
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Environment.getExternalStorageDirectory(), "Bandou/cameraImage/" + out.getLastPathSegment());
        image(photo.getParentFile(), photo.getName(), 8, 8);
        shadowOf(empty).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor("captured photo listed", () -> grid.getAdapter().getItemCount() == 2);

        addPhoto(empty.getContentResolver(), "DCIM/Camera", "p.png", 1000);
        // A new picker after one photo is added to the store, with the same intent.
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        RecyclerView tiles = picker.findViewById(R.id.RecyclerView);
        RecyclerView folders = picker.findViewById(R.id.SlidingRecyclerView);
        waitFor("folders loaded", () -> folders.getAdapter().getItemCount() == 2);
        // The camera tile hides its selection marker.
        assertEquals(View.GONE, tile(tiles, 0, R.id.select).getVisibility()); // the camera tile
        SlidingUpPanelLayout panel = picker.findViewById(R.id.sliding_layout);
        picker.findViewById(R.id.layout_title_right).performClick();
        waitFor("panel open", () -> frame(picker) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
        ((View) tile(folders, 1, R.id.name).getParent()).performClick();
        // Choosing the second folder row leaves one photo and no camera tile. The holder that
        // showed the camera tile is reused, and its marker comes back.
        assertEquals(1, tiles.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tile(tiles, 0, R.id.select).getVisibility());
    }

    /**
     * Down time of the current gesture, so all events in a gesture share it.
     */
    private static long down;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        // obtain takes the down time, the event time, the action, x, y and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
    }

    private static int loadedWidth(ImageView view) {
        // Gives -1 while the view holds no bitmap drawable, for example before a load finishes.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static List<String> load(String path, int size) {
        List<String> steps = startLoad(path, size);
        // Steps 1 and 5 are always followed by another step. Any other last step ends the load: 3
        // after a file read, 4 after a download, 2 from memory and 0 on failure.
        waitFor("load of " + path, () -> !steps.isEmpty() && !steps.get(steps.size() - 1).matches("[15]"));
        return steps;
    }

    /** Starts a load; the list fills with its steps, each with the bitmap's width when there is one. */
    private static List<String> startLoad(String path, int size) {
        List<String> steps = new ArrayList<>();
        ImageLoaderUtil.getInstance().loadBitmap(RuntimeEnvironment.getApplication(), path, size,
                (bitmap, step) -> steps.add(step + (bitmap == null ? "" : ":" + bitmap.getWidth())));
        return steps;
    }

    @Test
    public void imageLoaderLoadsFilesAndUrlsThroughItsCachesAtEachSizeAndClears() throws Exception {
        // Cleared first, so the first file and URL loads miss every cache.
        ImageLoaderUtil.clearCache();
        File f = image(RuntimeEnvironment.getApplication().getExternalFilesDir("l"), "f.png", 640, 100);
        String url = "https://app.example/files/" + image(StubServer.STORE, System.nanoTime() + ".png", 64, 10).getName();
        assertEquals(asList("1", "3:640"), load("file://" + f, 0));
        // A URL load goes through step 5 and ends with 4. The downloaded file then stays in the
        // file cache.
        assertEquals(asList("1", "5", "4:64"), load(url, 0));
        assertTrue(ImageLoaderStatic.getFile(url).isFile());
        // The repeat comes from memory as step 2, with no download.
        assertEquals(asList("1", "2:64"), load(url, 0));
        // Size levels on the 320 px wide screen: max, mid and min.
        assertEquals(asList("1", "3:160"), load(f.getPath(), 1));
        // A doubled slash or "./" in the path still finds the same file.
        assertEquals(asList("1", "3:80"), load(f.getParent() + "//f.png", 2));
        assertEquals(asList("1", "3:40"), load(f.getParent() + "/./f.png", 3));
        // A blank path goes the URL way and fails with 0.
        assertEquals(asList("1", "5", "0"), load(" ", 0));

        // A load that waits for another thread's download of its URL, then finds the file, lets the URL go.
        String other = "https://app.example/files/" + image(StubServer.STORE, System.nanoTime() + ".png", 32, 10).getName();
        ImageLoaderUtil loader = ImageLoaderUtil.getInstance();
        // The loader's private set of URLs being downloaded. The test holds the loader's lock
        // while it changes the set.
        Set<String> downloading = org.robolectric.util.ReflectionHelpers.getField(loader, "downUrls");
        synchronized (loader) {
            downloading.add(other);
        }
        List<String> steps = startLoad(other, 0);
        Thread.sleep(300); // the load is waiting
        // Downloads the file as another thread would. The waiting load then reads it as a file,
        // step 3, instead of downloading it as step 4.
        ImageLoaderStatic.getFileForNet(other);
        synchronized (loader) {
            downloading.remove(other);
        }
        waitFor("load after wait", () -> steps.size() == 3);
        assertEquals(asList("1", "5", "3:32"), steps);
        // The waiting load removes nothing it did not add, so the set is empty once the test
        // removes the URL.
        assertTrue(downloading.isEmpty());
        ImageLoaderUtil.clearCache();
        // getFile(null) is the cache root, and clearing the cache removes it.
        assertFalse(ImageLoaderStatic.getFile(null).exists());
    }

    @Test
    public void cacheFilesStayInsideTheCacheFolder() throws Exception {
        String root = new File(ImageLoaderStatic.INTERNAL_FILES_PATH, "ImageLoader").getCanonicalPath();
        // A null URL maps to the root folder.
        assertEquals(root, ImageLoaderStatic.getFile(null).getCanonicalPath());
        String[] urls = {"/resource/images/a/b.png", "/resource/images/a/../c/d.png", "/x/y.png?v=1",
                "/resource/images/../../../../etc/e.png", "/resource/images/../../../ImageLoader2/f.png"};
        // Paths under /resource/images keep their folders, with ".." resolved. Any other path, or
        // one whose ".." climbs out of resource/images, goes to url/ with only its last name, and
        // a query string stays on that name. For example, "/x/y.png?v=1" becomes url/y.png?v=1.
        String[] files = {"/resource/images/a/b.png", "/resource/images/c/d.png", "/url/y.png?v=1", "/url/e.png", "/url/f.png"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], root + files[i], ImageLoaderStatic.getFile("https://h" + urls[i]).getCanonicalPath());
        }
    }

    @Test
    public void compressImageWritesASmallerSampledJpegOrReportsFailure() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("c");
        File out = new File(dir, "out/big.jpg");
        // The out folder does not exist yet, so compressImage has to create it.
        assertTrue(ImageLocationUtil.compressImage(image(dir, "big.png", 2400, 600), out, 100));
        byte[] jpeg = Files.readAllBytes(out.toPath());
        assertTrue(jpeg.length + " bytes", jpeg.length <= 100 * 1024);
        // The 2400 px width comes back as 1200, sampled down by half to stay within 100 KB.
        assertEquals(1200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertFalse(ImageLocationUtil.compressImage(new File(dir, "missing.png"), new File(dir, "x.jpg"), 100));
        // A failed compress leaves no output file.
        assertFalse(new File(dir, "x.jpg").exists());
    }

    @Test
    public void previewShowsPositionSwipesLoadsFileAndHttpsImagesAndClosesOnTapOutside() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("p");
        String https = "https://app.example/files/" + image(StubServer.STORE, System.nanoTime() + ".png", 120, 80).getName();
        ArrayList<String> images = new ArrayList<>(asList(image(dir, "a.png", 300, 200).getPath(), https,
                "file://" + image(dir, "c.png", 100, 300)));
        // Index 1 opens on the second image, the https one.
        Intent intent = new Intent().putStringArrayListExtra("images", images).putExtra("index", 1);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        TextView position = preview.findViewById(R.id.activity_images_position);
        ViewPager pager = preview.findViewById(R.id.activity_images_viewpager);
        // The position is shown as the page number counted from one, then the total.
        assertEquals("2/3", position.getText().toString());
        waitFor("https image", () -> loadedWidth(current(pager)) == 120);
        swipe(preview, pager);
        assertEquals("3/3", position.getText().toString());
        waitFor("file:// image", () -> loadedWidth(current(pager)) == 100);
        swipe(preview, pager);
        // The pager wraps, so swiping on from the last image shows the first again.
        assertEquals("1/3", position.getText().toString());
        ImageView first = current(pager);
        // A plain path loads into a zoomable view, which uses the MATRIX scale type.
        waitFor("zoomable path image", () -> loadedWidth(first) == 300 && first.getScaleType() == ImageView.ScaleType.MATRIX);

        RectF shown = new RectF(0, 0, 300, 200);
        // Maps the image's bounds through its matrix to where it is drawn in the view.
        first.getImageMatrix().mapRect(shown);
        touch(pager, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY());
        touch(pager, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY());
        // Runs the main looper 400 ms on, so any delayed tap handling has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(preview.isFinishing());
        // A point 2 px above the bottom must lie outside the drawn image for the second tap to
        // count as outside.
        assertTrue(shown.bottom < first.getHeight() - 2);
        touch(pager, MotionEvent.ACTION_DOWN, shown.centerX(), first.getHeight() - 2);
        touch(pager, MotionEvent.ACTION_UP, shown.centerX(), first.getHeight() - 2);
        waitFor("closed", preview::isFinishing);
    }

    /** The page shown: the adapter tags each page's view with its image index. */
    private static ImageView current(ViewPager pager) {
        // Current items may run past 2 as the pager wraps, so the index is taken modulo the three
        // images.
        return pager.findViewWithTag(pager.getCurrentItem() % 3);
    }

    /** A finger swipe to the left, then frames until the page has settled. */
    private static void swipe(Activity activity, ViewPager pager) {
        // DOWN at 300, then MOVE every 40 px down to 20, dragging the page 280 px to the left.
        for (float x = 300; x >= 20; x -= 40) touch(pager, x == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 100);
        touch(pager, MotionEvent.ACTION_UP, 20, 100);
        // The page has settled when its left edge equals the pager's scroll.
        waitFor("page settled", () -> frame(activity) && current(pager).getLeft() == pager.getScrollX());
    }

    @Test
    public void imageViewPagerShowsImagesPassesShortTapsAsClicksAndEveryTouchToTheGestureListener() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BDWXImageViewPager view = new BDWXImageViewPager(host);
        host.setContentView(view);
        view.setImages(asList(image(host.getExternalFilesDir("v"), "v.png", 160, 90).getPath()));
        List<Integer> seen = new ArrayList<>();
        // The listener records only the action codes.
        view.registerGestureListener((v, e) -> seen.add(e.getAction()));
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        ViewPager pager = (ViewPager) view.getChildAt(0);
        waitFor("image shown", () -> pager.getChildCount() > 0 && loadedWidth((ImageView) pager.getChildAt(0)) == 160);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A 10 by 5 px move still counts as a short tap.
        touch(view, MotionEvent.ACTION_UP, 110, 105);
        waitFor("click", () -> clicks[0] == 1);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(350); // the view times the press by the wall clock
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 10, 100);
        // A 190 px drag is not a tap.
        touch(view, MotionEvent.ACTION_UP, 200, 100);
        idle();
        assertEquals(1, clicks[0]);
        // Every DOWN (0) and UP (1) reached the listener, while only the first tap made a click.
        assertEquals(asList(0, 1, 0, 1, 0, 1), seen);
    }
}
