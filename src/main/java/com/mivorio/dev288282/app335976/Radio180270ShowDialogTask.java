package com.mivorio.dev288282.app335976;

/**
 * Task that fills the track info fields from the audio item alone and then shows the
 * track info dialog.
 */
final class Radio180270ShowDialogTask implements Runnable {
    private final Radio180270 radio;
    private final AudioItem item;

    Radio180270ShowDialogTask(Radio180270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as Radio180270TrackInfoCallback, without a TrackInfo. Only title and
        // description are filled.
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title; radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
