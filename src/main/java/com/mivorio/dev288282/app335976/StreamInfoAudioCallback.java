/*
 * Forwards stream metadata to Radio205705 for display of the given item, and records in
 * radio.lastBadUrl the URL reported with status -3 or -1.
 */
package com.mivorio.dev288282.app335976;

final class StreamInfoAudioCallback implements StreamInfoTask.AudioCallback {
    final Radio205705 radio;
    final AudioItem item;

    StreamInfoAudioCallback(Radio205705 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only these two status codes record the URL; all other statuses are ignored.
        if (status == -3
                || status == -1) {
            radio.lastBadUrl = url;
        }
    }
}
