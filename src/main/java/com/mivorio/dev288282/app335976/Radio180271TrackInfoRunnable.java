/*
 * Takes the same display steps as the track info callback but has no lookup result, so artist,
 * album, year and shoutcast stay empty while title and description come from the item.
 */
package com.mivorio.dev288282.app335976;

/**
 * Shows track info for an item without any extra metadata.
 */
final class Radio180271TrackInfoRunnable implements Runnable {
    final Radio180271 radio;
    final AudioItem item;

    Radio180271TrackInfoRunnable(Radio180271 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The text is rebuilt only after every field above is set.
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;

        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
