/*
 * Fills the activity's track info fields from the audio item and, when present, the received
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

/**
 * Callback that fills the track info fields from the received {@link TrackInfo} and
 * shows the track info dialog.
 */
final class Radio180270TrackInfoCallback implements TrackInfoCallback {
    private final Radio180270 radio;
    private final AudioItem item;

    Radio180270TrackInfoCallback(Radio180270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings and only the item's title and description filled in.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
