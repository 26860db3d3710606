/*
 * Runnable that opens the track-info dialog for one item using only its title and description,
 * with every other field blanked.
 */
package com.mivorio.dev288282.app335976;

final class Radio218187$17 implements Runnable {
	final Radio218187 radio;
	final AudioItem item;
	Radio218187$17( Radio218187 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.createAlbumArtURL();
		// Bitmaps are cleared here before showAlbumArt, while the track-info callback clears them
		// after it.
		radio.clearBitmaps();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
