/*
 * Track-info callback that removes dialog 3, fills the Radio262599 trackInfo fields from the item
 * and the lookup result, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio262599$16 implements TrackInfoCallback {

	final Radio262599 this$0;
	
	private final AudioItem item;

	Radio262599$16(Radio262599 radio262599, AudioItem audioitem) {
		this$0 = radio262599;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio262599.access$5200(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio262599.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio262599.access$5400(this$0);
		this$0.showDialog(2);
	}

}
