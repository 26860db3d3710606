/*
 * Receives stream metadata for the item it was built with, records a failed status page via
 * onError, and passes the result, null or not, to radio.showTrackInfo.
 */
package com.mivorio.dev288282.app335976;

final class Radio55964StreamInfoCallback implements StreamInfoTask.Listener {
    final Radio55964 radio;
    final AudioItem item;

    Radio55964StreamInfoCallback(Radio55964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        // A null result means the status page could not be read; the stream's uri is then kept
        // in lastBadHtml.
        if (metadata == null) {
            // -1 is among the codes onError keeps, so a null result always sets lastBadHtml before
            // showTrackInfo runs.
            onError(item.uri, -1);
        }
        radio.showTrackInfo(item, metadata);
    }

    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = uri;
        }
    }
}
