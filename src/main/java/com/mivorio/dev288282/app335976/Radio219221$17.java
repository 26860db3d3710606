/*
 * Fills Radio219221's track info with only the captured item's title and description, leaving
 * artist, album, year and shoutcast empty, then reports the info, updates the views and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Radio219221$17
         implements Runnable
 {
    final /* synthetic */ Radio219221 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio219221$17(final Radio219221 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

	@Override
	public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.reportTrackInfo();
        // The flag is already true when updateTrackInfoViews is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
