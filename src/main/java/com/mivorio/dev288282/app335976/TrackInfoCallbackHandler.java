/*
 * Fills the owner's track info fields from the item and the result, using empty strings when the
 * result is null. Before that it removes dialog 3 and closes the current dialog; afterwards it
 * refreshes the display, cancels the outstanding request and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Radio219220 owner;
	final AudioItem item;

	TrackInfoCallbackHandler(final Radio219220 owner_, final AudioItem item_) {
		item = item_;
		owner = owner_;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);

		owner.closeDialog();

		owner.trackInfoTitle = item.title;

		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.cancelTrackInfoRequest();
		owner.showDialog(2);
	}
}
