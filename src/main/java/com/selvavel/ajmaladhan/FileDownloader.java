/*
 * Fetches one file per start request on the IntentService worker thread and reports each stage by
 * broadcast. onHandleIntent makes no request when the target file exists and OVERWRITE is false,
 * and otherwise checks the HTTP status and Content-Type before it sends DOWNLOADING and copies the
 * body. The volatile cancelled flag is the only state shared with the main thread: onDestroy sets
 * it and the copy loop reads it between chunks. The final broadcast carries the outcome, both
 * paths and AUTOPLAY copied from the request, plus ERROR_MESSAGE only on failure.
 */
package com.selvavel.ajmaladhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the file at FROM_URI to TO_PATH on a worker thread and broadcasts DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.adhan.extra.";
    // set when the service is stopped, so the running download ends:
    private volatile boolean cancelled;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Every broadcast names both paths, so a receiver can match it to its request.
     */
    private Intent broadcast(String what, String fromPath, String toPath) {
        Intent newIntent = new Intent("com.example.adhan.FileDownloader.broadcast." + what);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA + "FROM_URI", fromPath);
        newIntent.putExtra(EXTRA + "TO_PATH", toPath);
        return newIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromPath = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        String result = "DOWNLOADED", error = null;
        // a file already there is kept unless OVERWRITE asks for it again:
        if( intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists() ) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromPath).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Integer division keeps only the class of the code: 404 / 100 is 4, so it fails
                // with the message HTTP 404, while 200 and 206 both pass.
                if( code / 100 != 2 ) throw new IOException("HTTP " + code);
                String type = connection.getContentType();
                List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so text/html;
                // charset=utf-8 is checked as text/html, though the error message keeps the whole
                // header.
                if( type != null && refused != null && refused.contains(type.split(";")[0].trim()) )
                    throw new IOException("Unacceptable type " + type);
                sendBroadcast(broadcast("DOWNLOADING", fromPath, toPath));
                try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file) ) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read call, so a read that is already waiting
                    // finishes first and the loop stops at the next check.
                    for( int n; !cancelled && (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
                }
                // A stream that had already ended still counts as cancelled once the flag is set,
                // so that file is deleted too.
                if( cancelled ) result = "CANCELLED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                if( connection != null ) connection.disconnect();
            }
            // no partial file is left behind:
            if( !result.equals("DOWNLOADED") ) file.delete();
        }
        Intent done = broadcast(result, fromPath, toPath);
        done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if( error != null ) done.putExtra(EXTRA + "ERROR_MESSAGE", error);
        sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
