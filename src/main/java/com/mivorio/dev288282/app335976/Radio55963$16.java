/*
 * Callback that fills the owner's track info fields from the track and the fetched TrackInfo, then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Radio55963$16 implements TrackInfoCallback {
    Radio55963$16(Radio55963 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    final Radio55963 owner;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = track.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2/*DIALOG_TRACK_INFO*/);
    }
}
