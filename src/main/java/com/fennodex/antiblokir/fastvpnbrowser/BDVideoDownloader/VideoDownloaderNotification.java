/*
 * Keeps one status-bar notification per downloader: the constructor registers a low-importance
 * channel and prepares a builder with the title, downloadProgress repaints it as an ongoing
 * progress bar, and downloadFinished turns it into a dismissible result with the done icon. Both
 * methods post under the same ID, so each update replaces the previous one.
 */
package com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The one notification of a download: its progress while it runs, then its result.
 */
public class VideoDownloaderNotification
{
    private static final String CHANNEL_ID = "video_downloads";
    /**
     * Fixed for every instance, so a new download's notification replaces any earlier one rather
     * than adding a second.
     */
    private static final int NOTIFICATION_ID = 1;

    private final NotificationManager notificationManager;
    private final Notification.Builder builder;

    public VideoDownloaderNotification(Context context, String title)
    {
        notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists adds no second channel, so this can run once
        // per download.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));

        builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOnlyAlertOnce(true);
    }

    public void downloadProgress(int max, int progress)
    {
        // The text is the raw progress plus "%", so it reads as a percentage only when max is 100;
        // for example downloadProgress(100, 40) shows a 40% bar and "40%".
        builder.setProgress(max, progress, false).setContentText(progress + "%").setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void downloadFinished(String message)
    {
        // A progress of 0 out of 0 removes the bar, and clearing ongoing lets the user swipe the
        // result away.
        builder.setProgress(0, 0, false)
                .setContentText(message)
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
