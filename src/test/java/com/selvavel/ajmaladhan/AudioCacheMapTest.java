/*
 * Tests AudioCacheMap on its own, with no service: the names it makes from URIs, the empty record
 * it gives for an unknown URI, the listener call made by updateItem, and a parcel round trip that
 * must keep every field of every record and the directory.
 */
package com.selvavel.ajmaladhan;

import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.DOWNLOADING;
import static com.selvavel.ajmaladhan.CacheItem.ItemStatus.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final AudioCacheMap map = new AudioCacheMap();

    @Test
    public void cacheNamesAreDistinctAndKeepTheExtension() {
        // The last path segment is a.mp3 because the query ?v=1 is not part of it, so the name
        // ends in .mp3; the next URI has the same segment but a different path, so its UUID
        // differs.
        String a = map.getCacheName("http://host/audio/a.mp3?v=1");
        assertTrue(a.endsWith(".mp3"));
        assertNotEquals(a, map.getCacheName("http://host/other/a.mp3?v=1"));
        // With no dot in the segment the name is the bare UUID, whose text uses hyphens only.
        assertFalse(map.getCacheName("http://host/stream").contains("."));
        assertEquals(new File(map.getCacheDirectory(), a).getPath(), map.buildPath("http://host/audio/a.mp3?v=1"));
    }

    @Test
    public void anUnknownUriHasTheEmptyRecordAndUpdateItemMakesOneAndTellsTheListener() {
        // Reading an unknown URI returns CacheItem.empty() without storing it, so contains stays
        // false afterwards.
        assertEquals(NONE, map.getStatus("u"));
        assertEquals("", map.getPath("u"));
        assertFalse(map.getItem("u").complete);
        assertFalse(map.contains("u"));
        List<String> heard = new ArrayList<>();
        map.setListener((file, status) -> heard.add(file + " " + status));
        // updateItem makes the record and notifies the listener once with the new status.
        map.updateItem("u", 40, DOWNLOADING);
        assertEquals(List.of("u DOWNLOADING"), heard);
        assertEquals(40, map.getItem("u").progress);
    }

    @Test
    public void parcelingCarriesTheRecordsAndTheDirectory() {
        map.updateItem("u", 40, DOWNLOADING);
        map.setPath("u", "/cache/u.mp3");
        map.setComplete("u", true);
        // A record that holds only default values must survive parceling as well.
        map.setStatus("v", NONE);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start at its end.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
        CacheItem u = copy.getItem("u");
        assertEquals("/cache/u.mp3", u.path);
        assertEquals(40, u.progress);
        assertEquals(DOWNLOADING, u.status);
        assertTrue(u.complete);
        assertTrue(copy.contains("v"));
        // The record is present but not complete, which is the case where contains and exists
        // disagree.
        assertFalse(copy.exists("v"));
    }
}
