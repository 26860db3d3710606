/*
 * Shows track info for one audio item once a TrackInfo lookup answers. It removes dialog 3, copies
 * the item's title and description and any artist, album and year into the activity's trackInfo
 * fields, refreshes the now-playing UI, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586611627_269f7bdc1a$16 implements TrackInfoCallback {
    final Shoutcastradio_1586611627_269f7bdc1a activity;
    final AudioItem item;

    Shoutcastradio_1586611627_269f7bdc1a$16(Shoutcastradio_1586611627_269f7bdc1a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The UI refresh runs only after every trackInfo field has been assigned.
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.restoreListPosition();
        this.activity.showDialog(2);
    }
}
