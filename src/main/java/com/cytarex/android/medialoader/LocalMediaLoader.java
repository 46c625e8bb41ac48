/*
 * Loads one kind of local media (image, video or audio) from MediaStore through the activity's
 * support LoaderManager, then parses the cursor on a worker thread. Each readable row becomes a
 * MediaFile, newest first, and is grouped into a MediaFolder keyed by its parent directory name.
 * Results go to the listener on the UI thread: loadAllFirstHundred gets up to the first 100 files,
 * and loadComplete gets the folder list topped by an all-files folder and, when there are more
 * than 100 files, a recent folder. The media type is used both as the loader id and as the index
 * into PROJECTION.
 */
package com.cytarex.android.medialoader;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.medialoader.bean.MediaFile;
import com.cytarex.android.medialoader.bean.MediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaLoader {
    /**
     * These values double as loader ids and as indexes into PROJECTION, so their order must match
     * that array.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    private FragmentActivity activity;
    private LocalMediaLoaderListener listener;

    public interface LocalMediaLoaderListener {
        void loadAllFirstHundred(List<MediaFile> mediaFiles);

        void loadComplete(List<MediaFolder> mediaFolders);
    }

    /**
     * Parsing reads columns by position: index 2 (date added) drives the sort and index 5 (MIME
     * type) the filter, with width and height at 6 and 7.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT};
    /**
     * Same first six columns as images, plus duration at index 8.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION};
    /**
     * Audio has no width or height, so index 6 is duration and index 7 the album id.
     */
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID};
    /**
     * Indexed by type, so entry 0 is images, 1 videos, 2 audio.
     */
    private static final String[][] PROJECTION = new String[][]{IMAGE_PROJECTION, VIDEO_PROJECTION, AUDIO_PROJECTION};
    private int type = TYPE_IMAGE;


    public LocalMediaLoader(FragmentActivity activity, int type, LocalMediaLoaderListener listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    /**
     * 加载数据
     */
    public void loadMediaData() {
        // initLoader with id equal to type reuses an existing loader of that id in this activity;
        // if it already holds a cursor, onLoadFinished is delivered again with that same cursor
        // instead of a new query.
        activity.getSupportLoaderManager().initLoader(type, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                CursorLoader cursorLoader = null;
                // Example for images: the selection becomes "mime_type=? or mime_type=? or
                // mime_type=?" bound to jpeg, png and gif, sorted by date_added descending so
                // newest come first.
                if (id == TYPE_IMAGE) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            IMAGE_PROJECTION,
                            IMAGE_PROJECTION[5] + "=? or " + IMAGE_PROJECTION[5] + "=? or " + IMAGE_PROJECTION[5] + "=?",
                            new String[]{"image/jpeg", "image/png", "image/gif"},
                            IMAGE_PROJECTION[2] + " DESC");
                } else if (id == TYPE_VIDEO) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            VIDEO_PROJECTION,
                            VIDEO_PROJECTION[5] + "=?",
                            new String[]{"video/mp4"},
                            VIDEO_PROJECTION[2] + " DESC");
                } else if (id == TYPE_AUDIO) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            AUDIO_PROJECTION,
                            AUDIO_PROJECTION[5] + "=? or " + AUDIO_PROJECTION[5] + "=?",
                            new String[]{"audio/x-mpeg", "audio/mpeg"},
                            AUDIO_PROJECTION[2] + " DESC");
                }
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
                // onLoadFinished runs on the main thread, so the row-by-row parsing and file
                // existence checks are moved to the pool.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
                            List<MediaFile> mediaHundredFiles = new ArrayList<MediaFile>();
                            List<MediaFolder> mediaFolders = new ArrayList<MediaFolder>();
                            // A null or empty cursor skips straight to the listener, which then
                            // gets an empty first-hundred list and an empty folder list with no
                            // all-files folder.
                            if (data != null) {
                                int count = data.getCount();
                                if (count > 0) {
                                    // Positions on the first row, since the do-while reads before
                                    // advancing.
                                    data.moveToFirst();

                                    do {
                                        String DATA = null;
                                        String DISPLAY_NAME = null;
                                        long DATE_ADDED = 0;
                                        long _ID = 0;
                                        long SIZE = 0;
                                        String MIME_TYPE = null;
                                        int WIDTH = 0, HEIGHT = 0;
                                        long DURATION = 0;
                                        long ALBUM_ID = 0;

                                        // Only types 0 to 2 read anything; any other type would
                                        // keep the defaults below.
                                        if (type == TYPE_IMAGE || type == TYPE_VIDEO || type == TYPE_AUDIO) {
                                            DATA = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][0]));
                                            // Rows with no path or whose file is gone are dropped;
                                            // continue in a do-while jumps to the moveToNext
                                            // condition, so the cursor still advances.
                                            if (TextUtils.isEmpty(DATA) || !new File(DATA).exists())
                                                continue;
                                            DISPLAY_NAME = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][1]));
                                            DATE_ADDED = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][2]));
                                            _ID = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][3]));
                                            SIZE = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][4]));
                                            MIME_TYPE = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][5]));
                                        }
                                        if (type == TYPE_IMAGE || type == TYPE_VIDEO) {
                                            // Images and videos both keep width and height at
                                            // positions 6 and 7.
                                            WIDTH = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                            HEIGHT = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                        }
                                        if (type == TYPE_VIDEO) {
                                            // Read as int and widened into the long field.
                                            DURATION = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][8]));
                                        }
                                        if (type == TYPE_AUDIO) {
                                            DURATION = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                            ALBUM_ID = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                        }
                                        MediaFile mediaFile = new MediaFile(type, DATA, DISPLAY_NAME, DATE_ADDED, _ID, SIZE, MIME_TYPE,
                                                WIDTH, HEIGHT, DURATION, ALBUM_ID);
                                        // Every surviving row lands here in cursor order, i.e.
                                        // newest first.
                                        mediaFiles.add(mediaFile);

                                        // Only the first 100 surviving files are collected; once
                                        // full, this list is never changed again.
                                        if (mediaHundredFiles.size() < 100) {
                                            mediaHundredFiles.add(mediaFile);

                                            // Fires once, exactly when the 100th file is added, so
                                            // the UI can show a first screen before the whole
                                            // cursor is parsed; the list handed over is the live
                                            // list, which is safe only because nothing is added
                                            // after it reaches 100.
                                            if (mediaHundredFiles.size() == 100 && listener != null) {
                                                // 如果满100了
                                                final List<MediaFile> mhf = mediaHundredFiles;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.loadAllFirstHundred(mhf);
                                                    }
                                                });
                                            }
                                        }

                                        // A null result means no folder could be built, so the
                                        // file then appears only in the all-files folder.
                                        MediaFolder mediaFolder = findMediaFolder(mediaFile, mediaFolders);
                                        if (mediaFolder != null) {
                                            mediaFolder.add(mediaFile);
                                        }
                                    } while (data.moveToNext());
                                    // The cursor stays open: the loader owns it and may hand it
                                    // back again, on a rotation or another loadMediaData.

                                    MediaFolder allAlbum = new MediaFolder("全部", mediaFiles);
                                    // Index 0 puts the all-files folder ahead of the per-directory
                                    // folders.
                                    mediaFolders.add(0, allAlbum);

                                    // 如果最近的数量小于总数量就也添加进去
                                    if (mediaHundredFiles.size() < mediaFiles.size()) {
                                        MediaFolder recentAlbum = new MediaFolder("最近", mediaHundredFiles);
                                        mediaFolders.add(0, recentAlbum);
                                    }
                                }
                            }

                            // Without a listener the parsed results are simply discarded.
                            if (listener != null) {
                                final List<MediaFolder> mfs = mediaFolders;
                                final List<MediaFile> mhf = mediaHundredFiles;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With fewer than 100 files the early callback never
                                        // fired, so it is sent here with the actual count; at
                                        // exactly 100 it was already sent and is not repeated.
                                        if (mhf.size() < 100) {
                                            // 如果还没加载到100 就是说多少 就是多少
                                            listener.loadAllFirstHundred(mhf);
                                        }
                                        listener.loadComplete(mfs);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any parsing failure reports loadComplete(null); loadAllFirstHundred
                            // may already have been delivered before the failure.
                            e.printStackTrace();
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 如果报错 就不给出数据了
                                        listener.loadComplete(null);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * 查询 媒体文件夹文件, 按所在文件夹的名字查找, 找不到就新建一个
     */
    private MediaFolder findMediaFolder(MediaFile mediaFile, List<MediaFolder> mediaFolders) {
        // Matches by directory name only, so two directories with the same name under different
        // paths share one folder; the search is linear over the folders found so far.
        if (mediaFile != null) {
            File file = new File(mediaFile.DATA);
            File fileFolder = file.getParentFile();
            for (MediaFolder mediaFolder : mediaFolders) {
                if (fileFolder.getName().equals(mediaFolder.DISPLAY_NAME)) {
                    return mediaFolder;
                }
            }

            // If building the folder throws, the error is printed and null is returned, leaving
            // the file out of every directory folder.
            try {
                MediaFolder mediaFolder = new MediaFolder(mediaFile);
                mediaFolders.add(mediaFolder);

                return mediaFolder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
