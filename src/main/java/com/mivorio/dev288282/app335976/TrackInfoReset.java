/*
 * Runnable that runs the same steps as TrackInfoLoadedCallback with no track info: it removes
 * dialog 3, shows the item's title and description with the other fields blank, refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoReset implements Runnable {
    final Radio205705 radio;
    final AudioItem item;

    TrackInfoReset(Radio205705 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
