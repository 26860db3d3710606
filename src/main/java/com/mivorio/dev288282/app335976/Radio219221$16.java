/*
 * Fills Radio219221's track info fields from a loaded TrackInfo, using empty artist, album and
 * year when it is null, then reports and shows them. The title and description always come from
 * the captured AudioItem.
 */
package com.mivorio.dev288282.app335976;

final class Radio219221$16 implements TrackInfoCallback {
	final /* synthetic */ Radio219221 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio219221$16(final Radio219221 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are cleared before they are refilled, and dialog 2 is
        // shown last, after the views are updated.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.reportTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
