/*
 * Handles a track-info lookup for one AudioItem: it closes dialog 3, fills the Radio55957
 * track-info fields from the result and the item, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55957$16
    implements com.mivorio.dev288282.app335976.TrackInfoCallback {

    final Radio55957 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio55957.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio55957.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio55957.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio55957$16(Radio55957 context, AudioItem audioitem) {
        this.this$0 = context;
        this.val$item = audioitem;
    }
}
