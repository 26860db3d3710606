/*
 * Fills the radio's track-info fields for one audio item from a track-info lookup result, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55953TrackInfoCallback implements TrackInfoCallback {
	Radio55953TrackInfoCallback(Radio55953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.getTrackInfoThread();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank rather than kept
		// from an earlier track.
		if( trackInfo != null ) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.supportShareActionProvider();
		radio.showingTrackInfo = true;
		radio.setPageViewsProgressBarIndeterminateVisibility();
		radio.showDialog(2);
	}

	private final Radio55953 radio;
	private final AudioItem item;
}
