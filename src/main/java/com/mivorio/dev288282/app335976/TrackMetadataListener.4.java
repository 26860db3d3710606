/*
 * Forwards the outcome of a metadata fetch for one AudioItem to the radio. Found metadata goes to
 * radioMetadataFound, and for error codes -3 or -1 the error text is kept in lastBadHtml. Any
 * other error code is ignored.
 */
package com.mivorio.dev288282.app335976;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {

    @Override
    public final void onMetadataFound(TrackMetadata metadata) {
        radio.radioMetadataFound(item, metadata);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    final Radio91890 radio;
    final AudioItem item;

    TrackMetadataListener(Radio91890 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }
}
