package com.mivorio.dev288282.app335976;

/**
 * Replaces the loading dialog with dialog 2, showing only the item's title and description;
 * artist, album, year and shoutcast are left blank.
 */
final class TrackInfoDialogRunnable implements Runnable {
	
    final Radio217936 owner;
    final AudioItem item;
    
    TrackInfoDialogRunnable(final Radio217936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		// Remove the loading dialog
		owner.removeDialog(3);
		// Turn off the loading indicator
		owner.clearTrackInfoLoading();
		// Configure the dialog with what we have when no track info can be found
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}

}
