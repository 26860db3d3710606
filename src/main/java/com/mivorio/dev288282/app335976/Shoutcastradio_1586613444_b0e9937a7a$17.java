/*
 * Runnable that opens the track-info dialog for the captured item showing only its title and
 * description, and clears the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613444_b0e9937a7a$17 implements Runnable {

	final Shoutcastradio_1586613444_b0e9937a7a owner;
	final AudioItem item;

	Shoutcastradio_1586613444_b0e9937a7a$17(Shoutcastradio_1586613444_b0e9937a7a shoutcastradio_1586613444_b0e9937a7a, AudioItem audioItem)
	{
		super();
		owner = shoutcastradio_1586613444_b0e9937a7a;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.setGooglePlayTitle();
		// Unlike the TrackInfoCallback path, refreshTrackInfo runs here before the fields are
		// reassigned and before showingTrackInfo is set.
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
