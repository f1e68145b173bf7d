package com.selvavel.ajmaladhan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map from source URI to CacheItem. It is parceled to hand it between the
 * service and the saver and loader, which store its directory and records in the app's files.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    // the map the service starts from until it has one of its own:
    public static final AudioCacheMap defaultCache = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<>();
    private final String cacheDirectory;
    private StatusListener listener;

    public AudioCacheMap() {
        // Without a Context, the cache goes under the temporary folder, which Android points at
        // the app's cache folder.
        this(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath());
    }
    AudioCacheMap(String cacheDirectory) { this.cacheDirectory = cacheDirectory; }

    // the record of a URI, made when it has none:
    private CacheItem item(String fromPath) { return items.computeIfAbsent(fromPath, uri -> new CacheItem()); }
    private void notifyStatus(String fromPath, CacheItem.ItemStatus status) {
        if( listener != null ) listener.onStatusChanged(fromPath, status);
    }

    @Override
    public CacheItem getItem(String fromPath) {
        return contains(fromPath) ? items.get(fromPath) : CacheItem.empty();
    }
    @Override
    public void updateItem(String fromPath, int progress, CacheItem.ItemStatus status) {
        CacheItem item = item(fromPath);
        item.progress = progress; item.status = status;
        notifyStatus(fromPath, status);
    }
    @Override
    public void setProgress(String fromPath, int progress) { item(fromPath).progress = progress; }
    @Override
    public void setStatus(String fromPath, CacheItem.ItemStatus status) {
        item(fromPath).status = status;
        notifyStatus(fromPath, status);
    }
    @Override
    public void setPath(String fromPath, String toPath) { item(fromPath).path = toPath; }
    @Override
    public void setComplete(String fromPath, boolean complete) { item(fromPath).complete = complete; }
    @Override
    public String getCacheDirectory() { return cacheDirectory; }
    @Override
    public void setListener(StatusListener listener) { this.listener = listener; }
    @Override
    public boolean contains(String fromPath) { return items.containsKey(fromPath); }
    @Override
    public boolean exists(String fromPath) { return contains(fromPath) && items.get(fromPath).complete; }
    @Override
    public CacheItem.ItemStatus getStatus(String fromPath) { return getItem(fromPath).status; }
    @Override
    public String getPath(String fromPath) { return getItem(fromPath).path; }
    @Override
    public String getCacheName(String fromPath) {
        // a name made from the whole URI, with the extension of its last segment:
        String segment = Uri.parse(fromPath).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String name = UUID.nameUUIDFromBytes(fromPath.getBytes(StandardCharsets.UTF_8)).toString();
        return dot < 0 ? name : name + segment.substring(dot);
    }
    @Override
    public String buildPath(String fromPath) { return new File(cacheDirectory, getCacheName(fromPath)).getPath(); }

    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDirectory);
        dest.writeInt(items.size());
        for( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.complete ? 1 : 0);
        }
    }
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            for( int n = in.readInt(); n > 0; n-- ) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.status = CacheItem.ItemStatus.valueOf(in.readString());
                item.complete = in.readInt() != 0;
            }
            return map;
        }
        @Override
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
