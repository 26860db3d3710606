/*
 * Shows the item's track info without any lookup result. Title and description come from the item,
 * every other track field is blank, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586610182_4542ab651e$17 implements Runnable {
    final Shoutcastradio_1586610182_4542ab651e activity;
    final AudioItem item;

    Shoutcastradio_1586610182_4542ab651e$17(Shoutcastradio_1586610182_4542ab651e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        // Unlike the TrackInfoCallback in the $16 class, the list scroll is restored here before
        // the track fields are set.
        this.activity.restoreListScroll();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
