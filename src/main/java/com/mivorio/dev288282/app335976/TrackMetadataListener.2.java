/*
 * Adapts MetadataFetcher callbacks for one AudioItem: metadata is handed to
 * Radio205687.showTrackInfo, errors with code -3 or -1 keep their message in lastBadHtml, and
 * other errors are ignored.
 */
package com.mivorio.dev288282.app335976;

final class TrackMetadataListener implements MetadataFetcher.AudioCallback {

    final Radio205687 radio;
    
    final AudioItem item;

    TrackMetadataListener(final Radio205687 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        Radio205687.showTrackInfo(radio, item, metadata);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {

        if (errorCode == -3 ||
                errorCode == -1) {
            radio.lastBadHtml = errorMessage;
        }

    }

}
