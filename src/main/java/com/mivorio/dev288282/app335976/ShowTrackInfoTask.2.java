/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * Shoutcast left empty. It then refreshes the views, marks track info as showing, and swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoTask implements Runnable {
	final Radio262600 activity;
	final AudioItem item;

	ShowTrackInfoTask(Radio262600 activity, AudioItem item)
	{
		this.activity = activity;
				this.item = item;
		}

	@Override
	public final void run()
	{
				activity.removeDialog(3);
				Radio262600.clearTrackInfo(activity);
				Radio262600.prepareTrackInfoDialog(activity);
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				Radio262600.updateTrackInfoViews(activity);
				activity.showingTrackInfo = true;
				activity.showDialog(2);
		}
}
