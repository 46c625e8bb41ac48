package com.cytarex.android.bandou.images;

import android.graphics.*;
import android.os.*;

import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.util.imgaeloader.*;

import org.junit.*;
import org.robolectric.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import stubs.server.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** Job 22 (ImageLoaderUtil) and the rules the image jobs rest on: cache paths, compressImage, ThreadPool. */
public class ImageRulesTest extends AppTestBase {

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
    public void cacheFilesStayInsideTheCacheFolder() throws Exception {
        String root = new File(ImageLoaderStatic.INTERNAL_FILES_PATH, "ImageLoader").getCanonicalPath();
        assertEquals(root, ImageLoaderStatic.getFile(null).getCanonicalPath());
        String[] urls = {"/resource/images/a/b.png", "/resource/images/a/../c/d.png", "/x/y.png?v=1",
                "/resource/images/../../../../etc/e.png", "/resource/images/../../../ImageLoader2/f.png"};
        String[] files = {"/resource/images/a/b.png", "/resource/images/c/d.png", "/url/y.png?v=1", "/url/e.png", "/url/f.png"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], root + files[i], ImageLoaderStatic.getFile("https://h" + urls[i]).getCanonicalPath());
        }
    }

    @Test
    public void compressImageWritesASmallerSampledJpegOrReportsFailure() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("c");
        File out = new File(dir, "out/big.jpg");
        assertTrue(ImageLocationUtil.compressImage(ImagePickTest.image(dir, "big.png", 2400, 600), out, 100));
        byte[] jpeg = Files.readAllBytes(out.toPath());
        assertTrue(jpeg.length + " bytes", jpeg.length <= 100 * 1024);
        assertEquals(1200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertFalse(ImageLocationUtil.compressImage(new File(dir, "missing.png"), new File(dir, "x.jpg"), 100));
        assertFalse(new File(dir, "x.jpg").exists());
    }

    static class Base {
        protected String inherited(Type t) {
            return "inherited " + t;
        }
    }

    /** Methods of the kinds the app invokes by name: private, protected in a superclass, overloaded. */
    static class Target extends Base {
        private String pick(String s, int i) {
            return s + i + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : "");
        }

        public String pick(Map<?, ?> m, Object callback) {
            return "map " + callback;
        }
    }

    @Test
    public void threadPoolInvokesByNameOnWorkersAndCallsBackOnTheMainThread() {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        ThreadPool.ThreadPoolMethodCallBack cb = (name, result) ->
                got.add(name + "=" + result + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        Target t = new Target();
        ThreadPool.executorMethod(cb, t, "pick", "a", 1);
        ThreadPool.executorMethod(cb, t, "pick", new HashMap<>(), null);
        ThreadPool.executorMethod(cb, t, "inherited", (Type) null);
        ThreadPool.executorMethod(cb, t, "pick", "a", "b");
        ThreadPool.executorMethodLastInFirstOut(cb, t, "pick", "b", 2);
        ThreadPool.executeDelay(300, cb);
        waitFor("callbacks", () -> got.size() == 6);
        assertEquals(new HashSet<>(asList("pick=a1", "pick=map null", "inherited=inherited null", "pick=null", "pick=b2",
                "executeDelay=null")), new HashSet<>(got));
    }

    @Test
    public void lastInFirstOutRunsTheNewestQueuedTaskFirst() throws Exception {
        Semaphore gate = new Semaphore(0);
        CountDownLatch busy = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            ThreadPool.executeLastInFirstOut(() -> { busy.countDown(); gate.acquireUninterruptibly(); });
        }
        assertTrue(busy.await(10, java.util.concurrent.TimeUnit.SECONDS));
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        for (String name : new String[]{"a", "b", "c"}) ThreadPool.executeLastInFirstOut(() -> order.add(name));
        gate.release(); // one worker comes free and takes the queue from its newest end
        waitFor("queue run", () -> order.size() == 3);
        gate.release(3);
        assertEquals(asList("c", "b", "a"), order);
    }
}
