/*
 * Handles a track-info result for one AudioItem: title and description come from the item, and
 * artist, album and year come from the result, or are blank when it is null. It then refreshes the
 * radio's track info and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55966_TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Radio55966 radio;

	Radio55966_TrackInfoCallback(Radio55966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopTrackInfoTask();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.releaseTrackInfoTask();
		radio.showDialog(2);
	}
}
