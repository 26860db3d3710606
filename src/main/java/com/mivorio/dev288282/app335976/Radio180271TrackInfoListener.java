/*
 * Fills the activity's track info fields from a lookup result and the item, then rebuilds the
 * text, refreshes the view and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app335976;

/**
 * Listener for TrackInfo callbacks.
 */
final class Radio180271TrackInfoListener implements TrackInfoCallback {
    final Radio180271 radio;
    final AudioItem item;

    Radio180271TrackInfoListener(Radio180271 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        // The fields are cleared first, and each field below is then set explicitly.
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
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
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;

        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
