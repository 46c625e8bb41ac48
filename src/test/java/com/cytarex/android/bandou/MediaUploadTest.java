package com.cytarex.android.bandou;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.images.*;
import com.cytarex.android.bandou.util.*;
import com.google.gson.*;

import org.junit.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

import stubs.server.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** Jobs 12 and 13: getMediaInfo of a file on the server, and uploadFiles. */
public class MediaUploadTest extends AppTestBase {

    @Test
    public void getMediaInfoReadsAnImageSizeFromTheServer() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File png = ImagePickTest.image(StubServer.STORE, "info.png", 30, 20);
        String url = "http://test.example/files/info.png";
        assertEquals(Map.of("size", (double) png.length(), "time", 0.0, "width", 30.0, "height", 20.0, "type", 3.0),
                call(page, "getMediaInfo", Map.of("url", url, "type", 3)));
        assertNull(call(page, "getMediaInfo", Map.of("url", url, "type", 4)));
        assertNull(call(page, "getMediaInfo", Map.of("type", 3)));
    }

    @Test
    public void uploadFilesSendsEachFileInTurnAndAnswersWithTheServersReplies() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        File a = ImagePickTest.image(page.getCacheDir(), "a.png", 40, 30), b = ImagePickTest.image(page.getCacheDir(), "b.png", 30, 40);
        StubServer.clearRequests();
        Map<?, ?> reply = upload(page, 3, "file://" + a, b.getPath());
        // images go compressed, one after the other, and the answers come back in that order
        List<String> names = asList(a, b).stream()
                .map(f -> "compressfile_" + ImageLocationUtil.getLocationImageFileName(f.getPath())).collect(Collectors.toList());
        assertEquals(names.stream().map(n -> "POST https://app.example/appbduser/upload " + n).collect(Collectors.toList()),
                StubServer.requests().stream().map(r -> r + " " + r.parts.get(0).filename).collect(Collectors.toList()));
        List<?> files = (List<?>) reply.get("files");
        assertEquals(true, reply.get("result"));
        for (int i = 0; i < 2; i++) {
            Map<?, ?> file = (Map<?, ?>) files.get(i);
            assertEquals(0.0, file.get("status"));
            assertTrue(file.get("file_url").toString().endsWith("_" + names.get(i)));
        }

        File clip = new File(page.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        for (String[] oss : new String[][]{{"1", "video/uploadOssVideo"}, {"2", "audio/uploadOssAudio"}}) {
            StubServer.clearRequests();
            reply = upload(page, Integer.parseInt(oss[0]), clip.getPath());
            assertEquals("POST http://test.example/appbduser/" + oss[1], StubServer.requests().get(0).toString());
            Map<?, ?> file = (Map<?, ?>) ((List<?>) reply.get("files")).get(0);
            assertEquals(asList("file_id", "file_url"), asList(file.keySet().toArray()));
        }

        assertEquals(Map.of("result", false), upload(page, 3, new File(page.getCacheDir(), "none.png").getPath()));
        assertEquals(Map.of("result", false), upload(page, 4, a.getPath()));
    }

    private static Map<?, ?> upload(WeexActivity page, int type, String... paths) {
        return (Map<?, ?>) call(page, "uploadFiles", Map.of("type", type, "path", new Gson().toJson(paths)));
    }

    private static Object call(WeexActivity page, String method, Map<String, Object> options) {
        JsResults js = new JsResults();
        callModule(page, method, options, js);
        return js.await();
    }
}
