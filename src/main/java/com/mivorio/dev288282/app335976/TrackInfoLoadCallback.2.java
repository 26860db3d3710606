/*
 * Fills the owner's track info from a TrackInfo lookup, then refreshes the views and shows dialog
 * 2. Title and description always come from the item, and shoutcast is always cleared.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio218188 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio218188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio218188.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views still receive text.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio218188.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, the dialog is prepared after the views are updated.
		Radio218188.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
    }

}
