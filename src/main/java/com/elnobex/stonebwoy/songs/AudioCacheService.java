/*
 * Keeps an in-memory audio cache map, keyed by URL, for the cache file named in currentFile, and
 * runs the work around it in other services: FileDownloader fetches audio, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to another cache file. Their results come back as local broadcasts to four receivers registered
 * in onCreate. Those receivers update item states, the pending-download set and the foreground
 * download count, then re-broadcast AudioCache.broadcast.* events to the app. A static name-to-map
 * registry lets the worker services find a map by file name. Timestamps decide whether unsaved
 * changes exist, and the service saves them when the last download ends and when it is destroyed.
 */
package com.elnobex.stonebwoy.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a ServiceBinder wrapping this instance, so they call the AudioCacheApi
 * methods below directly; started clients use the action intents in onStartCommand instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Sets up the broadcast manager, the notification channel, the map listeners and the
     * receivers. Each receiver is registered only while its field is null, and onDestroy nulls the
     * fields after unregistering, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the id used by
        // getNotificationBuilder. Low importance, a hidden lock-screen view and no badge, lights
        // or vibration keep the download progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel=new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Create the cache map if it's missing or the "Empty" one
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap=new AudioCacheMap(mapListener);
        }
        // The item listener is attached here even for the map built by the field initializer,
        // which gets only mapListener. Without it, item changes would neither update
        // lastChangeTime nor be re-broadcast as STATUS_CHANGE.
        cacheMap.onItemStateChangeListener=itemListener;

        if (downloaderReceiver==null) {
            // The filter must list every action FileDownloaderReceiver checks, or those results
            // never reach it.
            IntentFilter filter=new IntentFilter("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,filter);
        }

        if (saverReceiver==null) {
            IntentFilter filter=new IntentFilter("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,filter);
            // A null or empty savingFile means no save is in flight, so startSaver will accept any
            // file name.
            savingFile="";
        }

        if (loaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,filter);
            // An empty loadingFile means no load is in flight, so loadFile accepts any name.
            loadingFile="";
        }

        if (updaterReceiver==null) {
            IntentFilter filter=new IntentFilter("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so no late result can touch state that is
        // cleared below.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }

        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }

        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        // This must run while currentFile and cacheMap are still set. With cacheMap null,
        // startSaver would return without saving. startSaver also registers the map by name, which
        // keeps it reachable for the saver after this service drops it.
        saveIfChanged();
        if (cacheMap!=null) {
            // The map may live on in the static registry, so its callbacks are cut to stop it
            // calling back into a destroyed service.
            cacheMap.onItemStateChangeListener=null;
            cacheMap.onChangeListener=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action=intent.getAction();

        // START changes nothing itself; starting the service is enough to run onCreate and
        // register the receivers.
        if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.START")) {
            //Does nothing
        } else if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.SAVE_CACHE")) {
            String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
            // When no name is given, the current cache file is used. If both are empty, saveCache
            // and loadFile return without doing anything.
            if ( (filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename=currentFile;
            }
            boolean onlyIfChanged=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED set, the save is skipped unless an item changed after the last
            // confirmed save started.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.LOAD_CACHE")) {
            String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
            if ( (filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename=currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.SET_ITEM")) {
            //Does nothing
        } else if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.DOWNLOAD")) {
            String fromUrl=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY",false);
            // This PendingIntent travels with the download and is sent by a receiver once the file
            // is stored, when AUTOPLAY was also true.
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY_INTENT");
            download(fromUrl,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.elnobex.stonebwoy.songs.AudioCache.action.DELETE")) {
            String fromUrl=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
            deleteItem(fromUrl);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
        // start intents are still pending delivery.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the name. It is false for an empty name or a name that was never marked.
     */
    static boolean isNotFound(Context c,String uri) {
        if (uri.length()>0) {
            SharedPreferences prefs=c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs!=null) {
                return prefs.getBoolean("notfound_"+uri,false);
            }
        }
        return false;
    }

    /**
     * apply() commits the flag asynchronously. Nothing in this class ever clears it, so a name
     * stays marked once it is set.
     */
    private static void markNotFound(Context c,String uri) {
        if (uri!=null && uri.length()>0) {
            SharedPreferences prefs=c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_"+uri,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that is not in the registry.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename!=null && filename.length()>0 && caches!=null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Passing a null map unregisters the name. ConcurrentHashMap rejects null values, so removal
     * is the only way to clear an entry. Empty names are ignored.
     */
    public static void registerCache(final String filename,final AudioCacheMap cache) {
        if (filename==null || filename.length()==0) return;
        if (caches==null) {
            caches=new ConcurrentHashMap<>();
        }
        if (cache!=null) {
            caches.put(filename,cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * The set is created on first use; removePending sets it back to null when it empties.
     */
    private void addPending(final String uri) {
        if (pendingDownloads==null) {
            pendingDownloads=new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Dropping the empty set to null keeps isPending a cheap null check when no downloads are
     * outstanding.
     */
    private void removePending(final String uri) {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads=null;
            }
        }
    }

    /**
     * A pending URL makes download() return true at once, and it decides whether a result should
     * call releaseDownload.
     */
    boolean isPending(final String uri) {
        return (pendingDownloads!=null && uri!=null && pendingDownloads.contains(uri));
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when the name has no '/'.
     * For example, "/music/a/song.mp3" gives "song.mp3". A name with no separator comes back
     * unchanged, and null gives "". It supplies the progress notification text.
     */
    private static String fileNameOf(String pathname) {
        if (pathname==null) return "";
        int lastSlash=pathname.lastIndexOf('/');
        if (lastSlash<0) {
            lastSlash=pathname.lastIndexOf('\\');
        }
        if (lastSlash>=0) {
            pathname=pathname.substring(lastSlash+1);
        }
        return pathname;
    }

    /**
     * Both times come from System.currentTimeMillis(). Any item state change after the start of
     * the last confirmed save counts as unsaved, for example a change at 1000 against a save
     * started at 900.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves to the current file only when items changed after the last confirmed save started. It
     * runs on destroy and when the last active download is released.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile,cacheMap);
        }
    }

    /**
     * Returns for an empty name or a null map. While a save of the same name is in flight, further
     * requests for that name are ignored until the saver receiver clears savingFile.
     */
    private void startSaver(final String filename,final AudioCacheMap cache) {
        if (filename==null || filename.length()==0) return;
        if (cache==null) return;

        if (!filename.equals(savingFile)) {
            Intent intent=new Intent(this,AudioCacheSaver.class);
            // The intent carries only the file name, so the map is put in the static registry
            // under that name before the saver starts.
            registerCache(filename,cache);
            intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);
            savingFile=filename;
            // This start time becomes lastSaveTime only if the saver later reports SAVED for this
            // name.
            savingTime=System.currentTimeMillis();
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Records a finished download in a cache file that is not the current one. It returns if the
     * name, URL or path is empty, for example when the download result carried no cache file name.
     * The result arrives at AudioCacheUpdaterReceiver.
     */
    private void startUpdater(final String filename,final String url,final String path,final Intent fromIntent) {
        if (filename==null || filename.isEmpty()) return;
        if (url==null || url.isEmpty()) return;
        if (path==null || path.isEmpty()) return;

        Intent intent=new Intent("com.elnobex.stonebwoy.songs.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
        if (fromIntent!=null) {
            final Bundle extras=fromIntent.getExtras();
            // The source intent's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT go
            // along with it. The three puts after this override any keys with the same names.
            intent.putExtras(extras);
        }
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.AUDIO_CACHE_FILENAME",filename);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.KEY",url);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.PATH",path);

        ContextCompat.startForegroundService(this,intent);
    }

    void saveCache(final String filename) {
        startSaver(filename,cacheMap);
    }

    /**
     * A second request for the name already loading is ignored. Only the name is sent; the result
     * arrives at AudioCacheLoaderReceiver.
     */
    void loadFile(final String filename) {
        if (filename==null || filename.length()==0) return;
        if (!filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME", filename);
            loadingFile=filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile="";
            }
        }
    }

    /**
     * Makes filename the current cache file. A registered map takes over both listeners. With
     * merge set, the previously current map is merged into it, unless it is the same object. An
     * unregistered name gets a fresh map that is registered, and a load is started for it.
     */
    void selectCache(final String filename,boolean merge) {
        AudioCacheMap map=getCache(filename);
        if (map==null) {
            //No cache registered under this name yet: start with an empty one and load it
            cacheMap=new AudioCacheMap(mapListener);
            cacheMap.onItemStateChangeListener=itemListener;
            registerCache(filename,cacheMap);
            loadFile(filename);
        } else {
            map.onChangeListener=mapListener;
            map.onItemStateChangeListener=itemListener;
            if (merge && cacheMap!=null && map!=cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap=map;
        }
        currentFile=filename;
    }

    /**
     * Folds another cache file into the current one and then deletes that file. It refuses an
     * empty name or the current file, and returns false when no map is registered under the name.
     * The current map is merged into the other map, and that map then becomes current under
     * currentFile's name.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename==null || filename.length()==0 || filename.equals(currentFile)) return false;
        AudioCacheMap otherMap=getCache(filename);

        if (otherMap!=null) {
            otherMap.onChangeListener=mapListener;
            otherMap.onItemStateChangeListener=itemListener;
            if (otherMap!=cacheMap && cacheMap!=null) {
                otherMap.merge(cacheMap);
            }
            cacheMap=otherMap;
            registerCache(currentFile,cacheMap);

            // getFileStreamPath resolves the name inside the app's private files directory.
            final File file=getFileStreamPath(filename);
            final String path=file.getAbsolutePath();
            if (file.exists()) {
                // The delete result is not used; the registry entry and the not-found flag are
                // updated whether or not the delete succeeds.
                FileDeleteTask deleteTask=new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                });
                deleteTask.execute(new String[] {path});
            }

            // Marking the name as not found makes isNotFound report it from now on, and
            // unregistering it stops getCache from returning the merged-away map.
            markNotFound(this,filename);
            registerCache(filename,null);

            return true;
        }

        return false;
    }

    /**
     * Returns false when there is no map, the URL is empty, storage is not writable or the item is
     * not cached. Otherwise it returns true. A missing file resets the item at once, while an
     * existing file is deleted in the background and the item is reset only when the delete
     * succeeds. An empty stored path returns true with the item unchanged.
     */
    public boolean deleteItem(final String fromUrl) {
        if (cacheMap!=null && fromUrl!=null && fromUrl.length()>0 && StorageUtils.isWritable()) {
            if (cacheMap.isInCache(fromUrl)) {
                final String path=cacheMap.getPath(fromUrl);
                if (path!=null && path.length()>0) {
                    final File f=new File(path);
                    if (f.exists()) {
                        FileDeleteTask deleteTask=new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The DELETED or ERROR broadcast is sent only when the background
                                // delete reports its result, after deleteItem has already
                                // returned.
                                if (success) {
                                    cacheMap.setInCache(fromUrl,false);
                                    cacheMap.setState(fromUrl,CacheItem.State.READY);
                                    broadcastDeleted(fromUrl,path);
                                } else {
                                    broadcastFileError(fromUrl,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        });
                        deleteTask.execute(new String[] {path});
                        return true;
                    } else {
                        cacheMap.setInCache(fromUrl,false);
                        cacheMap.setState(fromUrl,CacheItem.State.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the URL is already pending, already present with its file on disk, or a
     * download was started. It returns false with no map, an empty URL or unwritable storage. An
     * item marked as cached whose file is missing is downloaded again.
     */
    public boolean download(final String fromUrl,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) return true;

        if (cacheMap!=null && fromUrl!=null && fromUrl.length()>0) {
            if (!overwrite && cacheMap.isInCache(fromUrl)) {
                final String path=cacheMap.getPath(fromUrl);
                final File file=new File(path);
                if (file.exists()) {
                    //If the item's file exists then do nothing
                    cacheMap.setState(fromUrl,CacheItem.State.READY);
                    //Notify that the file is already in the cache
                    Intent alreadyIntent=new Intent();
                    alreadyIntent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    alreadyIntent.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI",fromUrl);
                    alreadyIntent.putExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH",path);
                    broadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            // The item becomes QUEUED only when storage is writable, so a false return leaves the
            // item's state unchanged.
            if (StorageUtils.isWritable()) {
                //Mark the download as queued
                cacheMap.setState(fromUrl,CacheItem.State.QUEUED);
                // Creates the cache directory and its parents before the downloader writes into
                // it.
                File parentDir=new File(cacheMap.getDirectory());
                parentDir.mkdirs();
                // makePath chooses the target file. It is stored on the item first, and getPath
                // then reads it back into the intent.
                final String tempPath=cacheMap.makePath(fromUrl);
                cacheMap.setPath(fromUrl,tempPath);
                //Download to the item's path
                Intent downloaderIntent=new Intent(this,FileDownloader.class);
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI",fromUrl);
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH",cacheMap.getPath(fromUrl));
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY",autoplay);
                // FileDownloaderReceiver reads this extra from the results and compares it with
                // currentFile. A different name sends the finished download to startUpdater for
                // that cache file.
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.AUDIO_CACHE_FILENAME",currentFile);
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.elnobex.stonebwoy.songs.extra.OVERWRITE",false);
                //Don't download anything that looks like an HTML page
                ArrayList<String> unacceptable=new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.elnobex.stonebwoy.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                final Notification notification=getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised and the service put in the foreground only for a download
                // that really starts, so the notification is showing while FileDownloader runs.
                // The matching decrement happens in releaseDownload() when a downloader or updater
                // result arrives.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification,notification);
                startService(downloaderIntent);
                // The URL stays pending until a result releases it, so repeated calls for the same
                // URL return early at the top.
                addPending(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * This is a plain download with no overwrite and no autoplay.
     */
    public boolean startDownload(final String fromUrl) {
        return download(fromUrl,false,false,null);
    }

    /**
     * One builder is built lazily and reused for every notification, so progress set by one
     * download stays until it is changed; download() resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Like the other item setters and getters below, this does nothing, or returns a neutral
     * value, when there is no map.
     */
    public void setItemValue(final String key,int value) {
        if (cacheMap!=null) {
            cacheMap.setValue(key,value);
        }
    }

    public void setItemState(final String key,CacheItem.State state) {
        if (cacheMap!=null) {
            cacheMap.setState(key,state);
        }
    }

    /**
     * Sets the item's in-cache flag through setInCache, the same flag download() and deleteItem()
     * check.
     */
    public void setItemFlag(final String key,boolean enabled) {
        if (cacheMap!=null) {
            cacheMap.setInCache(key,enabled);
        }
    }

    /**
     *
     * @param key The item's key (usually the URL)
     * @return The CacheItem, or an empty one if there is no cache map
     */
    public CacheItem getItem(final String key) {
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isItemPresent(final String key) {
        if (cacheMap!=null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean isInCache(final String uri) {
        if (cacheMap!=null) {
            return cacheMap.isInCache(uri);
        }
        return false;
    }

    /**
     * Returns "" when there is no map, so callers never get null from this branch.
     */
    public String getItemPath(final String uri) {
        if (cacheMap!=null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    void broadcastLoaded(final String filename) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This uses the same ERROR action as broadcastFileError, but with an empty FILE and no
     * ERROR_MESSAGE. Listeners tell the two apart by those extras.
     */
    void broadcastError() {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILE","");

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastFileError(final String fromUri,final String message) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILE",fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri,final String toPath) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI",fromUri);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH",toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH here is the path of the file that was deleted.
     */
    void broadcastDeleted(final String fromUri,final String toPath) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI",fromUri);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH",toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One external listener. A new call replaces it, and itemListener calls it after sending
     * STATUS_CHANGE.
     */
    private AudioCacheApi.OnItemStateChangeListener listener;

    public void setOnItemStateChangeListener(AudioCacheApi.OnItemStateChangeListener listener) {
        this.listener=listener;
    }

    /**
     * Ends one active download. The count is clamped at zero, so extra releases cannot push it
     * below zero. For example, two downloads raise it to 2. The first result drops it to 1 and the
     * service stays in the foreground. The second drops it to 0, which saves any changes and
     * removes the notification.
     */
    private void releaseDownload() {
        --activeDownloads;
        if (activeDownloads<=0) {
            activeDownloads=0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives the results of startUpdater. SAVED sends the autoplay intent if requested and
     * always broadcasts DOWNLOADED. All three outcomes release the download only when the key is
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action=intent.getAction();
            if ("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.KEY");
                if (key!=null && key.length()>0) {
                    String toPath=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.PATH");
                    boolean autoplay=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent=intent.getParcelableExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!=null) {
                            try {
                                // A cancelled PendingIntent only means no autoplay; the result is
                                // still processed below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key,toPath);
                        releaseDownload();
                    } else {
                        broadcastDownloaded(key,toPath);
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        removePending(key);
                        releaseDownload();
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        removePending(key);
                        releaseDownload();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * acceptable is true only when the result is tagged with the current cache file. Results for
     * other files still update the current map when it already holds the key. The DOWNLOADING test
     * is a separate if, but the actions are distinct, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action=intent.getAction();
            final String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.AUDIO_CACHE_FILENAME");
            final boolean acceptable=(filename!=null && filename.equals(currentFile));
            if ("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (acceptable || cacheMap.contains(key)) {
                        final String path=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH");
                        cacheMap.setState(key,CacheItem.State.DOWNLOADING);
                        // Marking the key pending here makes its later final result take the
                        // releasing path.
                        addPending(key);
                        broadcastDownloading(key,path);
                    }
                }
            }
            if ("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (acceptable || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH");
                        cacheMap.setInCache(key,true);
                        cacheMap.setState(key,CacheItem.State.DOWNLOADED);

                        boolean autoplay=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent autoplayIntent=intent.getParcelableExtra("com.elnobex.stonebwoy.songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent!=null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before removePending, because once the key is removed
                        // isPending would return false.
                        boolean needsReleasing=acceptable || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key,path);
                        if (needsReleasing) {
                            releaseDownload();
                        }
                    }
                    if (!acceptable) {
                        //The download belongs to another cache file, so update that one
                        final String path = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH");
                        // filename can be null or empty when the result carried no cache file
                        // name, and startUpdater then returns without doing anything.
                        startUpdater(filename, key, path, intent);
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (acceptable || cacheMap.contains(key)) {
                        // Both counts default to 0 when missing.
                        final long current = intent.getLongExtra("com.elnobex.stonebwoy.songs.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.elnobex.stonebwoy.songs.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH");
                        final String fileName = (path != null ? fileNameOf(path) : "");
                        // The byte counts are cast to int for setProgress, so they are exact only
                        // up to Integer.MAX_VALUE. For example, 3,000,000 of 6,000,000 bytes shows
                        // a half-full bar. Progress does not change the item's state.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Using the startForeground id replaces the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (acceptable || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.State.CANCELLED);
                        // The same release rule as the DOWNLOADED branch: results for the current
                        // file, or for URLs pending here, end one active download.
                        if (acceptable || isPending(key)) {
                            removePending(key);
                            releaseDownload();
                        }
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (acceptable || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.State.ERROR);
                        final String message=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.ERROR_MESSAGE");
                        if (message!=null && message.length()>0) {
                            // A message from the downloader goes out with the URL; otherwise the
                            // generic error with an empty FILE is sent.
                            broadcastFileError(key,message);
                        } else {
                            broadcastError();
                        }
                        if (acceptable || isPending(key)) {
                            removePending(key);
                            releaseDownload();
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(final String fromUri,final String toPath) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI",fromUri);
        intent.putExtra("com.elnobex.stonebwoy.songs.extra.TO_PATH",toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Only results for the name in savingFile count; others are ignored. Every outcome clears
     * savingFile so a new save can start, but only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action=intent.getAction();
            if ("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // lastSaveTime is set only when the saver confirms the save, to the time it
                    // started, so a change made while it ran is still unsaved. A failed or
                    // cancelled save therefore leaves hasUnsavedChanges() true.
                    lastSaveTime=savingTime;
                    broadcastSaved(filename);
                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile="";
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile="";
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile="";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Adopts the results of AudioCacheLoader. With MERGE_AND_DELETE, the loaded file is folded
     * into the current one. Otherwise a plain load is adopted only if its name is still
     * currentFile; a load for any other name just clears loadingFile when it matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action=intent.getAction();
            if ("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean mergeAndDelete=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // The merged contents are not in any saved file yet, so stamping the
                            // change time makes hasUnsavedChanges true and the next save persists
                            // them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // The map for currentFile is registered, so selectCache takes it over
                            // and merges in the map that was current until now.
                            selectCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile="";
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    // For a merge, a missing source file is only flagged, so isNotFound reports it
                    // from now on; no error is broadcast.
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename!=null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile="";
                    }
                }
            } else if ("com.elnobex.stonebwoy.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.elnobex.stonebwoy.songs.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.elnobex.stonebwoy.songs.extra.MERGE_AND_DELETE",false);
                // Loader errors during a merge are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent=new Intent();
        intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * This is the name of the cache file that cacheMap belongs to. It is the default for
     * SAVE_CACHE and LOAD_CACHE, the tag put on each download, and the test that decides whether a
     * download result is acceptable.
     */
    String currentFile="";
    private String queuedFile="";
    /**
     * These two hold the names of the save and load in flight. They are null before onCreate and
     * "" when idle.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * lastChangeTime is stamped on item state changes and after loads. lastSaveTime is the start
     * time of the last save the saver confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * This counts downloads started by download() minus releases, with a floor of zero. The
     * service stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    private Set<String> pendingDownloads;
    /**
     * It is static so the registry outlives any one service instance and can be shared with the
     * worker services by name. The concurrent map allows access from other threads.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Receives the file-deletion outcomes the map reports and re-broadcasts them as DELETED or as
     * a file ERROR.
     */
    private AudioCacheMap.OnChangeListener mapListener=new AudioCacheMap.OnChangeListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key,path);
                return;
            }
            broadcastFileError(key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * The initial map gets only mapListener; onCreate attaches the item listener.
     */
    AudioCacheMap cacheMap=new AudioCacheMap(mapListener);

    /**
     * Every state change the map reports marks the cache as changed, goes out as a STATUS_CHANGE
     * broadcast with the state's name, and is then passed to the external listener if one is set.
     */
    private AudioCacheApi.OnItemStateChangeListener itemListener=new AudioCacheApi.OnItemStateChangeListener() {
        @Override
        public void onItemStateChanged(String key, CacheItem.State state) {
            lastChangeTime=System.currentTimeMillis();
            Intent intent=new Intent();
            intent.setAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.elnobex.stonebwoy.songs.extra.STATUS",state.name());
            intent.putExtra("com.elnobex.stonebwoy.songs.extra.FILE",key);

            broadcastManager.sendBroadcast(intent);
            if (listener!=null) {
                listener.onItemStateChanged(key,state);
            }
        }
    };
}
