/*
 * Loads a saved cache map on the service's worker thread, hands it to AudioCacheService under its
 * file name, and reports the outcome by local broadcast.
 */
package com.elnobex.stonebwoy.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache). Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed and checked after reading, so a map read while shutting
     * down is never registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled=true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map=AudioCacheMap.load(this,filename);
            // The whole file is still read before this check.
            if (cancelled) {
                result="CANCELLED";
            } else {
                AudioCacheService.registerCache(filename,map);
                result="LOADED";
            }
        } catch (FileNotFoundException e) {
            result="FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result="ERROR";
        }
        // The action is the prefix plus the result, e.g. ending in broadcast.LOADED.
        Intent broadcast=new Intent("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);
        broadcast.putExtra("com.elnobex.stonebwoy.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.MERGE_AND_DELETE",false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
