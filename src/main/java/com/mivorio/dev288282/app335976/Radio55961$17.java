/*
 * Closes dialog 3, fills Radio55961's track-info fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev288282.app335976;

/** Shows the track info dialog with only the AudioItem's details. */
final class Radio55961$17 implements Runnable {
	final Radio55961 radio;
	final AudioItem item;
	
    Radio55961$17(Radio55961 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run() {
        // cancel the progress dialog
        radio.removeDialog(3);
    	radio.clearTrackInfoDialog();
    	// Unlike the TrackInfo callback, state is saved here before the fields are filled and
    	// before showingTrackInfo is set.
    	radio.saveTrackInfoState();
    	
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.loadTrackInfoDisplay();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
