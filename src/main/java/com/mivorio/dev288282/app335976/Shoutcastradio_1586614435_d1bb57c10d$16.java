/*
 * Fills the outer activity's track info fields from the item's title and description and from the
 * metadata's artist, album and year, then shows dialog 2 in place of dialog 3. The shoutcast field
 * is always blanked.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614435_d1bb57c10d$16 implements TrackInfoCallback {
	private final Shoutcastradio_1586614435_d1bb57c10d outer;
	private final AudioItem item;

	Shoutcastradio_1586614435_d1bb57c10d$16(Shoutcastradio_1586614435_d1bb57c10d outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo metadata) {
		outer.removeDialog(3);	//Progress dialog
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of keeping values left from a
		// previous track.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The fields are all set before triggerTrackInfoUpdate and showDialog so the dialog is
		// built from the new values.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.checkTrackInfoExt();
		outer.showingTrackInfo = true;
		outer.triggerTrackInfoUpdate();
		outer.showDialog(2);	//Track info dialog
	}
	
}
