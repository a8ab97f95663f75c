package com.fennodex.antiblokir.fastvpnbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Robolectric as Android's host: starts MainActivity with a VIEW intent for -Durl=URL, runs the
 * main looper until the download has ended, then prints what the user sees and the file.
 * Run with: mvn -q test -Dtest=Launch -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws InterruptedException
    {
        // The URL comes from the -Durl system property.
        MainActivity activity = start(System.getProperty("url"));
        System.out.println("Toast: " + awaitToast(0));

        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        for (File file : activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles())
            System.out.println("File: " + file + " (" + file.length() + " bytes)");
    }

    static MainActivity start(String url)
    {
        // setup() runs onCreate through onResume, so the task is already running when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    /** Runs the main looper until more than toastsBefore toasts were shown; returns the latest one's text. */
    static String awaitToast(int toastsBefore) throws InterruptedException
    {
        // Gives up after 30 seconds, and on timeout the returned text is not that of a new toast.
        long deadline = System.currentTimeMillis() + 30_000;
        while (ShadowToast.shownToastCount() <= toastsBefore && System.currentTimeMillis() < deadline)
        {
            // The task's result is posted to the main looper, which Robolectric runs only when
            // idled, so the Toast never appears without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
