/*
 * Runnable that swaps dialog 3 for dialog 2 showing an AudioItem's title and description, with the
 * other track-info fields blanked.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio91889 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio91889 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set after the views are updated and before the dialog is reset and shown.
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
	}

}
