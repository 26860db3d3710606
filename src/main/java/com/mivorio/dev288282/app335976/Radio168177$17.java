/*
 * Runs without track data: removes dialog 3, fills Radio168177 from the audio item alone with
 * every track field blank, sets ignoreTitles and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio168177$17 implements Runnable {
	final Radio168177 radio;
	final AudioItem audioItem;

	Radio168177$17(Radio168177 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio168177.access$5200(this.radio);
		Radio168177.access$5400(this.radio);
		radio.itemTitle = audioItem.title;
		radio.trackTitle = "";
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackDetails = "";
		radio.itemDescription = audioItem.description;
		Radio168177.access$5000(this.radio);
		radio.ignoreTitles = true;
		radio.showDialog(2);
	}
}
