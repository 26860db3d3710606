/*
 * Passes a metadata result for the stored item to the activity's showTrackInfo, and keeps the raw
 * HTML from some failed lookups.
 */
package com.mivorio.dev288282.app335976;

/**
 * Listener for TrackMetadataTask callbacks.
 */
final class Radio180271MetadataListener implements TrackMetadataTask.ResultListener {
    final Radio180271 radio;
    final AudioItem item;

    Radio180271MetadataListener(Radio180271 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata outValue) {
        radio.showTrackInfo(item, outValue);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Other error statuses are dropped, leaving lastBadHtml as it was.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
