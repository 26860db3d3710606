/*
 * Runnable that shows track info for an audio item using only its title and description, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55953ShowTrackInfoTask implements Runnable {
	Radio55953ShowTrackInfoTask(Radio55953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.getTrackInfoThread();
		radio.setPageViewsProgressBarIndeterminateVisibility();
		radio.trackInfoTitle = item.title;
		// Cleared so values from an earlier track never show in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.supportShareActionProvider();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio55953 radio;
	private final AudioItem item;
}
