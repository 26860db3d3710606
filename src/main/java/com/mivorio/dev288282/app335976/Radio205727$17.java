/*
 * Removes dialog 3 and shows dialog 2 with artist, title, album and comment all empty, keeping
 * only the item's own title and description.
 */
package com.mivorio.dev288282.app335976;

final class Radio205727$17 implements Runnable {
	final Radio205727	radio;
	final AudioItem	item;

	Radio205727$17(Radio205727 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio205727.access$5200(radio);
		Radio205727.access$5400(radio);
		radio.infoItemTitle = item.title;
		radio.infoArtist = "";
		radio.infoTitle = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoItemDescription = item.description;
		Radio205727.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
