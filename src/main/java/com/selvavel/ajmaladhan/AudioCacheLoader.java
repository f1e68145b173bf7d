package com.selvavel.ajmaladhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map that AudioCacheSaver wrote to the app's file FILENAME on a worker thread and
 * broadcasts it with LOADED; CANCELLED when nothing was saved there, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
        Intent newIntent = new Intent();
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FILENAME", file);
        String result = "CANCELLED";
        if( getFileStreamPath(file).exists() ) {
            try( ObjectInputStream in = new ObjectInputStream(openFileInput(file)) ) {
                AudioCacheMap cache = new AudioCacheMap(in.readUTF());
                cache.items.putAll((Map<String, CacheItem>) in.readObject());
                newIntent.putExtra("com.example.adhan.extra.AUDIO_CACHE", cache);
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        newIntent.setAction("com.example.adhan.AudioCacheLoader.broadcast." + result);
        sendBroadcast(newIntent);
    }
}
