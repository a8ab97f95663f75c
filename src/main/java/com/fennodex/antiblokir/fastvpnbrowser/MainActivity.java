/*
 * Reads the URL from the starting intent, derives an .mp4 file name from its last path segment and
 * picks the downloader by the path's extension. It then hands the URL to that downloader, which
 * runs in the background and shows the given dialog for progress. The activity itself stays open
 * only as the dialog's host; without a usable URL it finishes at once.
 */
package com.fennodex.antiblokir.fastvpnbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader.VideoDownloader;
import com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader.VideoDownloaderM3U8;
import com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader.VideoDownloaderM4S;

import java.io.File;

/**
 * Started with a VIEW intent whose data is the URL of an HLS playlist (.m3u8) or of a JSON
 * manifest of .m4s segments; downloads the video into the app's downloads folder.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A launch without data, or with a URL whose path has no segments, gives nothing to name
        // or fetch.
        Uri uri = getIntent().getData();
        if (uri == null || uri.getLastPathSegment() == null)
        {
            finish();
            return;
        }

        // Notifications need this runtime permission from Android 13 on; the download starts
        // without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);

        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setContentView(R.layout.dialog_video_download);

        // The app-specific downloads folder, with a trailing separator so the downloader can
        // append the file name.
        String downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
        // Only the last dot and what follows it is replaced: "v.m3u8" gives "v.mp4", "a.b.m3u8"
        // gives "a.b.mp4", and "video" with no dot gives "video.mp4".
        String outFileName = uri.getLastPathSegment().replaceFirst("\\.[^.]*$", "") + ".mp4";

        // Only the path is tested, so a query string does not hide the extension; any path not
        // ending in .m3u8, such as manifest.json, goes to the .m4s downloader.
        VideoDownloader downloader = uri.getPath().endsWith(".m3u8")
                ? new VideoDownloaderM3U8(this, dialog, downloadPath, outFileName)
                : new VideoDownloaderM4S(this, dialog, downloadPath, outFileName);
        downloader.execute(uri.toString());
    }
}
