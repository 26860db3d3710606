/*
 * Declares the track cache operations, each keyed by the same string: the state as a code or a
 * CacheState, whether the file is on the device, and where it is stored.
 */
package com.mivorio.dev288282.app335976;

import com.mivorio.dev288282.app335976.CacheItem.CacheState;

/**
 * Reads and sets the cache entries of tracks, keyed by the track's uri.
 */
public interface TrackInfoCache {

    void setStatusCode(String key, int status);

    void setStatus(String key, CacheState status);

    void setStatusCodeWithDefault(String key, int status, CacheState defaultStatus);

    void setOnDevice(String key, boolean onDevice);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isOnDevice(String key);

    String getPath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
