package com.cytarex.android.bandou.images;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.medialoader.*;
import com.sothree.slidinguppanel.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (images): SelectMediaActivity lists the media store by folder, selects, captures and returns paths. */
public class MediaPickerTest extends AppTestBase {

    /** Adds a photo to the media store as a camera app does, taken at the given second. */
    private static String addPhoto(ContentResolver resolver, String folder, String name, long added) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        resolver.update(uri, values, null, null);
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            return ImagePickTest.image(file.getParentFile(), file.getName(), 8, 8).getPath();
        }
    }

    private static View tile(RecyclerView list, int position, int id) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Draws a frame as the display does, which moves the panel's slide on. */
    static boolean frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    @Test
    public void pickerListsNewestFirstByFolderCapturesSelectsUpToCountAndReturnsPaths() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        shadowOf(page.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        String newest = null;
        for (int i = 0; i < 101; i++) {
            newest = addPhoto(page.getContentResolver(), i < 99 ? "DCIM/Camera" : "Pictures/Shots", "p" + i + ".png", 1000 + i);
        }
        callModule(page, "pickMultImage", JSON.parseObject("{maxCount:2}"), "cb");
        IntentForResult start = shadowOf(page).getNextStartedActivityForResult();
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, start.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.RecyclerView);
        RecyclerView folders = picker.findViewById(R.id.SlidingRecyclerView);
        waitFor("folders loaded", () -> folders.getAdapter().getItemCount() == 4);
        assertEquals(101, grid.getAdapter().getItemCount()); // camera tile + the 100 newest

        // The camera tile: the camera app writes the photo where asked, and it joins the list after the tile.
        tile(grid, 0, R.id.image).performClick();
        IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.getPath(), out.getPath().matches(".*/Bandou/cameraImage/IMG_\\d{8}_\\d{6}\\.jpg"));
        File photo = new File(Environment.getExternalStorageDirectory(), "Bandou/cameraImage/" + out.getLastPathSegment());
        ImagePickTest.image(photo.getParentFile(), photo.getName(), 8, 8);
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor("captured photo listed", () -> grid.getAdapter().getItemCount() == 102);

        tile(grid, 1, R.id.select).performClick();
        tile(grid, 2, R.id.select).performClick();
        tile(grid, 3, R.id.select).performClick();
        assertEquals("已达到最高选择数量", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) picker.findViewById(R.id.sliding_confirm_num)).getText().toString());

        SlidingUpPanelLayout panel = picker.findViewById(R.id.sliding_layout);
        picker.findViewById(R.id.layout_title_right).performClick();
        waitFor("panel open", () -> frame(picker) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(((TextView) tile(folders, i, R.id.name)).getText() + " " + ((TextView) tile(folders, i, R.id.count)).getText());
        }
        assertEquals(Arrays.asList("最近 101", "全部 101", "Shots 2", "Camera 99"), rows);
        ((View) tile(folders, 2, R.id.name).getParent()).performClick();
        assertEquals("Shots", ((TextView) picker.findViewById(R.id.layout_title_text)).getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());
        waitFor("panel closed", () -> frame(picker) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);

        picker.findViewById(R.id.sliding_confirm_layout).performClick();
        assertTrue(picker.isFinishing());
        Map<?, ?> paths = (Map<?, ?>) reply(() -> shadowOf(page).receiveResult(start.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent()));
        assertEquals(Arrays.asList("file://" + photo, "file://" + newest), paths.get("path"));
    }
}
