/*
 * Handles track info for an audio item: removes dialog 3, copies the item and track fields into
 * Radio168177 (track fields are blank when track is null), sets ignoreTitles, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio168177$16 implements TrackInfoCallback {
	final Radio168177 radio;
	final AudioItem audioItem;

	Radio168177$16(Radio168177 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		Radio168177.access$5200(this.radio);
		radio.itemTitle = audioItem.title;
		if (track!=null) {
			radio.trackTitle = track.title;
			radio.trackArtist = track.artist;
			radio.trackAlbum = track.album;
		} else {
			radio.trackTitle = "";
			radio.trackArtist = "";
			radio.trackAlbum = "";
		}
		radio.trackDetails = "";
		radio.itemDescription = audioItem.description;
		Radio168177.access$5000(this.radio);
		radio.ignoreTitles = true;
		Radio168177.access$5400(this.radio);
		radio.showDialog(2);
	}
}
