package com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Base of the downloaders: shows the progress dialog while the task runs, cancels the task when
 * the dialog is cancelled, and at the end tells the user the result. doInBackground returns null
 * when the download finished, or the error text.
 */
public abstract class VideoDownloader extends AsyncTask<String, VideoDownloaderProgressData, String>
{
    protected Context context;
    protected Dialog mProgressDialog;
    protected boolean isProgressDialogVisible = false;
    protected VideoDownloaderNotification mProgressNotification;
    protected String downloadPath;
    protected String outFileName;

    public VideoDownloader(Context context, Dialog progressDialog, String downloadPath, String outFileName)
    {
        this.context = context;
        this.mProgressDialog = progressDialog;
        this.downloadPath = downloadPath;
        this.outFileName = outFileName;
        this.mProgressNotification = new VideoDownloaderNotification(context, outFileName);
    }

    @Override
    protected void onPreExecute()
    {
        // Cancelling the dialog interrupts the task, so a user cancel ends in onCancelled instead
        // of onPostExecute.
        mProgressDialog.setOnCancelListener(dialog -> cancel(true));
        mProgressDialog.setOnDismissListener(dialog -> isProgressDialogVisible = false);
        mProgressDialog.show();
        isProgressDialogVisible = true;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // A null result means success; any other value is error text, shown after the prefix.
        showResult(result == null ? "Downloaded " + outFileName : "Download error: " + result);
    }

    @Override
    protected void onCancelled(String result)
    {
        showResult("Download cancelled");
    }

    /**
     * The single ending for success, error and cancel: it closes the dialog, shows a Toast and
     * turns the notification into its final, dismissable state.
     */
    private void showResult(String message)
    {
        mProgressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        mProgressNotification.downloadFinished(message);
    }
}
