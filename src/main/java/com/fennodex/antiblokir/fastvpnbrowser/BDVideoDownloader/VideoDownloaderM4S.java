/*
 * Downloads a segmented video described by a JSON manifest and joins it into one local file,
 * reporting progress to a dialog and a notification. doInBackground fetches the manifest, takes
 * the first entry of its "video" array, writes that entry's Base64 init segment to the output
 * file, then fetches every listed segment over HTTP in array order and appends its bytes. While
 * segments stream, it publishes VideoDownloaderProgressData values, which onProgressUpdate turns
 * into labels, bar positions and a notification percentage. The result is null on success, on
 * cancellation or for an empty manifest body, and an error string otherwise.
 */
package com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennodex.antiblokir.fastvpnbrowser.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * downloadPath, outFileName, the dialog, its visibility flag and the notification used below all
 * come from the superclass.
 */
public class VideoDownloaderM4S extends VideoDownloader {

    public VideoDownloaderM4S(Context context, Dialog progressDialog, String downloadPath, String outFileName) {
        super(context, progressDialog, downloadPath, outFileName);
    }

    /**
     * Only urls[0] is read, as the manifest URL; the output file is opened only once the manifest
     * parses and lists at least one segment.
     */
    @Override
    protected String doInBackground(String... urls) {
        InputStream in = null;
        FileOutputStream fos =null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urls[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            // expect HTTP 200 OK,
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                // A non-200 manifest response ends the task before any output file is created.
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();

            }

            //getting response from url
            StringBuffer response = new StringBuffer();

            in = new BufferedInputStream(conn.getInputStream());
            // Lines are joined without their terminators; JSON allows whitespace between tokens,
            // so parsing does not depend on them.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }

            String jsonStr = response.toString();

            // An empty body skips parsing and falls through to the null success result.
            if(!jsonStr.equals("")) {
                try {
                    String manifestFolder = urls[0];
                    // Keeps everything up to and including the last slash, so a manifest at
                    // a/b/m.json gives the folder a/b/ against which the relative base URLs
                    // resolve.
                    manifestFolder = manifestFolder.substring(0,manifestFolder.lastIndexOf("/")+1);
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String base_url = jsonObj.getString("base_url");
                    JSONArray videoArray = jsonObj.getJSONArray("video");
                    // Only the first video entry is downloaded; an empty array throws
                    // JSONException, whose text becomes the returned message.
                    JSONObject video = (JSONObject) videoArray.get(0);
                    String init_segment = video.getString("init_segment");
                    // Segment URLs are built by plain string concatenation: manifest folder +
                    // top-level base_url + video base_url + segment url.
                    String video_base_url = manifestFolder + base_url + video.getString("base_url");
                    JSONArray segmentsArray = video.getJSONArray("segments");

                    int segmentsArrayLength = segmentsArray.length();

                    // With zero segments no output file is opened or written.
                    if (segmentsArrayLength > 0) {
                        // open local file for writing
                        String fOutName = downloadPath + outFileName;

                        //  output stream to write file
                        fos = new FileOutputStream(fOutName);

                        //Downloading init_segment
                        byte[] decodedBinary = Base64.decode(init_segment, Base64.DEFAULT);
                        // The decoded init segment is written first so every media segment is
                        // appended after it.
                        fos.write(decodedBinary,0,decodedBinary.length);

                        // Segments are fetched one at a time into the same stream, so byte order
                        // in the file follows array order.
                        for (int i = 0; i < segmentsArrayLength; i++) {
                            JSONObject segment = (JSONObject) segmentsArray.get(i);
                            String fName = segment.getString("url");
                            String fUrl = video_base_url + segment.getString("url");

                            URL segmentUrl = new URL(fUrl);
                            HttpURLConnection conn1 = (HttpURLConnection) segmentUrl.openConnection();
                            conn1.connect();

                            // expect HTTP 200 OK
                            if (conn1.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                // One failing segment aborts the whole download; the message is
                                // built before disconnecting because code and message are read
                                // from the connection.
                                String message = "Server returned HTTP " + conn1.getResponseCode()
                                        + " " + conn1.getResponseMessage();
                                conn1.disconnect();
                                return message;
                            }

                            // this will be useful to display download percentage
                            int fileLength = conn1.getContentLength();
                            // download the file
                            InputStream input1 = conn1.getInputStream();

                            try {
                                // Buffer to receive a file
                                byte data[] = new byte[16384];
                                long total = 0;
                                int count;
                                // Reads up to 16 KB per call; count is the number actually read
                                // and only that many bytes are written.
                                while ((count = input1.read(data)) != -1) {

                                    // Cancellation is checked once per chunk, so the task stops
                                    // within one buffer read while the finally block still
                                    // disconnects.
                                    if (isCancelled()) {
                                        input1.close();
                                        //TODO: clean on cancel
                                        return null;
                                    }
                                    total += count;

                                    // publishing the progress....
                                    if (fileLength > 0) {// only if total length is known
                                        // Percent within this segment; total is a long, so total *
                                        // 100 cannot overflow, e.g. 8192 of 32768 bytes gives 25.
                                        // When the server sends no length (-1), nothing is
                                        // published for this segment.
                                        int progress = (int) (total * 100 / fileLength);
                                        // The 1-based segment number is passed as both
                                        // currentFile and totalProgress, so the last segment
                                        // reports N of N.
                                        publishProgress(new VideoDownloaderProgressData(segmentsArrayLength, i + 1, i + 1, progress, outFileName, fName));
                                    }

                                    fos.write(data, 0, count);
                                }
                            } finally {
                                if (input1 != null) {
                                    try {
                                        input1.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                // Each segment connection is closed here whether reading finished,
                                // failed or was cancelled.
                                conn1.disconnect();
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Missing or malformed manifest fields end the task with the exception text
                    // rather than a thrown exception.
                    return e.toString();
                }
            }

            return null;

        } catch (Exception e) {
            // Network and file errors, including those from segment requests, are likewise
            // returned as text.
            return e.toString();
        } finally {
            // Runs on every exit path, including early returns from inside the segment loop, to
            // close the output file and manifest stream.
            try {
                if (fos != null)
                    fos.close();

                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }

            if (conn != null)
                conn.disconnect();
        }
    }


    /**
     * Runs on the UI thread for each publishProgress call and uses only the first value passed.
     */
    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {

        VideoDownloaderProgressData d = progress[0];

        // Dialog views are updated only while the dialog is shown; the notification below is
        // updated either way.
        if (isProgressDialogVisible) {
            TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);

            TextView textViewCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);

            TextView textViewFragments = mProgressDialog.findViewById(R.id.textViewFragments);

            TextView totalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);

            TextView textViewTotalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);

            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);

            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            textViewOutFile.setText(d.getOutFileName());
            textViewCurrentFragment.setText(d.getCurrentFragmentName());
            textViewFragments.setText(" (" + d.getCurrentFile() + "/" + d.getTotalFiles() + ")");

            // Overall percent counts whole segments, not bytes: segment 3 of 8 shows 300 / 8 =
            // 37%. totalFiles is non-zero because progress is only published when segments exist.
            String totalProgressPercentText = (d.getCurrentFile() * 100) / d.getTotalFiles() + "%";
            String textViewTotalProgressCountText = d.getCurrentFile() + "/" + d.getTotalFiles();
            totalProgressPercent.setText(totalProgressPercentText);
            textViewTotalProgressCount.setText(textViewTotalProgressCountText);

            progressBarTotal.setMax(d.getTotalFiles());
            progressBarTotal.setProgress(d.getCurrentFile());

            progressBarCurrentFragment.setMax(100);
            // The fragment bar has a fixed maximum of 100 because currentFragmentProgress is
            // already a percentage.
            progressBarCurrentFragment.setProgress(d.getCurrentFragmentProgress());

        }

        // Same segment-based percentage as the dialog, sent to the notification with a maximum of
        // 100.
        int progressPercentage = (d.getCurrentFile() * 100) / d.getTotalFiles();
        mProgressNotification.downloadProgress(100, progressPercentage);

    }

}
