/*
 * Reacts to DownloadManager's completion broadcast, but only for the one download whose id is
 * recorded in KeyStore. It looks up that download's row and, when the status is successful, hands
 * the local file to VersionUpdate.installApk.
 */
package com.cytarex.android.bandou.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.VersionUpdate;

import java.io.File;

/** Installs the upgrade APK when the download whose id is stored under "upgrade_downloadId" completes. */
public class UpgradeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Stored as a String (downloadId + "").
        String stored = KeyStore.getInstance(context).get("upgrade_downloadId", "");
        // The id is compared as text, e.g. 42 becomes "42". With nothing stored, the "" default
        // matches no id and every broadcast is ignored.
        if (!String.valueOf(id).equals(stored)) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return;
        }
        try {
            // moveToFirst is false when the download's row no longer exists. Failed, pending or
            // paused downloads are skipped as well.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    // COLUMN_LOCAL_URI holds a URI string; only its path part is turned into the
                    // File.
                    VersionUpdate.installApk(context, new File(Uri.parse(localUri).getPath()));
                }
            }
        } finally {
            cursor.close();
        }
    }
}
