/*
 * Fills the Radio168178 info fields from a TrackInfo result, using empty artist, album and genre
 * when the result is null, then marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio168178$16 implements TrackInfoCallback {
	final Radio168178 outer;
	final AudioItem item;

	Radio168178$16(Radio168178 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.outer.removeDialog(3);

		Radio168178.access$5200(this.outer);
		this.outer.itemTitle = this.item.title;
		if (result != null) {
			this.outer.artist = result.artist;
			this.outer.album = result.album;
			this.outer.genre = result.genre;
		} else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}

		this.outer.itemDetail = "";
		this.outer.itemUrl = this.item.url;
		Radio168178.access$5000(this.outer);
		this.outer.infoReady = true;
		Radio168178.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
