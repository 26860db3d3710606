/*
 * Shows track details for an item using only its own title and description, leaving artist, album,
 * year and stream fields blank.
 */
package com.mivorio.dev288282.app335976;

final class Radio55969$17 implements Runnable {
	final AudioItem item;
	final Radio55969 radio;

	Radio55969$17(final Radio55969 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		// show track details
		radio.removeDialog(3);
		radio.cancelTimeoutRunnable();
		radio.checkPreferOnlineArt();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";			
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);    		
	}
}
