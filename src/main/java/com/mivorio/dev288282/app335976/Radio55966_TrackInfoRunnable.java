/*
 * Shows track info for one AudioItem without any lookup data: it stops and releases the task,
 * takes the title and description from the item, blanks the other fields, refreshes and opens
 * dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55966_TrackInfoRunnable implements Runnable {
	final Radio55966 radio;
	final AudioItem item;

	Radio55966_TrackInfoRunnable(Radio55966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoTask();
		radio.releaseTrackInfoTask();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
