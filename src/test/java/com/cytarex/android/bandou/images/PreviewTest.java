package com.cytarex.android.bandou.images;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.support.v4.view.*;
import android.view.*;
import android.widget.*;

import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.imgaeloader.*;
import com.cytarex.android.bandou.weex.view.*;

import org.junit.*;
import org.robolectric.*;

import java.io.*;
import java.time.*;
import java.util.*;

import stubs.server.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21, 22 and 25: the image preview screen, ImageLoaderUtil and the BDWXImageViewPager view. */
public class PreviewTest extends AppTestBase {

    private static long down;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
    }

    private static int loadedWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static List<String> load(String path, int size) {
        List<String> steps = new ArrayList<>();
        ImageLoaderUtil.getInstance().loadBitmap(RuntimeEnvironment.getApplication(), path, size,
                (bitmap, step) -> steps.add(step + (bitmap == null ? "" : ":" + bitmap.getWidth())));
        waitFor("load of " + path, () -> !steps.isEmpty() && !steps.get(steps.size() - 1).matches("[15]"));
        return steps;
    }

    @Test
    public void imageLoaderLoadsFilesAndUrlsThroughItsCachesAtEachSizeAndClears() throws Exception {
        ImageLoaderUtil.clearCache();
        File f = ImagePickTest.image(RuntimeEnvironment.getApplication().getExternalFilesDir("l"), "f.png", 640, 100);
        String url = "https://app.example/files/" + ImagePickTest.image(StubServer.STORE, System.nanoTime() + ".png", 64, 10).getName();
        assertEquals(asList("1", "5", "3:640"), load("file://" + f, 0));
        assertEquals(asList("1", "5", "4:64"), load(url, 0));
        assertTrue(ImageLoaderStatic.getFile(url).isFile());
        assertEquals(asList("1", "2:64"), load(url, 0));
        // Size levels on the 320 px wide screen: max, mid and min.
        assertEquals(asList("1", "3:160"), load(f.getPath(), 1));
        assertEquals(asList("1", "3:80"), load(f.getParent() + "//f.png", 2));
        assertEquals(asList("1", "3:40"), load(f.getParent() + "/./f.png", 3));
        assertEquals(asList("1", "5", "0"), load(" ", 0));
        ImageLoaderUtil.clearCache();
        assertFalse(ImageLoaderStatic.getFile(null).exists());
    }

    @Test
    public void previewShowsPositionSwipesLoadsFileAndHttpImagesAndClosesOnTapOutside() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("p");
        String http = "http://app.example/files/" + ImagePickTest.image(StubServer.STORE, System.nanoTime() + ".png", 120, 80).getName();
        ArrayList<String> images = new ArrayList<>(asList(ImagePickTest.image(dir, "a.png", 300, 200).getPath(), http,
                "file://" + ImagePickTest.image(dir, "c.png", 100, 300)));
        Intent intent = new Intent().putStringArrayListExtra("images", images).putExtra("index", 1);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        TextView position = preview.findViewById(R.id.activity_images_position);
        ViewPager pager = preview.findViewById(R.id.activity_images_viewpager);
        assertEquals("2/3", position.getText().toString());
        waitFor("http image", () -> loadedWidth(current(pager)) == 120);
        swipe(preview, pager);
        assertEquals("3/3", position.getText().toString());
        waitFor("file:// image", () -> loadedWidth(current(pager)) == 100);
        swipe(preview, pager);
        assertEquals("1/3", position.getText().toString());
        ImageView first = current(pager);
        waitFor("zoomable path image", () -> loadedWidth(first) == 300 && first.getScaleType() == ImageView.ScaleType.MATRIX);

        RectF shown = new RectF(0, 0, 300, 200);
        first.getImageMatrix().mapRect(shown);
        touch(pager, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY());
        touch(pager, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(preview.isFinishing());
        assertTrue(shown.bottom < first.getHeight() - 2);
        touch(pager, MotionEvent.ACTION_DOWN, shown.centerX(), first.getHeight() - 2);
        touch(pager, MotionEvent.ACTION_UP, shown.centerX(), first.getHeight() - 2);
        waitFor("closed", preview::isFinishing);
    }

    /** The page shown: the adapter tags each page's view with its image index. */
    private static ImageView current(ViewPager pager) {
        return pager.findViewWithTag(pager.getCurrentItem() % 3);
    }

    /** A finger swipe to the left, then frames until the page has settled. */
    private static void swipe(Activity activity, ViewPager pager) {
        for (float x = 300; x >= 20; x -= 40) touch(pager, x == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 100);
        touch(pager, MotionEvent.ACTION_UP, 20, 100);
        waitFor("page settled", () -> MediaPickerTest.frame(activity) && current(pager).getLeft() == pager.getScrollX());
    }

    @Test
    public void imageViewPagerShowsImagesPassesShortTapsAsClicksAndEveryTouchToTheGestureListener() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BDWXImageViewPager view = new BDWXImageViewPager(host);
        host.setContentView(view);
        view.setImages(asList(ImagePickTest.image(host.getExternalFilesDir("v"), "v.png", 160, 90).getPath()));
        List<Integer> seen = new ArrayList<>();
        view.registerGestureListener((v, e) -> seen.add(e.getAction()));
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        ViewPager pager = (ViewPager) view.getChildAt(0);
        waitFor("image shown", () -> pager.getChildCount() > 0 && loadedWidth((ImageView) pager.getChildAt(0)) == 160);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 110, 105);
        waitFor("click", () -> clicks[0] == 1);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(350); // the view times the press by the wall clock
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 10, 100);
        touch(view, MotionEvent.ACTION_UP, 200, 100);
        idle();
        assertEquals(1, clicks[0]);
        assertEquals(asList(0, 1, 0, 1, 0, 1), seen);
    }
}
