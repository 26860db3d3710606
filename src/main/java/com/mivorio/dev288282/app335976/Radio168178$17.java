/*
 * Makes the same field update as the TrackInfo callback, but always with empty artist, album and
 * genre, and it calls access$5400 before the fields are set instead of after access$5000.
 */
package com.mivorio.dev288282.app335976;

final class Radio168178$17 implements Runnable {
	final Radio168178 outer;
	final AudioItem item;

	Radio168178$17(Radio168178 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		Radio168178.access$5200(this.outer);
		Radio168178.access$5400(this.outer);
		this.outer.itemTitle = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.itemDetail = "";
		this.outer.itemUrl = this.item.url;
		Radio168178.access$5000(this.outer);
		this.outer.infoReady = true;
		this.outer.showDialog(2);
	}
}
