/*
 * Keeps an in-memory audio cache inside an Android service and coordinates three helper services
 * through broadcasts: a file downloader, a cache saver and a cache loader. Commands arrive as
 * intents in onStartCommand or through the binder, and start the helpers with startService. The
 * receivers registered in onCreate handle the helpers' replies by updating item state in the
 * cache, then re-broadcasting the outcome under this service's own action names. savingFile and
 * loadingFile record the file a save or load is running for, so replies about other files are
 * ignored; when pendingLoad holds a name, the saver receiver starts that load once the current
 * save ends. A completed load replaces the cache object itself, and onDestroy saves the last
 * loaded file before dropping the cache.
 */
package com.selvavel.ajmaladhan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by passing each query and update on to the cache field. When cache is
 * null, as it is after onDestroy, each method returns a fallback instead: an empty item, NONE,
 * false or an empty string.
 */
public class AudioCacheService extends Service implements AudioCache {
    private final Handler handler = new Handler();
    /**
     * Optional outside listener. The listener attached to each cache map forwards status changes
     * to this field, so a listener set here keeps working after a load swaps in a new map.
     */
    private StatusListener listener;

    // field to remember which cache was last loaded:
    String loadedFile = "";
    // field to control a cache load that is pending save to complete:
    String pendingLoad = "";
    // cache map backing this service:
    AudioCache cache = new AudioCacheMap();

    // broadcast receivers:
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    // broadcast receiver logic:
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handle message from file downloader informing that file is being downloaded:
            if( "com.example.adhan.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromPath = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                // Missing or empty URIs, and URIs the cache does not hold, are dropped, so only
                // downloads of entries already present in the cache are tracked and re-broadcast.
                if( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) ) {
                    String toPath = intent.getStringExtra("com.example.adhan.extra.TO_PATH");
                    // The cache status is set before the broadcast, so a receiver of DOWNLOADING
                    // that queries this service already sees the new status.
                    cache.setStatus(fromPath, CacheItem.ItemStatus.DOWNLOADING);
                    broadcastDownloading(fromPath, toPath);
                }
            }
            // handle message from file downloader informing that download is done:
            if( "com.example.adhan.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromPath = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                if( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) ) {
                    String toPath = intent.getStringExtra("com.example.adhan.extra.TO_PATH");
                    // The item is flagged complete before its status becomes DOWNLOADED, so
                    // anything reacting to the status change already finds the complete flag set.
                    cache.setComplete(fromPath, true);
                    cache.setStatus(fromPath, CacheItem.ItemStatus.DOWNLOADED);
                    // The autoplay flag is carried from the downloader's reply into this service's
                    // DOWNLOADED broadcast, and is false when the extra is absent.
                    boolean autoplay = intent.getBooleanExtra("com.example.adhan.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromPath, toPath, autoplay);
                }
            }
            // handle message from file downloader informing that download was cancelled:
            else if( "com.example.adhan.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromPath = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                if( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) ) {
                    // A cancelled download only changes the item's status; this receiver sends no
                    // broadcast of its own, and the complete flag is left as it was.
                    cache.setStatus(fromPath, CacheItem.ItemStatus.CANCELLED);
                }
            }
            // handle message from file downloader informing there was an error:
            else if( "com.example.adhan.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromPath = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                if( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) ) {
                    cache.setStatus(fromPath, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.adhan.extra.ERROR_MESSAGE");
                    // A missing or empty message goes to the no-argument broadcastError, which
                    // still sends an ERROR broadcast, with an empty message.
                    if( errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else broadcastError();
                }
            }
        }
    }
    /**
     * Handles the cache saver's replies. Each outcome (saved, cancelled or error) clears the
     * saving flags and then starts any pending load, but only when the reply names the file
     * currently being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handle message from cache saver informing that cache was saved:
            if( "com.example.adhan.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                // Comparing with savingFile drops replies from an earlier save once saveCache has
                // moved on to a different file.
                if( file != null && file.equals(savingFile) ) {
                    broadcastSaved(file);
                    // update flags:
                    saving=false; savingFile = "";
                    // check for pending load:
                    if( pendingLoad != null && pendingLoad.length()>0 ) {
                        // The saving flags are cleared first, so the finished save is closed out
                        // before the load begins. If loadCache refuses the request (the same file
                        // is already loading, or the cache is null), the next line still discards
                        // the pending name, so that load is not tried again later.
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // handle message from cache saver informing that saving was cancelled:
            else if( "com.example.adhan.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file != null && file.equals(savingFile) ) {
                    broadcastCancelled(file);
                    // update flags:
                    saving=false; savingFile = "";
                    // check for pending load:
                    if( pendingLoad != null && pendingLoad.length()>0 ) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // handle message from cache saver informing that there was an error:
            else if( "com.example.adhan.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file != null && file.equals(savingFile) ) {
                    broadcastError();
                    // update flags:
                    saving=false; savingFile = "";
                    // check for pending load:
                    if( pendingLoad != null && pendingLoad.length()>0 ) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the cache loader's replies. A successful load swaps in the AudioCacheMap parcelled
     * in the reply as the new cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handle message from cache loader informing that cache was loaded:
            if( "com.example.adhan.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file != null && file.equals(loadingFile) ) {
                    loadedFile = file;
                    // The loaded map replaces the current cache object, so the status listener has
                    // to be attached again below. Without it, status changes in the new map would
                    // no longer be broadcast or reach the outside listener.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.adhan.extra.AUDIO_CACHE");
                    // A completed load of the pending file fulfils that request, so the saver
                    // receiver will not start it again after the next save.
                    if( file.equals(pendingLoad) ) pendingLoad = "";
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
                            broadcastStatus(fileName, status);
                            if( listener != null ) listener.onStatusChanged(fileName, status);
                        }
                    });
                    broadcastLoaded(file);
                    // update flags:
                    loading = false; loadingFile = "";
                }
            }
            // handle message from cache loader informing that loading was cancelled:
            else if( "com.example.adhan.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file != null && file.equals(loadingFile) ) {
                    // Cancelled and error replies leave the current cache and loadedFile as they
                    // were; only the loading flags are reset.
                    broadcastCancelled(file);
                    // update flags:
                    loading = false; loadingFile = "";
                }
            }
            // handle message from cache loader informing that there was an error:
            else if( "com.example.adhan.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file != null && file.equals(loadingFile) ) {
                    broadcastError();
                    // update flags:
                    loading = false; loadingFile = "";
                }
            }
        }
    }

    // helper methods:
    void broadcastLoaded(String fileName) {
        // Each broadcast helper builds an implicit intent with the default category and sends it
        // through sendBroadcast. The helpers differ only in action and extras.
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.LOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FILENAME", fileName);
        sendBroadcast(newIntent);
    }
    void broadcastDownloading(String fromPath, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.DOWNLOADING");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FROM_URI", fromPath);
        newIntent.putExtra("com.example.adhan.extra.TO_PATH", toPath);
        sendBroadcast(newIntent);
    }
    void broadcastDownloaded(String fromPath, String toPath, boolean autoplay) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FROM_URI", fromPath);
        newIntent.putExtra("com.example.adhan.extra.TO_PATH", toPath);
        newIntent.putExtra("com.example.adhan.extra.AUTOPLAY", autoplay);
        sendBroadcast(newIntent);
    }
    /**
     * The status travels as its enum name, so receivers turn it back with ItemStatus.valueOf. The
     * file key here is FILE, not FILENAME as in the load and save broadcasts.
     */
    final void broadcastStatus(String fileName, CacheItem.ItemStatus status) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.STATUS_CHANGE");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.STATUS", status.name());
        newIntent.putExtra("com.example.adhan.extra.FILE", fileName);
        sendBroadcast(newIntent);
    }
    void broadcastSaved(String file) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FILENAME", file);
        sendBroadcast(newIntent);
    }
    final void broadcastCancelled(String file) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FILENAME", file);
        sendBroadcast(newIntent);
    }
    /**
     * The ERROR_MESSAGE extra is always present, and is empty when the no-argument overload is
     * used.
     */
    void broadcastError(String message) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.ERROR_MESSAGE", message);
        sendBroadcast(newIntent);
    }
    final void broadcastError() {  broadcastError(""); }
    @Override
    public final CacheItem getItem(String fromPath) {
        // With no cache, a placeholder from CacheItem.empty() is returned instead of passing the
        // call on.
        return cache != null ? cache.getItem(fromPath) : CacheItem.empty();
    }
    @Override
    public final void updateItem(String fromPath, int progress, CacheItem.ItemStatus status) { if( cache != null ) cache.updateItem(fromPath, progress, status); }
    @Override
    public final void setProgress(String fromPath, int progress) { if( cache != null ) cache.setProgress(fromPath, progress); }
    @Override
    public final void setStatus(String fromPath, CacheItem.ItemStatus status) { if( cache != null ) cache.setStatus(fromPath, status); }
    @Override
    public final void setPath(String fromPath, String toPath) { if( cache != null ) cache.setPath(fromPath, toPath); }
    @Override
    public final void setComplete(String fromPath, boolean complete) {
        if( cache != null ) cache.setComplete(fromPath, complete);
    }
    @Override
    public final String getCacheDirectory() { return cache != null ? cache.getCacheDirectory() : ""; }
    /**
     * The listener is stored on the service rather than on the cache, so it survives a load
     * replacing the cache map.
     */
    @Override
    public final void setListener(StatusListener listener) { this.listener = listener; }

    @Override
    public final boolean contains(String fromPath) {
        return cache != null ? cache.contains(fromPath) : false;
    }

    @Override
    public final boolean exists(String fromPath) {
        return cache != null ? cache.exists(fromPath) : false;
    }

    @Override
    public final CacheItem.ItemStatus getStatus(String fromPath) {
        return cache != null ? cache.getStatus(fromPath) : CacheItem.ItemStatus.NONE;
    }

    @Override
    public final String getPath(String fromPath) {
        return cache != null ? cache.getPath(fromPath) : "";
    }

    @Override
    public final String getCacheName(String fromPath) {
        return cache != null ? cache.getCacheName(fromPath) : "";
    }

    @Override
    public final String buildPath(String fromPath) {
        return cache != null ? cache.buildPath(fromPath) : "";
    }

    /**
     * savingFile holds the name given to the save in progress. It gates both new save requests and
     * the saver's replies.
     */
    private String savingFile; private boolean saving;
    final void saveCache(String file) {
        // A second save of the same file is refused while savingFile still names it. For example,
        // two SAVE_CACHE commands for the default file start the saver only once. A save of a
        // different file overwrites savingFile, so replies for the earlier file are then ignored.
        if( file != null && file.length()>0 && cache != null && (!file.equals(savingFile)) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast throws ClassCastException if cache holds another AudioCache implementation.
            // The whole map is placed in the intent as a parcelable.
            intent.putExtra("com.example.adhan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.example.adhan.extra.FILENAME", file);
            // The flags are set before startService, so the saver's reply, which comes back later
            // through the saver receiver, finds savingFile already set.
            saving = true; savingFile = file;
            startService(intent);
        }
    }
    private String loadingFile; private boolean loading;
    final void loadCache(String file) {
        // Uses the same guard as saveCache: a load of the file already loading is ignored. The
        // loader is given only the file name, and the map comes back in its LOADED reply.
        if( file != null && file.length()>0 && cache != null && (!file.equals(loadingFile)) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.adhan.extra.FILENAME", file);
            loading = true; loadingFile = file;
            startService(intent);
            // check if pending load:
            if( file.equals(pendingLoad) ) pendingLoad = "";
        }
    }
    @Override
    public void onCreate() {
        // make sure internal cache has listener to be able to broadcast status changes:
        if( cache == null || cache==AudioCacheMap.defaultCache ) cache = new AudioCacheMap();
        // The listener sends each status change as a STATUS_CHANGE broadcast and then passes it to
        // the outside listener. The loader receiver attaches an identical listener to each newly
        // loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
                broadcastStatus(fileName, status);
                if( listener != null ) listener.onStatusChanged(fileName, status);
            }
        });
        // create file downloader receiver:
        if( downloaderReceiver == null ) {
            // Each receiver is registered only while its field is null, and onDestroy unregisters
            // it and clears the field again.
            IntentFilter filter = new IntentFilter("com.example.adhan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.adhan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.adhan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.adhan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) registerAppReceiver(downloaderReceiver, filter);
        }

        // create cache saver receiver:
        if( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.adhan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.adhan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.adhan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                registerAppReceiver(saverReceiver, filter);
                // clear flags:
                saving = false; savingFile = "";
            }
        }

        // create cache loader receiver:
        if( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.adhan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.adhan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.adhan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                registerAppReceiver(loaderReceiver, filter);
                // clear flags:
                loading = false; loadingFile = "";
            }
        }

    }
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level TIRAMISU on, the receivers are registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts sent by other apps do not reach them. Older levels use the two-argument form.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The START action only brings the service up, with its receivers registered by onCreate.
        // The other recognised actions are dispatched below, and unrecognised ones fall through
        // with no effect.
        if( !action.equals( "com.example.adhan.AudioCache.action.START" ) ) {
            if ( action.equals( "com.example.adhan.AudioCache.action.SAVE_CACHE") ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                // A missing or empty file name falls back to the default cache file name, so a
                // bare SAVE_CACHE or LOAD_CACHE works on the default file.
                if( file == null || file.length()==0 ) file = "com.example.adhan_cache.dat";
                saveCache(file);
            }
            else if( action.equals("com.example.adhan.AudioCache.action.LOAD_CACHE") ) {
                String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
                if( file == null || file.length()==0 ) file = "com.example.adhan_cache.dat";
                loadCache(file);
            }
            else if( action.equals( "com.example.adhan.AudioCache.action.SET_ITEM") ) {
                // nothing to do for set item
            }
            else if( action.equals( "com.example.adhan.AudioCache.action.DOWNLOAD") ) {
                String fromPath = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.adhan.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.adhan.extra.AUTOPLAY", false);
                // When download returns false (no cache, an empty URI, or no network), this
                // command produces no broadcast.
                download(fromPath, overwrite, autoplay);
            }
            else if( action.equals( "com.example.adhan.AudioCache.action.DELETE" ) ) {
                String delFrom = intent.getStringExtra("com.example.adhan.extra.FROM_URI");
                delete(delFrom);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    //
    public final boolean download(String fromPath, boolean overwrite, boolean autoplay) {
        // check parameters:
        if( cache != null && fromPath != null && fromPath.length() > 0 ) {
            // check if needed file already in cache:
            if( !overwrite && cache.exists(fromPath) ) {
                // With overwrite off and the entry present, the stored path is checked on disk. If
                // the file is there, the item is marked READY and ALREADY_IN_CACHE is broadcast in
                // place of a download. If the file is gone, control falls through to a fresh
                // download.
                String file = cache.getPath(fromPath);
                // check if file exists on storage:
                if( new File(file).exists() ) {
                    // update status:
                    cache.setStatus(fromPath, CacheItem.ItemStatus.READY);
                    // broadcast that file is already in cache:
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.example.adhan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.example.adhan.extra.FROM_URI", fromPath);
                    newIntent.putExtra("com.example.adhan.extra.TO_PATH", file);
                    newIntent.putExtra("com.example.adhan.extra.AUTOPLAY", autoplay);
                    sendBroadcast(newIntent);
                    return true;
                }
            }
            // check network status:
            if( NetworkUtil.isNetworkAvailable() ) {
                // The status becomes QUEUED before the downloader starts, and the downloader's
                // DOWNLOADING reply then moves it on.
                cache.setStatus(fromPath, CacheItem.ItemStatus.QUEUED);
                // check if path to cache file exist:
                File f = new File(cache.getCacheDirectory());
                // The result of mkdirs is not used; it returns false both on failure and when the
                // directory already exists.
                f.mkdirs(); // to make sure everything is ready for download
                // build 'where to store file' path:
                String toPath = cache.buildPath(fromPath);
                // set path in cache:
                cache.setPath(fromPath, toPath);

                // download file:
                Intent newIntent = new Intent(this, FileDownloader.class);
                newIntent.putExtra("com.example.adhan.extra.FROM_URI", fromPath);
                // TO_PATH is read back from the cache rather than taken from toPath, so the
                // downloader gets whatever setPath stored.
                newIntent.putExtra("com.example.adhan.extra.TO_PATH", cache.getPath(fromPath));
                newIntent.putExtra("com.example.adhan.extra.ACCEPT_HEADER", "audio/*");
                newIntent.putExtra("com.example.adhan.extra.AUTOPLAY", autoplay);
                newIntent.putExtra("com.example.adhan.extra.OVERWRITE", overwrite);
                // provide list of unacceptable mime types:
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>(); unacceptableMimeTypes.add("text/html");
                // The extras ask the downloader for audio, and pass text/html as the single MIME
                // type to refuse.
                newIntent.putStringArrayListExtra("com.example.adhan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // start download:
                startService(newIntent);
                // true means only that the download was started. Its outcome arrives later through
                // the downloader receiver.
                return true;
            }
        }
        return false;
    }
    //
    public final boolean delete(String delFrom) {
        // make sure cache was initiated:
        if( cache == null ) return false;
        // make sure we received a valid path to delete:
        if( delFrom == null || delFrom.length()==0 ) return false;
        // make sure file is indeed cached:
        if( !cache.exists(delFrom) ) return false;
        // get file path:
        final String path = cache.getPath(delFrom);
        // check path, nothing to delete when empty:
        if( path == null || path.length()==0 ) return true;
        // check if file exists on storage:
        if( ! new File(path).exists() ) {
            // When the recorded file is already missing from storage, the entry is reset at once
            // to not complete and READY, and no DELETED broadcast is sent.
            cache.setComplete(delFrom, false);
            cache.setStatus(delFrom, CacheItem.ItemStatus.READY);
        }
        else {
            // delete file:
            // Deletion runs asynchronously, so the true returned below means only that it was
            // started. Cache updates and broadcasts happen in the callback.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The callback updates whichever map the cache field holds when the callback
                    // runs, which can differ from the map at call time if a load completed in
                    // between.
                    if (deleted) {
                        // update cache:
                        cache.setComplete(delFrom, false);
                        cache.setStatus(delFrom, CacheItem.ItemStatus.READY);
                        // broadcast deletion:
                        broadcastDeleted(delFrom, path);
                    }
                    else {
                        // broadcast error message:
                        String error = getString(R.string.unable_to_delete_file, path);
                        // Unlike broadcastError, this error broadcast also carries the FILE extra
                        // with the source URI. Its message comes from the unable_to_delete_file
                        // string resource, with the path filled in.
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.example.adhan.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.example.adhan.extra.ERROR_MESSAGE", error);
                        newIntent.putExtra("com.example.adhan.extra.FILE", delFrom);
                        sendBroadcast(newIntent);
                    }
                }
            });
            task.execute(path);


        }
        return true;
    }
    void broadcastDeleted(String from, String to) {
        // DELETED carries both the source URI and the storage path that was removed.
        Intent newIntent = new Intent();
        newIntent.setAction("com.example.adhan.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FROM_URI", from);
        newIntent.putExtra("com.example.adhan.extra.TO_PATH", to);
        sendBroadcast(newIntent);
    }

    /**
     * Bound clients get a ServiceBinder built around this service, through which they can call its
     * public methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // pass a reference to this object:
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
    //
    @Override
    public void onDestroy() {
        // unregister file downloader receiver:
        if( downloaderReceiver != null ) {
            // The receivers are unregistered before the final save, so the saver's reply to that
            // save is not handled by this service.
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null; }
        // unregister cache saver receiver:
        if( saverReceiver != null ) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // clear flags:
            saving = false; savingFile = "";
        }
        // unregister cache loader receiver:
        if( loaderReceiver != null ) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // clear flags:
            loading = false; loadingFile = "";
        }
        // save cache:
        saveCache(loadedFile);
        // remove listener:
        if( cache != null ) cache.setListener(null);
        // The save starts before cache is nulled, because saveCache puts the map into the intent.
        // If no load ever completed, loadedFile is still empty and nothing is saved. Afterwards
        // the AudioCache methods return their fallback values.
        cache = null;
    }

}
