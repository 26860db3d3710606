/*
 * On a track-info reply, removes dialog 3, fills the radio's info fields from the reply, with
 * empty artist, title and album when it is null, clears the comment, copies the item's title and
 * description, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio205727$16 implements TrackInfoCallback {
	final Radio205727	radio;
	final AudioItem	item;

	Radio205727$16(Radio205727 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio205727.access$5200(radio);
		radio.infoItemTitle = item.title;
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoTitle = info.title;
			radio.infoAlbum = info.album;
		} else {
			radio.infoArtist = "";
			radio.infoTitle = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoItemDescription = item.description;
		Radio205727.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio205727.access$5400(radio);
		radio.showDialog(2);
	}
}
