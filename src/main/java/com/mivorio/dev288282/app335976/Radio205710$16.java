/*
 * Receives the looked-up track info for one audio item, fills Radio205710's track-info fields,
 * lays them out and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Radio205710$16 implements TrackInfoCallback {
	final Radio205710 outer;
	final AudioItem item;

	Radio205710$16(Radio205710 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfoLockIfShowing();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog: artist, album and year become empty strings, so no
		// values from an earlier track remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.layoutTrackInfo();

		outer.showingTrackInfo = true;
		outer.showTrackInfoLockOrFade();

		outer.showDialog(2);
	}
}
