package com.elnobex.stonebwoy.songs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items by key (usually the song's URL). The map is written to and read from one of
 * the app's files by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater alike, through
 * save() and load().
 */
public class AudioCacheMap {
    public interface OnChangeListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no cache yet"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY=new AudioCacheMap(null);

    /**
     * Listeners are read once into a local before the call, so a concurrent reset cannot null them
     * between the check and the call.
     */
    public volatile OnChangeListener onChangeListener;
    public volatile AudioCacheApi.OnItemStateChangeListener onItemStateChangeListener;
    /**
     * Guarded by this. The unsynchronized methods touch it only inside synchronized blocks.
     */
    private final Map<String,CacheItem> items=new HashMap<>();

    public AudioCacheMap(OnChangeListener onChangeListener) {
        this.onChangeListener=onChangeListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item=items.get(key);
        // A missing key gets a new default item that is not stored, so changing it does not reach
        // the map.
        return item!=null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock. The item is created and stored on first use.
     */
    private CacheItem itemFor(String key) {
        CacheItem item=items.get(key);
        if (item==null) {
            item=new CacheItem();
            items.put(key,item);
        }
        return item;
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item=items.get(key);
        return item!=null && item.inCache;
    }

    public synchronized void setInCache(String key,boolean inCache) {
        itemFor(key).inCache=inCache;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** A new path that replaces the item's existing file deletes that file. */
    public void setPath(String key,String path) {
        String oldPath;
        // Only the swap is locked. The disk delete and the listener run outside the lock.
        synchronized (this) {
            CacheItem item=itemFor(key);
            oldPath=item.path;
            item.path=path;
        }
        // An empty old path means no file. The file is not deleted when the path is unchanged.
        if (oldPath.length()>0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean success=new File(oldPath).delete();
            OnChangeListener listener=onChangeListener;
            if (listener!=null) {
                listener.onFileDeleted(key,oldPath,success);
            }
        }
    }

    public void setState(String key,CacheItem.State state) {
        synchronized (this) {
            CacheItem item=itemFor(key);
            // An unchanged state returns early, so listeners hear only real changes.
            if (item.state==state) return;
            item.state=state;
        }
        AudioCacheApi.OnItemStateChangeListener listener=onItemStateChangeListener;
        if (listener!=null) {
            listener.onItemStateChanged(key,state);
        }
    }

    public synchronized void setValue(String key,int value) {
        itemFor(key).value=value;
    }

    /** A path in getDirectory() that no earlier download of the key has used. */
    public String makePath(String key) {
        String name=key.substring(key.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
        return new File(getDirectory(),System.currentTimeMillis()+"_"+name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/"+AudioCacheMap.class.getPackage().getName()+"/files/audio").getPath();
    }

    /** Copies the other map's items into this one, replacing those with the same key. */
    public void merge(AudioCacheMap other) {
        Map<String,CacheItem> copy;
        // The other map is copied under its own lock, then this map is locked, never both at once,
        // so two maps merging into each other cannot deadlock. The CacheItem objects end up shared
        // by both maps.
        synchronized (other) {
            copy=new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void save(Context context,String filename) throws IOException {
        // Format: a count, then per item its key, path, inCache, state name and value. load()
        // reads them in this order.
        try (DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item=entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.inCache);
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
        }
    }

    /** Throws FileNotFoundException when the file is absent, IOException when it can't be read. */
    public static AudioCacheMap load(Context context,String filename) throws IOException {
        AudioCacheMap map=new AudioCacheMap(null);
        try (DataInputStream in=new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A zero or negative count yields an empty map.
            for (int count=in.readInt(); count>0; count--) {
                CacheItem item=map.itemFor(in.readUTF());
                item.path=in.readUTF();
                item.inCache=in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which the catch below
                // rethrows as IOException.
                item.state=CacheItem.State.valueOf(in.readUTF());
                item.value=in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
