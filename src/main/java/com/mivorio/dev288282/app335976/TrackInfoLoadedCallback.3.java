/*
 * Callback that removes dialog 3 and fills the radio's track info fields before opening dialog 2.
 * Title and description always come from the listed AudioItem. Artist, album and year come from
 * the loaded TrackInfo, while shoutcast is always blank.
 */
package com.mivorio.dev288282.app335976;

/** Callback to run once TrackInfo for a listed track has been loaded */
final class TrackInfoLoadedCallback implements
        TrackInfoCallback {

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null trackInfo takes the blank branch, so the dialog still opens with just the item's
        // title and description.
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
        radio.formatTrackInfoDetail();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDetail();
        radio.showDialog(2);
    }

    final Radio91890 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio91890 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }
}
