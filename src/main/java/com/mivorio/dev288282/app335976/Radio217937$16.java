/*
 * Handles a finished track info lookup for the owner activity: it removes dialog 3, fills the
 * owner's track info fields from the audio item and the lookup result, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio217937 owner;
    final AudioItem audioItem;

    TrackInfoLoadCallback(Radio217937 owner, AudioItem item) { 
	    this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio217937.access$5200(this.owner);
        this.owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = audioItem.description;
        Radio217937.access$5000(this.owner);
        owner.showingTrackInfo = true;
        Radio217937.access$5400(owner);
        this.owner.showDialog(2);
    }
}
