/*
 * Serves as both listeners for one item's request. onStreamInfo records a failed status page
 * through onResponse and passes the metadata on to radio.showTrackInfo. onTrackInfoReady writes
 * the file's tags into radio's track info fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55962_TrackInfoCallback implements StreamInfoTask.Listener, TrackInfoTask.Listener {
	final Radio55962 radio;
	
	final AudioItem item;
	
	Radio55962_TrackInfoCallback(Radio55962 activity, AudioItem item) {
    this.radio = activity;
    this.item = item;
  }
	
	@Override
	public final void onStreamInfo(StreamMetadata streamMetadata) {
		// A null result means the status page could not be read; the stream's url is then kept
		// in lastBadHtml.
		if (streamMetadata == null) {
			// -1 is one of the two codes onResponse keeps, so a null result always ends up in
			// lastBadHtml.
			onResponse(this.item.uri, -1);
		}
		// Called for null metadata too; showTrackInfo decides what is shown then.
		this.radio.showTrackInfo(this.item, streamMetadata);
	}

	/**
	 * A file's tags. A tag the file lacks shows as an empty string, so values from an earlier
	 * track are not shown.
	 */
	@Override
	public final void onTrackInfoReady(String title, String album, String artist, String year) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		// The item's title is used; the title argument is ignored.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = artist != null ? artist : "";
		this.radio.trackInfoAlbum = album != null ? album : "";
		this.radio.trackInfoYear = year != null ? year : "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	public final void onResponse(String uri, int retCode) {
		// Only uris with these two codes are kept in lastBadHtml. Other codes leave the
		// previous value in place.
		if (retCode == -3 || retCode == -1) {
			// Example: onResponse(u, -1) or onResponse(u, -3) sets lastBadHtml to u, while
			// onResponse(u, 0) leaves it as it was.
			this.radio.lastBadHtml = uri;
		}
	}
}
