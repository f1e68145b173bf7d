package com.selvavel.ajmaladhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME on a worker thread and broadcasts SAVED,
 * or ERROR when it can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.adhan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.adhan.extra.AUDIO_CACHE");
        String result = "SAVED";
        try( ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE)) ) {
            out.writeUTF(cache.getCacheDirectory());
            out.writeObject(cache.items);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent newIntent = new Intent("com.example.adhan.AudioCacheSaver.broadcast." + result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.example.adhan.extra.FILENAME", file);
        sendBroadcast(newIntent);
    }
}
