/*
 * Drives the service through AudioCacheExample to write its map with AudioCacheSaver and read it
 * back with AudioCacheLoader. Each expected list holds the worker's broadcast first and the
 * service's answer after it, because settle runs the worker before the main looper delivers its
 * broadcast. The tests cover the default file name, a reload in a new service instance, missing
 * and unreadable files, and the save made on destroy.
 */
package com.selvavel.ajmaladhan;

import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.ERROR;
import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest {
    static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";
    final AudioCacheExample system = new AudioCacheExample();

    /**
     * Gives A a path, completeness and READY, and B only an ERROR status, then calls sent so the
     * returned list holds just the broadcasts of the given action.
     */
    private List<String> saveTwoRecords(String action) throws Exception {
        system.step("START");
        AudioCache client = system.client();
        client.setPath(A, "/cache/a.mp3");
        client.setComplete(A, true);
        client.setStatus(A, READY);
        client.setStatus(B, ERROR);
        system.sent();
        return system.step(action);
    }

    @Test
    public void saveWritesTheMapToTheDefaultFile() throws Exception {
        // With no FILENAME extra the test expects the file com.example.adhan_cache.dat.
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED {FILENAME=com.example.adhan_cache.dat}",
                "AudioCache.broadcast.SAVED {FILENAME=com.example.adhan_cache.dat}"), saveTwoRecords("SAVE_CACHE"));
        assertTrue(system.app.getFileStreamPath("com.example.adhan_cache.dat").length() > 0);
    }

    @Test
    public void aNewInstanceLoadsTheSavedMapAndBroadcastsItsChanges() throws Exception {
        saveTwoRecords("SAVE_CACHE FILENAME=two.dat");
        // DESTROY drops the controller, so the next step builds a new service that must get its
        // records from the file.
        system.step("DESTROY");
        List<String> sent = system.step("LOAD_CACHE FILENAME=two.dat");
        assertEquals("AudioCache.broadcast.LOADED {FILENAME=two.dat}", sent.get(sent.size() - 1));
        AudioCache client = system.client();
        assertEquals("/cache/a.mp3", client.getPath(A));
        assertTrue(client.exists(A));
        assertEquals(READY, client.getStatus(A));
        assertTrue(client.contains(B));
        assertFalse(client.exists(B));
        assertEquals(ERROR, client.getStatus(B));
        client.setStatus(B, READY);
        // The loaded map must still report changes, here as a STATUS_CHANGE broadcast.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + B + ", STATUS=READY}"), system.sent());
    }

    @Test
    public void aMissingOrUnreadableFileKeepsTheCurrentMap() throws Exception {
        saveTwoRecords("LOAD_CACHE FILENAME=never.dat");
        Files.write(system.app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
        // The bytes are not an object stream, so the loader broadcasts ERROR, and the service then
        // sends ERROR with an empty message.
        assertEquals(List.of("AudioCacheLoader.broadcast.ERROR {FILENAME=bad.dat}", "AudioCache.broadcast.ERROR {ERROR_MESSAGE=}"),
                system.step("LOAD_CACHE FILENAME=bad.dat"));
        // A failed load keeps the records the service already had.
        assertEquals(READY, system.client().getStatus(A));
        assertEquals(List.of("AudioCacheLoader.broadcast.CANCELLED {FILENAME=never.dat}", "AudioCache.broadcast.CANCELLED {FILENAME=never.dat}"),
                system.step("LOAD_CACHE FILENAME=never.dat"));
    }

    @Test
    public void destroyAfterALoadSavesToTheLoadedFile() throws Exception {
        saveTwoRecords("SAVE_CACHE FILENAME=last.dat");
        system.step("LOAD_CACHE FILENAME=last.dat");
        system.client().setStatus(B, READY);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE {FILE=" + B + ", STATUS=READY}",
                "AudioCacheSaver.broadcast.SAVED {FILENAME=last.dat}"), system.step("DESTROY"));
        system.step("LOAD_CACHE FILENAME=last.dat");
        // The status changed after the load must be in the file written on destroy.
        assertEquals(READY, system.client().getStatus(B));
    }
}
