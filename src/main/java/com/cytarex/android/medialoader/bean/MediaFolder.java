/*
 * Groups media files under a display name and a cover path and keeps num equal to the count of
 * non-null entries. The anonymous list subclass adjusts num only in add, addAll and clear, so the
 * list must be changed through those; other list mutators leave num as it was. One constructor
 * copies a ready list, the other names the folder after a file's directory and expects files to be
 * added afterwards.
 */
package com.cytarex.android.medialoader.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of media files shown as one entry of the folder panel.
 */
public class MediaFolder {

    public String DISPLAY_NAME;
    /** number of files; the null camera slot that SelectMediaActivity may put in the list is not counted */
    public int num;
    /** cover path */
    public String FIRST_DATA;

    // The activity rebuilds the list through getMediaFiles().clear()/addAll(), so the list keeps num in step.
    private final List<MediaFile> files = new ArrayList<MediaFile>() {
        // addAll of [null, a, b] raises num by 2 while the list holds 3 entries.
        @Override
        public boolean add(MediaFile file) {
            if (file != null) num++;
            return super.add(file);
        }

        @Override
        public boolean addAll(Collection<? extends MediaFile> c) {
            for (MediaFile file : c) {
                if (file != null) num++;
            }
            return super.addAll(c);
        }

        @Override
        public void clear() {
            num = 0;
            super.clear();
        }
    };

    public MediaFolder(String displayName, List<MediaFile> files) {
        DISPLAY_NAME = displayName;
        this.files.addAll(files);
        // The cover is taken only when the first entry is a real file; a leading null slot leaves
        // FIRST_DATA null.
        if (!files.isEmpty() && files.get(0) != null) {
            FIRST_DATA = files.get(0).DATA;
        }
    }

    /**
     * Folder named after the directory of first, with first's path as cover. The list starts empty:
     * LocalMediaLoader adds first through add() right after creating the folder.
     */
    public MediaFolder(MediaFile first) {
        // A file at /sdcard/DCIM/Camera/a.jpg gives the name Camera.
        DISPLAY_NAME = new File(first.DATA).getParentFile().getName();
        FIRST_DATA = first.DATA;
    }

    public void add(MediaFile file) {
        files.add(file);
    }

    /**
     * Returns the live counting list, not a copy, so changes made through it update num.
     */
    public List<MediaFile> getMediaFiles() {
        return files;
    }
}
