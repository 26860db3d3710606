/*
 * Runnable that opens dialog 2 with only the item's own title and description after removing
 * dialog 3. It blanks artist, album, year and shoutcast, then formats the detail before showing
 * it.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoFallback implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.prepareTrackInfoDialog();
        radio.resetTrackInfoDetail();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.formatTrackInfoDetail();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio91890 radio;
    final AudioItem item;

    TrackInfoFallback(Radio91890 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }
}
