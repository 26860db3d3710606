/*
 * Declares the single callback through which cache entries report a new state.
 */
package com.mivorio.dev288282.app335976;

import com.mivorio.dev288282.app335976.CacheItem.CacheState;

/**
 * Told when an entry of an AudioCacheMap changes its state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState status);
}
