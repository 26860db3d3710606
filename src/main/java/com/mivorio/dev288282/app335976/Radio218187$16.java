/*
 * Takes a track-info lookup result for one audio item, fills the radio's track-info fields, then
 * removes dialog id 3 and opens dialog id 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio218187$16 implements TrackInfoCallback {
	final Radio218187 radio;
	final AudioItem item;
	Radio218187$16 ( Radio218187 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.createAlbumArtURL();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result still opens the dialog, with artist, album and year blanked so an
			// earlier item's values are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArt();
		radio.showingTrackInfo = true;
		radio.clearBitmaps();
		radio.showDialog(2);
	}
}
