/*
 * Fills Radio55961's track-info fields from the AudioItem and the received TrackInfo, then records
 * the state and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

/** Call back with track info. */
final class Radio55961$16 implements TrackInfoCallback {
	final Radio55961 radio;
	final AudioItem item;
	
    Radio55961$16(Radio55961 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    // Call back with track info.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // cancel the progress dialog
    	radio.removeDialog(3);
    	radio.clearTrackInfoDialog();
    	
    	radio.trackInfoTitle = item.title;
    	if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
    	}
    	else {	// trackInfo is null
        	// A null TrackInfo still opens the dialog, with only the title and description filled.
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.loadTrackInfoDisplay();

        radio.showingTrackInfo = true;
        // State is saved after the fields and the showing flag are set.
        radio.saveTrackInfoState();
        radio.showDialog(2);
    }
}
