/*
 * Handles a track info result by closing dialog 3 and stopping the pending request. It then fills
 * the owner's fields from the item and the result, blanking artist, album and year when the result
 * is null, and prepares and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoListener implements TrackInfoCallback
{
    final Radio174197 owner;
    final AudioItem item;

    TrackInfoListener(Radio174197 theOwner, AudioItem theItem)
    {
        owner = theOwner;
        item = theItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
        Radio174197.stopTrackInfoRequest(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio174197.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
        Radio174197.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}}
