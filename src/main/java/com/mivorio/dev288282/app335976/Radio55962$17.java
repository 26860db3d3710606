/*
 * Shows track-info dialog 2 with only the item's title and description and empty artist, album,
 * genre and comment.
 */
package com.mivorio.dev288282.app335976;

final class Radio55962$17
	implements Runnable
{
	final Radio55962 radio;
	final AudioItem item;

	Radio55962$17(Radio55962 activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoState();
		// The dialog is prepared before the fields are set, while the callback version prepares it
		// after filling them.
		this.radio.prepareTrackInfoDialog();

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoGenre = "";
		this.radio.trackInfoComment = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfo();
		this.radio.trackInfoShown = true;
		this.radio.showDialog(2);
	}
}
