/*
 * Callback that removes dialog 3, fills Radio205705's track info fields from the item and the
 * fetched TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadedCallback implements
        TrackInfoCallback {
    final Radio205705 radio;
    final AudioItem item;
    TrackInfoLoadedCallback(Radio205705 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
