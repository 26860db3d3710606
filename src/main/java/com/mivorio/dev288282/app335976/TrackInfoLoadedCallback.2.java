/*
 * Callback that fills the radio's track-info fields from the AudioItem and an optional TrackInfo,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio91889 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio91889 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings instead of reading them
		// from it.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
	}
}
