/*
 * Launches the package installer for a downloaded APK, choosing the URI form by API level.
 */
package com.cytarex.android.bandou.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class VersionUpdate {

    /**
     * Must match the authority of the app's FileProvider, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.cytarex.android.bandou.fileprovider";

    /** Opens the system installer for apk. May be called from any thread. */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-activity context such as a receiver. The read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
