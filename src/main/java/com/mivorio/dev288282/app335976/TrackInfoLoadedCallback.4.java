/*
 * Handles a track info lookup for one AudioItem: it closes dialog 3, fills Radio91891's track info
 * from the item and the result, and shows dialog 2, in the same steps as ShowTrackInfoRunnable
 * except that artist, album and year come from the lookup.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio91891 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio91891 radio91891, AudioItem audioitem) {
        this.radio = radio91891;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio91891.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result counts as no data, leaving artist, album and year empty.
        if (trackinfo == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio91891.updateNowPlaying(radio);
        radio.showingTrackInfo = true;
        Radio91891.refreshTrackInfoView(radio);
        radio.showDialog(2);
    }
}
