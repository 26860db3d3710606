/*
 * Shows track info for one audio item once a TrackInfo lookup answers. It removes dialog 3, copies
 * the item's title and description and any artist, album and year into the activity, refreshes the
 * now-playing UI, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586610182_4542ab651e$16 implements TrackInfoCallback {
    final Shoutcastradio_1586610182_4542ab651e activity;
    final AudioItem item;

    Shoutcastradio_1586610182_4542ab651e$16(Shoutcastradio_1586610182_4542ab651e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The UI refresh runs only after every track field has been assigned.
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.restoreListScroll();
        this.activity.showDialog(2);
    }
}
