/*
 * Passes a track metadata result for one audio item to the activity's showTrackInfo, and keeps the
 * returned HTML on the activity for some status codes.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586611627_269f7bdc1a$15 implements ResultListener {
    final Shoutcastradio_1586611627_269f7bdc1a activity;
    final AudioItem item;

    Shoutcastradio_1586611627_269f7bdc1a$15(Shoutcastradio_1586611627_269f7bdc1a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String lastHtml, int resultCode) {
        // Only status codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the
        // field as it was.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastBadHtml = lastHtml;
        }
    }
}
