/*
 * Fills the activity's track-info fields when a lookup for an AudioItem finishes. Title and
 * description come from the item, and artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Radio262600 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Radio262600 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
				activity.removeDialog(3);
				Radio262600.clearTrackInfo(activity);
				activity.trackInfoTitle = item.title;
				// A null trackInfo is accepted and leaves artist, album and year as empty strings.
				if (trackInfo != null)
				{
      		activity.trackInfoArtist = trackInfo.artist;
      		activity.trackInfoAlbum = trackInfo.album;
      		activity.trackInfoYear = trackInfo.year;
				}
				else
				{
      		activity.trackInfoArtist = "";
      		activity.trackInfoAlbum = "";
      		activity.trackInfoYear = "";
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				Radio262600.updateTrackInfoViews(activity);
				activity.showingTrackInfo = true;
				// The dialog is prepared here, after the fields and views are updated, whereas
				// ShowTrackInfoTask prepares it before setting them.
				Radio262600.prepareTrackInfoDialog(activity);
				activity.showDialog(2);
		}
}
