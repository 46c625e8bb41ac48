/*
 * Plain holder whose public mutable fields are set once by the constructor; nothing checks or
 * derives them.
 */
package com.cytarex.android.medialoader.bean;

/**
 * One row of the media store (or a freshly captured file).
 * Field names follow the MediaStore columns they are read from.
 */
public class MediaFile {

    /** 0 image, 1 video, 2 audio */
    public int type;
    /** absolute path */
    public String DATA;
    public String DISPLAY_NAME;
    /** seconds */
    public long DATE_ADDED;
    public long _ID;
    /** bytes */
    public long SIZE;
    public String MIME_TYPE;
    public int WIDTH;
    public int HEIGHT;
    /** milliseconds */
    public long DURATION;
    public long ALBUM_ID;

    /**
     * Stores every argument as given, with no validation. Arguments follow the field order, so
     * same-typed neighbours such as WIDTH and HEIGHT or _ID and SIZE are easy to swap.
     */
    public MediaFile(int type, String DATA, String DISPLAY_NAME, long DATE_ADDED, long _ID, long SIZE,
                     String MIME_TYPE, int WIDTH, int HEIGHT, long DURATION, long ALBUM_ID) {
        this.type = type;
        this.DATA = DATA;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.DATE_ADDED = DATE_ADDED;
        this._ID = _ID;
        this.SIZE = SIZE;
        this.MIME_TYPE = MIME_TYPE;
        this.WIDTH = WIDTH;
        this.HEIGHT = HEIGHT;
        this.DURATION = DURATION;
        this.ALBUM_ID = ALBUM_ID;
    }
}
