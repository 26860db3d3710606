/*
 * Shows dialog 2 for one audio item with only its title and description, replacing dialog 3 and
 * clearing the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev288282.app335976;

final class Radio205710$17 implements Runnable {
	final Radio205710 outer;
	final AudioItem item;

	Radio205710$17(Radio205710 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoLockIfShowing();
		// Unlike the TrackInfoCallback path, the lock-or-fade call here runs before the fields are
		// set and laid out.
		outer.showTrackInfoLockOrFade();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.layoutTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
