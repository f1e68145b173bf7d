/*
 * Checks the service as a client bound in the same process sees it. The AudioCache from the binder
 * is expected to read and change the service's map, to report status changes both to its listener
 * and by broadcast, to give empty values once the service is destroyed, and to carry out the
 * DELETE action on the cached file.
 */
package com.selvavel.ajmaladhan;

import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.NONE;
import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Gives real files and folders for the delete test, removed after each test.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    final AudioCacheExample system = new AudioCacheExample();
    final String uri = "http://127.0.0.1/" + System.nanoTime() + "/a.mp3";

    @Test
    public void startBringsUpAFreshMapAndTheThreeReceivers() throws Exception {
        // The test expects START to send no broadcast and to register exactly three receivers.
        assertEquals(List.of(), system.step("START"));
        assertTrue(system.service().cache instanceof AudioCacheMap);
        // Each service must have its own map rather than the shared default one.
        assertNotSame(AudioCacheMap.defaultCache, system.service().cache);
        assertEquals(3, shadowOf(system.app).getRegisteredReceivers().size());
    }

    @Test
    public void aBoundClientChangesAndReadsTheMapThroughTheService() throws Exception {
        system.step("START");
        AudioCache client = system.client();
        List<String> heard = new ArrayList<>();
        client.setListener((file, status) -> heard.add(file + " " + status));
        client.setStatus(uri, READY);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=READY}"), system.sent());
        // One setStatus reaches both the client's listener and the STATUS_CHANGE broadcast.
        assertEquals(List.of(uri + " READY"), heard);
        client.setPath(uri, "/cache/a.mp3");
        assertTrue(client.contains(uri));
        // A path alone makes the record known but not cached; only setComplete makes exists true.
        assertFalse(client.exists(uri));
        client.setComplete(uri, true);
        assertTrue(client.exists(uri));
        CacheItem item = client.getItem(uri);
        assertEquals("/cache/a.mp3", item.path);
        assertEquals(READY, item.status);
    }

    @Test
    public void afterDestroyTheCacheCallsGiveEmptyValues() throws Exception {
        system.step("START");
        AudioCache client = system.client();
        client.setPath(uri, "/cache/a.mp3");
        client.setComplete(uri, true);
        // The client obtained before DESTROY is kept and used afterwards.
        system.step("DESTROY");
        client.setStatus(uri, READY);
        // Once the service is gone, setStatus sends nothing, and every read gives the empty value,
        // including an empty cache directory.
        assertEquals(List.of(), system.sent());
        assertFalse(client.contains(uri));
        assertFalse(client.exists(uri));
        assertEquals(NONE, client.getStatus(uri));
        assertEquals(NONE, client.getItem(uri).status);
        assertEquals("", client.getPath(uri));
        assertEquals("", client.getCacheDirectory());
    }

    @Test
    public void deleteRemovesACachedFileOnceAndReportsAFileItCannotDelete() throws Exception {
        system.step("START");
        AudioCache client = system.client();
        File file = folder.newFile("a.mp3");
        client.setPath(uri, file.getPath());
        client.setComplete(uri, true);
        // Clears anything sent so far, so the assertion below sees only the DELETE step.
        system.sent();
        // The expected order is a READY status change first, then DELETED naming both the URI and
        // the removed file.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + uri + ", STATUS=READY}",
                "AudioCache.broadcast.DELETED {FROM_URI=" + uri + ", TO_PATH=" + file + "}"),
                system.step("DELETE FROM_URI=" + uri));
        assertFalse(file.exists());
        assertFalse(client.exists(uri));
        // Deleting clears the record's completeness but keeps the record, now READY.
        assertEquals(READY, client.getStatus(uri));
        // With nothing cached left, a second delete returns false and broadcasts nothing.
        assertFalse(system.service().delete(uri));
        assertEquals(List.of(), system.sent());

        // a folder that holds a file can't be deleted:
        File full = folder.newFolder("full");
        Files.write(new File(full, "b.mp3").toPath(), new byte[1]);
        client.setPath(uri, full.getPath());
        client.setComplete(uri, true);
        assertEquals(List.of("AudioCache.broadcast.ERROR {ERROR_MESSAGE=Unable to delete file " + full + ", FILE=" + uri + "}"),
                system.step("DELETE FROM_URI=" + uri));
        // A failed delete leaves the record complete.
        assertTrue(client.exists(uri));
    }
}
