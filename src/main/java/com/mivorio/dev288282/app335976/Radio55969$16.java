/*
 * Handles a track-info lookup result for one item. It dismisses dialog 3, stops the pending
 * timeout, fills radio's track-info fields from the item and the result, updates album art, flags
 * that track info is showing, and opens dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55969$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio55969 radio;

	Radio55969$16(final Radio55969 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTimeoutRunnable();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank rather than
		// carrying over from a previous track.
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
		radio.setAlbumArt();
		radio.showingTrackInfo = true;
		radio.checkPreferOnlineArt();
		radio.showDialog(2);    		
	}
}
