package com.mivorio.dev288282.app335976;

/**
 * Fills the owner's track-info fields for one item and then shows dialog 2. A null info leaves
 * artist, album and year blank.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	
    final Radio217936 owner;
    final AudioItem item;
    
    TrackInfoLoadCallback(final Radio217936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Remove the loading dialog
		owner.removeDialog(3);
		// Turn off the loading indicator
		owner.clearTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Fallback if the task failed
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Configure the dialog with whatever else we have
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		
	}

}
