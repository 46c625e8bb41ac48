package com.cytarex.android.bandou.widget.photoview.log;

/**
 * Declares ten methods in five pairs with one-letter names. Each pair has a tag-and-message form
 * and a form that also takes a Throwable. Every method returns an int.
 */
public interface Logger {

    int w(String tag, String message);
    int w(String tag, String message, Throwable e);

    int v(String tag, String message);
    int v(String tag, String message, Throwable e);

    int i(String tag, String message);
    int i(String tag, String message, Throwable e);

    int e(String tag, String message);
    int e(String tag, String message, Throwable e);

    int d(String tag, String message);
    int d(String tag, String message, Throwable e);
}
