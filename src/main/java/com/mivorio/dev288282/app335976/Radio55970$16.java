/*
 * Fills the radio's track-info fields for one item from a TrackInfo result, blanking artist, album
 * and year when the result is null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55970$16 implements TrackInfoCallback {
	final Radio55970 radio;
	final AudioItem item;

	Radio55970$16(final Radio55970 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// Cleared first, so values left from an earlier track do not mix with the ones set below.
		radio.clearMetaData();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showMetaData();
		radio.showingTrackInfo = true;
		radio.createAlbumArtDialog();
		radio.showDialog(2);
	}
}
