package com.mivorio.dev288282.app335976;

final class Radio55964$16 implements TrackInfoCallback {
    final Radio55964 radio;
    final AudioItem item;

    Radio55964$16(Radio55964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio55964.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so no values from an earlier track
        // remain.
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
        Radio55964.refreshTrackInfoViews(radio);
        // The flag is set before the dialog is prepared and shown.
        radio.showingTrackInfo = true;
        Radio55964.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
