/*
 * Shows track info for one item without any lookup result: only the title and description are
 * filled, the other fields are blanked, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55970$17 implements Runnable {
	final Radio55970 radio;
	final AudioItem item;

	Radio55970$17(final Radio55970 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearMetaData();
		radio.createAlbumArtDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showMetaData();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
