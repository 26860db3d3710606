package com.mivorio.dev288282.app335976;

/**
 * Listener that receives the stream metadata for an audio item and shows it as track info.
 */
final class Radio180270MetadataListener implements StreamInfoTask.AudioCallback {
    private final Radio180270 radio;
    private final AudioItem item;

    /**
     * @param radio enclosing {@link Radio180270}
     * @param item audio item the metadata belongs to
     */
    Radio180270MetadataListener(Radio180270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }



    @Override
    public final void onResult(StreamMetadata metadata) {
        // The metadata is shown for the item this listener was created with.
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // The HTML is kept only for error codes -3 and -1. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
