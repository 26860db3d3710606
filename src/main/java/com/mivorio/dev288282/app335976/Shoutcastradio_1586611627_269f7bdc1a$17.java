/*
 * Shows the item's track info without any lookup result. Title and description come from the item,
 * every other trackInfo field is blank, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586611627_269f7bdc1a$17 implements Runnable {
    final Shoutcastradio_1586611627_269f7bdc1a activity;
    final AudioItem item;

    Shoutcastradio_1586611627_269f7bdc1a$17(Shoutcastradio_1586611627_269f7bdc1a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        // Unlike the TrackInfoCallback in the $16 class, the list position is restored here before
        // the trackInfo fields are set.
        this.activity.restoreListPosition();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
