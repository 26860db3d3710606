/*
 * Shows the track-info dialog for one audio item using only its playlist title and description,
 * after closing dialog 3 and resetting the enclosing screen's info fields.
 */
package com.mivorio.dev288282.app335976;

final class  Shoutcastradio_1586613017_8591b3327e$17 implements Runnable {
	private final AudioItem item;
	private final  Shoutcastradio_1586613017_8591b3327e this$0;

	 Shoutcastradio_1586613017_8591b3327e$17(final  Shoutcastradio_1586613017_8591b3327e this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Shoutcastradio_1586613017_8591b3327e.resetTrackInfo(this$0);
		
		// no track details available, fill in only what the playlist item has
		Shoutcastradio_1586613017_8591b3327e.prepareTrackInfo(this$0);
		// Unlike the lookup callback, prepareTrackInfo runs here before the fields are filled, and
		// the now-playing UI is then refreshed with the item's own text.
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		Shoutcastradio_1586613017_8591b3327e.updateNowPlayingUi(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
