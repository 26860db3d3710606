/*
 * Shows dialog 2 in place of dialog 3 with track info taken from the item alone, leaving artist,
 * album, year and the shoutcast field empty.
 */
package com.mivorio.dev288282.app335976;

final class Radio55957$17
    implements Runnable {

    final Radio55957 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio55957.access$5200(this$0);
        Radio55957.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
        Radio55957.access$5000(this$0);
        // showingTrackInfo is set just before the dialog is shown, as in the lookup callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio55957$17(Radio55957 context, AudioItem audioitem) {
        this.this$0 = context;
        this.val$item = audioitem;
    }
}
