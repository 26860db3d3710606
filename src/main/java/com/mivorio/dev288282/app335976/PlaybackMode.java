/*
 * Choice between streaming an item and downloading it before playback.
 */
package com.mivorio.dev288282.app335976;

enum PlaybackMode {

    STREAM, DOWNLOAD_AND_PLAY
}
