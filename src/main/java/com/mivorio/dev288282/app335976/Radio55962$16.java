/*
 * Handles fetched track info for an AudioItem: closes dialog 3, fills the activity's track-info
 * fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55962$16
	implements TrackInfoCallback
{
	final Radio55962 radio;
	final AudioItem item;

	Radio55962$16(Radio55962 activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		// With a null result, artist, album and genre become empty strings, so the dialog still
		// shows the item's title and description.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoGenre = "";
		}
		this.radio.trackInfoComment = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfo();
		this.radio.trackInfoShown = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
