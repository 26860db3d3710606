/*
 * Closes dialog 3, resets Radio91891's track info, fills it with only the item's title and
 * description and empty artist, album, year and shoutcast fields, then refreshes the view and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio91891 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio91891 radio91891, AudioItem audioitem) {
        this.radio = radio91891;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio91891.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio91891.updateNowPlaying(radio);
        radio.showingTrackInfo = true;
        Radio91891.refreshTrackInfoView(radio);
        this.radio.showDialog(2);
    }
}
