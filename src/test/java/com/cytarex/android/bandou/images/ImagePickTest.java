package com.cytarex.android.bandou.images;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.provider.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.medialoader.*;

import org.junit.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import stubs.server.*;

import static android.Manifest.permission.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: pickImage (permissions, picker, crop, compress, upload), pickMultImage and uploadMultImage. */
public class ImagePickTest extends AppTestBase {

    /** A real image file with noisy pixels (written as the camera or another app would). */
    public static File image(File dir, String name, int w, int h) throws Exception {
        int[] px = new int[w * h];
        Random r = new Random(w);
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | (i % w) * 0x10101 / 4 + r.nextInt(64);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    private static Map<?, ?> call(WeexActivity page, String method, String options) {
        return (Map<?, ?>) reply(() -> callModule(page, method, JSON.parseObject(options), "cb"));
    }

    private static Map<?, ?> answer(WeexActivity page, Intent request, int code, Intent data) {
        return (Map<?, ?>) reply(() -> shadowOf(page).receiveResult(request, code, data));
    }

    private static Intent picked(String... paths) {
        return new Intent().putStringArrayListExtra("select_result", new ArrayList<>(asList(paths)));
    }

    @Test
    public void pickImageAsksPermissionsThenCropsCompressesAndUploads() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        assertEquals(-2.0, call(page, "pickImage", "{}").get("result"));
        assertEquals("权限不足，无法读取相册，请赋予存储访问权限！", ShadowToast.getTextOfLatestToast());

        shadowOf(page.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        callModule(page, "pickImage", JSON.parseObject("{}"), "cb");
        for (String permission : new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}) {
            // The user grants the one permission asked; the system hands the answer back.
            PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
            assertEquals(asList(permission), asList(asked.requestedPermissions));
            shadowOf(page.getApplication()).grantPermissions(permission);
            answerPermission(page, asked, 0);
        }
        IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(68, picker.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.intent.getIntExtra("EXTRA_SELECT_COUNT", 0));
        assertEquals(-2.0, answer(page, picker.intent, Activity.RESULT_CANCELED, null).get("result"));

        File photo = image(page.getExternalFilesDir("DCIM"), "photo.png", 900, 700);
        callModule(page, "pickImage", JSON.parseObject("{}"), "cb");
        picker = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, picked(photo.getPath()));
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(5, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("com.cytarex.android.bandou.fileprovider", crop.intent.getData().getAuthority());
        // The crop app reads the picture through the granted URI and writes its crop to EXTRA_OUTPUT.
        Bitmap source = BitmapFactory.decodeStream(page.getContentResolver().openInputStream(crop.intent.getData()));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(source, 100, 0, 700, 700).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<?, ?> reply = answer(page, crop.intent, Activity.RESULT_OK, null);
        assertEquals(0.0, reply.get("result"));
        String url = (String) reply.get("file_url");
        assertTrue(url, url.startsWith("https://app.example/files/" + reply.get("file_id") + "_compressImage_"));
        byte[] stored = Files.readAllBytes(new File(StubServer.STORE, url.substring(26)).toPath());
        assertEquals(700, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        assertEquals((byte) 0xFF, stored[0]); // a JPEG, not the PNG the crop app wrote
        assertTrue(stored.length <= 100 * 1024);

        StubServer.stop();
        assertEquals(-1.0, answer(page, crop.intent, Activity.RESULT_OK, null).get("result"));
    }

    @Test
    public void pickMultImageReturnsFileUrlsAndUploadMultImageUploadsEachInOrder() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        shadowOf(page.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        File a = image(page.getExternalFilesDir("DCIM"), "a.png", 300, 200), b = image(page.getExternalFilesDir("DCIM"), "b.jpg", 200, 300);
        callModule(page, "pickMultImage", JSON.parseObject("{}"), "cb");
        IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(9, picker.intent.getIntExtra("EXTRA_SELECT_COUNT", 0));
        List<Object> paths = new ArrayList<>((List<?>) answer(page, picker.intent, Activity.RESULT_OK, picked(a.getPath(), b.getPath())).get("path"));
        assertEquals(asList("file://" + a, "file://" + b), paths);

        assertEquals(-2.0, call(page, "uploadMultImage", "{}").get("result"));
        paths.add(1, a.getParent() + "/missing.png");
        String options = JSON.toJSONString(Collections.singletonMap("path", paths));
        Map<?, ?> reply = call(page, "uploadMultImage", options);
        assertEquals(true, reply.get("result"));
        List<?> images = (List<?>) reply.get("image");
        assertEquals(2, images.size());
        List<StubServer.Request> sent = StubServer.requests();
        for (int i = 0; i < 2; i++) {
            StubServer.Part part = sent.get(sent.size() - 2 + i).parts.get(0);
            assertTrue(part.filename.startsWith("compressfile_"));
            assertEquals((byte) 0xFF, part.data[0]);
            assertEquals(i == 0 ? 300 : 200, BitmapFactory.decodeByteArray(part.data, 0, part.data.length).getWidth());
            assertTrue(((Map<?, ?>) images.get(i)).get("file_url").toString().endsWith(part.filename));
        }

        StubServer.stop();
        assertEquals(false, call(page, "uploadMultImage", options).get("result"));
    }
}
