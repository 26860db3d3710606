/*
 * Handles a track-info lookup for one audio item by closing dialog 3, clearing and refilling the
 * enclosing screen's info fields, refreshing the now-playing UI and then preparing and showing
 * dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class  Shoutcastradio_1586613017_8591b3327e$16 implements  TrackInfoCallback {
	private final AudioItem item;
	private final  Shoutcastradio_1586613017_8591b3327e this$0;

	 Shoutcastradio_1586613017_8591b3327e$16(
			final  Shoutcastradio_1586613017_8591b3327e this$0,
			final AudioItem item) {
 
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		this$0.removeDialog(3);
		
		Shoutcastradio_1586613017_8591b3327e.resetTrackInfo(this$0);

		this$0.infoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year; the title and
		// description always come from the playlist item.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
			this$0.infoShoutcast = "";
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
			this$0.infoShoutcast = "";
		}
		this$0.infoDescription = item.description;
		Shoutcastradio_1586613017_8591b3327e.updateNowPlayingUi(this$0);
		
		this$0.showingTrackInfo = true;
		
		Shoutcastradio_1586613017_8591b3327e.prepareTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
