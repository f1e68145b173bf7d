package com.selvavel.ajmaladhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

/**
 * The example: plays the Android system's part for AudioCacheService, as the app's other parts
 * start and bind it. Each line of the file that -Dexample names is one step:
 * "ACTION NAME=value ..." sends com.example.adhan.AudioCache.action.ACTION with those extras,
 * "ITEM FROM_URI=uri" asks the bound service about that URI, "DESTROY" destroys the service.
 * After each step it prints every broadcast the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    static final String PREFIX = "com.example.adhan.";
    final Application app = RuntimeEnvironment.getApplication();
    // the worker services the app started, kept running like the system does:
    final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    ServiceController<AudioCacheService> controller;
    private int seen;

    AudioCacheService service() {
        if( controller == null ) controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    // what a bound client of the service gets:
    AudioCache client() { return (AudioCache) ((ServiceBinder<?>) service().onBind(new Intent())).getService(); }

    /** Runs one step and returns the broadcasts that the app sent during it. */
    List<String> step(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if( words[0].equals("DESTROY") ) {
            service(); controller.destroy(); controller = null;
        }
        else if( words[0].equals("ITEM") ) {
            String uri = words[1].substring(words[1].indexOf('=') + 1);
            AudioCache client = client();
            CacheItem item = client.getItem(uri);
            System.out.println("  item path=" + item.path + " progress=" + item.progress + " status=" + item.status
                    + " complete=" + item.complete + " contains=" + client.contains(uri) + " exists=" + client.exists(uri));
        }
        else {
            Intent intent = new Intent(PREFIX + "AudioCache.action." + words[0]);
            for( int i = 1; i < words.length; i++ ) {
                String[] pair = words[i].split("=", 2);
                if( pair[1].equals("true") || pair[1].equals("false") )
                    intent.putExtra(PREFIX + "extra." + pair[0], Boolean.parseBoolean(pair[1]));
                else intent.putExtra(PREFIX + "extra." + pair[0], pair[1]);
            }
            service().onStartCommand(intent, 0, 0);
        }
        settle();
        return sent();
    }

    /** The broadcasts sent since the last call, each as its action and extras. */
    List<String> sent() {
        List<String> result = new ArrayList<>();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for( Intent broadcast : all.subList(seen, all.size()) ) {
            Map<String, Object> extras = new TreeMap<>();
            Bundle bundle = broadcast.getExtras();
            if( bundle != null ) for( String key : bundle.keySet() ) extras.put(key.replace(PREFIX + "extra.", ""), bundle.get(key));
            result.add(broadcast.getAction().replace(PREFIX, "") + " " + extras);
        }
        seen = all.size();
        return result;
    }

    void startRequested() throws Exception {
        for( Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if( !workers.containsKey(name) )
                workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            // on the service itself: the controller would also run the main looper while the worker runs
            workers.get(name).get().onStartCommand(intent, 0, 0);
        }
    }

    /** Starts the services that the app asked for and waits until their work is delivered. */
    void settle() throws Exception {
        do {
            startRequested();
            for( Looper looper : ShadowLooper.getAllLoopers() )
                if( looper != Looper.getMainLooper() && looper.getThread().isAlive() ) shadowOf(looper).idle();
            // tasks run in order, so this one ends after every task before it:
            FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
            tasksDone.get();
            shadowOf(Looper.getMainLooper()).idle();
        } while( shadowOf(app).peekNextStartedService() != null );
    }

    @Test
    public void run() throws Exception {
        for( String line : Files.readAllLines(Paths.get(System.getProperty("example"))) ) {
            if( line.isBlank() ) continue;
            System.out.println("> " + line);
            for( String broadcast : step(line) ) System.out.println("  " + broadcast);
        }
    }
}
