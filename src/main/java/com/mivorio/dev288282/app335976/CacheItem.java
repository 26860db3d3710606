/*
 * Holds a cache entry's state, file name and on-device flag as public mutable fields; fromCode
 * turns a state's ordinal back into the state.
 */
package com.mivorio.dev288282.app335976;

/**
 * One entry of the audio cache: its state, the name of its file in the cache directory, and
 * whether that file is on the device.
 */
public class CacheItem {

    /**
     * The download states set by AudioCacheService and the player states that the screens mirror.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED;

        /**
         * The state whose code (its position above) is given, or fallback for any other code.
         */
        static CacheState fromCode(int code, CacheState fallback) {
            // Example: code 3 gives DOWNLOADED, while -1 or 11 gives fallback; adding or
            // reordering constants changes which state an existing code means.
            CacheState[] states = values();
            return (code >= 0 && code < states.length) ? states[code] : fallback;
        }
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;

    /**
     * A new entry: state NONE, no file name, not on the device.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
