/*
 * Runs whole downloads through MainActivity against an HTTP server on a free loopback port, whose
 * bodies come from a path-to-bytes map that each test fills before launching. Each test builds a
 * playlist or JSON manifest pointing at the served segments, starts the activity through Launch,
 * and waits for the final Toast. It then checks the Toast text, the joined bytes of the output
 * file, the dialog's progress fields or the notification. Error tests leave paths unserved or
 * serve bodies that do not parse, and the cancel test holds a segment half-sent until the dialog
 * is cancelled.
 */
package com.fennodex.antiblokir.fastvpnbrowser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads started as a VIEW intent starts MainActivity, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest
{
    /**
     * Sent base64-encoded as the manifest's init segment; the tests expect its decoded bytes at
     * the very start of the output file.
     */
    private static final String INIT = "INIT";
    /**
     * The tests expect the downloader to resolve the manifest's nested base_url values "m4s/" and
     * "video/" against /dash/ to this folder.
     */
    private static final String MANIFEST_SEGMENTS = "/dash/m4s/video/";

    /**
     * Looked up by request path only; any path not in it gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException
    {
        served.put("/hls/a.ts", "AAAA".getBytes(UTF_8));
        served.put("/hls/b.ts", "BBBBBB".getBytes(UTF_8));
        served.put("/hls/c.ts", "CC".getBytes(UTF_8));
        served.put(MANIFEST_SEGMENTS + "s1.m4s", "1111".getBytes(UTF_8));
        served.put(MANIFEST_SEGMENTS + "s2.m4s", "222".getBytes(UTF_8));

        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            if (body == null)
                exchange.sendResponseHeaders(404, -1);
            else
            {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Every URL in the tests is built on this, so it carries the port chosen above.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void playlistSegmentsAreJoinedIntoOneFileWithProgress() throws Exception
    {
        serve("/hls/v.m3u8", playlist("a.ts", "b.ts"));

        // The success text is built from the file name derived from v.m3u8, so this also checks
        // the .m3u8-to-.mp4 renaming.
        assertEquals("Downloaded v.mp4", download("/hls/v.m3u8"));
        assertEquals("AAAABBBBBB", downloaded("v.mp4"));
        // Two segments in the playlist give " (2/2)", and the bar must have reached 100%.
        assertProgress(" (2/2)", "100%");
        assertEquals("Downloaded v.mp4", notificationText());
    }

    @Test
    public void playlistResolvesRelativeRootRelativeAndAbsoluteSegmentUris() throws Exception
    {
        // The same server under another host name, so one entry is absolute and points to a
        // different host.
        String otherHost = base.replace("127.0.0.1", "localhost");
        serve("/hls/mixed.m3u8", playlist("a.ts", "/hls/b.ts", base + "/hls/c.ts", otherHost + "/hls/c.ts"));

        assertEquals("Downloaded mixed.mp4", download("/hls/mixed.m3u8"));
        // Four entries give a, b, c and c, so 4 + 6 + 2 + 2 bytes joined in playlist order.
        assertEquals("AAAABBBBBBCCCC", downloaded("mixed.mp4"));
    }

    @Test
    public void manifestInitSegmentAndSegmentsAreJoinedIntoOneFileWithProgress() throws Exception
    {
        serve("/dash/manifest.json", manifest("s1.m4s", "s2.m4s"));

        assertEquals("Downloaded manifest.mp4", download("/dash/manifest.json"));
        // The init bytes come before s1 and s2, in manifest order.
        assertEquals(INIT + "1111222", downloaded("manifest.mp4"));
        assertProgress(" (2/2)", "100%");
    }

    @Test
    public void missingPlaylistOrManifestEndsWithTheHttpErrorAndNoFile() throws Exception
    {
        for (String path : new String[] {"/hls/gone.m3u8", "/dash/gone.json"})
        {
            // Neither path is served, so the downloader reports the server's 404 for the playlist
            // or manifest itself.
            assertTrue(download(path).startsWith("Download error: Server returned HTTP 404"));
            assertFalse(file("gone.mp4").exists());
        }
    }

    @Test
    public void missingSegmentEndsWithTheHttpErrorKeepingTheSegmentsBefore() throws Exception
    {
        serve("/hls/broken.m3u8", playlist("a.ts", "gone.ts"));
        assertTrue(download("/hls/broken.m3u8").startsWith("Download error: Server returned HTTP 404"));
        // Segments already fetched stay in the file when a later one fails: here only a.ts, then
        // only the init bytes and s1.
        assertEquals("AAAA", downloaded("broken.mp4"));

        serve("/dash/broken.json", manifest("s1.m4s", "gone.m4s"));
        assertTrue(download("/dash/broken.json").startsWith("Download error: Server returned HTTP 404"));
        assertEquals(INIT + "1111", downloaded("broken.mp4"));
    }

    @Test
    public void malformedPlaylistOrManifestEndsWithTheExceptionText() throws Exception
    {
        serve("/hls/bad.m3u8", "<html>not a playlist</html>");
        serve("/dash/bad.json", "<html>not json</html>");
        // Valid JSON that lacks the keys the downloader looks up must also fail, not just text
        // that is not JSON at all.
        serve("/dash/nokey.json", "{\"video\": []}");

        for (String path : new String[] {"/hls/bad.m3u8", "/dash/bad.json", "/dash/nokey.json"})
        {
            String message = download(path);
            // The message is also the failure text, so a mismatch shows what the Toast said.
            assertTrue(message, message.startsWith("Download error: ") && message.contains("Exception"));
        }
    }

    @Test
    public void cancellingTheDialogEndsTheDownloadWithoutSuccess() throws Exception
    {
        CountDownLatch firstHalfSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Declares 2048 bytes but sends only 1024 and then blocks, so the download is certainly
        // mid-segment when the dialog is cancelled.
        server.createContext("/hls/slow.ts", exchange -> {
            exchange.sendResponseHeaders(200, 2048);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1024]);
            body.flush();
            firstHalfSent.countDown();
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            body.write(new byte[1024]);
            exchange.close();
        });
        serve("/hls/slow.m3u8", playlist("slow.ts"));

        Launch.start(base + "/hls/slow.m3u8");
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().cancel();
        // Runs the main-thread messages queued by the cancel, so the dialog's cancel listener
        // reaches the task.
        shadowOf(Looper.getMainLooper()).idle();
        // Unblocks the server thread so it can finish and the server can stop in the After method.
        release.countDown();

        assertEquals("Download cancelled", Launch.awaitToast(0));
    }

    private void serve(String path, String body)
    {
        served.put(path, body.getBytes(UTF_8));
    }

    private static String playlist(String... uris)
    {
        // A minimal playlist: the header and target duration, then one EXTINF line before each
        // segment URI, and an end marker.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (String uri : uris)
            playlist.append("#EXTINF:10,\n").append(uri).append('\n');
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    private static String manifest(String... segmentUrls)
    {
        StringBuilder segments = new StringBuilder();
        for (String url : segmentUrls)
            segments.append(segments.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\"}");
        return "{\"base_url\":\"m4s/\",\"video\":[{\"base_url\":\"video/\",\"init_segment\":\""
                + Base64.encodeToString(INIT.getBytes(UTF_8), Base64.NO_WRAP)
                + "\",\"segments\":[" + segments + "]}]}";
    }

    /** Starts MainActivity with a VIEW intent for the path and returns the Toast shown at the end. */
    private String download(String path) throws InterruptedException
    {
        // Counting from the Toasts already shown lets one test download twice without the first
        // Toast ending the second wait.
        int toastsBefore = ShadowToast.shownToastCount();
        Launch.start(base + path);
        return Launch.awaitToast(toastsBefore);
    }

    private static File file(String name)
    {
        // The same folder MainActivity passes to the downloader as its download path.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static String downloaded(String name) throws IOException
    {
        return new String(Files.readAllBytes(file(name).toPath()), UTF_8);
    }

    private static void assertProgress(String fragments, String percent)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(fragments, ((TextView) dialog.findViewById(R.id.textViewFragments)).getText().toString());
        assertEquals(percent, ((TextView) dialog.findViewById(R.id.totalProgressPercent)).getText().toString());
    }

    private static String notificationText()
    {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Every download posts under one notification ID, so the first entry is the latest
        // download's notification.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
