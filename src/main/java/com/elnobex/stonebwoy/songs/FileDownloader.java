/*
 * Downloads one URL per intent on a worker thread, writing to a ".part" file that is renamed to
 * TO_PATH only when complete. It broadcasts DOWNLOADING, then PROGRESS per chunk, and ends with
 * exactly one of DOWNLOADED, CANCELLED or ERROR. Each broadcast copies the starting intent's
 * extras, so the listener can match it to its request.
 */
package com.elnobex.stonebwoy.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the extras it was started with
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...), so AudioCacheService can hand them on.
 */
public class FileDownloader extends IntentService {
    /**
     * Result names are appended to this, e.g. PREFIX + "DOWNLOADED".
     */
    private static final String PREFIX="com.elnobex.stonebwoy.songs.FileDownloader.broadcast.";
    /**
     * Set by onDestroy; the copy loop checks it before each write.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled=true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when restarted; there is then nothing to download.
        if (intent==null) return;
        final File file=new File(intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as downloaded and no request is made.
        if (!intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.OVERWRITE",false) && file.exists()) {
            broadcast("DOWNLOADED",intent,null);
            return;
        }
        // TO_PATH never holds a partial file, because the data only reaches it through the rename
        // at the end.
        final File partFile=new File(file.getPath()+".part");
        HttpURLConnection connection=null;
        try {
            connection=(HttpURLConnection) new URL(intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI")).openConnection();
            String accept=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.ACCEPT_HEADER");
            if (accept!=null) {
                connection.setRequestProperty("Accept",accept);
            }
            int code=connection.getResponseCode();
            // Any status other than 200 is an error, redirects included, e.g. "HTTP 404 Not
            // Found".
            if (code!=HttpURLConnection.HTTP_OK) {
                broadcast("ERROR",intent,"HTTP "+code+" "+connection.getResponseMessage());
                return;
            }
            String type=connection.getContentType();
            // "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a missing header gives "".
            String mimeType=(type!=null ? type.split(";")[0].trim().toLowerCase() : "");
            ArrayList<String> unacceptable=intent.getStringArrayListExtra("com.elnobex.stonebwoy.songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable!=null && unacceptable.contains(mimeType)) {
                broadcast("ERROR",intent,"Unacceptable content type "+mimeType);
                return;
            }
            broadcast("DOWNLOADING",intent,null);
            // This is -1 when the server sends no length, and it is passed on as is in
            // TOTAL_BYTES.
            final long total=connection.getContentLengthLong();
            long current=0;
            file.getParentFile().mkdirs();
            try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(partFile)) {
                byte[] buffer=new byte[16384];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n=in.read(buffer))>0; ) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer,0,n);
                    current+=n;
                    // One broadcast per chunk of up to 16384 bytes, e.g. 64 for a 1 MiB file;
                    // these carry no category.
                    Intent progress=new Intent(PREFIX+"PROGRESS").putExtras(intent);
                    progress.putExtra("com.elnobex.stonebwoy.songs.extra.PROGRESS_BYTES",current);
                    progress.putExtra("com.elnobex.stonebwoy.songs.extra.TOTAL_BYTES",total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // A cancelled download leaves no file behind and is reported as CANCELLED rather than
            // ERROR.
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED",intent,null);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED",intent,null);
            } else {
                broadcast("ERROR",intent,"Unable to write "+file.getPath());
            }
        } catch (IOException e) {
            // The partial file is removed, so a later attempt starts from nothing.
            partFile.delete();
            broadcast("ERROR",intent,e.toString());
        } finally {
            if (connection!=null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies all of the request's extras, and adds ERROR_MESSAGE only for errors.
     */
    private void broadcast(String name,Intent from,String errorMessage) {
        Intent intent=new Intent(PREFIX+name).putExtras(from);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorMessage!=null) {
            intent.putExtra("com.elnobex.stonebwoy.songs.extra.ERROR_MESSAGE",errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
