/*
 * Closes dialog 3, stops the pending track info request and prepares the dialog. It then shows
 * dialog 2 with only the item's title and description, with artist, album, year and shoutcast left
 * blank.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoRunnable implements Runnable
{
    final Radio174197 owner;
    final AudioItem item;

    TrackInfoRunnable(Radio174197 theOwner, AudioItem theItem)
    {
        owner = theOwner;
        item = theItem;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
        Radio174197.stopTrackInfoRequest(owner);
        Radio174197.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio174197.updateTrackInfoFields(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
