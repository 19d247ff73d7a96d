package com.elnobex.stonebwoy.songs;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, whether it is in the cache, its
 * download state and a free value the app may set.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * "" means no file. AudioCacheMap.setPath deletes nothing for it.
     */
    public String path="";
    public boolean inCache;
    public State state=State.READY;
    public int value;

    /**
     * A new item each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
