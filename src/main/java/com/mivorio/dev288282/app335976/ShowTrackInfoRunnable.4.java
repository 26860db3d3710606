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
        // The view is refreshed before the fields are set, so it shows the reset values.
        // updateNowPlaying and dialog 2 get the new ones.
        Radio91891.refreshTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio91891.updateNowPlaying(radio);
        radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
