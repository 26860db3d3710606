/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and trackInfoShoutcast empty. It removes dialog 3, closes the current dialog and cancels the
 * request before updating and showing dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoRunnable implements Runnable {
	final Radio219220 owner;
	final AudioItem item;

	TrackInfoRunnable(final Radio219220 owner_, final AudioItem item_) {
		item = item_;
		owner = owner_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.closeDialog();
		owner.cancelTrackInfoRequest();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
