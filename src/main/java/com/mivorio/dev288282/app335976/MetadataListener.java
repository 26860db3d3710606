/*
 * Passes stream info callbacks for one AudioItem back to its Radio91891: metadata goes to
 * handleStreamMetadata, and a response with code -3 or -1 is kept as lastHtml.
 */
package com.mivorio.dev288282.app335976;

final class MetadataListener implements StreamInfoTask.AudioCallback {

    final Radio91891 radio;
    final AudioItem item;

    MetadataListener(Radio91891 this0, AudioItem audioitem) {
        this.radio = this0;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        Radio91891.handleStreamMetadata(radio, item, streammetadata);
    }

    @Override
    public final void onResponse(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastHtml = s;
        }
    }
}
