/*
 * Helpers for an activity: queueing a file download and showing the connection error toast.
 */
package com.dortaria.universal.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.oke.stream.R;

public class Utils {
    /** Hands the url to the system's download manager, into the public downloads folder. */
    public static void download(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named after the URL's last path segment; ".../tracks/2/download" is saved as
        // "download".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * A long toast with the shared connection error text.
     */
    public static void showConnectionError(Activity activity) {
        Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_LONG).show();
    }
}
