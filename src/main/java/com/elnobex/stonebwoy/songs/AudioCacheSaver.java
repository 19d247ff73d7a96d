/*
 * Saves one registered cache map on a worker thread while holding a foreground notification, then
 * broadcasts the result. AudioCacheUpdater shares the notification helper.
 */
package com.elnobex.stonebwoy.songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name. Started as a foreground service; answers SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a started-as-foreground service in the foreground, on AudioCacheService's channel. */
    static void startForeground(Service service) {
        Notification notification=new NotificationCompat.Builder(service,"audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification,notification);
    }

    @Override
    public void onDestroy() {
        cancelled=true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is called first, so the service is in the foreground before any work starts.
        startForeground(this);
        String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
        // ERROR stays the result when no map is registered under the name or when the write
        // throws.
        String result="ERROR";
        AudioCacheMap map=AudioCacheService.getCache(filename);
        // Cancellation is checked once, before writing; a save that has begun runs to the end.
        if (cancelled) {
            result="CANCELLED";
        } else if (map!=null) {
            try {
                map.save(this,filename);
                result="SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast=new Intent("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The notification is removed only after the result has been broadcast.
        stopForeground(true);
    }
}
