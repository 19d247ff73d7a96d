package com.elnobex.stonebwoy.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map when AudioCacheService has one, else the file itself) and saves that file.
 * Answers SAVED with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED
 * or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled=true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the action check, so even an ignored intent meets the foreground start.
        AudioCacheSaver.startForeground(this);
        if (!"com.elnobex.stonebwoy.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.KEY");
        String path=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.PATH");
        String result="ERROR";
        try {
            AudioCacheMap map=AudioCacheService.getCache(filename);
            // Without a registered map, the file is read instead. A missing file starts an empty
            // map.
            if (map==null) {
                try {
                    map=AudioCacheMap.load(this,filename);
                } catch (FileNotFoundException e) {
                    map=new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result="CANCELLED";
            } else {
                // setPath runs first and may delete the item's previous file. setState runs last,
                // so listeners see the new path and inCache already set.
                map.setPath(key,path);
                map.setInCache(key,true);
                map.setState(key,CacheItem.State.DOWNLOADED);
                map.save(this,filename);
                result="SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // All extras of the request are copied, so KEY, PATH and AUTOPLAY reach the receiver
        // unchanged.
        Intent broadcast=new Intent("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast."+result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
