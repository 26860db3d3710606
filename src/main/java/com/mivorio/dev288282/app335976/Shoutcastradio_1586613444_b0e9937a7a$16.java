/*
 * Fills the owner's track-info fields from a lookup result for the captured item and opens dialog
 * 2, after removing dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613444_b0e9937a7a$16 implements TrackInfoCallback {

	final Shoutcastradio_1586613444_b0e9937a7a owner;
	final AudioItem item;

	Shoutcastradio_1586613444_b0e9937a7a$16(Shoutcastradio_1586613444_b0e9937a7a shoutcastradio_1586613444_b0e9937a7a, AudioItem audioItem)
	{
		super();
		owner = shoutcastradio_1586613444_b0e9937a7a;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.setGooglePlayTitle();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so values from a previous track are not shown.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on this path whether or not the lookup found anything.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is assigned before createTrackInfo runs, and showingTrackInfo is set before
		// refreshTrackInfo and showDialog(2).
		owner.createTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
