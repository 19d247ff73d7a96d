/*
 * Operations on the song cache, keyed by a song's URL or cache key, that a bound client may call;
 * item state changes are pushed to a single listener instead of being polled.
 */
package com.elnobex.stonebwoy.songs;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the cache.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setState calls this only when a state actually changes, and possibly on a
     * worker thread.
     */
    interface OnItemStateChangeListener {
        void onItemStateChanged(String key, CacheItem.State state);
    }

    void setOnItemStateChangeListener(OnItemStateChangeListener listener);

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String fromUrl);

    boolean deleteItem(String fromUrl);

    CacheItem getItem(String key);

    boolean isItemPresent(String key);

    boolean isInCache(String uri);

    String getItemPath(String uri);

    void setItemValue(String key, int value);

    void setItemState(String key, CacheItem.State state);

    void setItemFlag(String key, boolean enabled);
}
