/*
 * Serves files from a local JDK HttpServer and drives DOWNLOAD steps through the service and its
 * FileDownloader worker. The tests check the full broadcast order of a download, the file stored
 * in the cache folder, that a cached file is fetched again only with OVERWRITE, the two failure
 * cases, and a download cancelled halfway by destroying the worker. The request counter shows
 * whether the network was used, and two latches hold the slow response at a point the test
 * chooses.
 */
package com.selvavel.ajmaladhan;

import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.CANCELLED;
import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    final AudioCacheExample system = new AudioCacheExample();
    /**
     * The same bytes are the body of every successful response, so the stored file can be compared
     * with them.
     */
    final byte[] audio = "ID3 audio bytes".getBytes();
    /**
     * Counts every request the server receives, so a download answered from the cache shows up as
     * no new request.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * partSent opens once the slow response has flushed its first part; rest holds that response
     * open until the test has destroyed the downloader.
     */
    final CountDownLatch partSent = new CountDownLatch(1), rest = new CountDownLatch(1);
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A length of -1 sends the 404 with no body.
            if( path.endsWith("missing.mp3") ) exchange.sendResponseHeaders(404, -1);
            else {
                // page.mp3 is served as HTML with a charset parameter so the downloader's type
                // check refuses it; every other path is audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 makes the body chunked, so it can be of any size.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(audio);
                if( path.endsWith("slow.mp3") ) {
                    body.flush();
                    partSent.countDown();
                    // The handler thread waits here with the first copy already sent, so the
                    // download is still in progress when the test stops it.
                    try { rest.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    body.write(audio);
                }
            }
            exchange.close();
        });
        server.start();
        // a new path each run, so no file cached by an earlier run is found:
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "/";
        // Each test starts from a running service with a fresh map.
        system.step("START");
    }

    @After
    public void stop() { server.stop(0); }

    @Test
    public void downloadFetchesTheServedFileIntoTheCache() throws Exception {
        // buildPath gives the same path the service is expected to send as TO_PATH.
        String uri = base + "a.mp3", path = system.client().buildPath(uri);
        String paths = "FROM_URI=" + uri + ", TO_PATH=" + path + "}";
        // The worker runs to its end before the main looper delivers its broadcasts, so both
        // FileDownloader broadcasts come before the service's answer to either; the service
        // answers each with a status change and then its own broadcast, and AUTOPLAY is carried
        // only on the final one.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=QUEUED}",
                "FileDownloader.broadcast.DOWNLOADING {" + paths,
                "FileDownloader.broadcast.DOWNLOADED {AUTOPLAY=true, " + paths,
                "AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=DOWNLOADING}",
                "AudioCache.broadcast.DOWNLOADING {" + paths,
                "AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=DOWNLOADED}",
                "AudioCache.broadcast.DOWNLOADED {AUTOPLAY=true, " + paths),
                system.step("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true"));
        // The file must land inside the cache folder and hold exactly the served bytes.
        assertTrue(path.startsWith(system.client().getCacheDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
        assertTrue(system.client().exists(uri));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWhenOverwriteAsks() throws Exception {
        String uri = base + "a.mp3";
        system.step("DOWNLOAD FROM_URI=" + uri);
        String paths = "FROM_URI=" + uri + ", TO_PATH=" + system.client().getPath(uri) + "}";
        // With the file already cached and no OVERWRITE, the service answers with READY and
        // ALREADY_IN_CACHE, repeating AUTOPLAY, and no request is made.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=READY}",
                "AudioCache.broadcast.ALREADY_IN_CACHE {AUTOPLAY=true, " + paths),
                system.step("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true"));
        // Only the first download has reached the server.
        assertEquals(1, requests.get());
        // OVERWRITE=true sends the same sequence as a first download, with AUTOPLAY false because
        // the step leaves it unset.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=QUEUED}",
                "FileDownloader.broadcast.DOWNLOADING {" + paths,
                "FileDownloader.broadcast.DOWNLOADED {AUTOPLAY=false, " + paths,
                "AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=DOWNLOADING}",
                "AudioCache.broadcast.DOWNLOADING {" + paths,
                "AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=DOWNLOADED}",
                "AudioCache.broadcast.DOWNLOADED {AUTOPLAY=false, " + paths),
                system.step("DOWNLOAD FROM_URI=" + uri + " OVERWRITE=true"));
        // The second request shows that the file really was fetched again.
        assertEquals(2, requests.get());
    }

    @Test
    public void failedDownloadsEndInErrorAndAStoppedOneInCancelled() throws Exception {
        // Each pair holds a path and the error message expected for it: the status line for the
        // 404, and the whole Content-Type header for the refused page.
        String[][] failures = { {"missing.mp3", "HTTP 404"}, {"page.mp3", "Unacceptable type text/html; charset=utf-8"} };
        for( String[] failure : failures ) {
            String uri = base + failure[0];
            List<String> sent = system.step("DOWNLOAD FROM_URI=" + uri);
            // The last broadcast is the service's ERROR with the downloader's message; no file is
            // left at the record's path.
            assertEquals("AudioCache.broadcast.ERROR {ERROR_MESSAGE=" + failure[1] + "}", sent.get(sent.size() - 1));
            assertEquals(ERROR, system.client().getStatus(uri));
            assertFalse(system.client().exists(uri));
            assertFalse(new File(system.client().getPath(uri)).exists());
        }

        String uri = base + "slow.mp3";
        // Starts this download directly and runs only startRequested, not settle, so the worker
        // thread is still busy while the test acts.
        system.service().download(uri, false, false);
        system.startRequested();
        ServiceController<? extends Service> downloader = system.workers.get(FileDownloader.class.getName());
        // The worker's looper is read from the IntentService field so the test can join its
        // thread.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Waits until part of the body has been written, so the cancel comes halfway through the
        // download.
        partSent.await();
        // Destroying the worker sets its cancelled flag; releasing the server afterwards lets the
        // blocked read return so the loop can see the flag.
        downloader.destroy();
        rest.countDown();
        // The join returns once onHandleIntent has ended and the looper has quit, so the CANCELLED
        // broadcast has been sent before settle delivers it.
        worker.getThread().join();
        system.settle();
        assertEquals(CANCELLED, system.client().getStatus(uri));
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(system.client().getPath(uri)).exists());
    }
}
