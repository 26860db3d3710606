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
		// Shows dialog 2 with only the item's title and description. Unlike the loaded callback,
		// the dialog is reset before the fields are filled.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.resetTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
