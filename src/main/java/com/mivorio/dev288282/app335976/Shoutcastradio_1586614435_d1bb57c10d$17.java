/*
 * Shows the track info dialog with only the item's title and description and blanks the other
 * fields. It calls triggerTrackInfoUpdate before setting the fields, unlike the TrackInfoCallback
 * above.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614435_d1bb57c10d$17 implements Runnable {

	private final Shoutcastradio_1586614435_d1bb57c10d outer;
	private final AudioItem item;

	Shoutcastradio_1586614435_d1bb57c10d$17(Shoutcastradio_1586614435_d1bb57c10d outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);	//Progress dialog
		outer.clearTrackInfo();
		outer.triggerTrackInfoUpdate();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.checkTrackInfoExt();
		outer.showingTrackInfo = true;
		outer.showDialog(2);	//Track info dialog
	}
	
}
