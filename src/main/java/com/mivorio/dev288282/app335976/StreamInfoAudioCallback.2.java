/*
 * Passes StreamInfoTask results to the owning Radio218188: metadata goes to showTrackInfo with the
 * item. On error, the bad HTML is kept only for codes -3 and -1, and other codes are ignored.
 */
package com.mivorio.dev288282.app335976;

final class StreamInfoAudioCallback implements StreamInfoTask.AudioCallback {

    final Radio218188 owner;
    final AudioItem item;

    StreamInfoAudioCallback(Radio218188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
       owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int badIcyMetaInt) {
        if (badIcyMetaInt == -3
                || badIcyMetaInt == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

}
