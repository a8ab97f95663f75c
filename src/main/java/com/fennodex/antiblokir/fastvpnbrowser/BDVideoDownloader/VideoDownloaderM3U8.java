/*
 * Downloads an HLS media playlist: it fetches the playlist URL, parses it with the m3u8 library,
 * then fetches each listed segment in turn and appends its bytes to one file at downloadPath plus
 * outFileName. doInBackground does the network and file work and reports progress per read buffer
 * through publishProgress. onProgressUpdate then refreshes the progress dialog views and the
 * notification. The result is null on success, on an empty playlist or on cancel, and otherwise an
 * error string built from an HTTP status or an exception.
 */
package com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennodex.antiblokir.fastvpnbrowser.R;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.TrackData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class VideoDownloaderM3U8 extends VideoDownloader
{
    public VideoDownloaderM3U8(Context context, Dialog dialogProgress,String downloadPath, String outFileName)
    {
        super(context, dialogProgress, downloadPath, outFileName);
    }

    /**
     * strings[0] must be the playlist URL; any further arguments are ignored.
     */
    @Override
    protected String doInBackground(String... strings)
    {
        HttpURLConnection httpConn = null;
        String resultMessage = null;
        OutputStream fileOutputStream = null;
        InputStream inputStream = null;

        try
        {
            URL url = new URL(strings[0]);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();

            // A non-200 playlist response stops the download before any parsing, and no output
            // file is created.
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                resultMessage = "Server returned HTTP " + httpConn.getResponseCode() + " "+ httpConn.getResponseMessage();

                return resultMessage;
            }

            inputStream = httpConn.getInputStream();

            // The playlist is read as extended M3U in UTF-8, and only the tracks of its media
            // playlist are downloaded.
            PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8);
            List<TrackData> tracks = parser.parse().getMediaPlaylist().getTracks();

            int currentFile = 1;

            // With no tracks, no output file is opened and the method falls through to return
            // null.
            if (tracks.size() > 0)
            {
                // The output stream is opened once, so segments are concatenated in playlist order
                // into a single file.
                fileOutputStream = new FileOutputStream(downloadPath + this.outFileName);

                // Base url of the playlist.
                String defUrl = strings[0];
                defUrl = defUrl.substring(0, defUrl.lastIndexOf("/"));

                if (!defUrl.endsWith("/"))
                    defUrl += "/";

                // Wget each file and write it to the output stream.
                for (TrackData track : tracks)
                {
                    // Keep url.
                    String url2 = track.getUri();

                    // If relative link.
                    if (!url2.contains(defUrl) && !url2.startsWith("/") && !URLUtil.isNetworkUrl(url2))
                        url2 = defUrl + url2;

                    // If absolute link.
                    if (url2.startsWith("/"))
                    {
                        // A root-relative segment keeps only the scheme, host and port of the
                        // base; the base path is dropped.
                        URI url2Base = new URI(defUrl);

                        url2 = url2Base.getScheme() + "://" + url2Base.getRawAuthority() + url2;
                    }

                    // Get the file name.
                    String fileName = URLUtil.guessFileName(url2, null,null);

                    int count;

                    // Each segment gets its own connection; reassigning url leaves httpConn
                    // untouched, so the playlist connection is still closed in the outer finally.
                    url = new URL(url2);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        // One failing segment aborts the whole download, and bytes already written
                        // stay in the output file, which the outer finally closes.
                        resultMessage = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                        connection.disconnect();

                        return resultMessage;
                    }

                    // Content length is -1 when the server does not send it, and then no progress
                    // is published for that segment.
                    int fileLength = connection.getContentLength();
                    InputStream input = connection.getInputStream();
                    try
                    {
                        byte[] data = new byte[1024 * 16];
                        long total = 0;

                        while ((count = input.read(data)) != -1)
                        {
                            // User pressed "Cancel".
                            if (isCancelled())
                            {
                                // Cancelling returns null, the same value as success, and leaves a
                                // partial output file behind.
                                input.close();
                                return null;
                            }

                            total += count;

                            // Sending the progress.
                            if (fileLength > 0)
                            {
                                // The product total * 100 is computed as a long, so large segments
                                // do not overflow; for example, 8192 of 16384 bytes gives 50.
                                VideoDownloaderProgressData progress
                                        = new VideoDownloaderProgressData(
                                            tracks.size(),
                                            currentFile,
                                            currentFile,
                                            (int) ((total * 100) / fileLength),
                                            this.outFileName,
                                            fileName);

                                publishProgress(progress);
                            }

                            fileOutputStream.write(data, 0, count);
                        }
                    }
                    finally
                    {
                        if (input != null)
                        {
                            try
                            {
                                input.close();
                            }

                            catch (IOException ignored)
                            {
                            }
                        }

                        connection.disconnect();
                    }

                    currentFile ++;
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including URI syntax or playlist parse errors, is returned as its text
            // rather than thrown.
            return ex.toString();
        }

        finally
        {
            // Close errors are swallowed, and the disconnect sits outside this try so it still
            // runs if a close throws.
            try
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();

                if (inputStream != null)
                    inputStream.close();

            }
            catch (IOException ignored)
            {
            }

            if (httpConn != null)
                httpConn.disconnect();
        }

        return resultMessage;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress)
    {
        // Only the first progress object is used; each publishProgress call passes exactly one.
        VideoDownloaderProgressData data = progress[0];

        // If progress dialog is visible.
        if (isProgressDialogVisible)
        {
            TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView textViewCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView textViewFragments = mProgressDialog.findViewById(R.id.textViewFragments);

            TextView textViewTotalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView textViewTotalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            textViewOutFile.setText(data.getOutFileName());
            textViewCurrentFragment.setText(data.getCurrentFragmentName());
            textViewFragments.setText(" (" + data.getCurrentFile() + "/" + data.getTotalFiles() + ")");

            // Overall progress counts segments, not bytes; segment 3 of 12 shows 25%. It already
            // counts the segment in progress, so it reaches 100% while the last one is still
            // downloading.
            String pProgressPercent = ((data.getCurrentFile() * 100) / data.getTotalFiles()) + "%";
            String pProgressCount = (data.getCurrentFile() + "/" + data.getTotalFiles());

            textViewTotalProgressPercent.setText(pProgressPercent);
            textViewTotalProgressCount.setText(pProgressCount);

            progressBarTotal.setMax(data.getTotalFiles());
            progressBarTotal.setProgress(data.getCurrentFile());

            progressBarCurrentFragment.setMax(100);
            // The per-segment bar uses the same 0–100 scale as the percentage computed in
            // doInBackground.
            progressBarCurrentFragment.setProgress(data.getCurrentFragmentProgress());
        }

        // Show progress in notification.
        int progressPercentage = (data.getCurrentFile() * 100) / data.getTotalFiles();
        // The notification is updated even when the dialog is hidden, using the same segment-based
        // percentage on a scale of 100.
        mProgressNotification.downloadProgress(100, progressPercentage);
    }
}
