/*
 * Receives a TrackInfo lookup result and fills Radio205687's track-info fields. Title and
 * description come from the AudioItem, and artist, album and year come from the result, or are
 * left blank when it is null. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Radio205687 radio;
    
    final AudioItem item;

    TrackInfoReceiver(final Radio205687 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {

        radio.removeDialog(3);
        Radio205687.hideTrackInfoProgress(radio);

        radio.trackInfoTitle = item.title;

        final TrackInfo trackInfo = info;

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

        Radio205687.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the state is reset after the fields are refreshed rather
        // than before.
        Radio205687.resetTrackInfoState(radio);
        radio.showDialog(2);

    }
}
