/*
 * Runnable that shows the track info dialog using only the track's title and description, with
 * artist, album, year and shoutcast fields blank. Dialog 3 is removed first, and the fields are
 * set after prepareTrackInfoDialog runs.
 */
package com.mivorio.dev288282.app335976;

final class Radio55963$17 implements Runnable {
    Radio55963$17(Radio55963 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    final Radio55963 owner;
    final AudioItem track;

    @Override
    public final void run() {
        owner.removeDialog(3 /* DIALOG_FETCHING_TRACK_INFO */);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2/*DIALOG_TRACK_INFO*/);
    }
}
